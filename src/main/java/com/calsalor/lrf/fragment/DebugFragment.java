/*
 * Runs a debug loop that sends a batch of test commands every 3 s through
 * LRFStateManager.sendTestCommands and writes timestamped lines to a scrolling text view. The
 * spinner position picks the batch type, and mIsWaitingCommand stops a new batch from starting
 * while one is still going. The operation callbacks send the next command or end the batch. Stop,
 * Quit, a failure, a timeout or a lost connection removes the repeating task. The fragment
 * registers as an LRFListener in onCreateView and unregisters in onDestroyView.
 */
package com.calsalor.lrf.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calsalor.lrf.R;
import com.calsalor.lrf.activity.MainActivity;
import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.LRFOperation;
import com.calsalor.lrf.entities.LRFMeasurement;
import com.calsalor.lrf.entities.LRFSettings;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.LRFStateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DebugFragment extends Fragment implements LRFStateManager.LRFListener, LRFOperation.LRFCallback {

    Button mStartButton;

    Button mStopButton;

    Button mQuitButton;

    Spinner mMessageTypeSpinner;

    TextView mDebugText;

    ScrollView mScrollView;

    /**
     * Created with the fragment, so it posts mTimerTask to the looper of the thread that built the
     * fragment.
     */
    Handler mHandler = new Handler();
    Runnable mTimerTask;

    LRFStateManager mMgr;

    /**
     * Number of batches started since the last Start tap; it appears in each iteration log line.
     */
    private int iterationCount = 0;

    /**
     * Set when a batch is sent and cleared by the callbacks or by a lost connection; while it is
     * set, timer ticks only log a skip.
     */
    private boolean mIsWaitingCommand = false;

    /**
     * Timestamp for each log line, for example 14:05:09.123.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public static DebugFragment newInstance() {

        DebugFragment debugFragment = new DebugFragment();

        Bundle args = new Bundle();
        debugFragment.setArguments(args);

        return debugFragment;
    }

    public DebugFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mMgr = LRFStateManager.getInstance();

        // Reposts itself only while the spinner is bound. After onDestroyView unbinds it, the next
        // tick ends the loop. The next tick is posted before the batch, so a stop inside
        // sendCommands removes it.
        mTimerTask = new Runnable() {
            @Override
            public void run() {
                //called every 3 seconds
                if (mMessageTypeSpinner != null) {
                    mHandler.postDelayed(this, 3 * 1000);
                    sendCommands();
                }
            }
        };


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        ButterKnife.bind(this, view);

        // The list order sets the index passed to sendTestCommands: 0 is Short Messages and 1 is
        // Long Messages.
        List<String> list = new ArrayList<>();
        list.add("Short Messages");
        list.add("Long Messages");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_item);

        mMessageTypeSpinner.setAdapter(dataAdapter);

        mMessageTypeSpinner.setSelection(0);

        mDebugText.setText("Tap start to begin debug commands");
        
        mDebugText.setMovementMethod(new ScrollingMovementMethod());


        mMgr.addListener(this);

        return view;
    }


    @Override
    public void onDestroyView() {

        super.onDestroyView();


        mMgr.removeListener(this);

        ButterKnife.unbind(this);
    }

    /**
     * The first batch goes out at once and the first tick follows 3 s later; removing any queued
     * tick first keeps two loops from running together.
     */
    public void onStartClicked() {

        iterationCount = 0;

        if (mHandler != null) {

            mHandler.removeCallbacks(mTimerTask);
        }

        mHandler.postDelayed(mTimerTask, 3000);

        sendCommands();
    }


    public void onStopClicked() {

        stopCommands();
    }

    public void onQuitClicked() {

        // Assumes the host activity is MainActivity; any other host fails the cast.
        stopCommands();

        ((MainActivity) getActivity()).showModeDisplay();
    }


    private void sendCommands() {

        // Three cases: authenticated and idle sends a batch, not authenticated stops the loop, and
        // authenticated but waiting only logs a skip.
        if (mMgr.connectionState == Constants.ConnectionState.Authenticated && mIsWaitingCommand == false) {

            mIsWaitingCommand = true;

            mMgr.sendTestCommands(mMessageTypeSpinner.getSelectedItemPosition(), this);

            logDebugMessage("####### ITERATION # " + iterationCount);

            iterationCount ++;

        } else if (mMgr.connectionState != Constants.ConnectionState.Authenticated) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logDebugMessage("\n\n Not Connected");
                    stopCommands();
                    mIsWaitingCommand = false;
                }
            });
        } else if (mMgr.connectionState == Constants.ConnectionState.Authenticated && mIsWaitingCommand ) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logDebugMessage("\n\n Still waiting Response, skipping test commands until next iteration.");
                }
            });
        }
    }

    /**
     * Only removes the queued tick; mIsWaitingCommand is left as it is, so callbacks from a batch
     * already in progress can still send follow-up commands.
     */
    private void stopCommands() {

        if (mTimerTask != null) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimerTask);
                logDebugMessage("\n\nTest Commands Stopped.");
            }
        }
    }

    @Override
    public void logDebugMessage(final String message) {

        // Once the log passes 500000 characters it is replaced by the marker text, and the new
        // line is appended after it.
        if (mDebugText.getText().length() >  500000) {
            mDebugText.setText("\n\n****** BUFFER CLEARED ******* \n\n");
        }

        String currentTime = mDateFormat.format(new Date());

        mDebugText.append("\n" + currentTime + " " + message);

        // The scroll is posted so it runs after the append has been handled, which keeps the
        // newest line in view.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {

                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void operationDidComplete(Object payload, Constants.TunnelDataType responseType, boolean expectOk) {

        // Settings: clears waiting and sends again. Coefficients acknowledged by $OK while waiting:
        // sends again and stays waiting. Parameters or any other type: ends the batch.
        switch (responseType) {
            case SettingsType:
                if (mIsWaitingCommand) {
                    mIsWaitingCommand = false;
                    // For example, a Settings reply clears the flag and then sends again, so a
                    // later Coefficients reply with expectOk sees the flag false and sends nothing
                    // more.
                    LRFStateManager.getInstance().sendTestCommands(mMessageTypeSpinner.getSelectedItemPosition(), this);
                }
                break;
            case CBCoefficientsType:
                if (expectOk && mIsWaitingCommand) {
                    LRFStateManager.getInstance().sendTestCommands(mMessageTypeSpinner.getSelectedItemPosition(), this);
                }
                break;
            case CBParametersType:
                mIsWaitingCommand = false;
                break;
            default:
                mIsWaitingCommand = false;
                break;
        }
    }

    @Override
    public void operationDidFail(LRFTunnelData failureResponse) {

        mIsWaitingCommand = false;

        if (mTimerTask != null) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimerTask);
            }
        }

        // failureResponse is added to the message by string concatenation.
        logDebugMessage("\n\nError: Previous Operation Failed with error: " + failureResponse);

        logDebugMessage("\n\nTest Commands Stopped.");
    }

    @Override
    public void operationDidTimeout() {

        mIsWaitingCommand = false;

        if (mTimerTask != null) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimerTask);
            }
        }

        logDebugMessage("\n\nError: Previous Operation timed out");

        logDebugMessage("\n\nTest Commands Stopped.");
    }


    /**
     * This screen ignores device-list and connection-state updates; sendCommands reads
     * mMgr.connectionState directly instead.
     */
    @Override
    public void deviceListUpdated(List<BLEDevice> devices) {

    }

    @Override
    public void connectionStateUpdated(Constants.ConnectionState newState) {

    }

    // region UNUSED LRFListener Delegate Methods
    @Override
    public void didReceiveSettings(LRFSettings settings) {

    }

    @Override
    public void didReceiveMeasurement(LRFMeasurement measurement) {

    }

    @Override
    public void didReceiveOk() {

    }

    @Override
    public void didReceiveDeviceInfo() {

    }

    @Override
    public void didReceiveDeviceName() {

    }

    @Override
    public void didReceiveError(String errorString) {

    }

    @Override
    public void rangeUnitDidChange(Constants.RangeUnit newUnit) {

    }

    @Override
    public void holdoverUnitDidChange(Constants.HoldoverUnit newUnit) {

    }

    @Override
    public void currentScreenDidChange(int identifyingCode) { }




}
