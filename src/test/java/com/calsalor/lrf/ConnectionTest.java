/*
 * Drives the app through the harness's phone and a Rangefinder object, checking the device list's
 * status lights, the connect dialogs, the command order of the handshake and how timeouts and
 * refusals end. Each test starts its own device, makes the app reach it through the UI or
 * LRFStateManager, and then asserts on UI text, dialogs, toasts, mgr.connectionState and the
 * commands lrf received. Waits use waitFor, which polls up to the harness's 8000 limit, or
 * idleFor, which moves the main looper's clock forward so timers fire without real waiting.
 * Recorder turns each LRFOperation callback into a string, so a test can compare the whole
 * callback sequence in one assertion.
 */
package com.calsalor.lrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.ble.GattProfile;
import com.calsalor.lrf.ble.LRFOperation;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.standin.Phone;
import com.calsalor.lrf.standin.Rangefinder;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Constants.ConnectionState;
import com.calsalor.lrf.utility.LRFStateManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Finding, connecting and authenticating the rangefinder, as the device list does it. */
public class ConnectionTest extends AppHarness {

    @Test
    public void deviceListLightsFollowTheDevice() throws Exception {
        rangefinderInRange();
        start();
        click(R.id.btnDevices);
        // The scan result arrives asynchronously, so the count is polled rather than read once.
        assertTrue(waitFor(() -> deviceList().getCount() == 1));
        // Yellow marks a device that is in range but not connected.
        assertEquals(R.drawable.indicator_light_yellow_large, light(0));

        connect();
        Rangefinder other = new Rangefinder("C0:FF:EE:00:10:02", "LRF TWO");
        other.switchOn();
        click(R.id.btnDevices);
        // Once connected, the first device's row turns green, while the second, just switched on,
        // stays yellow at row 1.
        assertTrue(waitFor(() -> deviceList().getCount() == 2 && light(0) == R.drawable.indicator_light_green_large));
        assertEquals(R.drawable.indicator_light_yellow_large, light(1));

        // rows go in status order: in range before out of range
        lrf.switchOff();
        // With lrf gone its light turns red and it drops below the device still in range.
        assertTrue(waitFor(() -> deviceList().getCount() == 2 && light(1) == R.drawable.indicator_light_red_large));
        assertEquals(R.drawable.indicator_light_yellow_large, light(0));
        assertEquals("LRF DEV", ((BLEDevice) deviceList().getItemAtPosition(1)).Name);
        // The harness only switches off lrf, so this second device is switched off here.
        other.switchOff();
    }

