/*
 * Plays HelpActivity's five-step walkthrough to its end under Robolectric and checks the text,
 * times, play position and controls it leaves behind, then the replay and OK buttons.
 */
package com.fenrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import destiny.mp3cutter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static TextView text(HelpActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Lets the walkthrough's threads and animations run until replay is enabled. */
    private static void runToTheEnd(HelpActivity activity) throws InterruptedException {
        // Up to 150 rounds of a 50 ms real sleep, for the walkthrough's threads, and 100 ms of
        // looper time, for posted work and animations; the loop stops as soon as replay turns
        // 0xffc93772 and otherwise just ends after about 7.5 s of real time, leaving the failure
        // to the assertions that follow.
        for (int i = 0; i < 150 && text(activity, R.id.replay).getCurrentTextColor() != 0xffc93772; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theFiveStepsRunToTheEndThenReplayAndOkWork() throws Exception {
        // Times read the same in a zone whose offset has half an hour.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Replay starts greyed out as 0xffaaaaaa while the steps run.
        assertEquals(0xffaaaaaa, text(activity, R.id.replay).getCurrentTextColor());
        runToTheEnd(activity);
        assertEquals(0xffc93772, text(activity, R.id.replay).getCurrentTextColor());
        assertEquals(activity.getString(R.string.help3), text(activity, R.id.helptext1).getText().toString());
        // At the end, the selection runs from 00:09.00 to 00:21.00 and curplayP stands at 70.
        assertEquals("00:09.00", text(activity, R.id.starttext).getText().toString());
        assertEquals("00:21.00", text(activity, R.id.endtext).getText().toString());
        assertEquals(70, activity.curplayP, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.increaseend).getVisibility());

        text(activity, R.id.replay).performClick();
        // Replay resets at once: the increase-end control is hidden again and curplayP goes back
        // to 20 before the steps run again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.increaseend).getVisibility());
        assertEquals(20, activity.curplayP, 0);
        runToTheEnd(activity);
        assertEquals("00:21.00", text(activity, R.id.endtext).getText().toString());

        text(activity, R.id.ok).performClick();
        assertTrue(activity.isFinishing());
        TimeZone.setDefault(zone);
    }
}
