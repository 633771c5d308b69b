/*
 * Exercises the buttons on a device row (rename, lock and forget) and the heartbeat that starts
 * when the connected device is selected. Most tests start from selectConnectedDevice, which waits
 * for a single row with the green light before tapping it. The adapter test shows the delete
 * button visible on the selected row and gone on the others. Row state is read from the row's
 * views and drawable resource ids, and the device side from lrf.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsalor.lrf.adapter.BLEDeviceListAdapter;
import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.utility.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The actions on a device row, and the heartbeat that selecting the connected device starts. */
public class DeviceRowTest extends AppHarness {

    /** Connects, opens the device list and taps the connected device, which selects it. */
    private void selectConnectedDevice() throws Exception {
        // waitFor polls until the scan has listed the device as connected, so the tap lands on a
        // filled list.
        startConnected();
        click(R.id.btnDevices);
        assertTrue(waitFor(() -> deviceList().getCount() == 1 && light(0) == R.drawable.indicator_light_green_large));
        tapDevice(0);
    }

    private int heartbeats() {
        // Counts every "$HB" that lrf has received since the connection.
        return Collections.frequency(lrf.getReceived(), "$HB");
    }

    private int lockIcon() {
        // Reads the resource id the lock button's drawable was created from, so the icon can be
        // compared with R.drawable ids.
        return shadowOf(((ImageButton) row(0).findViewById(R.id.ibLock)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void renameIsSentShownAndKept() throws Exception {
        selectConnectedDevice();
        EditText name = (EditText) row(0).findViewById(R.id.etDeviceName);
        assertEquals(View.VISIBLE, name.getVisibility());
        // The surrounding spaces are trimmed before sending, so the command and the stored name
        // are "Scout".
        name.setText(" Scout ");
        row(0).findViewById(R.id.ibAccept).performClick();
        idle();

        assertTrue(lrf.getReceived().contains("$IN,Scout"));
        assertEquals("Scout", lrf.getName());
        assertTrue(waitFor(() -> "Scout".contentEquals(((TextView) row(0).findViewById(R.id.tvDeviceName)).getText())));
        // The new name is also saved in the BLEDeviceHistory preferences, so it outlasts the row.
        assertTrue(activity.getSharedPreferences("BLEDeviceHistory", Context.MODE_PRIVATE)
                .getString("BLEDeviceHistory", "").contains("Scout"));
    }

    @Test
    public void lockAndUnlockFollowTheAppId() throws Exception {
        selectConnectedDevice();
        assertEquals(R.drawable.unlock, lockIcon());

        // The first click locks the device and swaps the icon, and the second click reverses both.
        row(0).findViewById(R.id.ibLock).performClick();
        idle();
        assertTrue(lrf.isLocked());
        assertTrue(waitFor(() -> lockIcon() == R.drawable.lock));

        row(0).findViewById(R.id.ibLock).performClick();
        idle();
        assertFalse(lrf.isLocked());
        assertTrue(waitFor(() -> lockIcon() == R.drawable.unlock));
    }

    @Test
    public void forgetRemovesAPreviouslyConnectedDevice() throws Exception {
        selectConnectedDevice();
        // The first forget on the connected device only drops the link: the light turns blue and
        // the row stays.
        row(0).findViewById(R.id.ibDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> light(0) == R.drawable.indicator_light_blue_large));

        // A second forget on the now-disconnected row asks to remove it by name. Confirming turns
        // its light yellow and empties the saved history to "[]".
        row(0).findViewById(R.id.ibDelete).performClick();
        AlertDialog forget = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wish to remove the device named LRF DEV?", shadowOf(forget).getMessage().toString());
        forget.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> light(0) == R.drawable.indicator_light_yellow_large));
        assertEquals("[]", activity.getSharedPreferences("BLEDeviceHistory", Context.MODE_PRIVATE)
                .getString("BLEDeviceHistory", ""));
    }

    /**
     * Sets only a name and a status, enough for the adapter to draw a row.
     */
    private static BLEDevice device(String name, Constants.BLEDeviceStatus status) {
        BLEDevice device = new BLEDevice();
        device.Name = name;
        device.DeviceStatus = status;
        return device;
    }

    @Test
    public void recycledRowsShowTheirOwnDevice() throws Exception {
        start();
        FrameLayout parent = new FrameLayout(activity);
        BLEDeviceListAdapter adapter = new BLEDeviceListAdapter(activity, new ArrayList<>(List.of(
                device("LRF DEV", Constants.BLEDeviceStatus.Connected),
                device("LRF TWO", Constants.BLEDeviceStatus.Connecting),
                device(null, Constants.BLEDeviceStatus.NeverConnectedInRange))), mgr.getBLEService());
        adapter.setSelectedItem(0);
        // A null convertView makes the adapter inflate a fresh row.
        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ibDelete).getVisibility());

        // Reusing row 0's view for row 1 checks that the adapter resets the visibility and text it
        // set for the selected row, instead of carrying them over.
        row = adapter.getView(1, row, parent);
        TextView label = (TextView) row.findViewById(R.id.tvDeviceName);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("LRF TWO", label.getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.ibDelete).getVisibility());

        row = adapter.getView(2, row, parent);
        // label is still the same TextView, because the view was recycled again; a null name shows
        // as empty text.
        assertEquals("", label.getText().toString());
    }

    @Test
    public void heartbeatGoesEverySevenSecondsForFiveMinutes() throws Exception {
        selectConnectedDevice();
        // One heartbeat goes at once on selection; 21000 ms later there are 4, one every 7000 ms.
        assertEquals(1, heartbeats());
        idleFor(21000);
        assertEquals(4, heartbeats());

        // At 7000 ms each, beats 1 to 43 fall at 0 to 294000 ms. The 44th would be due at 301000
        // ms and never comes, and nothing follows in the next 30000 ms. This fits a five-minute
        // limit.
        idleFor(280000);
        assertEquals(43, heartbeats());
        idleFor(30000);
        assertEquals(43, heartbeats());
    }

    @Test
    public void heartbeatStopsWhenARowActionTurnsItOff() throws Exception {
        selectConnectedDevice();
        idleFor(7000);
        assertEquals(2, heartbeats());

        // Clicking lock during the heartbeat ends it, and no beats follow in the next 21000 ms.
        row(0).findViewById(R.id.ibLock).performClick();
        idleFor(21000);
        assertEquals(2, heartbeats());
    }
}