    @Test
    public void connectingAsksShowsProgressAndTakesTheDeviceSettings() throws Exception {
        rangefinderInRange();
        start();
        // Before any device settings arrive the range unit shows "m"; after connecting, the
        // device's $IS reply makes it "yds".
        assertEquals("m", text(R.id.tvInfo1Unit));
        click(R.id.btnDevices);
        tapDevice(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wish to connect to device LRF DEV?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(waitFor(() -> lrf.getReceived().contains("$OK")));
        // The progress dialog is the latest dialog after the confirm. It must already be gone once
        // authentication has finished.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connecting...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertEquals(ConnectionState.Authenticated, mgr.connectionState);
        // The full handshake, in order: $ID, then $IS for the settings, then the app's $OK.
        assertEquals(List.of("$ID", "$IS", "$OK"), lrf.getReceived());

        chooseMode(0);
        assertEquals("yds", text(R.id.tvInfo1Unit));
        assertEquals(Constants.RangeUnit.DistanceUnitYards, mgr.LastLRFSettings.RangeUnit);
    }

    @Test
    public void deviceLockedToAnotherPhoneIsNotConnected() throws Exception {
        lrf = new Rangefinder(Phone.LRF_ADDRESS, "LRF DEV");
        // The lock is set before the device switches on, and the toast must appear without any
        // confirmation dialog being clicked.
        lrf.lockTo("ABCD".getBytes());
        lrf.switchOn();
        start();
        click(R.id.btnDevices);
        tapDevice(0);

        assertEquals("That rangefinder is locked to another phone, cannot connect", ShadowToast.getTextOfLatestToast());
        assertEquals(ConnectionState.Disconnected, mgr.connectionState);
        // Nothing was sent, so the refusal came before the handshake started.
        assertTrue(lrf.getReceived().isEmpty());
    }

    @Test
    public void failedAttemptsSayUnableToConnect() throws Exception {
        rangefinderInRange();
        start();
        click(R.id.btnDevices);
        tapDevice(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        lrf.switchOff();
        // The device vanished right after the confirm; 31 s of looper time are enough for the
        // first attempt to fail and dismiss its progress dialog.
        idleFor(31000);
        assertEquals("Unable to connect to device", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowToast.reset();
        lrf.switchOn();
        // In range but silent, so the second attempt gets to Authenticating and stalls there.
        lrf.setAnswering(false);
        tapDevice(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> mgr.connectionState == ConnectionState.Authenticating));
        // the first attempt's 45 s are up meanwhile, and this attempt keeps its own
        idleFor(15000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ConnectionState.Authenticating, mgr.connectionState);
        // A further 31 s puts the second attempt 46 s in, past its own 45 s, so it fails, shows
        // the toast and disconnects.
        idleFor(31000);
        assertEquals("Unable to connect to device", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ConnectionState.Disconnected, mgr.connectionState);
    }

    @Test
    public void characteristicWithoutNotificationsDoesNotHoldUpTheLink() throws Exception {
        lrf = new Rangefinder(Phone.LRF_ADDRESS, "LRF DEV");
        // The APP_ID characteristic gets no notification descriptor, yet authentication must still
        // complete.
        lrf.leaveOutDescriptor(GattProfile.APP_ID);
        lrf.switchOn();
        start();
        connect();
        assertEquals(ConnectionState.Authenticated, mgr.connectionState);
    }

    @Test
    public void writesTheStackRefusesDoNotHoldUpLaterCommands() throws Exception {
        startConnected();
        // The service's BluetoothGatt is private, so reflection reaches it to get at its
        // Robolectric shadow.
        Field gattField = BLEDeviceService.class.getDeclaredField("mBluetoothGatt");
        gattField.setAccessible(true);
        ShadowBluetoothGatt gatt = shadowOf((BluetoothGatt) gattField.get(mgr.getBLEService()));
        // Only this one $OK write is refused by the stack; success is restored before the next
        // command so the queue can be checked afterwards.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        mgr.sendOkConfirmation();
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);

        Recorder callback = new Recorder();
        mgr.requestLRFSettings(callback);
        idle();
        // the refused $OK never reached the device, and the queue went on to the $IS
        assertEquals(List.of("$ID", "$IS", "$OK", "$IS", "$OK"), lrf.getReceived());
        // The settings request still completes exactly once, with SettingsType, after the refused
        // write.
        assertEquals(List.of("complete SettingsType"), callback.calls);
    }

    @Test
    public void previouslyConnectedDeviceConnectsOnTap() throws Exception {
        startConnected();
        click(R.id.btnDevices);
        tapDevice(0);
        // The row's delete button asks to disconnect rather than to forget the device.
        row(0).findViewById(R.id.ibDelete).performClick();
        AlertDialog disconnect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect from device named LRF DEV?", shadowOf(disconnect).getMessage().toString());
        disconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blue marks a known device that is not connected; the device side confirms it has lost
        // authentication.
        assertTrue(waitFor(() -> light(0) == R.drawable.indicator_light_blue_large));
        assertFalse(lrf.isAuthenticated());

        // Kept so the next check can tell a freshly shown dialog from this old one.
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        tapDevice(0);
        // A known device goes straight to a new progress dialog, with no confirm question first.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog() != lastDialog);
        assertTrue(waitFor(() -> mgr.connectionState == ConnectionState.Authenticated && lrf.isAuthenticated()));
    }

    @Test
    public void preferredDeviceReconnectsWhenBackInRange() throws Exception {
        startConnected();
        // The preferred device is stored under BLEPreferredDevice in the BLEDeviceHistory
        // preferences, and the stored text must include the device address.
        String history = activity.getSharedPreferences("BLEDeviceHistory", Context.MODE_PRIVATE)
                .getString("BLEPreferredDevice", "");
        assertTrue(history.contains(Phone.LRF_ADDRESS));

        lrf.switchOff();
        assertTrue(waitFor(() -> mgr.connectionState == ConnectionState.Disconnected));
        lrf.switchOn();
        // No tap is made, so reaching Authenticated here comes from the app reconnecting to its
        // preferred device by itself.
        assertTrue(waitFor(() -> mgr.connectionState == ConnectionState.Authenticated && lrf.isAuthenticated()));
    }

    @Test
    public void deviceInformationIsRead() throws Exception {
        startConnected();
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records each listener method's name in call order.
        LRFStateManager.LRFListener listener = (LRFStateManager.LRFListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LRFStateManager.LRFListener.class},
                (proxy, method, args) -> calls.add(method.getName()));
        mgr.getBLEService().readDeviceInfo(listener);
        assertTrue(waitFor(() -> calls.contains("didReceiveDeviceInfo")));

        BLEDevice device = mgr.getBLEService().getPreferredDevice();
        assertEquals("STANDIN-LRF", device.Model);
        assertEquals("1.2.0", device.BTVersion);
        assertEquals("3", device.SWVersion);
        assertEquals("Stand-in Optics", device.Manufacturer);
        assertNotNull(device.SystemID);
        // Exactly one listener call is made, and it comes only after all four fields have been
        // filled.
        assertEquals(Collections.singletonList("didReceiveDeviceInfo"), calls);
    }

