package com.calsalor.lrf.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsalor.lrf.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * STAND-IN for the phone: Robolectric plays the host, and this launcher plays the user's phone.
 * Bluetooth is on, the phone has an ANDROID_ID and the app's Bluetooth permissions, the stand-in
 * rangefinder is switched on in range, and the app is started from its manifest's launcher
 * intent. It then walks through the first screens as a user would and prints what each shows.
 * Run it with: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static final String ANDROID_ID = "5f3c9a17e2b84d06";
    public static final String LRF_ADDRESS = "C0:FF:EE:00:10:01";

    /** Bluetooth on, an ANDROID_ID, the permissions granted. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Taps the launcher icon. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Lets real time pass for the radio and runs the main looper until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** The visible texts and images of the activity, and of the dialog and toast on top. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            describe(dialog.getWindow().getDecorView(), "  ", out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            shadowOf((ListView) view).populateItems();
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable drawable = ((ImageView) view).getDrawable();
            int id = shadowOf(drawable).getCreatedFromResId();
            out.append(indent).append('(').append(id > 0 ? view.getResources().getResourceEntryName(id) : "image").append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    private static void show(String step, Activity activity) {
        System.out.println("===== " + step + " =====");
        System.out.println(screen(activity));
    }

    @Test
    public void run() throws Exception {
        setUp();
        Rangefinder rangefinder = new Rangefinder(LRF_ADDRESS, "LRF DEV");
        rangefinder.switchOn();
        Activity activity = launch().get();
        show("Start", activity);

        activity.findViewById(R.id.btnDevices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000);
        show("Device list", activity);

        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        show("Tap on the rangefinder", activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(rangefinder::isAuthenticated, 5000);
        waitFor(() -> rangefinder.getReceived().contains("$IS"), 5000);
        show("Connected", activity);

        GridView modes = (GridView) activity.findViewById(R.id.gvModes);
        modes.performItemClick(modes.getChildAt(0), 0, 0);
        waitFor(() -> false, 500);
        show("Regular mode chosen", activity);

        rangefinder.measure(312.5f, 4.2f, 0f);
        waitFor(() -> false, 500);
        show("Measurement", activity);
    }
}
