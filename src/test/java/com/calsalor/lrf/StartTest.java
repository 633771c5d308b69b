/*
 * Starts the activity and checks the screen each entry point reaches: the regular mode display
 * with its mode grid and a running LE scan, the device list, the debug screen, and the curve
 * editor, which warns when nothing is connected. It also checks that the font and colour helpers
 * reach spinner item views, and that Utils.getDialog builds a titled dialog that OK dismisses.
 * Finally, destroying the activity must stop scanning and, when a write is underway, end the
 * authenticated link.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsalor.lrf.utility.Constants.Screen;
import com.calsalor.lrf.utility.Fonts;
import com.calsalor.lrf.utility.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The start from the launcher, each screen it reaches, and the styled dialog. */
public class StartTest extends AppHarness {

    @Test
    public void startOpensTheRegularModeDisplayAndScans() throws Exception {
        start();

        assertEquals(Screen.MODE_REGULAR, mgr.getCurrentScreen());
        assertEquals("Distance", text(R.id.tvInfo1Label));
        // Before any measurement, the value reads "--".
        assertEquals("--", text(R.id.tvInfo1Value));
        assertFalse(shown(R.id.tvInfo2Value));
        // The grid holds 16 modes, so ModeDisplayTest's indexes up to 14 fall within it.
        assertEquals(16, ((GridView) activity.findViewById(R.id.gvModes)).getAdapter().getCount());
        assertNotNull(Fonts.ANTONIO_REGULAR);
        // A registered LE scan callback shows that scanning begins on start, without any button
        // press.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void deviceListOpens() throws Exception {
        start();
        click(R.id.btnDevices);

        assertEquals(Screen.DEVICE_LIST, mgr.getCurrentScreen());
        assertNotNull(deviceList().getAdapter());
    }

    @Test
    public void debugScreenOpens() throws Exception {
        start();
        click(R.id.btnDebug);

        assertEquals("Tap start to begin debug commands", text(R.id.tvDebug));
        assertEquals("Short Messages", ((Spinner) activity.findViewById(R.id.spnMessageType)).getSelectedItem());
    }

    @Test
    public void fontAndTextColourReachTheTextInsideASpinner() throws Exception {
        start();
        click(R.id.btnDebug);
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.container);
        // The helpers are applied to the whole container, so they must walk down into the
        // spinner's selected item view.
        Fonts.setViewGroupFont(screen, Fonts.ANTONIO_BOLD);
        Fonts.setViewGroupTextColor(screen, Color.RED);

        TextView item = (TextView) ((Spinner) activity.findViewById(R.id.spnMessageType)).getSelectedView();
        assertEquals(Fonts.ANTONIO_BOLD, item.getTypeface());
        assertEquals(Color.RED, item.getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tvDebug)).getCurrentTextColor());
    }

    @Test
    public void curveEditorOpensAndWarnsWithoutConnection() throws Exception {
        start();
        activity.showCustomModeEdit();
        idle();

        assertEquals(Screen.EDIT_CURVE, mgr.getCurrentScreen());
        // The sight-in field starts empty because no curve could be read.
        assertEquals("", text(R.id.etSightInDistance));
        assertEquals("No LRF is connected. Please connect a device then try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void styledDialogHasItsTitleMessageAndOk() throws Exception {
        start();
        AlertDialog dialog = Utils.getDialog(activity, "Sight In", "Saved");
        dialog.show();

        TextView title = (TextView) shadowOf(dialog).getCustomTitleView();
        assertEquals("Sight In", title.getText().toString());
        // The title background is the top_header_bg_green colour resource.
        assertEquals(activity.getResources().getColor(R.color.top_header_bg_green),
                ((ColorDrawable) title.getBackground()).getColor());
        assertEquals("Saved", ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void finishingStopsTheService() throws Exception {
        start();
        // finish alone does not run the lifecycle, so the controller drives pause, stop and
        // destroy.
        activity.finish();
        controller.pause().stop().destroy();

        assertTrue(activity.isDestroyed());
        // No LE scan callbacks remain after destroy, so scanning stopped with the activity.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void finishingWhileAWriteIsUnderwayEndsTheLink() throws Exception {
        startConnected();
        // The write started by sendOkConfirmation is still underway during teardown. idle lets the
        // shutdown run, after which lrf is no longer authenticated.
        mgr.sendOkConfirmation();
        activity.finish();
        controller.pause().stop().destroy();
        idle();

        assertFalse(lrf.isAuthenticated());
    }
}
