/*
 * Tests the custom curve editor on a connected device: opening it loads slot 0 with $CP,0, and
 * saving runs validation and sends the curve. fill writes a pipe-separated form into the twelve
 * fields listed in FIELDS, and save returns the text of the dialog that results. A valid save is
 * expected to send $CC with the cubic's terms and the name, then $CP, then $CN. hold evaluates
 * that cubic from the sent text so the fit can be checked against the entered points. The other
 * tests cover the decimal mark, a leave-and-return cycle, a save left to finish after the editor
 * closes, a mode change made on the device, reload and cancel, and a lost connection.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.calsalor.lrf.utility.Constants.ConnectionState;
import com.calsalor.lrf.utility.Constants.Screen;
import com.calsalor.lrf.utility.Utils;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The custom curve editor: load, validate, fit, save, reload and cancel. */
public class CurveEditorTest extends AppHarness {

    /**
     * Same order as the form string fill reads: name, sight-in, then each point's distance and
     * hold.
     */
    private static final int[] FIELDS = {R.id.etModeName, R.id.etSightInDistance,
            R.id.etPoint1Distance, R.id.etPoint1Hold, R.id.etPoint2Distance, R.id.etPoint2Hold,
            R.id.etPoint3Distance, R.id.etPoint3Hold, R.id.etPoint4Distance, R.id.etPoint4Hold,
            R.id.etPoint5Distance, R.id.etPoint5Hold};
    /**
     * Every validation dialog starts with this line and lists one message per line, each followed
     * by "\n".
     */
    private static final String PREFIX = "Please correct the following: \n";

    private void openEditor() throws Exception {
        startConnected();
        // Grid position 2 takes the display to the custom mode whose curve the header then opens
        // for editing.
        chooseMode(2);
        click(R.id.loEditCurveHeader);
    }

