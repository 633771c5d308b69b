package com.calsalor.lrf.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.calsalor.lrf.utility.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the in-range devices whose advertisements carry the fixed hex marker record. It drops
 * devices not seen within STALE_TIMEOUT_MS and pushes each changed list to listeners.
 */
public class BLEDeviceScanner {
	
	public interface ScanListener {
		public void onInRangeDevicesUpdated(List<BLEDevice> devices);
	}

	private final static String TAG = BLEDeviceScanner.class.getSimpleName();
	
	private static final String DEVICE_NAME = "LRF DEV";
	
	/**
	 * Milliseconds. The timer runs every 3000. The scan restarts if no advertisement arrived
	 * within 1500. Entries older than 2500 are purged.
	 */
	private final static int SCAN_TIMER_INTERVAL = 3000;
	private final static int STALE_TIMEOUT_MS = 2500;
	private final static int SCAN_INTERVAL = 1500;
	
	private BluetoothAdapter mAdapter;
	private long mLastScan;
	private long mLastSuccessfulScan;
	private Timer mScanTimer;
	private boolean mIsScanningEnabled = true;
	private List<BLEDevice> mFoundDevices;
	private List<ScanListener> mListeners;
	private ThreadPoolExecutor mCallbackExecutor;
	private boolean isUpdatingList = false;
	
	public BLEDeviceScanner(BluetoothAdapter adapter) {
		mAdapter = adapter;
		mListeners = new ArrayList<ScanListener>();
		mFoundDevices = new ArrayList<BLEDevice>();
		
		// One worker thread and a one-slot queue: one advertisement is processed while at most one
		// waits. Any more are rejected and dropped in the callback, which bounds work during
		// bursts.
		mCallbackExecutor = new ThreadPoolExecutor(1, 1,
		        1000, TimeUnit.MILLISECONDS,
		        new ArrayBlockingQueue<Runnable>(1));
	}
	
	public void setScanningEnabled(boolean enable) {
		mIsScanningEnabled = enable;
		startScanning();
	}
	
