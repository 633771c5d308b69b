/*
 * Keeps the app-side state of a Bluetooth laser rangefinder and turns UI requests into the
 * device's text commands, each ended by a carriage return ($IS, $ID, $CC, $CP, $CN, $IN, $HB,
 * $OK). Only one command is in flight at a time. sendCommand stores it as mCurrentOperation and
 * arms a Handler timer that resends or fails it. The reply comes in through onTunnelDataReceived
 * and goes by type to a handler that completes the operation's callback and frees the slot. Once
 * the link authenticates, the class acts as its own callback: it requests the device ID, installs
 * an encoding key derived from it, and then reads the current settings. UICurrentSettings holds
 * what the user chose and LastLRFSettings what the device reported or acknowledged, and registered
 * LRFListeners hear of each change; init must run before any command is sent.
 */
package com.calsalor.lrf.utility;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.ble.LRFOperation;
import com.calsalor.lrf.ble.LRFOperation.LRFCallback;
import com.calsalor.lrf.entities.CustomBallisticInfo;
import com.calsalor.lrf.entities.LRFMeasurement;
import com.calsalor.lrf.entities.LRFSettings;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.entities.TargetingMode;
import com.calsalor.lrf.utility.Constants.HoldoverUnit;
import com.calsalor.lrf.utility.Constants.RangeUnit;
import com.calsalor.lrf.utility.Constants.SightInDist;
import com.calsalor.lrf.utility.Constants.TargetMode;
import com.calsalor.lrf.utility.Constants.TargetingModeType;
import com.calsalor.lrf.utility.Constants.TunnelDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Single process-wide instance reached through getInstance. It is the BLE service's listener and,
 * during the connection handshake, the callback of its own operations.
 */
public class LRFStateManager implements BLEDeviceService.BLEListener, LRFOperation.LRFCallback<Object> {
    private static final String TAG = LRFStateManager.class.getSimpleName() ;
    /**
     * Settings as the user last chose them. They can run ahead of the device until an $OK or $IS
     * reply arrives.
     */
    public LRFSettings UICurrentSettings;
    /**
     * Settings the device last reported in an $IS reply or acknowledged with $OK. Measurements
     * take their units from here, not from the UI copy.
     */
    public LRFSettings LastLRFSettings;
    /**
     * Most recent parsed measurement; it is reset when the targeting mode changes.
     */
    public LRFMeasurement LastMeasurement;

    /**
     * Milliseconds a pending command waits before it is resent or failed.
     */
    private static final int SHORT_TIMEOUT = 500;
    /**
     * Used for $CP requests and for writes of $CC and $CP; the other commands use SHORT_TIMEOUT.
     */
    private static final int LONG_TIMEOUT = 1500;

    private static LRFStateManager mInstance = null;

    private BLEDeviceService mBLEService;
    private Context mContext;

    /**
     * Mirror of the BLE service's state, refreshed in init and on every onConnectionStateUpdated.
     * Most command builders send only when this is Authenticated.
     */
    public Constants.ConnectionState connectionState = Constants.ConnectionState.Disconnected;

    private List<LRFListener> LRFListeners = new ArrayList<>();
    /**
     * Cached custom ballistic profiles, one per custom slot. init creates three, so valid indexes
     * are 0 to 2.
     */
    private List<CustomBallisticInfo> mCustomModeSettings;
    private List<TargetingMode> allModes;

    /**
     * Remembered by connectBLEDevice so that a reconnect after a forced disconnect can reuse the
     * device.
     */
    private BLEDevice mDeviceToConnect;

    private boolean isAwaitingSettings = false;

    // Communication state properties
    private LRFOperation mCurrentOperation; // Current SENDING command operation
    /**
     * Copy taken just before cancelTimer clears mCurrentOperation, so the completed operation's
     * callback can still be called after the slot is free.
     */
    private LRFOperation mPreviousOperation; // Previous completed command operation

    private boolean mIsAwaitingIDString = false;
    private boolean mIsAwaitingEnableEncoding = false;
    private boolean mIsAwaitingDisableEncoding = false;
    /**
     * Read by mHeartbeatTask on each tick; clearing it stops the loop at the next tick.
     */
    private boolean mEnableHeartBeat = false;
    /**
     * Set when attemptConnection must first drop an authenticated link. The following Disconnected
     * update starts the new connection and clears the flag.
     */
    private boolean shouldConnect = false;

    private int ConnectionRetriesRemaining;

    /**
     * A Handler built with no arguments binds to the Looper of the thread that creates this
     * object. The first getInstance call must therefore come from a thread with a Looper, and the
     * timeout tasks run on that thread.
     */
    private Handler handler = new Handler();
    private Runnable commandTimeoutTask; // timer event for command timeout / resending
    private Runnable connectionTimeoutTask; // timer event for connection timeout

    private Constants.Screen mCurrentScreen = Constants.Screen.MODE_REGULAR;
    /**
     * Fetches the shared BLE service on first use if init has not already set it.
     */
    public BLEDeviceService getBLEService() {
        if (mBLEService == null) {
            mBLEService = BLEDeviceService.getInstance(mContext);
        }
        return mBLEService;
    }

    public Constants.Screen getCurrentScreen() {
        return mCurrentScreen;
    }

    public void setCurrentScreen(Constants.Screen screen) {
        mCurrentScreen = screen;
    }

    /**
     * Creates the single instance on the first call. The private constructor sets nothing, so the
     * instance holds no settings or service until init runs.
     */
    public static LRFStateManager getInstance() {
        if (mInstance == null) {
            mInstance = new LRFStateManager();
        }
        return mInstance;
    }

    private LRFStateManager() {
    }

