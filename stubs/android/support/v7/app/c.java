// Stand-in for the shrunk support library's AlertDialog (c) and its Builder (c.a), built on the
// platform AlertDialog: a() info icon, a(View) content, b(CharSequence) message, a/b(listener)
// OK and Cancel buttons, a(OnCancelListener), b() create.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private final c dialog;

        public a(Context context) {
            this.context = context;
            dialog = new c(context);
        }

        public a a() {
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public c b() {
            return dialog;
        }
    }
}
