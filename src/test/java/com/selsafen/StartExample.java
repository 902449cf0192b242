/*
 * Starts the switch on its fixed local ports, builds the launcher activity, then walks the
 * window's decor view depth first and prints each visible text view.
 */
package com.selsafen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import switchstub.SwitchStandIn;

/** README's start command: starts the switch stand-in, opens the launcher screen, prints it. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SwitchStandIn switchStandIn = SwitchStandIn.start();
        try {
            StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.getWindow().getDecorView());
        } finally {
            Harness.haltEngine();
            switchStandIn.stop();
        }
    }

    private static void print(View view) {
        // A non-visible group hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextView subclasses and print here too; empty text falls
            // back to the hint, so an empty field hinted User prints as EditText: [User].
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
