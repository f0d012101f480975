/*
 * Checks the sleep timer screen through MainActivity: setting a one-minute timer while playing,
 * its countdown surviving a trip to the history screen, playback stopping when it ends, and a
 * second press cancelling it.
 */
package com.calteto.ma3d6d7365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {
    private final AndroidSystem system = new AndroidSystem(Integer.MAX_VALUE, 500);
    private MainActivity activity;

    /**
     * Only the minute picker is set; the same button later cancels a running timer, as
     * stopCancelsTheTimer shows.
     */
    private void startTimer(int minutes) {
        activity = system.playing();
        activity.findViewById(R.id.sleepButton).performClick();
        system.run(100);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(minutes);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
    }

    private String countdown() {
        return ((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString();
    }

    @Test
    public void timerCountsDownAcrossReopeningAndStopsPlaybackAtItsEnd() {
        startTimer(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        system.run(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        // One second into a 60000 ms timer the view shows 00:00:59, and the pickers are hidden
        // while it runs.
        assertEquals("00:00:59", countdown());

        activity.findViewById(R.id.historyButton).performClick();
        system.run(1000);
        activity.findViewById(R.id.sleepButton).performClick();
        system.run(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.minutePicker).getVisibility());
        // Two more seconds passed around the history screen, so the reopened screen reads 00:00:58
        // from the still-running timer.
        assertEquals("00:00:58", countdown());

        // 58 more seconds bring the total past 60, so the timer has sent the pause and the pickers
        // are back.
        system.run(58000);
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        assertEquals("Stopped", system.info());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.minutePicker).getVisibility());
    }

    @Test
    public void stopCancelsTheTimer() {
        startTimer(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();

        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
        // Past the minute the cancelled timer sends nothing, so playback is still wanted.
        system.run(61000);
        assertTrue(ConfigSingleton.getInstance().isPlaying);
    }
}
