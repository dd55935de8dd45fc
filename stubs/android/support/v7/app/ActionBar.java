// Stand-in for the shrunk support library's ActionBar: each short member drives the platform
// action bar (a: show, b: show home, c: use logo, a(boolean): home as up, b(boolean): home
// button, a(CharSequence): title).
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a() {
        bar.show();
    }

    public void b() {
        bar.setDisplayShowHomeEnabled(true);
    }

    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    public void a(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButton) {
        bar.setHomeButtonEnabled(homeButton);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
