/*
 * Shows a list of nearby rangefinders and starts connections when a row is tapped. Each tap
 * branches on the device's status and its AppId, either asking before connecting or connecting
 * directly. A progress dialog then waits up to 45 s; connectionStateUpdated closes it on
 * Authenticated, or on a drop to Disconnected from Connecting or Authenticating. The constructor
 * registers the fragment with LRFStateManager for device-list and state updates, and onDetach
 * unregisters it. onCreate must run before onResume, because onResume uses the adapter built
 * there.
 */
package com.calsalor.lrf.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.calsalor.lrf.R;
import com.calsalor.lrf.adapter.BLEDeviceListAdapter;
import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.entities.LRFMeasurement;
import com.calsalor.lrf.entities.LRFSettings;
import com.calsalor.lrf.utility.BLEEncryption;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.LRFStateManager;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceInfoFragment extends Fragment implements AbsListView.OnItemClickListener, LRFStateManager.LRFListener {

    /**
     * Log tag for every Log.d call in this class, taken from the class's simple name.
     */
    private static final String TAG = BLEDeviceInfoFragment.class.getSimpleName();

    /**
     * Host activity, cast in onAttach and cleared in onDetach; row taps are ignored while it is
     * null.
     */
    private OnFragmentInteractionListener mListener;

    private BLEDeviceListAdapter mAdapter;

    private AbsListView mListView;

    /**
     * Taken from LRFStateManager once at construction; the Cancel button and the timeout both
     * disconnect through it.
     */
    private BLEDeviceService mBLEDeviceService;

    private ProgressDialog mConnectDialog;

    /**
     * Handler that holds the pending connection timeout; removeCallbacksAndMessages(null) clears
     * everything posted to it.
     */
    private final Handler mTimeoutHandler = new Handler();

    /**
     * 45000 ms gives 45 seconds before an attempt that has not authenticated is disconnected.
     */
    private static final long CONNECTION_TIMEOUT_MS = 45000;

    /**
     * Previous state passed to connectionStateUpdated, used to spot a failed attempt; starting at
     * Disconnected means a first Disconnected update shows no failure toast.
     */
    private Constants.ConnectionState mLastKnownConnectionState = Constants.ConnectionState.Disconnected;

    public static BLEDeviceInfoFragment newInstance() {
        BLEDeviceInfoFragment fragment = new BLEDeviceInfoFragment();
        return fragment;
    }


    /**
     * Registration happens here rather than in onAttach, so it lasts from construction until
     * onDetach.
     */
    public BLEDeviceInfoFragment() {

        mBLEDeviceService = LRFStateManager.getInstance().getBLEService();

        LRFStateManager.getInstance().addListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The list starts empty; rows arrive through deviceListUpdated.
        mAdapter = new BLEDeviceListAdapter(this.getActivity(), new ArrayList<BLEDevice>(), mBLEDeviceService);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_bledeviceinfo_list, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        Log.d(TAG, "DestroyView");
        ButterKnife.unbind(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.d(TAG, "Resume");

        // Set the adapter
        mListView = (AbsListView) getView().findViewById(android.R.id.list);

        // Clears any rows from before the pause, so stale devices are not shown until a fresh list
        // arrives.
        mAdapter.setDeviceList(new ArrayList<BLEDevice>());

        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        if (LRFStateManager.getInstance() != null) {
            // Replays the current state, which dismisses a dialog left open if authentication
            // finished while paused and updates mLastKnownConnectionState.
            connectionStateUpdated(LRFStateManager.getInstance().connectionState);
        }

        BLEDeviceService.getInstance(getActivity()).refreshDeviceList();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        Log.d(TAG, "Attach");

        try {
            // The host activity must implement OnFragmentInteractionListener; any other activity
            // fails here with a clearer ClassCastException message.
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();

        Log.d(TAG, "Detach");

        mListener = null;

        // Pairs with the addListener in the constructor.
        LRFStateManager.getInstance().removeListener(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        Log.d(TAG, "Pause");
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (null != mListener) {

            // The activity is told about every tap before the status branch runs, even when no
            // connection follows.
            mListener.onFragmentInteraction("BLEDeviceClicked");

            final BLEDevice device = (BLEDevice) mAdapter.getItem(position);

            switch (device.DeviceStatus) {

                case NeverConnectedInRange:

                    // Connecting is allowed only when the device's AppId equals this phone's id
                    // from BLEEncryption.getAppIdAsString(true), ignoring case, or equals the
                    // literal ffffffff.
                    if (device.AppId.equalsIgnoreCase(BLEEncryption.getAppIdAsString(true)) || device.AppId.equalsIgnoreCase("ffffffff")) {

                        doConnectDevice(device);
                    }
                    else {
                        Toast.makeText(getActivity(), "That rangefinder is locked to another phone, cannot connect", Toast.LENGTH_SHORT).show();
                    }

                    // Selection is cleared here and in every branch except Connected, so only a
                    // connected row stays highlighted.
                    mAdapter.setSelectedItem(-1);

                    break;

                case Connected:

                    // Tapping the connected device turns the heartbeat on; every other branch
                    // turns it off.
                    LRFStateManager.getInstance().enableHeartbeat();

                    mAdapter.setSelectedItem(position);

                    break;

                case PreviouslyConnectedOutOfRange:

                    LRFStateManager.getInstance().disableHeartBeat();

                    // Disallow selection for disconnected devices
                    mAdapter.setSelectedItem(-1);

                    break;

                case PreviouslyConnectedInRange:

                    // Unlike NeverConnectedInRange, a previously connected device reconnects with
                    // no confirmation dialog, and the progress dialog appears before
                    // connectBLEDevice is called.
                    LRFStateManager.getInstance().disableHeartBeat();

                    if (device.AppId.equalsIgnoreCase(BLEEncryption.getAppIdAsString(true)) || device.AppId.equalsIgnoreCase("ffffffff")) {

                        showConnectionDialog();

                        LRFStateManager.getInstance().connectBLEDevice(device);
                    }
                    else {
                        Toast.makeText(getActivity(), "That rangefinder is locked to another phone, cannot connect", Toast.LENGTH_SHORT).show();
                    }

                    mAdapter.setSelectedItem(-1);

                    break;

                default:

                    LRFStateManager.getInstance().disableHeartBeat();
                    break;
            }


        }

    }


    /**
     * Asks the user to confirm before the first connection to a device.
     */
    private void doConnectDevice(BLEDevice device) {

        final BLEDevice copyDevice = new BLEDevice();

        // The dialog's connect action works on a copy of the clicked device.
        copyDevice.copyExisting(device);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Connect");

        builder.setMessage("Do you wish to connect to device " + device.Name + "?");

        builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here the connection starts before the progress dialog is shown, which is the
                // reverse of the PreviouslyConnectedInRange order.
                LRFStateManager.getInstance().connectBLEDevice(copyDevice);

                dialog.dismiss();

                showConnectionDialog();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.show();
    }


    /**
     * Each call creates a new non-cancelable dialog, replaces mConnectDialog, and posts its own 45
     * s timeout in place of an earlier attempt's. Only the Cancel button, success, failure or the
     * timeout closes it.
     */
    private void showConnectionDialog() {

        mConnectDialog = new ProgressDialog(getActivity());

        mConnectDialog.setMessage("Connecting...");

        mConnectDialog.setCancelable(false);

        mConnectDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                
                if (mBLEDeviceService != null) {
                    
                    // Cancel passes true as the second argument, where the timeout passes false.
                    mBLEDeviceService.disconnectFromDevice(false, true);
                }
            }
        });

        mConnectDialog.show();


        Runnable timeoutRunnable = new Runnable() {

            @Override
            public void run() {

                Log.d(TAG, "timeout");

                // Handle the connection timeout:
                if (mBLEDeviceService.getConnectionState() != Constants.ConnectionState.Authenticated) {

                    Log.d(TAG, "not yet authenticated. disconnecting");

                    mBLEDeviceService.disconnectFromDevice(false, false);
                }

                // Checks the field as it is when the timer fires, so it closes whichever dialog is
                // current.
                if (mConnectDialog != null && mConnectDialog.isShowing()) {
                    mConnectDialog.dismiss();
                }
            }
        };

        // The timeout runs on this thread's looper. It is not removed on success, so it fires even
        // then; the Authenticated check then leaves the connection alone. An earlier attempt's
        // timeout is dropped, so it cannot end this attempt.
        mTimeoutHandler.removeCallbacksAndMessages(null);

        mTimeoutHandler.postDelayed(timeoutRunnable, CONNECTION_TIMEOUT_MS);

    }


    /**
     * Needs mListView, so it may only be called after onResume has assigned it.
     */
    public void setEmptyText(CharSequence emptyText) {

        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {

            ((TextView) emptyView).setText(emptyText);
        }
    }


    @Override
    public void deviceListUpdated(List<BLEDevice> devices) {
        // Updates that arrive before onResume has set mListView are dropped; the adapter is set
        // again so the list redraws with the new devices.
        if (mAdapter != null
            && mListView != null) {
            mAdapter.setDeviceList(devices);
            mListView.setAdapter(mAdapter);
            Log.d(TAG, "Device List Updated in BLEDeviceInfoFragment");
        }
    }

    @Override
    public void connectionStateUpdated(Constants.ConnectionState newState) {

        // Success only closes the dialog; the pending timeout still fires later and leaves the
        // authenticated connection alone.
        if (newState == Constants.ConnectionState.Authenticated) {

            if (mConnectDialog != null && mConnectDialog.isShowing()) {

                mConnectDialog.dismiss();
            }

        } else if ((mLastKnownConnectionState == Constants.ConnectionState.Authenticating
                || mLastKnownConnectionState == Constants.ConnectionState.Connecting)
                && newState == Constants.ConnectionState.Disconnected ) {


            // The failure toast needs a live activity, so it is skipped when the fragment is not
            // attached, and it is posted with runOnUiThread. For example, Connecting then
            // Disconnected shows it, while Authenticated then Disconnected does not.
            if(isAdded()) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(), "Unable to connect to device", Toast.LENGTH_SHORT).show();
                    }
                });

            }

            
            Log.d(TAG, "Unable to connect to device ");

            if (mConnectDialog != null && mConnectDialog.isShowing()) {

                mConnectDialog.dismiss();
            }
        }

        // Stored on every call, including ones that take neither branch, so the next call compares
        // against the most recent state.
        mLastKnownConnectionState = newState;
    }

    /**
     * The remaining LRFListener callbacks do nothing in this screen.
     */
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
    public void currentScreenDidChange(int identifyingCode) {

    }

    @Override
    public void logDebugMessage(String message) {

    }

    /**
     * Implemented by the host activity; onItemClick passes it the id "BLEDeviceClicked".
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(String id);
    }


}
