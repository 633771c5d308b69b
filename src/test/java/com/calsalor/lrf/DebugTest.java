/*
 * Drives the debug screen through its start, stop and quit buttons, and checks which commands
 * reach lrf and what the debug text shows. Each test first records the size of lrf's received
 * list, so sentSince compares only the commands the loop sent. idleFor advances time so later
 * iterations run without real waiting.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.util.List;

import org.junit.Test;

/** The debug screen's test-command loop. */
public class DebugTest extends AppHarness {

    /**
     * Returns the commands received from index start onward, read from the live list, so call it
     * again after more arrive.
     */
    private List<String> sentSince(int start) {
        List<String> received = lrf.getReceived();
        return received.subList(start, received.size());
    }

    @Test
    public void shortMessagesLoopUntilStoppedAndQuitReturns() throws Exception {
        startConnected();
        click(R.id.btnDebug);
        int start = lrf.getReceived().size();

        click(R.id.btnStart);
        // Pressing start runs iteration 0 at once, which sends these two settings commands.
        assertEquals(List.of("$IS,2,1,0,1", "$IS,3,1,0,1"), sentSince(start));
        assertTrue(text(R.id.tvDebug).contains("####### ITERATION # 0"));
        // By 3000 ms a second iteration has run and sent the same pair again.
        idleFor(3000);
        assertEquals(List.of("$IS,2,1,0,1", "$IS,3,1,0,1", "$IS,2,1,0,1", "$IS,3,1,0,1"), sentSince(start));
        assertTrue(text(R.id.tvDebug).contains("####### ITERATION # 1"));

        click(R.id.btnStop);
        assertTrue(text(R.id.tvDebug).endsWith("Test Commands Stopped."));
        // Nine more seconds pass with no new commands, so stop ends the loop rather than pausing
        // one iteration.
        idleFor(9000);
        assertEquals(4, sentSince(start).size());

        // Quit returns to the regular mode display, whose first label reads Distance.
        click(R.id.btnQuit);
        assertEquals("Distance", text(R.id.tvInfo1Label));
    }

    @Test
    public void longMessagesWriteACurve() throws Exception {
        startConnected();
        click(R.id.btnDebug);
        ((Spinner) activity.findViewById(R.id.spnMessageType)).setSelection(1);
        int start = lrf.getReceived().size();

        click(R.id.btnStart);
        assertEquals(2, sentSince(start).size());
        // The long-message loop writes a curve at index 1, so the coefficients and parameters that
        // lrf holds there take the values written.
        assertEquals("34171E85,3936D5C5,BD02F3EB,3FAAAAAA,adds", lrf.getCoefficients(1));
        assertTrue(lrf.getParameters(1).startsWith("100,43480000,3FE66666,"));
    }

    @Test
    public void withoutConnectionTheLoopStops() throws Exception {
        start();
        click(R.id.btnDebug);
        click(R.id.btnStart);

        assertTrue(text(R.id.tvDebug).contains("Not Connected"));
        assertTrue(text(R.id.tvDebug).endsWith("Test Commands Stopped."));
        idleFor(9000);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of "Not Connected" messages. One means the loop tried once and then stopped
        // itself.
        assertEquals(1, text(R.id.tvDebug).split("Not Connected", -1).length - 1);
    }
}
