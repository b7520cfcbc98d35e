/*
 * Plays the SDK's dialogs as a person would under Robolectric: finds the dialog that shows, types
 * into its EditTexts by view name, clicks its buttons, and waits while the SDK's worker threads
 * talk to the stand-in server, running the main looper meanwhile.
 */
package com.renreno.example;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Player {
    private static int toastsSeen;

    /** Runs what is due on the main looper and prints each toast that appeared. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        toastsSeen = Math.min(toastsSeen, ShadowToast.shownToastCount());
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            System.out.println("player: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** The showing dialog of that class, or null. */
    public static <T extends Dialog> T showing(Class<T> type) {
        idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    public static <T extends Dialog> T waitShowing(Class<T> type) {
        waitFor(() -> showing(type) != null, type.getSimpleName() + " to show");
        System.out.println("player: sees " + type.getSimpleName());
        return showing(type);
    }

    public static View view(Dialog dialog, String name) {
        int id = dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
        return dialog.findViewById(id);
    }

    public static void type(Dialog dialog, String name, String text) {
        ((TextView) view(dialog, name)).setText(text);
        idle();
    }

    public static void click(Dialog dialog, String name) {
        View view = view(dialog, name);
        System.out.println("player: clicks " + name + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        view.performClick();
        idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
