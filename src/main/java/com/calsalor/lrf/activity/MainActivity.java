/*
 * Holds every screen in a single fragment container, shown beneath the mode grid and the buttons
 * for the device list, the debug screen and the two unit choices. Most screen changes go through
 * setCurrentScreen, which records the screen with LRFStateManager and then swaps that screen's
 * fragment into the container. Mode taps and unit picks go straight to the shared LRFStateManager
 * instance that onCreate takes. The Bluetooth service is stopped only when the activity is really
 * finishing.
 */
package com.calsalor.lrf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calsalor.lrf.R;
import com.calsalor.lrf.adapter.ModesAdapter;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.entities.TargetingMode;
import com.calsalor.lrf.fragment.BLEDeviceInfoFragment;
import com.calsalor.lrf.fragment.CustomModeFragment;
import com.calsalor.lrf.fragment.DebugFragment;
import com.calsalor.lrf.fragment.ModeDisplayFragment;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Fonts;
import com.calsalor.lrf.utility.LRFStateManager;

/**
 * Hosts the screens in one fragment container, under the mode grid and the buttons that open the
 * device list, the debug screen and the range and holdover unit choices.
 */
public class MainActivity extends Activity implements BLEDeviceInfoFragment.OnFragmentInteractionListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The LRFStateManager singleton, set in onCreate before any listener can fire; every handler
     * below reads settings from it and sends changes through it.
     */
    private LRFStateManager mMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fonts.initialize(this);
        setContentView(R.layout.activity_main);
        mMgr = LRFStateManager.getInstance();

        GridView modeGrid = (GridView) findViewById(R.id.gvModes);
        modeGrid.setAdapter(new ModesAdapter(this));
        modeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid's items are TargetingMode objects from ModesAdapter, so the cast holds
                // for every position.
                TargetingMode mode = (TargetingMode) parent.getItemAtPosition(position);
                // The display is up before the mode goes out, so the device's $OK reaches it as
                // a mode change and it can ask for what the new mode needs.
                if (!(getFragmentManager().findFragmentById(R.id.container) instanceof ModeDisplayFragment)) {
                    showModeDisplay();
                    // commit only queues the replacement. Running it now puts the display in the
                    // container before the mode is sent, not at some later pass of the main loop.
                    getFragmentManager().executePendingTransactions();
                }
                mMgr.setTargetingMode(mode.ModeNumber, mMgr);
            }
        });

        findViewById(R.id.btnDevices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentScreen(Constants.Screen.DEVICE_LIST, true);
            }
        });
        findViewById(R.id.btnDebug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The debug screen is swapped in directly, so the state manager's current screen
                // stays at whatever it was before.
                showFragment(DebugFragment.newInstance());
            }
        });
        findViewById(R.id.btnRangeUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current unit's value becomes the preselected row, which only lines up if
                // that value equals the enum ordinal, as the list order requires.
                chooseUnit(R.string.range_unit, R.array.range_units, mMgr.UICurrentSettings.RangeUnit.getValue());
            }
        });
        findViewById(R.id.btnHoldoverUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseUnit(R.string.holdover_unit, R.array.holdover_units, mMgr.UICurrentSettings.HoldUnit.getValue());
            }
        });

        // After recreation the FragmentManager restores the fragment that was showing, so the
        // default screen is added only on first creation.
        if (savedInstanceState == null) {
            showModeDisplay();
        }
    }

    /**
     * Both unit lists are in their enum's order, so the chosen item is the enum ordinal.
     */
    private void chooseUnit(final int titleId, int unitsId, int checkedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        // A single-choice list with no OK button: tapping a row applies that unit at once, and the
        // dialog is then dismissed.
        builder.setSingleChoiceItems(getResources().getStringArray(unitsId), checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // titleId is the only thing that tells the two lists apart; any title other than
                // range_unit is handled as the holdover choice.
                if (titleId == R.string.range_unit) {
                    mMgr.setCurrentRangeUnit(Constants.RangeUnit.fromOrdinal(item), mMgr);
                } else {
                    mMgr.setCurrentHoldoverUnit(Constants.HoldoverUnit.fromOrdinal(item), mMgr);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The screen comes from the current mode's type, so a custom mode can open a different screen
     * from a preset one.
     */
    public void showModeDisplay() {
        setCurrentScreen(mMgr.getScreenForMode(mMgr.UICurrentSettings.TargetingMode.Type), true);
    }

    public void showCustomModeEdit() {
        setCurrentScreen(Constants.Screen.EDIT_CURVE, true);
    }

    /**
     * Records the screen with the state manager. With show set, the screen's fragment replaces
     * the one in the container.
     */
    public void setCurrentScreen(Constants.Screen screen, boolean show) {
        // Recorded even when show is false, so the state manager can track a screen whose fragment
        // is already in place.
        mMgr.setCurrentScreen(screen);
        if (show) {
            switch (screen) {
                case EDIT_CURVE:
                    showFragment(new CustomModeFragment());
                    break;
                case DEVICE_LIST:
                    showFragment(BLEDeviceInfoFragment.newInstance());
                    break;
                // Every screen other than EDIT_CURVE and DEVICE_LIST ends up on the mode display
                // fragment.
                default:
                    showFragment(ModeDisplayFragment.newInstance());
                    break;
            }
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment is in the container first. Like every commit here, it
        // runs later on the main thread.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFragmentInteraction(String id) {
        Log.d(TAG, "Fragment interaction: " + id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is recreated, as on rotation, so the link to the
        // rangefinder survives that and is shut only when the app is really left.
        if (isFinishing()) {
            BLEDeviceService.getInstance(this).stopService();
        }
    }
}
