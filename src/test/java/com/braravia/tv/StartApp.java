package com.braravia.tv;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way its host does: the streaming API stand-in in-process, MainActivity
 * launched by Robolectric, the main looper run until the first screen has settled; then prints
 * what is on screen. Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppHarness {

    @Test
    public void startApp() {
        Activity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder screen = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            screen.append("Dialog: ").append(org.robolectric.Shadows.shadowOf(dialog).getTitle()).append('\n');
            texts(dialog.getWindow().getDecorView(), screen);
        } else {
            screen.append("Activity: ").append(activity.getTitle()).append('\n');
            texts(activity.getWindow().getDecorView(), screen);
        }
        System.out.println(screen);
    }

    private static void texts(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            screen.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text.getText());
            if (text.getHint() != null) {
                screen.append(" [").append(text.getHint()).append(']');
            }
            screen.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