    @Test
    public void unansweredCommandIsResentThenTimesOut() throws Exception {
        startConnected();
        lrf.setAnswering(false);
        Recorder callback = new Recorder();
        mgr.requestLRFSettings(callback);
        // 3.5 s of looper time cover the first send, its resends and the final timeout.
        idleFor(3500);

        // The first send plus six resends, seven $IS in all, before the callback hears of the
        // timeout.
        assertEquals(1 + 6, Collections.frequency(lrf.getReceived(), "$IS"));
        assertEquals(List.of("timeout"), callback.calls);
        // A command that times out also drops the connection.
        assertEquals(ConnectionState.Disconnected, mgr.connectionState);
    }

    @Test
    public void errorAnswerFailsTheOperation() throws Exception {
        startConnected();
        Recorder callback = new Recorder();
        // A blank name draws an error answer from the device.
        mgr.updateDeviceName(" ", callback);
        idleFor(2000);

        // sent once more after the first $ER, then failed
        assertEquals(List.of("$ID", "$IS", "$OK", "$IN,", "$IN,"), lrf.getReceived().subList(0, 5));
        // The callback gets the error reply as raw text, trailing carriage return included.
        assertEquals(List.of("fail $ER,02\r"), callback.calls);
    }

    /**
     * Writes one string per callback, so the whole sequence can be compared with one list. The
     * expectOk flag is not recorded.
     */
    static class Recorder implements LRFOperation.LRFCallback<Object> {
        final List<String> calls = new ArrayList<>();

        @Override
        public void operationDidTimeout() {
            calls.add("timeout");
        }

        @Override
        public void operationDidFail(LRFTunnelData error) {
            calls.add("fail " + error.dataAsString());
        }

        @Override
        public void operationDidComplete(Object data, Constants.TunnelDataType type, boolean expectOk) {
            calls.add("complete " + type);
        }
    }
}
