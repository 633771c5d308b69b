package com.calsalor.lrf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalor.lrf.activity.MainActivity;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.standin.Phone;
import com.calsalor.lrf.standin.Rangefinder;
import com.calsalor.lrf.utility.LRFStateManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone, the app started from its launcher and the stand-in rangefinder, for the tests that
 * run the app's jobs. The app's singletons are cleared after each test, so the next test's
 * application starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected LRFStateManager mgr;
    protected ActivityController<? extends Activity> controller;
    protected MainActivity activity;
    protected Rangefinder lrf;

    @Before
    public void playThePhone() {
        Phone.setUp();
        mgr = LRFStateManager.getInstance();
    }

    @After
    public void clearSingletons() throws Exception {
        if (lrf != null) {
            lrf.switchOff();
        }
        try {
            BLEDeviceService.getInstance(RuntimeEnvironment.getApplication()).stopService();
        } catch (IllegalArgumentException receiverGone) {
            // the activity finished and stopped it already
        }
        for (Class<?> singleton : new Class<?>[] {BLEDeviceService.class, LRFStateManager.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected Rangefinder rangefinderInRange() {
        lrf = new Rangefinder(Phone.LRF_ADDRESS, "LRF DEV");
        lrf.switchOn();
        return lrf;
    }

    protected MainActivity start() throws Exception {
        controller = Phone.launch();
        activity = (MainActivity) controller.get();
        return activity;
    }

    /** Starts the app with the stand-in in range and connects it from the device list. */
    protected void startConnected() throws Exception {
        rangefinderInRange();
        start();
        connect();
    }

    /** Connects the stand-in from the device list, as a user does the first time. */
    protected void connect() {
        click(R.id.btnDevices);
        tapDevice(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the handshake ends with the app's $OK for the settings reply
        assertTrue(waitFor(() -> lrf.getReceived().contains("$OK")));
    }

    protected static boolean waitFor(BooleanSupplier condition) {
        try {
            return Phone.waitFor(condition, 8000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a mode in the mode grid, which sends it and shows the mode display. */
    protected void chooseMode(int position) {
        GridView modes = (GridView) activity.findViewById(R.id.gvModes);
        modes.performItemClick(null, position, position);
        idle();
    }

    protected ListView deviceList() {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list;
    }

    /** Waits until the device list has a row there, then taps it. */
    protected void tapDevice(int position) {
        assertTrue(waitFor(() -> deviceList().getCount() > position));
        deviceList().performItemClick(null, position, position);
        idle();
    }

    protected View row(int position) {
        ListView list = deviceList();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The status light of a device row, as its drawable resource. */
    protected int light(int position) {
        return shadowOf(((ImageView) row(position).findViewById(R.id.ivStatusIcon)).getDrawable()).getCreatedFromResId();
    }
}
