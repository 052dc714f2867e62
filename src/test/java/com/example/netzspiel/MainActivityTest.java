/*
 * Checks that the package's launch intent resolves to MainActivity, then builds that activity from
 * this intent and clicks its start-screen buttons one after another. The intent each click starts
 * is read from the Robolectric shadow and compared with the expected class. The last button must
 * leave the activity finishing.
 */
package com.example.netzspiel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher does and presses each button of the start screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startScreenButtonsDoTheirJobs() throws Exception {
        // The intent comes from the package manager rather than being built by hand, which shows
        // that MainActivity is the registered launcher entry; if there is none, start is null and
        // the next line throws.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.netzspiel");
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();

        // buttons and screens are parallel arrays, so index k pairs a button with the activity it
        // must open; both need the same length and order.
        int[] buttons = {R.id.bsingle, R.id.bserver, R.id.bclient};
        Class<?>[] screens = {SingleActivity.class, ServerActivity.class, ClientActivity.class};
        for (int k = 0; k < buttons.length; k++) {
            main.findViewById(buttons[k]).performClick();
            // getNextStartedActivity takes the recorded intent off the queue, so each click's
            // intent is read once and cannot be seen again in the next round.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[k].getName(), started.getComponent().getClassName());
        }

        main.findViewById(R.id.bende).performClick();
        assertTrue(main.isFinishing());
    }
}