	public void startScanning() {
		// Every call discards the found list, even when scanning is disabled.
		mFoundDevices = new ArrayList<>();
		if (mIsScanningEnabled) {
			Log.d("SCANNER", "Start scanning");
			
			// Technically this could throw an exception, but that is not handled
			mAdapter.startLeScan(mLeScanCallback);
			mLastSuccessfulScan = System.currentTimeMillis();
			
			// Create a timer to keep restarting the LE Scan in case we don't get any results
			// Restarting the scan has no visible effect to the user
			if (mScanTimer == null) {
				mScanTimer = new Timer();
				mScanTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.d("SCANNER", "Scan timer task begin. Is scanning enabled: " + mIsScanningEnabled);
						if (!mIsScanningEnabled) {
							// Scanning has been disabled
							return;
						}
						
						// No scan result for a while, we presume the scanner has stalled
						if (System.currentTimeMillis() - mLastScan > SCAN_INTERVAL && 
								mAdapter != null &&
								mLeScanCallback != null) {
							mAdapter.stopLeScan(mLeScanCallback);
							mAdapter.startLeScan(mLeScanCallback);
						}
						
						// Clean out devices not updated within the stale timeout
						// A null device with the current time only purges stale entries.
						// mLastSuccessfulScan advances only on advertisements with the marker.
						if (System.currentTimeMillis() - mLastSuccessfulScan > STALE_TIMEOUT_MS) {
							updateDeviceList(System.currentTimeMillis(), null);
						}
					}
				}, SCAN_TIMER_INTERVAL, SCAN_TIMER_INTERVAL);
			}
		} else {
			stopScanning();
		}
	}
	
	public void stopScanning() {
        Log.d(TAG, "stopScanning");
		if (mScanTimer != null) {
			mScanTimer.cancel();
			mScanTimer = null;
		}
		
		// stopLeScan is only called while the adapter is enabled.
		if (mAdapter != null && mAdapter.isEnabled()) {
			mAdapter.stopLeScan(mLeScanCallback);
			Log.d("SCANNER", "Stopped Scan");
		}
	}

	public void addListener(ScanListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeListener(ScanListener listener) {
		mListeners.remove(listener);
	}
	
	private void updateListeners() {
		// Listeners receive a copy, so they can keep or change it without touching mFoundDevices.
		List<BLEDevice> inRangeDevices = new ArrayList<BLEDevice>();
		inRangeDevices.addAll(mFoundDevices);
		
		for (ScanListener listener : mListeners) {
			listener.onInRangeDevicesUpdated(inRangeDevices);
		}
	}
	
	// Manage the device list. The scan timer and the advertisement worker both call this, so the
	// list is changed and copied under the scanner's lock only.
	private synchronized void updateDeviceList(long timestamp, BLEDevice theNewDevice) {
		boolean shouldNotify = false;
		boolean deviceOfInterestIsFound = false;
		boolean staleDeviceRemoved = false;
		
		// If we have a new device, check to see if it is in the list
		if (theNewDevice != null) {
			for (BLEDevice device : mFoundDevices) {
				if (device.Address.contentEquals(theNewDevice.Address)) {
					if (device.Name != null && !device.Name.equals(theNewDevice.Name)) {
						device.Name = theNewDevice.Name;
						shouldNotify = true;
					}

					if (device.AppId != null && !device.AppId.equals(theNewDevice.AppId)) {
						device.AppId = theNewDevice.AppId;
						shouldNotify = true;
					}
					device.ScanTimestamp = theNewDevice.ScanTimestamp;
					deviceOfInterestIsFound = true;
					break;
				}
			}
			
			if (!deviceOfInterestIsFound) {
				mFoundDevices.add(theNewDevice);
				Log.d(TAG, "Added Found Device - App ID: " + theNewDevice.AppId);
				shouldNotify = true;
			}
		}
		
		// Check for any stale devices and remove them from the list
		Iterator<BLEDevice> iterator = mFoundDevices.iterator();
		while (iterator.hasNext()) {
			BLEDevice device = iterator.next();
			// Example: timestamp 20000, device seen at 17000. Age 3000 > 2500, so it is removed.
			long deviceAge = timestamp - device.ScanTimestamp;
			if (deviceAge > STALE_TIMEOUT_MS) {
				shouldNotify = true;
				staleDeviceRemoved = true;
				iterator.remove();
				Log.d(TAG, "Removed Stale Device: " + device.Name);
			}
		}
		
		// Notifies only on a change. An empty list is still reported when a stale device was
		// removed, so listeners learn the last device has gone.
		if (shouldNotify == true && (mFoundDevices.size() > 0 || staleDeviceRemoved)) {
			Log.d(TAG, "Sending update to device list: " + mFoundDevices.size() + " in range devices");
			updateListeners();
		} else if (theNewDevice != null) {
			Log.d(TAG, "Advertisement did not cause an Update");
		}
	}
	
	public synchronized List<BLEDevice> getFoundDevices() {
		return new ArrayList<>(mFoundDevices);
	}
	
	public void clearFoundDevices() {
		synchronized (this) {
			mFoundDevices.clear();
		}
	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// Set for every advertisement, including unnamed or unmatched ones, so the restart
			// check tracks any scan activity.
			mLastScan = System.currentTimeMillis();

			try {
				mCallbackExecutor.execute(new Runnable() {
						
					@Override
					public void run() {
						if (device == null || device.getName() == null) {
							return;
						}
						
						BLEDevice newDevice = new BLEDevice();
						newDevice.Address = device.getAddress();
						// Carriage returns and every "$IN," occurrence are removed from the
						// advertised name.
						newDevice.Name = device.getName()
								.replace("\r", "")
								.replace("$IN,", "")
								.trim();
						boolean foundUUID = false;
						
						for (AdRecord next: AdRecord.parseScanRecord(scanRecord)){
							// Records of type -1 supply the AppId as hex. If several are present,
							// the last one wins.
							if (next.getType() == -1) {
								newDevice.AppId = Utils.toHexString(next.getData());
							}
                            if ("1F44D480FD3711E3A3AC0800200C9A66"
                                    .equalsIgnoreCase(Utils.toHexString(next.getData())))
                                foundUUID = true;
						}	
							// Only advertisements containing the marker record reach the device
							// list.
							if (foundUUID == true && isUpdatingList == false) {
								mLastSuccessfulScan = mLastScan;
								// Seen now, at this advertisement's time.
								newDevice.ScanTimestamp = mLastSuccessfulScan;
								isUpdatingList = true;
								updateDeviceList(mLastSuccessfulScan, newDevice);
								isUpdatingList = false;
							}

						}
				});
				
			} catch (RejectedExecutionException e) {
				//just drop this one
				return;
			}
			
		}
	};
}