    /**
     * Resets both settings copies and the measurement, binds to the BLE service as its listener
     * and copies its connection state, then builds the custom-slot cache and the list of targeting
     * modes.
     */
    public void init(Context context) {
        // Default settings
        LastLRFSettings = new LRFSettings();
        UICurrentSettings = new LRFSettings();

        LastMeasurement = new LRFMeasurement();

        mContext = context;

        mBLEService = BLEDeviceService.getInstance(context);
        mBLEService.addListener(this);
        connectionState = mBLEService.getConnectionState();

        isAwaitingSettings = false;

        mCustomModeSettings = new ArrayList<>();
        // Three empty slots, so getCustomModeSettings and the custom-name cache can use indexes 0
        // to 2.
        mCustomModeSettings.add(new CustomBallisticInfo());
        mCustomModeSettings.add(new CustomBallisticInfo());
        mCustomModeSettings.add(new CustomBallisticInfo());

        // This TargetingMode is replaced at the end of init by the matching allModes entry. After
        // that, both settings copies point at that single list instance.
        UICurrentSettings.TargetingMode = new TargetingMode(TargetMode.ARC_MODE_REG, mContext);
        LastLRFSettings.TargetingMode = UICurrentSettings.TargetingMode;

        UICurrentSettings.RangeUnit = RangeUnit.DistanceUnitMeters;
        LastLRFSettings.RangeUnit = UICurrentSettings.RangeUnit;

        UICurrentSettings.HoldUnit = HoldoverUnit.HoldoverUnitInch;
        LastLRFSettings.HoldUnit = UICurrentSettings.HoldUnit;

        // Targeting Modes
        allModes = new ArrayList<>();
        // Sixteen modes. Index 0, the regular mode, becomes the default below.
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_REG, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_HD, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_CUSTOM1, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_CUSTOM2, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_CUSTOM3, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_ADV_BALLISTICS, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_A, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_B, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_C, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_D, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_E, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_F, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_G, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_H, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_I, mContext));
        allModes.add(new TargetingMode(TargetMode.ARC_MODE_GUN_J, mContext));

        UICurrentSettings.TargetingMode = allModes.get(0);
        LastLRFSettings.TargetingMode = UICurrentSettings.TargetingMode;
    }

    public List<TargetingMode> getAllModes() {
        return allModes;
    }

    /**
     * Finds the list entry whose ModeNumber matches and pushes the full UI settings to the device.
     * If no entry matches, nothing changes and nothing is sent. If the link is not authenticated,
     * the UI copy still changes but updateLRFSettings sends nothing.
     */
    public void setTargetingMode(TargetMode mode, LRFCallback callback) {
        for (TargetingMode modeItem : allModes) {
            if (modeItem.ModeNumber == mode) {
                // A change of mode drops the previous measurement; choosing the current mode again
                // keeps it.
                if (UICurrentSettings.TargetingMode.ModeNumber != modeItem.ModeNumber) {
                    LastMeasurement.reset();
                }
                UICurrentSettings.TargetingMode = modeItem;
                updateLRFSettings(UICurrentSettings, callback);
            }
        }
    }


    /**
     * Maps a mode type to the screen that shows it. Any type not listed falls back to
     * MODE_REGULAR.
     */
    public Constants.Screen getScreenForMode(TargetingModeType type) {
        Constants.Screen screen = Constants.Screen.MODE_REGULAR;
        switch (type) {
            case TargetingModeRegular:
                screen = Constants.Screen.MODE_REGULAR;
                break;
            case TargetingModeRifleHD:
                screen = Constants.Screen.MODE_HD;
                break;
            case TargetingModeCustom:
                screen = Constants.Screen.MODE_CUSTOM;
                break;
            case TargetingModeRifleX:
                screen = Constants.Screen.MODE_GUNX;
                break;
            case TargetingModeAB:
                screen = Constants.Screen.MODE_AB;
                break;
            default:
                break;
        }

        return screen;
    }

    /**
     * Writes a full settings record as $IS,mode,range unit,sight-in,holdover unit. It is sent only
     * while authenticated. Every field read here must be set, since getValue is called on each of
     * them.
     */
    public void updateLRFSettings(LRFSettings settings, LRFCallback callback) {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            StringBuffer sb = new StringBuffer();
            sb.append("$IS,");
            sb.append(String.format("%d,", settings.TargetingMode.ModeNumber.getValue()));
            sb.append(String.format("%d,", settings.RangeUnit.getValue()));
            Constants.SightInDist sightInIdx = settings.SightInDistance;
            // GUN_I and GUN_J accept only sight-in values 0 and 1. Any higher value is replaced by
            // SightIn_100 before sending.
            if ((settings.TargetingMode.ModeNumber == TargetMode.ARC_MODE_GUN_I ||
                    settings.TargetingMode.ModeNumber == TargetMode.ARC_MODE_GUN_J) &&
                    settings.SightInDistance.getValue() > 1) {
                sightInIdx = SightInDist.SightIn_100;
                // The UI copy is corrected too, so the $OK that follows promotes the value that
                // was actually sent into LastLRFSettings.
                UICurrentSettings.SightInDistance = sightInIdx;
            }
            sb.append(String.format("%d,", sightInIdx.getValue()));
            // Example: if the four getValue calls return 3, 1, 0 and 2, the bytes sent are
            // "$IS,3,1,0,2" followed by a carriage return.
            sb.append(String.format("%d\r", settings.HoldUnit.getValue()));

            byte[] settingsCommand = sb.toString().getBytes();
            isAwaitingSettings = true;

            // Sent with one try and the short timeout, marked as a set command. handleOkData then
            // copies UICurrentSettings into LastLRFSettings.
            sendCommand(settingsCommand, SHORT_TIMEOUT, 1, callback, true);
        }
    }

    /**
     * Remembers the device and then connects, or reconnects if a link is already authenticated.
     */
    public void connectBLEDevice(BLEDevice deviceToConnect) {
        mDeviceToConnect = deviceToConnect;
        attemptConnection(deviceToConnect);
    }

    public void attemptConnection(BLEDevice deviceToConnect) {
        // Checks the service's live state rather than the mirrored connectionState. From
        // Authenticated, it disconnects first; onConnectionStateUpdated connects again when
        // Disconnected arrives.
        if (mBLEService.getConnectionState() == Constants.ConnectionState.Authenticated) {
            mBLEService.disconnectFromDevice(false, true);
            shouldConnect = true;
        } else {
            mBLEService.connectToDevice(deviceToConnect);
        }
    }

    public void startConnectionTimer() {
    }

    /**
     * Starts one command and arms its timer. Callers get no notice when a command is dropped.
     */
    public void sendCommand(byte[] command, int timeoutMillis, int tries, LRFCallback callback, boolean isSetCommand) {
        // While another operation is pending, the new command is discarded silently. Every reply
        // handler, failure path and timeout must clear mCurrentOperation, or all later commands
        // are lost.
        if (mCurrentOperation != null) {
            return;
        }

        mCurrentOperation = new LRFOperation(callback, command, tries, timeoutMillis, isSetCommand);

        // The bytes go out before the timer is armed, so the first expiry comes timeoutMillis
        // after this send.
        mBLEService.sendTunnelCommand(mCurrentOperation.Command);

        // Set a timer to try again or fail
        commandTimeoutTask = new Runnable() {
            @Override
            public void run() {
                timeoutCurrentOperation();
            }
        };
        handler.postDelayed(commandTimeoutTask, timeoutMillis);
    }

    /**
     * Runs when a pending command gets no reply in time. It either resends the command or gives up
     * on it.
     */
    private void timeoutCurrentOperation() {
        Log.d(TAG,"Sending Command TIMED OUT" );
        // Removes any other posting of the task, so the repost below leaves exactly one pending.
        handler.removeCallbacks(commandTimeoutTask);

        if (mCurrentOperation == null) {
            return;
        }

        // Each retry re-arms the timer, uses up one of Retries and resends the same bytes.
        // Example: with Retries at 2, the first two expiries each resend, and the third reports
        // the timeout.
        if (mCurrentOperation.Retries > 0 && commandTimeoutTask != null) {
            Log.d(TAG, "Sending Command RETRY");
            handler.postDelayed(commandTimeoutTask, mCurrentOperation.TimeoutMillis);
            mCurrentOperation.Retries--;
            mBLEService.sendTunnelCommand(mCurrentOperation.Command);
        } else {
            // Out of retries: the callback learns of the timeout, the link is dropped, and the
            // slot is freed for the next command.
            mCurrentOperation.Callback.operationDidTimeout();
            mBLEService.disconnectFromDevice(false, false);
            mCurrentOperation = null;
        }
    }

    /**
     * Shares the retry budget of the timeout path, but device error replies spend it instead of
     * silence. The final failure passes the error reply to the callback and drops the link.
     */
    private void errorCurrentOperation(LRFTunnelData response) {
        handler.removeCallbacks(commandTimeoutTask);
        Log.w(TAG, "Sending command received ERROR");
        if (mCurrentOperation == null) {
            return;
        }

        if (mCurrentOperation.Retries > 0) {
            Log.d(TAG, "Sending Command RETRY " + mCurrentOperation.Retries);
            handler.postDelayed(commandTimeoutTask, mCurrentOperation.TimeoutMillis);
            mCurrentOperation.Retries--;
            mBLEService.sendTunnelCommand(mCurrentOperation.Command);
        } else {
            mCurrentOperation.Callback.operationDidFail(response);
            mBLEService.disconnectFromDevice(false, false);
            mCurrentOperation = null;
        }
    }

    /**
     * Ends the pending operation without calling any callback. Completion paths call it so that
     * sendCommand accepts the next command.
     */
    private void cancelTimer() {
        if (handler != null) {
            handler.removeCallbacks(commandTimeoutTask);
        }
        mCurrentOperation = null;
    }


    /**
     * The bare $IS asks the device to report its settings. It is passed five tries with the short
     * timeout, and handleSettingsData parses the reply.
     */
    public void requestLRFSettings(LRFCallback callback) {
        String requestString = "$IS\r";
        byte[] getLrfSettings = requestString.getBytes();

        sendCommand(getLrfSettings, SHORT_TIMEOUT, 5, callback, false);
    }

    /**
     * Starts the handshake. When this object is the callback, the $ID reply's completion in
     * operationDidComplete installs the encoding key and then asks for the settings.
     */
    public void enableEncoding(LRFCallback callback) {
        if (mBLEService.getConnectionState() == Constants.ConnectionState.Authenticated) {
            mIsAwaitingIDString = true;
            mIsAwaitingEnableEncoding = true;
            requestDeviceId(callback);
        }
    }

    public void requestDeviceId(LRFCallback callback) {
        if (mBLEService.getConnectionState() == Constants.ConnectionState.Authenticated) {
            mIsAwaitingIDString = true;
            byte[] getDeviceId = "$ID\r".getBytes();
            sendCommand(getDeviceId, SHORT_TIMEOUT, 5, callback, false);
        }
    }

    /**
     * Asks for slot index's ballistic coefficients as $CC,index; handleCBCoefficientsData parses
     * the reply.
     */
    public void requestCBCoefficientsForIndex(int index, LRFCallback callback) {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            String requestCommand = String.format("$CC,%d\r", index);
            byte[] getCBCoeffs = requestCommand.getBytes();

                sendCommand(getCBCoeffs, SHORT_TIMEOUT, 1, callback, false);
        }
    }

    /**
     * Writes $CC,index,four coefficients in hex,name. Each float goes through
     * Utils.floatToHexString.
     */
    public void setCBCoefficientsWithIndex(int index, CustomBallisticInfo settings, String customModeName, LRFCallback callback) {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            StringBuffer sb = new StringBuffer(String.format("$CC,%d,", index));
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Term0Coeff)));
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Term1Coeff)));
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Term2Coeff)));
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Term3Coeff)));
            // A null or empty name is replaced by "Custom " and the index as given, for example
            // "Custom 2" for index 2.
            if (customModeName != null && customModeName.length() > 0) {
                sb.append(String.format("%s\r", customModeName));
            } else {
                sb.append(String.format("Custom %d\r", index));
            }

            // Carriage returns show as <CR> so the log entry stays on one line.
            Log.d(TAG, String.format("Sending CB COEFFS: %s", sb).replace("\r", "<CR>"));
            byte[] cbCoeffs = sb.toString().getBytes();
            sendCommand(cbCoeffs, LONG_TIMEOUT, 1, callback, true);
        }
    }

    /**
     * Asks for slot index's drop-curve points and units as $CP,index; handleCBParametersData
     * parses the reply.
     */
    public void requestCBParametersForIndex(int index, LRFCallback callback) {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            String requestString = String.format("$CP,%d\r", index);

            byte[] getCBParams = requestString.getBytes();
            sendCommand(getCBParams, LONG_TIMEOUT, 1, callback, false);
        }
    }

    /**
     * Unlike the other command builders, this one sends without checking connectionState. The
     * layout is $CP,index,sight-in,three distance and hold pairs, an optional fourth and fifth
     * pair, then the range unit and holdover unit.
     */
    public void setCBParametersWithIndex(int index, CustomBallisticInfo settings, LRFCallback callback) {
        StringBuilder sb = new StringBuilder(String.format("$CP,%d,", index));
        sb.append(String.format("%d,", settings.SightInDist));
        sb.append(String.format("%s,", Utils.floatToHexString(settings.Point1Dist)));
        sb.append(String.format("%s,", Utils.floatToHexString(settings.Point1Hold)));
        sb.append(String.format("%s,", Utils.floatToHexString(settings.Point2Dist)));
        sb.append(String.format("%s,", Utils.floatToHexString(settings.Point2Hold)));
        sb.append(String.format("%s,", Utils.floatToHexString(settings.Point3Dist)));
        sb.append(String.format("%s,", Utils.floatToHexString(settings.Point3Hold)));
        // A fourth or fifth pair is written only when its distance is set and nonzero. With three
        // pairs the command has 11 fields; with all five it has 15.
        if (settings.Point4Dist != null && settings.Point4Dist != 0) {
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Point4Dist)));
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Point4Hold)));
        }
        if (settings.Point5Dist != null && settings.Point5Dist != 0) {
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Point5Dist)));
            sb.append(String.format("%s,", Utils.floatToHexString(settings.Point5Hold)));
        }
        sb.append(String.format("%d,", settings.RangeUnits.getValue()));
        sb.append(String.format("%d\r", settings.HoldoverUnits.getValue()));

        Log.d(TAG, String.format("Sending CB PARAMS: %s", sb.toString()).replace("\r", "<CR>"));

        byte[] cbParams = sb.toString().getBytes();

        sendCommand(cbParams, LONG_TIMEOUT, 1, callback, true);
    }

    /**
     * Asks for slot index's display name as $CN,index; handleCustomModeNameData parses the reply.
     */
    public void requestCustomModeNameForIndex(int index, LRFCallback callback) {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            String requestString = "$CN," + String.valueOf(index) + "\r";

            byte[] getCustomModeName = requestString.getBytes();
            sendCommand(getCustomModeName, SHORT_TIMEOUT, 1, callback, false);
        }
    }

    /**
     * Sends $IN with the trimmed name; the reply is handled by handleNameData.
     */
    public void updateDeviceName(String deviceName, LRFCallback callback) {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            String requestCommand = String.format("$IN,%s\r", deviceName.trim());
            byte[] setDeviceName = requestCommand.getBytes();
            sendCommand(setDeviceName, SHORT_TIMEOUT, 1, callback, false);
        }
    }

    Handler mHeartBeatTimeout = new Handler();
    /**
     * Ends a heartbeat session: it clears the flag and drops the next posted beat, so no further
     * $HB goes out.
     */
    Runnable mHeartbeatTimeoutTask = new Runnable() {
        @Override
        public void run() {
            disableHeartBeat();
            if (mHeartBeatHandler != null) {
                mHeartBeatHandler.removeCallbacks(mHeartbeatTask);
            }
        }
    };
    Handler mHeartBeatHandler = new Handler();
    /**
     * Sends $HB every 7000 ms while the link is authenticated and the flag is on. When the link is
     * not authenticated, the task neither sends nor reposts, so the loop ends there.
     */
    Runnable mHeartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (connectionState == Constants.ConnectionState.Authenticated) {
                if (mHeartBeatHandler != null && mEnableHeartBeat) {
                    // Heartbeats go straight to the BLE service, outside the one-command slot.
                    // They neither wait for a reply nor block sendCommand.
                    byte[] hb = "$HB\r".getBytes();
                    mBLEService.sendTunnelCommand(hb);
                    mHeartBeatHandler.postDelayed(mHeartbeatTask, 7000);
                } else {
                    mHeartBeatHandler.removeCallbacks(mHeartbeatTask);
                }
            }
        }
    };

    /**
     * Acknowledges a settings or measurement report from the device. Like the heartbeat, it goes
     * out directly and does not use the operation slot.
     */
    public void sendOkConfirmation() {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            byte[] confirmation = "$OK\r".getBytes();
            mBLEService.sendTunnelCommand(confirmation);
        }
    }

    /**
     * Only raises the flag and schedules nothing. It has an effect only while a loop started by
     * enableHeartbeat is still posted.
     */
    public void enableHeartBeat() {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            mEnableHeartBeat = true;
        }
    }

    /**
     * Starts the loop at once and schedules mHeartbeatTimeoutTask 300000 ms (five minutes) later
     * to stop it.
     */
    public void enableHeartbeat() {
        if (connectionState == Constants.ConnectionState.Authenticated) {
            mEnableHeartBeat = true;
            mHeartBeatHandler.post(mHeartbeatTask);
            mHeartBeatTimeout.postDelayed(mHeartbeatTimeoutTask, 300000);
        }
    }

    /**
     * The loop stops at its next tick: a beat already posted still runs once, removes itself and
     * sends nothing.
     */
    public void disableHeartBeat() {
        mEnableHeartBeat = false;
    }

    /**
     * Each notify method walks the listener ArrayList directly. A listener must not add or remove
     * listeners from inside these calls, because the list's iterator would throw
     * ConcurrentModificationException.
     */
    public void notifySettingsUpdated(LRFSettings fireControlSettings) {
        Log.d(TAG, "Notify Settings Updated");
        for(LRFListener listener : LRFListeners) {
            listener.didReceiveSettings(fireControlSettings);
        }
    }

    public void notifyMeasurementUpdated(LRFMeasurement lrfMeasurement) {
        Log.d(TAG, "Notify Measurement Updated");

        for(LRFListener listener : LRFListeners) {
            listener.didReceiveMeasurement(lrfMeasurement);
        }
    }

    public void notifyOkReceived() {
        Log.d(TAG, "Notify $OK Received");
        for(LRFListener listener : LRFListeners) {
            listener.didReceiveOk();
        }
    }

    /**
     * didReceiveDeviceName takes no argument, so the parsed name is not passed to listeners here.
     */
    public void notifyDeviceNameReceived(String deviceName) {
        Log.d(TAG, "Notify $IN received");
        for(LRFListener listener : LRFListeners) {
            listener.didReceiveDeviceName();
        }
    }

    public void notifyErrorReceived(String errorCode) {
        Log.d(TAG, "Notify $ERR Received");
        for(LRFListener listener : LRFListeners) {
            listener.didReceiveError(errorCode);
        }
    }

    public void notifyRangeUnitChanged(RangeUnit rangeUnit) {
        Log.d(TAG, "Notifiy Range unit changed");
        for(LRFListener listener : LRFListeners) {
            listener.rangeUnitDidChange(rangeUnit);
        }
    }

    public  void notifyHoldOverUnitChanged(HoldoverUnit holdoverUnit) {
        Log.d(TAG, "Notifiy Range unit changed");
        for(LRFListener listener : LRFListeners) {
            listener.holdoverUnitDidChange(holdoverUnit);
        }
    }

    /**
     * Forwards the BLE service's debug text to every listener.
     */
    @Override
    public void debugLog(String logMessage) {
        for(LRFListener listener : LRFListeners) {
            listener.logDebugMessage(logMessage);
        }
    }

    /**
     * Parses a measurement report of the form tag,range,angle,holdover with hex float fields. It
     * stores and broadcasts the result, then acknowledges the report with $OK.
     */
    private void handleMeasurementData(LRFTunnelData response) {
        String measurementString = response.dataAsString().replace("\r", "");
        Log.d(TAG, "Measurement: " + measurementString);

        // Measurement data structure:
        // <tag>,Range,Angle,Holdover
        // All values after the tag are hex representation of float values
        LRFMeasurement m = new LRFMeasurement();
        // Units come from the device-confirmed settings, not the UI copy, because the device
        // measured with those.
        m.MeasuredRangeUnit = LastLRFSettings.RangeUnit;
        m.MeasuredHoldoverUnit = LastLRFSettings.HoldUnit;
        Float rangeReading;
        Float angleReading;
        Float dropReading;

        String[] measurementTokens = measurementString.split(",");

        // Example: "tag,A,B" splits into 3 tokens. The range comes from A and the angle from B,
        // and the holdover stays null.
        if (measurementTokens.length >= 2) {
            rangeReading = Utils.hexStringToFloat(measurementTokens[1]);
            if (rangeReading != null) {
                Log.d(TAG, String.format("Range: %f", rangeReading));
            }
            m.RangeReading = rangeReading;
        } else {
            // A missing range becomes 0 rather than null. A token hexStringToFloat cannot read
            // leaves whatever it returns, which can be null.
            m.RangeReading = 0.0f;
        }

        if (measurementTokens.length >= 3) {
            angleReading = Utils.hexStringToFloat(measurementTokens[2]);
            if (angleReading != null) {
                Log.d(TAG, String.format("Angle: %f", angleReading));
            }
            m.AngleReading = angleReading;
        } else {
            m.AngleReading = null;
        }

        if (measurementTokens.length >= 4) {
            dropReading = Utils.hexStringToFloat(measurementTokens[3]);
            if (dropReading != null) {
                Log.d(TAG, String.format("Holdover: %f", dropReading));
            }
            m.DropReading = dropReading;
        } else {
            m.DropReading = null;
        }

        LastMeasurement = m;
        notifyMeasurementUpdated(m);

        sendOkConfirmation();

    }

    /**
     * Uses a reply only if it has exactly five fields. Any other reply is ignored: no
     * acknowledgement is sent, and the pending operation is left to its timer. Integer.parseInt
     * throws NumberFormatException on a non-numeric field.
     */
    private void handleSettingsData(LRFTunnelData response) {
        String settingsString = response.dataAsString();

        LRFSettings settings = new LRFSettings();

        // $IS,mode,range unit,sight-in distance,holdover unit
        String[] settingTokens = settingsString.replace("\r", "").split(",");

        if (settingTokens != null && settingTokens.length == 5) {
            TargetMode targetMode = TargetMode.fromOrdinal(Integer.parseInt(settingTokens[1]));
            settings.TargetingMode = new TargetingMode(targetMode, mContext);

            Integer rangeUnit = Integer.parseInt(settingTokens[2]);
            // Range unit 0 means yards and 1 means meters. Any other value leaves RangeUnit as a
            // new LRFSettings holds it.
            if (rangeUnit == Constants.DEV_MODE_RANGE_UNIT_Y) {
                settings.RangeUnit = RangeUnit.DistanceUnitYards;
            }
             else if (rangeUnit == Constants.DEV_MODE_RANGE_UNIT_M) {
                settings.RangeUnit = RangeUnit.DistanceUnitMeters;
            }
            Integer sightInIndex = Integer.parseInt(settingTokens[3]);
            settings.SightInDistance = SightInDist.fromOrdinal(sightInIndex);

            Integer holdUnit = Integer.parseInt(settingTokens[4]);
            settings.HoldUnit = HoldoverUnit.fromOrdinal(holdUnit);

            // LastLRFSettings gets its own copy of what the device reported, so later edits
            // through UICurrentSettings reach it only once the device acknowledges them.
            UICurrentSettings = settings;
            LastLRFSettings = new LRFSettings();
            LastLRFSettings.RangeUnit = settings.RangeUnit;
            LastLRFSettings.HoldUnit = settings.HoldUnit;
            LastLRFSettings.TargetingMode = settings.TargetingMode;
            LastLRFSettings.SightInDistance = settings.SightInDistance;

            // Notify current operation if the type is a settings type
            if (mCurrentOperation != null) {
                if (mCurrentOperation.getType() == TunnelDataType.SettingsType) {
                    // The callback runs before cancelTimer, while the operation is still current,
                    // so any sendCommand made from inside it returns without sending.
                    mCurrentOperation.Callback.operationDidComplete(settings, TunnelDataType.SettingsType, false);
                    cancelTimer();
                }
            }

            // Listeners hear the device's settings even when no command was pending, and the
            // report is then acknowledged.
            notifySettingsUpdated(settings);

            sendOkConfirmation();
        }
    }

    /**
     * Parses $CC,index,term0,term1,term2,term3,name into a CustomBallisticInfo and completes the
     * pending operation with it.
     */
    public void handleCBCoefficientsData(LRFTunnelData response) {
        String cbCoeffsString = response.dataAsString().replace("\r","");
        CustomBallisticInfo customBallisticInfo = new CustomBallisticInfo();
        Log.d(TAG,"Received CB Coefficient data: %@" + cbCoeffsString);

        String[] cbCoeffsTokens = cbCoeffsString.split(",");
        // Note: This should return a string of custom name plus hex representation of custom modes coefficients

        if (cbCoeffsTokens != null && cbCoeffsTokens.length == 7) {
            customBallisticInfo.Index = Integer.parseInt(cbCoeffsTokens[1]);
            customBallisticInfo.Term3Coeff = Utils.hexStringToFloat(cbCoeffsTokens[5]);
            customBallisticInfo.Term2Coeff = Utils.hexStringToFloat(cbCoeffsTokens[4]);
            customBallisticInfo.Term1Coeff = Utils.hexStringToFloat(cbCoeffsTokens[3]);
            customBallisticInfo.Term0Coeff = Utils.hexStringToFloat(cbCoeffsTokens[2]);
            customBallisticInfo.Name = cbCoeffsTokens[6];
        }

        // Notify current operation
        if (mCurrentOperation != null) {
            mCurrentOperation.Callback.operationDidComplete(customBallisticInfo, TunnelDataType.CBCoefficientsType, false);
            cancelTimer();

        }
    }

    /**
     * Parses the $CP layout that setCBParametersWithIndex writes. Points four and five are
     * optional, and the two units always come last.
     */
    public void handleCBParametersData(LRFTunnelData response) {

        String cbParamsString = response.dataAsString().replace("\r","");
        CustomBallisticInfo customBallisticInfo = new CustomBallisticInfo();
        Log.d(TAG,"Received CB PARAMS data: %@" + cbParamsString);
        Log.d(TAG,"Received CB PARAMS data (HEX): " + response.dataAsHex());

        String[] cbParamsToken = cbParamsString.split(",");
        // Needs at least 3 fields for the index and sight-in distance; Integer.parseInt throws
        // NumberFormatException on non-numeric text.
        if (cbParamsToken.length >= 3) {
            customBallisticInfo.Index = Integer.parseInt(cbParamsToken[1]);
            customBallisticInfo.SightInDist = Integer.parseInt(cbParamsToken[2]);
        }
        // Note: This should return a string of sightInDist plus hex representation of point distances and point holds and units

        if (cbParamsToken != null && cbParamsToken.length > 8) {
            customBallisticInfo.Point1Dist = Utils.hexStringToFloat(cbParamsToken[3]);
            customBallisticInfo.Point1Hold = Utils.hexStringToFloat(cbParamsToken[4]);
            customBallisticInfo.Point2Dist = Utils.hexStringToFloat(cbParamsToken[5]);
            customBallisticInfo.Point2Hold = Utils.hexStringToFloat(cbParamsToken[6]);
            customBallisticInfo.Point3Dist = Utils.hexStringToFloat(cbParamsToken[7]);
            customBallisticInfo.Point3Hold = Utils.hexStringToFloat(cbParamsToken[8]);
        }

        // Example: a 13-field reply carries four pairs, so fields 9 and 10 are point 4 and fields
        // 11 and 12 are the units. An 11-field reply skips this block.
        if (cbParamsToken.length > 11) {
            customBallisticInfo.Point4Dist = Utils.hexStringToFloat(cbParamsToken[9]);
            customBallisticInfo.Point4Hold = Utils.hexStringToFloat(cbParamsToken[10]);
        }

        // Only a reply of 14 or more fields, such as the 15-field form, holds point 5 in fields 11
        // and 12.
        if (cbParamsToken.length > 13) {
            customBallisticInfo.Point5Dist = Utils.hexStringToFloat(cbParamsToken[11]);
            customBallisticInfo.Point5Hold = Utils.hexStringToFloat(cbParamsToken[12]);
        }

        // The last two tokens are the range and holdover units
        if (cbParamsToken.length >= 5) {
            customBallisticInfo.RangeUnits = RangeUnit.fromOrdinal(Integer.parseInt(cbParamsToken[cbParamsToken.length - 2]));
            customBallisticInfo.HoldoverUnits = HoldoverUnit.fromOrdinal(Integer.parseInt(cbParamsToken[cbParamsToken.length - 1]));
        }

        // Notify current operation

        if (mCurrentOperation != null) {
            mCurrentOperation.Callback.operationDidComplete(customBallisticInfo, TunnelDataType.CBParametersType, false);

            cancelTimer();
        }

    }

    /**
     * Copies the operation before cancelTimer frees the slot, and calls the callback afterwards.
     * The callback can then send a follow-up command; the handshake's $IS request depends on this.
     */
    public void handleIDData(LRFTunnelData idData) {
        if (mCurrentOperation != null && mCurrentOperation.getType() == TunnelDataType.IDType) {
            mPreviousOperation = new LRFOperation(mCurrentOperation);
            cancelTimer();
            mPreviousOperation.Callback.operationDidComplete(idData, TunnelDataType.IDType, false);
        }
    }

    /**
     * Removes the "$IN," prefix and completes any pending operation, whatever its type, with the
     * bare name.
     */
    public void handleNameData(LRFTunnelData nameData) {
        String deviceName = nameData.dataAsString().replace("\r", "").replace("$IN,", "");
        if (mCurrentOperation != null) {
            mPreviousOperation = new LRFOperation(mCurrentOperation);
            cancelTimer();
            mPreviousOperation.Callback.operationDidComplete(deviceName, TunnelDataType.NameType, false);
        }
        notifyDeviceNameReceived(deviceName);
    }

    /**
     * Completes the pending command with no result and expectOk set. A settings write is treated
     * as applied only at this point.
     */
    public void handleOkData() {
        if (mCurrentOperation != null) {
            mPreviousOperation = new LRFOperation(mCurrentOperation);
            cancelTimer();
            mPreviousOperation.Callback.operationDidComplete(null, mPreviousOperation.getType(), true);

            // Copies the four fields into LastLRFSettings rather than sharing the object, so later
            // UI edits stay out of it until the next acknowledgement.
            if (mPreviousOperation.getType() == TunnelDataType.SettingsType) {
                LastLRFSettings.RangeUnit = UICurrentSettings.RangeUnit;
                LastLRFSettings.HoldUnit = UICurrentSettings.HoldUnit;
                LastLRFSettings.TargetingMode = UICurrentSettings.TargetingMode;
                LastLRFSettings.SightInDistance = UICurrentSettings.SightInDistance;
                notifySettingsUpdated(UICurrentSettings);
            }
        }
    }

    /**
     * Parses $CN,index[,name], updates the cached name for that slot and completes a pending name
     * request.
     */
    private void handleCustomModeNameData(LRFTunnelData tunnelData) {
        String modeName = tunnelData.dataAsString().replace("\r", "").trim();
        Log.d(TAG, "Received Custom Mode Name data: " + modeName);

        CustomBallisticInfo customBallisticInfo = new CustomBallisticInfo();

        String[] modeNameTokens = modeName.split(",");
        Integer modeIndex = null;
        if (modeNameTokens.length == 3) {
            String name = modeNameTokens[2].trim();
            modeIndex = Integer.valueOf(modeNameTokens[1]);
            customBallisticInfo.Name = name;
            customBallisticInfo.Index = modeIndex;
        } else if (modeNameTokens.length == 2) {
            modeIndex = Integer.valueOf(modeNameTokens[1]);
            customBallisticInfo.Index = modeIndex;
            // With no name field, the default counts from 1. Example: "$CN,0" gives Index 0 and
            // the name "Custom 1". Integer.valueOf throws NumberFormatException on a non-numeric
            // index.
            customBallisticInfo.Name = "Custom " + (modeIndex + 1);
        }

        // Update the cached name for this custom mode
        if (modeIndex != null && modeIndex >= 0 && modeIndex < mCustomModeSettings.size()) {
            CustomBallisticInfo settings = mCustomModeSettings.get(modeIndex);
            if (settings != null) {
                settings.Name = customBallisticInfo.Name;
            }
        }

        // Completes only a pending name request; any other pending command keeps waiting.
        if (mCurrentOperation != null && mCurrentOperation.getType() == TunnelDataType.CustomModeNameType) {
            mCurrentOperation.Callback.operationDidComplete(customBallisticInfo, TunnelDataType.CustomModeNameType, false);
            cancelTimer();

        }
    }

    private void handleErrorData(LRFTunnelData response) {
        if (mCurrentOperation != null) {
            // Error codes 03 and 04 are ignored
            String errorCode = response.dataAsString();

            // Any reply whose text contains "03" or "04" skips the failure handling, so the
            // pending operation still ends by its timer or a later reply. Any other error resends
            // the command while retries remain, then fails it and drops the link.
            if (errorCode.contains("03") || errorCode.contains("04")) {
                //Ignore this error
            } else {
                errorCurrentOperation(response);
            }
        }

        // Listeners hear every error reply, including ignored codes and errors that arrive with no
        // command pending.
        notifyErrorReceived(response.dataAsString());
    }

    /**
     * Short label for the UI range unit, used for display. A unit not listed gives an empty
     * string.
     */
    public String getCurrentDistanceUnitsString() {
        String output = "";

        switch (UICurrentSettings.RangeUnit) {
            case DistanceUnitYards:
                output = "yds";
                break;
            case DistanceUnitMeters:
                output = "m";
            default:
                break;
        }

        return output;
    }

    /**
     * Short label for the UI holdover unit. A unit not listed gives an empty string.
     */
    public String getCurrentHoldoverUnitsString() {
        String output = "";

        switch (UICurrentSettings.HoldUnit) {
            case HoldoverUnitMil:
                output = "mil";
                break;
            case HoldoverUnitMoa:
                output = "moa";
                break;
            case HoldoverUnitInch:
                output = "in";
                break;
            case HoldoverUnitCm:
                output = "cm";
                break;
            default:
                break;
        }

        return output;
    }

    /**
     * On the curve-editing screen, only listeners are told of the new unit; the device settings
     * stay as they are. Elsewhere the UI copy changes, the full settings are sent, and listeners
     * are notified before the device acknowledges.
     */
    public void setCurrentHoldoverUnit(HoldoverUnit holdoverUnit, LRFCallback callback) {
        if (mCurrentScreen == Constants.Screen.EDIT_CURVE) {
            notifyHoldOverUnitChanged(holdoverUnit);
        } else {
            UICurrentSettings.HoldUnit = holdoverUnit;
            updateLRFSettings(UICurrentSettings, callback);
            notifySettingsUpdated(UICurrentSettings);
        }
    }

    /**
     * Same screen rule as setCurrentHoldoverUnit, but a range-unit change also swaps linear
     * holdover units between the two systems.
     */
    public void setCurrentRangeUnit(RangeUnit rangeUnit, LRFCallback callback) {
        if (mCurrentScreen == Constants.Screen.EDIT_CURVE) {
            notifyRangeUnitChanged(rangeUnit);
        } else {
            UICurrentSettings.RangeUnit = rangeUnit;
            // Example: switching to meters while holdover is inches turns holdover into
            // centimeters. Switching to yards with centimeters gives inches. Mil and MOA are left
            // as they are.
            if (rangeUnit == RangeUnit.DistanceUnitMeters && UICurrentSettings.HoldUnit == HoldoverUnit.HoldoverUnitInch) {
                UICurrentSettings.HoldUnit = HoldoverUnit.HoldoverUnitCm;
            } else if (rangeUnit == RangeUnit.DistanceUnitYards && UICurrentSettings.HoldUnit == HoldoverUnit.HoldoverUnitCm) {
                UICurrentSettings.HoldUnit = HoldoverUnit.HoldoverUnitInch;
            }
            updateLRFSettings(UICurrentSettings, callback);
            notifySettingsUpdated(UICurrentSettings);
        }
    }

    /**
     * Alternation state for sendTestCommands; each flag flips after every use of its command type.
     */
    private boolean shortToggle = true;
    private boolean longToggle = true;

    /**
     * Type 0 sends a full settings write that alternates between GUN_A and GUN_B. Type 1
     * alternates between fixed $CC and $CP writes. Any other type sends nothing.
     */
    public void sendTestCommands(int commandType, LRFCallback callback) {
        if (commandType == 0) {
            LRFSettings settings = new LRFSettings();
            TargetMode modeNumber = shortToggle ? TargetMode.ARC_MODE_GUN_A : TargetMode.ARC_MODE_GUN_B;
            shortToggle = !shortToggle;

            settings.TargetingMode = new TargetingMode(modeNumber, mContext);
            settings.RangeUnit = RangeUnit.DistanceUnitMeters;
            settings.HoldUnit = HoldoverUnit.HoldoverUnitCm;
            settings.SightInDistance = SightInDist.SightIn_100;

            updateLRFSettings(settings, callback);
        } else if (commandType == 1) {
            // Alternate between a coefficients and a parameters command
            if (longToggle) {
                // Fixed $CC write for slot 1: four hex coefficients and a name.
                String coefficientsCommand = "$CC,1,34171E85,3936D5C5,BD02F3EB,3FAAAAAA,adds\r";
                sendCommand(coefficientsCommand.getBytes(), LONG_TIMEOUT, 1, callback, true);
            } else {
                // Fixed $CP write for slot 1 with all five point pairs. It has 15 fields, the
                // longest layout handleCBParametersData reads.
                String parametersCommand = "$CP,1,100,43480000,3FE66666,43960000,40F66666,43C80000,4198CCCD,43FA0000,4215999A,44160000,42830000,0,2\r";
                sendCommand(parametersCommand.getBytes(), LONG_TIMEOUT, 1, callback, true);
            }
            longToggle = !longToggle;
        }
    }

    public void addListener(LRFListener listener) {
        LRFListeners.add(listener);
    }

    public void removeListener(LRFListener listener) {
        LRFListeners.remove(listener);
    }

    /**
     * Name of the service's preferred device. It returns an empty string when there is no service
     * or no preferred device.
     */
    public String getCurrentConnectedDevice() {
        String deviceName = "";
        if (mBLEService != null && mBLEService.getPreferredDevice() != null) {
            deviceName = mBLEService.getPreferredDevice().Name;
        }
        return deviceName;
    }



    /**
     * Index must be 0 to 2, or List.get throws IndexOutOfBoundsException. Before init, it returns
     * null.
     */
    public CustomBallisticInfo getCustomModeSettings(int index) {
        if (mCustomModeSettings != null) {
            return mCustomModeSettings.get(index);
        }
        return null;
    }

    /**
     * Replaces a cached slot. Index must be 0 to 2, or List.set throws; before init, nothing
     * happens.
     */
    public void setCustomModeSettings(int index, CustomBallisticInfo settings) {
        if (mCustomModeSettings != null) {
            mCustomModeSettings.set(index, settings);
        }
    }

    /**
     * Records the new state, starts the encoding handshake or a pending reconnect, then informs
     * listeners.
     */
    @Override
    public void onConnectionStateUpdated(Constants.ConnectionState connectionState) {
        debugLog("Connection State changed: " + connectionState.toString());
        this.connectionState = connectionState;

        if (connectionState == Constants.ConnectionState.Authenticated) {
            // Every authentication starts the $ID request with this object as callback, which
            // leads on to key setup and a settings read.
            enableEncoding(this);
        } else if (connectionState == Constants.ConnectionState.Disconnected && shouldConnect) {
            // Finishes the disconnect-then-connect started by attemptConnection; the flag is
            // cleared so later disconnects do not reconnect.
            attemptConnection(mDeviceToConnect);
            shouldConnect = false;
        }

        for(LRFListener listener : LRFListeners) {
            listener.connectionStateUpdated(connectionState);
        }
    }

    @Override
    public void onDeviceListUpdated(List<BLEDevice> devices) {
        for(LRFListener listener : LRFListeners) {
            listener.deviceListUpdated(devices);
        }
    }

    /**
     * Routes each reply to its parser by the type LRFTunnelData reports. Types not listed are
     * ignored.
     */
    @Override
    public void onTunnelDataReceived(LRFTunnelData data) {
        Log.d(TAG, "Tunnel data RECEIVED: " + data.dataAsString());
        // Handle the data
        switch (data.getType()) {
            case SettingsType:
                handleSettingsData(data);
                break;
            case CBCoefficientsType:
                handleCBCoefficientsData(data);
                break;
            case CBParametersType:
                handleCBParametersData(data);
                break;
            case NameType:
                handleNameData(data);
                break;
            case CustomModeNameType:
                handleCustomModeNameData(data);
                break;
            case ErrorType:
                handleErrorData(data);
                break;
            case OkType:
                handleOkData();
                break;
            case IDType:
                handleIDData(data);
                break;
            case MeasurementType:
                handleMeasurementData(data);
                break;
            default:
                break;
        }
    }

    /**
     * Completion callback for the commands this object sends itself. For the ID reply, it derives
     * the key from the device ID bytes, installs it, and only then requests the settings.
     */
    @Override
    public void operationDidComplete(Object result, TunnelDataType type, boolean expectOk) {
        cancelTimer();
        if (type == TunnelDataType.IDType) {
            // handleIDData passes the raw LRFTunnelData as the result for IDType, so this cast
            // matches it.
            LRFTunnelData data = (LRFTunnelData) result;
            byte[] key = LRFScrambler.generateKeyForDeviceId(data.TunnelData);
            mBLEService.enableEncodingWithKey(key);
            mIsAwaitingIDString = false;

            // Runs with the slot already freed by handleIDData and cancelTimer, so sendCommand
            // accepts this request.
            requestLRFSettings(this);
        } else if (type == TunnelDataType.SettingsType) {
        }
    }


    /**
     * An internally sent command that failed after its retries only frees the slot; the disconnect
     * happens in errorCurrentOperation.
     */
    @Override
    public void operationDidFail(LRFTunnelData data) {
        cancelTimer();
    }

    /**
     * An internally sent command that timed out only frees the slot; timeoutCurrentOperation drops
     * the link.
     */
    @Override
    public void operationDidTimeout() {
        cancelTimer();
    }

    /**
     * Callbacks that screens register through addListener to follow connection, device-list,
     * settings, measurement, reply and unit events.
     */
    public interface LRFListener {
        public void connectionStateUpdated(Constants.ConnectionState connectionState);

        public void deviceListUpdated(List<BLEDevice> devices);

        public void didReceiveSettings(LRFSettings settings);

        public void didReceiveMeasurement(LRFMeasurement measurement);

        public void didReceiveOk();

        public void didReceiveError(String error);

        public void didReceiveDeviceName();

        public void didReceiveDeviceInfo();

        public void currentScreenDidChange(int screen);

        public void rangeUnitDidChange(RangeUnit rangeUnit);

        public void holdoverUnitDidChange(HoldoverUnit holdoverUnit);

        public void logDebugMessage(String logMessage);
    }

}