    /** Fills name, sight-in and the five points from "name|sight|d1|h1|...|d5|h5". */
    private void fill(String form) {
        // The limit of -1 keeps trailing empty fields, so "a|b||" gives four values; without it
        // only two come back and later fields would run off the end of the array.
        String[] values = form.split("\\|", -1);
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
        }
    }

    private String save(String form) {
        fill(form);
        click(R.id.btnSave);
        // The latest alert dialog holds either the validation message or the save result.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The hold of the saved curve at x yards, from the $CC terms. */
    private static double hold(String[] cc, double x) {
        // Evaluates a·x³ + b·x² + c·x + d, with a to d taken from cc[2] to cc[5].
        return Utils.hexStringToFloat(cc[2]) * x * x * x + Utils.hexStringToFloat(cc[3]) * x * x
                + Utils.hexStringToFloat(cc[4]) * x + Utils.hexStringToFloat(cc[5]);
    }

    private List<String> received() {
        return lrf.getReceived();
    }

    @Test
    public void editorLoadsTheSlotFromTheDevice() throws Exception {
        openEditor();

        assertEquals(Screen.EDIT_CURVE, mgr.getCurrentScreen());
        assertTrue(received().contains("$CP,0"));
        String[] expected = {"Custom 1", "100", "200", "2.0", "300", "8.0", "400", "18.0", "", "", "", ""};
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(expected[i], text(FIELDS[i]));
        }
    }

    @Test
    public void everyValidationMessageShowsForItsInput() throws Exception {
        openEditor();
        String[][] cases = {
            {"Seventeen letters|100|200|2|300|8|400|18||||", "Name must be 16 characters or less"},
            {"||200|2|300|8|400|18||||", "Sight in Distance is required"},
            {"|2000|2200|2|2300|8|2400|18||||", "Sight in Distance must be between 1 and 1999"},
            {"|12.5|200|2|300|8|400|18||||", "Sight in Distance must be an integer value"},
            {"|100||2|300|8|400|18||||", "A minimum of 3 points are required"},
            {"|100|200|2|3x0|8|400|18||||", "A minimum of 3 points are required\nPoint 2 Distance is required"},
            {"|100|200|2|300|8||18||||", "A minimum of 3 points are required"},
            {"|100|200|2|300|8|4.5|18||||", "A minimum of 3 points are required\nPoint 3 Distance is required"},
            {"|100|200||300|8|400|18||||", "Point 1 Hold Over is required"},
            {"|100|200|2|300|x|400|18||||", "Point 2 Hold Over is required"},
            {"|100|200|2|300|8|400|||||", "Point 3 Hold Over is required"},
            {"|100|200|2|300|8|400|18|500||||", "Point 4 Hold Over is required when Distance is entered"},
            {"|100|200|2|300|8|400|18|500|32|600|", "Point 5 Hold Over is required when Distance is entered"},
            {"|100|200|2|300|8|400|18|450.5||||", "Point 4 Hold Over is required when Distance is entered"},
            {"|100|200|2|300|8|400|18|||450.5|", "Point 5 Hold Over is required when Distance is entered"},
            {"|100|200||300|8|400|18|500|32|600|50", "Point 1 Hold Over is required"},
            {"|100|200|2|300|8|400|18||32||", "Point 4 Distance is required when Hold Over is entered"},
            {"|100|200|2|300|8|400|18|500|32||50", "Point 5 Distance is required when Hold Over is entered"},
            {"|200|200|2|300|8|400|18||||", "Point 1 distance must be greater than Sight In Distance"},
            {"|100|200|2|200|8|400|18||||", "Point 2 distance must be greater than Point 1"},
            {"|100|200|2|300|8|250|18||||", "Point 3 distance must be greater than Point 2"},
            {"|100|200|2|300|8|400|18|400|32||", "Point 4 distance must be greater than Point 3"},
            {"|100|200|2|300|8|400|18|500|32|450|50", "Point 5 distance must be greater than Point 4"},
        };
        int sent = received().size();
        for (String[] c : cases) {
            // The form is the assertion message, so a failure names the input that caused it.
            assertEquals(c[0], PREFIX + c[1] + "\n", save(c[0]));
        }
        assertEquals(sent, received().size());
    }

    @Test
    public void fitThatMissesAPointIsRejected() throws Exception {
        openEditor();
        int sent = received().size();

        assertEquals("One or more point values is invalid. Please check your data and try again.",
                save("|100|200|2|300|8|400|18|500|-60||"));
        // The rejected fit sends nothing to the device.
        assertEquals(sent, received().size());
    }

    @Test
    public void savedCurveIsSentCachedAndNamedOnTheDisplay() throws Exception {
        openEditor();
        click(R.id.btnRangeUnit);
        // Picks the second range unit before saving.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals(0, lrf.getSettings()[1]);

        fill("Long Range|100|200|2|300|8|400|18||||");
        click(R.id.btnSave);

        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        // The save sends three commands, with $CC third from the end; split on commas, cc[6] is
        // the name.
        String[] cc = received().get(received().size() - 3).split(",");
        assertEquals("$CC", cc[0]);
        assertEquals("Long Range", cc[6]);
        // the terms go out highest power first, and the curve passes through the points and the
        // sight-in distance (no hold) in yards
        assertEquals(8.0, hold(cc, 300 / 0.9144), 0.01);
        assertEquals(0.0, hold(cc, 100 / 0.9144), 0.01);
        assertTrue(received().get(received().size() - 2).startsWith("$CP,0,100,43480000,40000000,"));
        assertTrue(received().get(received().size() - 2).endsWith(",1,2"));
        // The last command is $CN for slot 0.
        assertEquals("$CN,0", received().get(received().size() - 1));

        assertEquals("Long Range", mgr.getCustomModeSettings(0).Name);
        assertEquals("Long Range", text(R.id.tvEditCurveName));
        assertEquals(Screen.MODE_CUSTOM, mgr.getCurrentScreen());
    }

    @Test
    public void savedValuesLoadAndSaveAgainWhereTheDecimalMarkIsAComma() throws Exception {
        // The default locale is process-wide, so it is restored in finally to keep it from leaking
        // into later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            openEditor();
            // Under the German locale the field still shows a dot, and saving it back must still
            // pass validation.
            assertEquals("2.0", text(R.id.etPoint1Hold));
            click(R.id.btnSave);
            assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void editsOutlastLeavingTheAppAndComingBack() throws Exception {
        openEditor();
        ((EditText) activity.findViewById(R.id.etPoint4Distance)).setText("500");
        // The activity is paused and stopped, then brought back without being recreated, so the
        // field text must still be there.
        controller.pause().stop().restart().start().resume();

        assertEquals("500", text(R.id.etPoint4Distance));
        assertEquals("Custom 1", text(R.id.etModeName));
    }

    @Test
    public void saveFinishesAfterTheEditorIsLeft() throws Exception {
        openEditor();
        fill("Long Range|100|200|2|300|8|400|18||||");
        // No idle after the click, so the save is still pending when its dialog is cancelled and
        // the editor is left.
        activity.findViewById(R.id.btnSave).performClick();
        ShadowDialog.getLatestDialog().cancel();
        activity.findViewById(R.id.btnCancel).performClick();
        // The pending work runs now, after the editor has been left, and must still reach the
        // device and the cache.
        idle();

        assertTrue(lrf.getCoefficients(0).endsWith("Long Range"));
        assertEquals(200f, mgr.getCustomModeSettings(0).Point1Dist, 0f);
        assertEquals("Distance", text(R.id.tvInfo1Label));
    }

    @Test
    public void deviceSwitchingToAnotherCustomModeLoadsThatSlot() throws Exception {
        openEditor();
        // The device changes mode itself, and the editor follows by asking for slot 1.
        lrf.selectMode(13);
        idle();
        assertTrue(received().contains("$CP,1"));

        fill("Second|100|200|2|300|8|400|18||||");
        click(R.id.btnSave);
        // The save goes to the newly loaded slot 1, not to slot 0.
        assertTrue(lrf.getCoefficients(1).endsWith("Second"));
    }

    @Test
    public void reloadAsksAgainAndCancelReturns() throws Exception {
        openEditor();
        int sent = received().size();

        click(R.id.btnReload);
        // Reload sends exactly one command, $CP,0.
        assertEquals(List.of("$CP,0"), received().subList(sent, received().size()));

        click(R.id.btnCancel);
        assertEquals(Screen.MODE_CUSTOM, mgr.getCurrentScreen());
        assertEquals("Distance", text(R.id.tvInfo1Label));
    }

    @Test
    public void withoutConnectionSaveAndReloadWarn() throws Exception {
        openEditor();
        lrf.switchOff();
        assertTrue(waitFor(() -> mgr.connectionState == ConnectionState.Disconnected));
        String warning = "LRF is out of range or not connected. Please connect to an LRF and try again.";

        assertEquals(warning, save("|100|200|2|300|8|400|18||||"));
        // Clears the save's dialog so the next lookup finds the reload's.
        ShadowAlertDialog.reset();
        click(R.id.btnReload);
        assertEquals(warning, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
