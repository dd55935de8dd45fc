package com.lornevik.dta.birma.bangkok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the platform's part for the app in Robolectric: keeps the player service that screens
 * bind, and runs the services that the app starts, with the intents it sent.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;

    AppHost() {
        AudioServiceTest.registerMedia();
        player = Robolectric.buildService(AudioService.class).create().get();
        // Binding gets this one player, so screens and tests share its state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
    }

    /** Runs every service started so far, and those they start, then delivers their broadcasts. */
    @SuppressWarnings("unchecked")
    List<Intent> runStartedServices() {
        List<Intent> started = new ArrayList<Intent>();
        // Posted work runs first, so the services it starts are queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs until none are left, including services started by the ones run here.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    // Start commands go to the one bound player rather than a new service.
                    player.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Intent services handle their intent at once, in this thread.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else {
                    Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                // A started component with no class here is a test setup error.
                throw new IllegalStateException(e);
            }
            // Delivers the broadcasts this service sent and queues any services it started.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    /** The texts of the visible views under view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden view hides its whole subtree; empty texts are skipped, and the order is
        // depth-first.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The visible view under view whose text is text, or null. */
    static View find(View view, String text) {
        // Depth-first; the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
