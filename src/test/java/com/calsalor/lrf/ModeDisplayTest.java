/*
 * Checks the mode display against lrf. Choosing a mode, range unit, holdover unit or sight-in
 * sends an "$IS" settings command, and the display lays out its labels, units and values for that
 * mode. Measurements pushed with lrf.measure appear in the chosen units and are acknowledged with
 * "$OK". A device error replaces the value of the field it concerns. last() reads the newest
 * command lrf received, so each assertion directly follows the step that sent it.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants.HoldoverUnit;
import com.calsalor.lrf.utility.Constants.RangeUnit;
import com.calsalor.lrf.utility.Constants.TargetMode;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Modes, units, sight-in, measurements and device errors on the mode display. */
public class ModeDisplayTest extends AppHarness {

    /**
     * Positions in the mode grid as chooseMode takes them. They differ from the mode numbers sent
     * in "$IS": RIFLE_A at 6 sends 2, and RIFLE_I at 14 sends 10.
     */
    private static final int REGULAR = 0, HD = 1, CUSTOM_1 = 2, AB = 5, RIFLE_A = 6, RIFLE_I = 14;

    private String last() {
        List<String> received = lrf.getReceived();
        return received.get(received.size() - 1);
    }

    /**
     * Opens the list dialog behind a button, taps an item, then idles so the command and the
     * display update run before any assertion.
     */
    private void choose(int button, int item) {
        click(button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void chosenModeIsSentConfirmedAndLaidOut() throws Exception {
        startConnected();

        chooseMode(HD);
        // HD sends mode 1. The later tests show the fields in order: mode, range unit, sight-in,
        // holdover unit.
        assertEquals("$IS,1,0,0,2", last());
        assertEquals(1, lrf.getSettings()[0]);
        assertEquals(TargetMode.ARC_MODE_HD, mgr.LastLRFSettings.TargetingMode.ModeNumber);
        assertEquals("Horizontal Distance", text(R.id.tvInfo3Label));
        assertTrue(shown(R.id.tvInfo2Value));
        assertFalse(shown(R.id.loSightInHeader));

        chooseMode(RIFLE_A);
        assertEquals("$IS,2,0,0,2", last());
        assertEquals("Holdover", text(R.id.tvInfo3Label));
        assertEquals("in", text(R.id.tvInfo3Unit));
        assertTrue(shown(R.id.loSightInHeader));

        chooseMode(AB);
        assertTrue(shown(R.id.tvABModeDescription));
        assertFalse(shown(R.id.tvInfo1Value));

        chooseMode(REGULAR);
        assertEquals("Distance", text(R.id.tvInfo1Label));
        assertTrue(shown(R.id.tvInfo1Value));
        // Regular mode hides the third value and shows only the distance fields.
        assertFalse(shown(R.id.tvInfo3Value));
        assertEquals(0, lrf.getSettings()[0]);
    }

    @Test
    public void unitChoicesAreSentAndShown() throws Exception {
        startConnected();
        chooseMode(RIFLE_A);

        // Choosing meters (item 1) also turns the holdover unit shown from in to cm, while the
        // holdover field sent stays 2.
        choose(R.id.btnRangeUnit, 1);
        assertEquals("$IS,2,1,0,1", last());
        assertEquals("m", text(R.id.tvInfo1Unit));
        assertEquals("cm", text(R.id.tvInfo3Unit));

        choose(R.id.btnHoldoverUnit, 3);
        assertEquals("$IS,2,1,0,3", last());
        assertEquals("mil", text(R.id.tvInfo3Unit));

        choose(R.id.btnHoldoverUnit, 1);
        choose(R.id.btnRangeUnit, 0);
        assertEquals("$IS,2,0,0,2", last());
        assertEquals("yds", text(R.id.tvInfo1Unit));
        assertEquals("in", text(R.id.tvInfo3Unit));
        assertEquals(HoldoverUnit.HoldoverUnitInch, mgr.LastLRFSettings.HoldUnit);
    }

    @Test
    public void sightInIsChosenFromTheDialog() throws Exception {
        startConnected();
        chooseMode(RIFLE_A);

        click(R.id.loSightInButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rifle A offers four sight-in distances; item 2 shows 200 and sends sight-in 2.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        idle();
        assertEquals("$IS,2,0,2,2", last());
        assertEquals("200", text(R.id.tvSightInDistance));

        chooseMode(RIFLE_I);
        assertEquals("$IS,10,0,0,2", last());
        click(R.id.loSightInButton);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("$IS,10,0,1,2", last());
        assertEquals("150", text(R.id.tvSightInDistance));
    }

    @Test
    public void measurementsAreShownInTheChosenUnitsAndConfirmed() throws Exception {
        startConnected();
        chooseMode(RIFLE_A);
        int sent = lrf.getReceived().size();

        // Range 300 yd, angle 5 and holdover 10 in are shown as 300.0, 5.0 and 10.
        lrf.measure(300f, 5f, 10f);
        idle();
        assertEquals("300.0", text(R.id.tvInfo1Value));
        assertEquals("5.0", text(R.id.tvInfo2Value));
        assertEquals("10", text(R.id.tvInfo3Value));
        // The first command after the measurement is the app's "$OK" acknowledgement.
        assertEquals(List.of("$OK"), lrf.getReceived().subList(sent, sent + 1));

        choose(R.id.btnRangeUnit, 1);
        // 300 yd × 0.9144 = 274.32, shown as 274.3; 10 in × 2.54 = 25.4 cm, shown as the whole
        // number 25.
        assertEquals("274.3", text(R.id.tvInfo1Value));
        assertEquals("25", text(R.id.tvInfo3Value));
        choose(R.id.btnHoldoverUnit, 0);
        // For the same 10 in at 300 yd, 3.2 agrees with MOA (10 / (3 × 1.047) ≈ 3.18) and 0.9 with
        // mil (10 / 10800 × 1000 ≈ 0.93). Item 3 is the unit shown as mil above.
        assertEquals("3.2", text(R.id.tvInfo3Value));
        choose(R.id.btnHoldoverUnit, 3);
        assertEquals("0.9", text(R.id.tvInfo3Value));

        chooseMode(HD);
        // The meter choice carries over into HD mode.
        assertEquals(RangeUnit.DistanceUnitMeters, mgr.LastLRFSettings.RangeUnit);
        lrf.measure(250f, -3f, 249.5f);
        idle();
        assertEquals("250.0", text(R.id.tvInfo1Value));
        assertEquals("-3.0", text(R.id.tvInfo2Value));
        // In HD the horizontal distance of 249.5 is shown as the whole number 250.
        assertEquals("250", text(R.id.tvInfo3Value));
    }

    @Test
    public void measurementBeforeTheUnitIsConfirmedKeepsTheDeviceUnit() throws Exception {
        startConnected();
        chooseMode(REGULAR);
        click(R.id.btnRangeUnit);
        // No idle follows here, so the unit command is still unconfirmed when the measurement
        // arrives.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // the shot was taken in yards, before the device has the new unit
        lrf.measure(300f, 5f, 0f);
        idle();

        assertEquals(1, lrf.getSettings()[1]);
        // The reading is taken as yards, the unit the device last confirmed, and converted to the
        // newly chosen meters: 300 yd becomes 274.3 m.
        assertEquals("274.3", text(R.id.tvInfo1Value));
        assertEquals(RangeUnit.DistanceUnitMeters, mgr.LastLRFSettings.RangeUnit);
    }

    @Test
    public void deviceErrorsAreShownWithTheirValue() throws Exception {
        startConnected();
        chooseMode(RIFLE_A);

        // An angle of 75 shows Angle Limit in the angle field, while the range still shows as the
        // whole number 320.
        lrf.measure(320f, 75f, 0f);
        idle();
        assertEquals("Angle Limit", text(R.id.tvInfo2Value));
        assertEquals("320", text(R.id.tvInfo1Value));

        // A range of 2100 shows Over Limit in the holdover field and keeps 2100 as the range.
        lrf.measure(2100f, 5f, 0f);
        idle();
        assertEquals("Over Limit", text(R.id.tvInfo3Value));
        assertEquals("2100", text(R.id.tvInfo1Value));

        // an error without its value leaves the display as it is
        mgr.onTunnelDataReceived(new LRFTunnelData("$ER,04\r"));
        assertEquals("2100", text(R.id.tvInfo1Value));
    }

    @Test
    public void customModeShowsTheDeviceCurveName() throws Exception {
        startConnected();
        chooseMode(CUSTOM_1);

        // Choosing the first custom mode asks the device for name 0 with "$CN,0", and the display
        // shows it as Custom 1.
        assertTrue(lrf.getReceived().contains("$CN,0"));
        assertEquals("Custom 1", text(R.id.tvEditCurveName));
        assertTrue(shown(R.id.loEditCurveHeader));
    }
}
