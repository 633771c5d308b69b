/*
 * Keeps one Bluetooth LE link to a peripheral as a process-wide singleton. Scan results are merged
 * with saved connection history into a sorted device list that listeners receive. After
 * connectToDevice opens GATT, discovery maps the characteristics, queues notification
 * registrations and a PSK index write, and a challenge-response exchange promotes the pending
 * device to the preferred one once the device reports success. Every GATT read, write and
 * descriptor write goes through one operation queue, and each callback releases it. Once
 * authenticated, commands leave as a size header plus body writes of up to 20 bytes, and replies
 * are reassembled the same way before they are decrypted, decoded and checksum-checked.
 */
package com.calsalor.lrf.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.BLEEncryption;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Constants.BLEDeviceStatus;
import com.calsalor.lrf.utility.LRFScrambler;
import com.calsalor.lrf.utility.LRFStateManager;
import com.calsalor.lrf.utility.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the scanner's listener, so each scan update rebuilds the device list and may start an
 * automatic reconnect to the preferred device.
 */
public class BLEDeviceService implements BLEDeviceScanner.ScanListener {
    private final static String TAG = BLEDeviceService.class.getSimpleName();

    private BLEDeviceHistory mDeviceHistory;
    private BLEOperationQueue mOperationQueue;
    private BLEDeviceScanner mScanner;

    private List<BLEListener>mListeners; 	//callback listeners
    private Context mContext;


    //services
    private BluetoothGattCharacteristic mPSKIndex;
    /**
     * These handles are assigned only in onServicesDiscovered and stay null until one discovery
     * has succeeded; every queued read or write on them depends on that.
     */
    private BluetoothGattCharacteristic mDeviceChallenge;
    private BluetoothGattCharacteristic mDeviceChallengeResponse;
    private BluetoothGattCharacteristic mAuthenticationResult;
    private BluetoothGattCharacteristic mAcceptLinksOnlyMode;
    private BluetoothGattCharacteristic mAppIDCharacteristic;
    private BluetoothGattCharacteristic mCommandPort;
    private BluetoothGattCharacteristic mResponsePort;
    private BluetoothGattCharacteristic mCommandPayloadSize;
    private BluetoothGattCharacteristic mResponsePayloadSize;
    private BluetoothGattCharacteristic mCommandCredits;

    //device info service
    private BluetoothGattCharacteristic mModelNumber;
    /**
     * Read by readDeviceInfo; onCharacteristicRead tells the replies apart by comparing UUIDs
     * against these handles.
     */
    private BluetoothGattCharacteristic mFirmwareVersion;
    private BluetoothGattCharacteristic mHardwareVersion;
    private BluetoothGattCharacteristic mManufacturer;
    private BluetoothGattCharacteristic mSystemId;


    /**
     * Set by connectToDevice. A result value of 1 moves it into mPreferredDevice; a disconnect
     * callback clears it.
     */
    private BLEDevice mDeviceToAuthenticate;
    /**
     * The authenticated or remembered device. initialize loads it from saved history, and
     * forgetDevice or disconnectFromDevice can clear it.
     */
    private BLEDevice mPreferredDevice;
    /**
     * Counts successful device-info reads since readDeviceInfo reset it; the callback fires when
     * it reaches exactly 5.
     */
    private int mDeviceInfoCharacteristicsRead;
    private LRFStateManager.LRFListener mDeviceInfoCallback;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private List<BLEDevice> mDeviceList;
    /**
     * Snapshot of the last scan results, guarded by mDeviceListSync together with the list
     * rebuild.
     */
    private List<BLEDevice> mInRangeDevices = new ArrayList<>();
    /**
     * True while a delayed list notification is scheduled; an immediate notification clears it, so
     * the delayed one then does nothing.
     */
    private boolean mPendingNotification;
    /**
     * Reassembly buffer for one incoming frame. A RESPONSE_PAYLOAD_SIZE notification creates it,
     * response-port chunks fill it, and it returns to null after a complete frame or an error.
     */
    private LRFTunnelData incomingData = null;
    /**
     * Lock object created in initialize; it has to exist before the first list rebuild.
     */
    private Object mDeviceListSync;
    /**
     * Shared by both directions: encoding on send and decoding on receive.
     */
    private byte[] mTunnelEncodingKey;

    /**
     * Cleared by stopService, after which connectToDevice returns false at once.
     */
    private boolean mEnableConnections = true;
    /**
     * Keeps the RSSI polling loop rescheduling itself. Any connection-state callback clears it, so
     * the next poll quits the polling thread.
     */
    private boolean mRunConnectionTimeout = false;


    /**
     * The state seen by the previous notifyConnectionStateUpdated call.
     */
    Constants.ConnectionState mLastKnownConnectionState = Constants.ConnectionState.Disconnected;

    //BluetoothGattCallback handles connect,disconnect,and GATT-related events
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Last RSSI reported and the number of consecutive identical readings, both used only by
        // onReadRemoteRssi.
        private int mLastRssi;
        private int mDisconnectCounter;

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "connection state changed: " + newState);
            // Every state change empties the scanner's found devices, so the list is rebuilt from
            // fresh results.
            mScanner.clearFoundDevices();
            mRunConnectionTimeout = false;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // We have connected. Now we must discover this device's services.
                if(mOperationQueue != null) {
                	// The queue is reset so that no stale operation from an earlier link runs
                	// ahead of discovery. Discovery is queued as the first operation, and
                	// onServicesDiscovered releases it.
                	mOperationQueue.reset();
                	setConnectionState(Constants.ConnectionState.Connected);
                	Log.d(TAG, "REQUEST Discover Services");
                	mOperationQueue.queueOperation(new Runnable() {
						@Override
						public void run() {
							// Checked when the queued operation runs, not when it is queued.
							if (mBluetoothGatt != null) {
								mBluetoothGatt.discoverServices(); 
							} 				
						}
					});
                	
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // We have disconnected
            	//Invalidate device to authenticate in case of authentication fail
                mDeviceToAuthenticate = null;
            	
            	// mDeviceToAuthenticate is cleared first, so the list rebuild inside
            	// setConnectionState no longer shows it as Connecting.
            	setConnectionState(Constants.ConnectionState.Disconnected);
            } else if (newState == BluetoothGatt.STATE_CONNECTING) {
            	setConnectionState(Constants.ConnectionState.Connecting);            	
            }else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
            	// A disconnecting link is already reported to listeners as Disconnected.
            	setConnectionState(Constants.ConnectionState.Disconnected);            	
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            Log.d(TAG, "BEGIN OnServicesDiscovered");
            // Discovery was started as a queued operation, so the queue is released before
            // anything else runs, even when discovery failed. After stopService there is no
            // queue, and the link is dropped instead.
            if (mOperationQueue != null) mOperationQueue.operationComplete();
            // The order matters: the queue runs one operation at a time, so the PSK index write
            // starts only after all five descriptor writes have completed. That way challenge and
            // result notifications are already enabled when the device answers.
            if (status == BluetoothGatt.GATT_SUCCESS && mOperationQueue != null) {
            	BluetoothGattService authenticationService = gatt.getService(GattProfile.DEVICE_AUTHENTICATION_SERVICE_UUID);
            	mPSKIndex = authenticationService.getCharacteristic(GattProfile.DEVICE_AUTHENTICATION_PSK_INDEX);
            	mDeviceChallenge = authenticationService.getCharacteristic(GattProfile.DEVICE_AUTHENTICATION_CHALLENGE);
            	mDeviceChallengeResponse = authenticationService.getCharacteristic(GattProfile.DEVICE_AUTHENTICATION_CHALLENGE_RESPONSE);
            	mAuthenticationResult = authenticationService.getCharacteristic(GattProfile.DEVICE_AUTHENTICATION_RESULT);
            	mAcceptLinksOnlyMode = authenticationService.getCharacteristic(GattProfile.DEVICE_AUTHENTICATION_ACCEPT_LINKS_ONLY_MODE);
            	mAppIDCharacteristic = authenticationService.getCharacteristic(GattProfile.APP_ID);
            	mCommandPayloadSize = authenticationService.getCharacteristic(GattProfile.COMMAND_PAYLOAD_SIZE);
            	mResponsePayloadSize = authenticationService.getCharacteristic(GattProfile.RESPONSE_PAYLOAD_SIZE);

            	BluetoothGattService tunnelService = gatt.getService(GattProfile.TUNNEL_SERVICE_UUID);
            	mCommandPort = tunnelService.getCharacteristic(GattProfile.TUNNEL_COMMAND_PORT);
            	mResponsePort = tunnelService.getCharacteristic(GattProfile.TUNNEL_RESPONSE_PORT);

            	BluetoothGattService deviceInfoService = gatt.getService(GattProfile.DEVICE_INFO_SERVICE);
            	mModelNumber = deviceInfoService.getCharacteristic(GattProfile.MODEL_NUMBER);
            	mFirmwareVersion = deviceInfoService.getCharacteristic(GattProfile.FIRMWARE_VERSION);
            	mHardwareVersion = deviceInfoService.getCharacteristic(GattProfile.HARDWARE_VERSION);
            	mManufacturer = deviceInfoService.getCharacteristic(GattProfile.MANUFACTURER);
            	mSystemId = deviceInfoService.getCharacteristic(GattProfile.SYSTEM_ID);

            	Log.d(TAG, "QUEUE Register For Challenge Data");
            	queueRegisterForNotification(mDeviceChallenge);
            	queueRegisterForNotification(mAuthenticationResult);
            	queueRegisterForNotification(mResponsePort);
            	queueRegisterForNotification(mResponsePayloadSize);
            	queueRegisterForNotification(mAppIDCharacteristic);
            	// The index goes out as a single unsigned byte. The state becomes Authenticating
            	// right away, while the writes are still queued, because onCharacteristicChanged
            	// handles challenge and result only in that state.
            	int index = BLEEncryption.getPSKIndex();

            	queueWriteCharacteristic(mPSKIndex, index, BluetoothGattCharacteristic.FORMAT_UINT8);
            	//Move to Authenticating status after PSK index is written.
            	setConnectionState(Constants.ConnectionState.Authenticating);
            } else {
            	Log.d(TAG, "status: " + status + ". Disconnecting");
                // Reached when discovery fails, and also after stopService has removed the queue.
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "characteristic read for " + getCharString(characteristic));
            // The queue is released first, so the next queued read can start whatever this read's
            // status was.
            if (mOperationQueue != null) mOperationQueue.operationComplete();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Each of the five handles that matches adds one to the counter. Firmware text
                // goes into BTVersion and hardware text into SWVersion.
                if (characteristic.getUuid().compareTo(mSystemId.getUuid()) == 0) {
                    //System-ID
                    mPreferredDevice.SystemID = characteristic.getStringValue(0);
                    mDeviceInfoCharacteristicsRead++;
                }
                else if (characteristic.getUuid().compareTo(mFirmwareVersion.getUuid()) == 0) {
                    // Firmware Version
                    mPreferredDevice.BTVersion = characteristic.getStringValue(0);
                    mDeviceInfoCharacteristicsRead++;
                }
                else if (characteristic.getUuid().compareTo(mHardwareVersion.getUuid()) == 0) {
                    //Hardware Version
                    mPreferredDevice.SWVersion = characteristic.getStringValue(0);
                    mDeviceInfoCharacteristicsRead++;
                }
                else if (characteristic.getUuid().compareTo(mManufacturer.getUuid()) == 0) {
                    //Manufacturer
                    mPreferredDevice.Manufacturer = characteristic.getStringValue(0);
                    mDeviceInfoCharacteristicsRead++;
                }
                else if (characteristic.getUuid().compareTo(mModelNumber.getUuid()) == 0) {
                    //Model
                    mPreferredDevice.Model = characteristic.getStringValue(0);
                    mDeviceInfoCharacteristicsRead++;
                }
                // Failed reads never add to the counter, so after five reads with one failure the
                // count stays at 4 and the callback does not fire.
                if(mDeviceInfoCallback != null) {
                	if(mDeviceInfoCharacteristicsRead == 5) {
                		mDeviceInfoCallback.didReceiveDeviceInfo();
                	}
                }
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
        	Log.d(TAG, "characteristic changed: " + getCharString(characteristic));
        	// App ID notifications are handled in every connection state, before the
        	// state-specific branches below.
        	if(characteristic.getUuid().equals(GattProfile.APP_ID)) {
        		// While a device is being authenticated, the link and its App ID are that device's.
        		BLEDevice linkDevice = mDeviceToAuthenticate != null ? mDeviceToAuthenticate : mPreferredDevice;
        		if(linkDevice != null) {
        			byte[]appId = characteristic.getValue();
        			linkDevice.AppId = Utils.toHexString(appId);
        			// Matching entries in the in-range snapshot are updated under the list lock,
        			// and the whole list is then rebuilt from the scanner's results.
        			synchronized(mDeviceListSync) {
        				for(BLEDevice device : mInRangeDevices ) {
        					if(device.Address != null && device.Address.equals(linkDevice.Address)) {
        						device.AppId = linkDevice.AppId;
        					}
        				}
        			}
        			buildDeviceListAndNotify(mScanner.getFoundDevices());
        		}
        	}
        	
        	// Only challenge and result notifications matter while authenticating; any other
        	// characteristic falls through with no effect.
        	if(getConnectionState() == Constants.ConnectionState.Authenticating) {
        		Log.d(TAG, "state is authenticating, characteristic changed: " + getCharString(characteristic));
        		if(characteristic.getUuid().equals(GattProfile.DEVICE_AUTHENTICATION_CHALLENGE)) {
	                byte[] challengeData = characteristic.getValue();
	                Log.d(TAG, "Received Challenge Data: " + LRFScrambler.bytesToHex(challengeData));
	                // The response is derived from the challenge bytes and written to the response
	                // characteristic through the queue.
	                byte[] response = BLEEncryption.buildChallengeResponse(challengeData);
	                queueWriteCharacteristic(mDeviceChallengeResponse, response);	                
        		} else if(characteristic.getUuid().equals(GattProfile.DEVICE_AUTHENTICATION_RESULT)) {
        			// A result of 1 promotes the pending device, saves it to history and sets
        			// Authenticated, which turns scanning back on and marks the device Connected
        			// in the list. Any other value drops the link.
        			int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
        			if(result == 1 ) {
        				mPreferredDevice = mDeviceToAuthenticate;
        				mDeviceToAuthenticate = null;
        				mDeviceHistory.addDevice(mPreferredDevice.Address, mPreferredDevice.Name);
        				setConnectionState(Constants.ConnectionState.Authenticated);
        				Log.i(TAG, "Authenticated with device: " + mPreferredDevice.Address);
        			} else {
        				Log.d(TAG, "characteristic uuid:" + characteristic.getUuid().toString() +  ". disconnecting");
        				gatt.disconnect();
        			}
        		}
        	} else if(getConnectionState() == Constants.ConnectionState.Authenticated) {
        		// Once authenticated, response-port notifications carry frame chunks announced by
        		// a preceding RESPONSE_PAYLOAD_SIZE header.
        		if (characteristic.getUuid().equals(GattProfile.TUNNEL_RESPONSE_PORT)) {
        			byte[] tunnelData = characteristic.getValue();

                    // A chunk that arrives without a header opened first ends the connection. It
                    // does not forget the device.
                    if (incomingData == null) {
                        disconnectFromDevice(false, false);
                        return;
                    } else if (tunnelData != null) {
                        incomingData.appendBytes(tunnelData);
                    }
                    // Example: the header announces 45 bytes; chunks of 20, 20 and 5 bytes bring
                    // the length to 45, so the frame is processed. A chunk that pushes past 45
                    // drops the frame. With an expected length of 0, neither check fires and
                    // chunks keep piling up until the next header.
                    if (incomingData.ExpectedLength != 0 && incomingData.TunnelData.length > incomingData.ExpectedLength) {
                        notifyDebugMessage("Tunnel data exceeded expected length, dropping");
                        incomingData = null;
                        return;
                    }
                    if (incomingData.ExpectedLength != 0 && incomingData.TunnelData.length == incomingData.ExpectedLength) {
                        notifyDebugMessage("Tunnel Received: " + incomingData.dataAsString() + " (hex): " + incomingData.dataAsHex());
                        // Decryption always happens first. Packets whose text starts with "$ID"
                        // are delivered without tunnel-key decoding, just as the send path leaves
                        // the ID type unencoded.
                        LRFTunnelData decryptedData = BLEEncryption.decryptTunnelData(incomingData);
                        incomingData.TunnelData = decryptedData.TunnelData;

                        String packet = incomingData.dataAsString();
                        if (packet.startsWith("$ID")) {
                            notifyTunnelDataReceived(incomingData);
                            incomingData = null;
                        } else {
                            //All of the data is here. Decode it with the tunnel encoding key.
                            LRFTunnelData decodedData = LRFScrambler.decodeTunnelData(decryptedData, mTunnelEncodingKey);
                            // A null decode result is treated as a missing key, and the frame is
                            // discarded.
                            if(decodedData == null) {
								notifyDebugMessage("Error processing tunnel data: Could not decode, key not set");
								incomingData = null;
								return;
							}
                            incomingData.TunnelData = decodedData.TunnelData;

                            // Only decoded text that begins with "$" reaches listeners; anything
                            // else is only logged as a debug message.
                            if (incomingData != null && incomingData.dataAsString().startsWith("$")) {
                                notifyTunnelDataReceived(incomingData);
                            } else {
                                notifyDebugMessage("Invalid Tunnel Data or error decoding/decrypting: " + incomingData.dataAsString());
                            }
                        }
                        // Reset on both outcomes, so the next header starts a clean frame.
                        incomingData = null;
                    }

        		} else if(characteristic.getUuid().equals(GattProfile.DEVICE_AUTHENTICATION_ACCEPT_LINKS_ONLY_MODE)) {
        			Log.d(TAG, "DEVICE_AUTHENTICATION_ACCEPT_LINKS_ONLY_MODE changed to:" + characteristic.getStringValue(0));
				} else if(characteristic.getUuid().equals(GattProfile.RESPONSE_PAYLOAD_SIZE)) {
					byte[]data = characteristic.getValue();
					if(data == null || data.length < 2) {
						Log.d(TAG, "RESPONSE_PAYLOAD_SIZE value too short, ignoring");
						incomingData = null;
						return;
					}
					// Header layout: byte 1 holds the total body length (0 to 255), and the low
					// nibble of byte 0 holds the counter index. Example: bytes 0x13 0x2D give
					// counter 3 and an expected length of 45.
					int expectedLength = data[1] & 0xff;
					int counter = (data[0] & 0x0f);
					// A new empty buffer replaces any partial frame left over from before.
					incomingData = new LRFTunnelData(new byte[0]);
					incomingData.ExpectedLength = expectedLength;
					incomingData.CtrIndex = counter;
				}

        	} else {
        		Log.d(TAG, "Characteristic changed, not Authenticated!");
        	}
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic, int status) {
        	Log.d(TAG, "onCharacteristicWrite: " + getCharString(characteristic));
            // Releases the queue for every write, successful or not, including the PSK, challenge
            // response, header and body writes.
            if (mOperationQueue != null) mOperationQueue.operationComplete();
             
        }
        
        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                                          final BluetoothGattDescriptor descriptor, int status) { 
        	Log.d(TAG, "onDescriptorWrite: " + descriptor.getUuid().toString() + " status: " + status);
        	// Descriptor writes come from the notification registrations; each one releases the
        	// queue here.
        	if (mOperationQueue != null) mOperationQueue.operationComplete();
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Counts consecutive identical readings. On the 21st in a row the counter passes 20,
            // the link is dropped and the count restarts. At the 100 ms poll interval that is
            // about two seconds of unchanged RSSI.
            if(mLastRssi == rssi) {
                mDisconnectCounter++; //counts consecutive reads without an rssi change
                if(mDisconnectCounter > 20) {
                    mBluetoothGatt.disconnect();
                    mDisconnectCounter = 0;
                }

            } else {
                mDisconnectCounter = 0;
            }
            mLastRssi = rssi;
        }
    };

    /**
     * When true, the next STATE_OFF broadcast turns the adapter back on and clears the flag.
     */
    private boolean resettingBLE = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The receiver is registered only for adapter state changes, and only the OFF and ON
			// states do anything.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					Log.d(TAG, "Bluetooth STATE_OFF, Resetting: " + resettingBLE);
					if (resettingBLE) {
						BluetoothAdapter.getDefaultAdapter().enable();
						resettingBLE = false;
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG, "Bluetooth STATE_ON");
					// A scanner is created, subscribed and started only if none exists yet and an
					// adapter was obtained.
					if(mScanner == null && mBluetoothAdapter != null) {
						mScanner = new BLEDeviceScanner(mBluetoothAdapter);
						mScanner.addListener(BLEDeviceService.this);
						mScanner.startScanning();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					break;
				}
			} 	            

		}
	};
	
	private HandlerThread mConnectionTimeoutThread;

	/**
	 * Runs on the timeout thread. Each run requests an RSSI reading and schedules the next run 100
	 * ms later while mRunConnectionTimeout holds. Once the flag is cleared, it quits the thread,
	 * which ends the loop.
	 */
	private Runnable mReadRssiRunnable = new Runnable() {

		@Override
		public void run() {			
			mBluetoothGatt.readRemoteRssi();
			if(mRunConnectionTimeout) {
				queueTimeoutCheck();
			} else {
				mConnectionTimeoutThread.quit();
			}
		}
	};

	/**
	 * Usually changed through setConnectionState, which notifies listeners; disconnectFromDevice
	 * assigns it directly without notifying.
	 */
	private Constants.ConnectionState mConnectionState = Constants.ConnectionState.Disconnected;
	
	private static BLEDeviceService mInstance;
	/**
	 * Lazy singleton: the first caller's context is stored and initialize runs once. Contexts
	 * passed on later calls are ignored.
	 */
	public static BLEDeviceService getInstance(Context context) {
    	if(mInstance == null) {
    		mInstance = new BLEDeviceService();
    		mInstance.mContext = context;
    		mInstance.initialize();
    	}
    	return mInstance;
    }

	/**
	 * Steps in order: refuse new connections, unregister the adapter receiver, drop and close any
	 * live link, stop scanning, discard the queue, and replace the device list with an empty one.
	 * With the queue gone, GATT callbacks skip releasing it and discovery drops the link.
	 */
	public void stopService() {
		mEnableConnections = false;
		mContext.unregisterReceiver(mReceiver);
		if(mConnectionState != Constants.ConnectionState.Disconnected) {
			if (mBluetoothAdapter != null && mBluetoothGatt != null) {
				disconnectFromDevice(false, false);
				mBluetoothGatt.close();
			}
		}
		if(mScanner != null) {
			mScanner.stopScanning();
			mScanner.setScanningEnabled(false);
		}
		if(mOperationQueue != null) {
			mOperationQueue.reset();
			mOperationQueue = null;
		}

		mDeviceList = new ArrayList<BLEDevice>(); //clear device list to reset lists

	}

	public Constants.ConnectionState getConnectionState() {
		return mConnectionState;
	}
	
	/**
	 * Returns true only when a GATT connect was issued. Scanning stays off during the attempt. An
	 * Authenticated or Connected link to the same address returns false; in Connecting or
	 * Authenticating state a new attempt replaces the pending device.
	 */
	public boolean connectToDevice(BLEDevice device) {
		if(!mEnableConnections)
			return false;

		mScanner.setScanningEnabled(false);

		if (mConnectionState == Constants.ConnectionState.Authenticated || mConnectionState == Constants.ConnectionState.Connected) {
			if (mPreferredDevice != null
					&& mPreferredDevice.Address.contentEquals(device.Address)) {
				Log.d(TAG, "Already Connected");
				return false;
			}
		}
		setConnectionState(Constants.ConnectionState.Connecting);
		mDeviceToAuthenticate = device;
		if (mBluetoothAdapter == null || device == null) {
        	setConnectionState(Constants.ConnectionState.Disconnected);
			return false;
		}
		
		if(mOperationQueue != null) {
			mOperationQueue.reset();
		}
		
		// The previous GATT client is closed before a new one is opened, so callbacks from the old
		// link stop arriving.
		if(mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		
		BluetoothDevice bleDevice = mBluetoothAdapter.getRemoteDevice(device.Address);
        if (bleDevice == null) {
        	setConnectionState(Constants.ConnectionState.Disconnected);	    	
            return false;
        }
    	setConnectionState(Constants.ConnectionState.Connecting);

        Log.d(TAG, "BLEDeviceService - Connecting to " + bleDevice.getName());
        // autoConnect is false, so this is a direct connection attempt. The RSSI loop then starts,
        // and it ends once the first connection-state callback clears its flag.
        mBluetoothGatt = bleDevice.connectGatt(mContext, false, mGattCallback);
        startTimeoutLoop();        
        return true;
	}

	/**
	 * Does nothing unless both the adapter and a GATT client exist. forgetDevice removes the
	 * preferred device from history; forgetPreferred also clears the preferred slot and rebuilds
	 * the list. The state is set here without notifying, and the platform's disconnect callback
	 * then reports it through setConnectionState.
	 */
	public void disconnectFromDevice(boolean forgetDevice, boolean forgetPreferred) {
        Log.d(TAG, "disconnecting. forget: " + forgetDevice + ", remove:" + forgetPreferred);
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            if(forgetDevice) {
                forgetDevice(mPreferredDevice);
            }
			if(forgetPreferred) {
                mDeviceHistory.removePreferredPeripheral();
                mPreferredDevice = null;
                buildDeviceListAndNotify(mScanner.getFoundDevices());
            }
            mConnectionState = Constants.ConnectionState.Disconnected;
        }

	}

	/**
	 * Send pipeline: append a checksum to the text, encode with the tunnel key except for the ID
	 * type, encrypt, queue the two-byte size header, then queue the body. The queue keeps this
	 * order on the wire. Nothing is sent unless the state is Authenticated and the command port
	 * has been discovered.
	 */
	public void sendTunnelCommand(byte[] command) {
		if(mConnectionState == Constants.ConnectionState.Authenticated) {
			if (mCommandPort != null) {
				LRFTunnelData data;
				data = new LRFTunnelData(command);
				// The checksum is added to the string form, and the result replaces the raw bytes.
				data.TunnelData = Utils.addChecksum(data.dataAsString()).getBytes();
				notifyDebugMessage("Sending Command: " + data.dataAsString());
				Log.d(TAG, "Sending Command: " +  data.dataAsString().replace("\r", "<CR>"));
				if(data.getType() != Constants.TunnelDataType.IDType) {
					//ID tunnel type is always sent raw
					data = LRFScrambler.encodeTunnelData(data, mTunnelEncodingKey);
				}

				// A null result from encoding means no key is set; the command is dropped.
				if(data == null) {
					Log.e(TAG, "Encoding key not set");
					return;
				}
				data = BLEEncryption.encryptTunnelData(data);
				// Null when encryption failed, so the plain frame is never sent.
				if(data == null) {
					return;
				}
				// Mirrors the receive header: byte 0 is the counter index and byte 1 the low eight
				// bits of the body length.
				byte [] header = new byte[2];
				header[0] = (byte)data.CtrIndex;
				header[1] = (byte)data.TunnelData.length;				
				queueWriteCharacteristic(mCommandPayloadSize, header);
				notifyDebugMessage("Wrote CMD LENGTH: " + data.TunnelData.length + "(hex): " + Utils.toHexString(header));
				
				
				// Bodies longer than 20 bytes are split, because each body write carries at most
				// 20 bytes.
				if(data.TunnelData.length > 20) {
					//split into chunks of at most 20 bytes
					sendChunks(data.TunnelData);
				} else {
					queueWriteCharacteristic(mCommandPort, data.TunnelData);
					notifyDebugMessage("Tunnel Sent (hex): " + Utils.toHexString(data.TunnelData));

				}
			}
		}
	}
	
	/**
	 * Queues the bytes in order, 20 at a time, by recursing on the remainder. Example: 45 bytes
	 * are queued as 0–19, then 20–39, then 40–44. Empty or null input queues nothing.
	 */
	private void sendChunks(byte[] bytes) {
		if(bytes == null || bytes.length <= 0)
			return;
		if(bytes.length > 20) {
			//need yet another chunk
			byte[] chunk = Arrays.copyOfRange(bytes, 0, 20);
			byte[] rest = Arrays.copyOfRange(bytes, 20, bytes.length);
			try {
				Log.d(TAG, "Sending chunk: " + new String(chunk, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			queueWriteCharacteristic(mCommandPort, chunk);
			sendChunks(rest);
		} else {
			try {
				Log.d(TAG, "Sending chunk: " + new String(bytes, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			queueWriteCharacteristic(mCommandPort, bytes);
		}
	}	
	
	/**
	 * The flag is not read; the only effect is to discard any partly reassembled incoming frame.
	 */
	public void setEncodingEnabled(boolean isEncodingEnabled) {
		incomingData = null; //drop any partially received tunnel data
    }	
	
    /**
     * Writes 1 as an unsigned byte, but only while authenticated to a preferred device whose
     * address matches exactly.
     */
    public void enableAcceptLinksOnlyMode(String deviceAddress) {
		if(mConnectionState == Constants.ConnectionState.Authenticated) {
			if (mPreferredDevice != null && mPreferredDevice.Address.contentEquals(deviceAddress)) {
				queueWriteCharacteristic(mAcceptLinksOnlyMode, 1, BluetoothGattCharacteristic.FORMAT_UINT8);
				Log.d(TAG, "Enabled AcceptLinksOnly Mode");
			}
		}
	}
    
    /**
     * Same guards as enableAcceptLinksOnlyMode, but writes 0.
     */
    public void disableAcceptLinksOnlyMode(String deviceAddress) {
		if(mConnectionState == Constants.ConnectionState.Authenticated) {
			if (mPreferredDevice != null && mPreferredDevice.Address.contentEquals(deviceAddress)) {
				queueWriteCharacteristic(mAcceptLinksOnlyMode, 0, BluetoothGattCharacteristic.FORMAT_UINT8);
				Log.d(TAG, "Disabled AcceptLinksOnly Mode");
			}
		}
	}
    
    /**
     * Stored as given. Encoding on send and decoding on receive both use it, and each treats a
     * null result as an unset key and drops the frame.
     */
    public void enableEncodingWithKey(byte[] key) {
    	mTunnelEncodingKey = key;
    }
    
    /**
     * Returns the current list object. Each rebuild assigns a new list, so a reference held by a
     * caller is not updated later.
     */
    public List<BLEDevice> getDeviceList() {
    	return mDeviceList;
    }
   
    public void refreshDeviceList() {
    	buildDeviceListAndNotify(mScanner.getFoundDevices());
    }
    
    /**
     * Duplicate listeners are ignored. The list exists once initialize has run, which getInstance
     * does.
     */
    public void addListener(BLEListener listener) {
		if(mListeners!=null && !mListeners.contains(listener)) {
    		mListeners.add(listener);
    	}
    }
    
    public void removeListener(BLEListener listener) {
    	if(mListeners != null)
    		mListeners.remove(listener);
    }

	/**
	 * The argument is ignored in favour of the scanner's current results. While disconnected, a
	 * preferred device that appears in range is reconnected only if its App ID equals this app's
	 * ID or the wildcard FFFFFFFF.
	 */
	@Override
	public void onInRangeDevicesUpdated(List<BLEDevice> foundDevices) {
		buildDeviceListAndNotify(mScanner.getFoundDevices());
		if(mConnectionState == Constants.ConnectionState.Disconnected && mPreferredDevice != null) {
			//check if we need to connect to preferred device
			for(BLEDevice dev : mDeviceList) {
				if(mPreferredDevice.Address.contentEquals(dev.Address)) {
					if(dev.DeviceStatus == BLEDeviceStatus.PreviouslyConnectedInRange ||
							dev.DeviceStatus == BLEDeviceStatus.NeverConnectedInRange) {
						//make sure App IDs match, FFFFFFFF is accepted too
						if(!BLEEncryption.getAppIdAsString(true).equals(dev.AppId) &&
                                !dev.AppId.equalsIgnoreCase("FFFFFFFF")) {
							return;
						}
						// Connects using the preferred device object, not the list entry that
						// matched.
						connectToDevice(mPreferredDevice);
						Log.d(TAG, "CONNECTING - onInRangeDevicesUpdated, Device Status: " + dev.DeviceStatus);
						return;
					}

				}
			}
		}
	}

	
	/**
	 * Merges history with scan results. Example: history holds A and B, and the scan finds B and
	 * C. A ends up PreviouslyConnectedOutOfRange, B PreviouslyConnectedInRange with its scan data
	 * copied in, and C NeverConnectedInRange. Preferred or pending marking, sorting and
	 * notification follow.
	 */
	private void buildDeviceListAndNotify(List<BLEDevice> inRange) {
		synchronized(mDeviceListSync) {
			mInRangeDevices.clear();
			if(inRange != null)
				mInRangeDevices.addAll(inRange);

			List<BLEDevice> newDeviceList = new ArrayList<BLEDevice>();
			//add all historical devices, marked as out of range
			for(HistoricalDevice hd : mDeviceHistory.getDeviceHistory()) {
				BLEDevice historyDevice = new BLEDevice();
				historyDevice.Address = hd.Address;
				historyDevice.Name = hd.Name;
				historyDevice.DeviceStatus = BLEDeviceStatus.PreviouslyConnectedOutOfRange;
				// The preferred and pending devices carry the status of their list entry, updated
				// at each stage.
				if(mPreferredDevice != null && historyDevice.Address.contentEquals(mPreferredDevice.Address)) {
					mPreferredDevice.DeviceStatus = historyDevice.DeviceStatus;
				}
				if(mDeviceToAuthenticate != null && historyDevice.Address.contentEquals(mDeviceToAuthenticate.Address)) {
					mDeviceToAuthenticate.DeviceStatus = historyDevice.DeviceStatus;
				}
				newDeviceList.add(historyDevice);
			}

			//After history devices are added, go through new device list marking devices which were previously connected as PreviouslyConnected
			if(inRange != null) {
				List<BLEDevice>toAdd = new ArrayList<BLEDevice>();
				Iterator<BLEDevice> foundIterator = inRange.iterator();
				BLEDevice device, foundDevice;
				boolean historyDeviceFound;
				while(foundIterator.hasNext()) {
					foundDevice = foundIterator.next();
					historyDeviceFound = false;
					// If this was a previous connection, set all Peripheral info of the newly found peripheral into new peripheral object for UI
					for(Iterator<BLEDevice> deviceIterator = newDeviceList.iterator(); deviceIterator.hasNext();) {
						device = deviceIterator.next();
						if(foundDevice.Address.contentEquals(device.Address)) {
							device.copyExisting(foundDevice);
							device.DeviceStatus = BLEDeviceStatus.PreviouslyConnectedInRange;
							// Matched entries are removed from inRange itself, so the later loop
							// sees only never-connected devices. The list passed in is changed in
							// place, but mInRangeDevices was copied beforehand and keeps every
							// entry.
							foundIterator.remove();
							historyDeviceFound = true;
						}
					}

					if(!historyDeviceFound) {
						toAdd.add(foundDevice);
					}

					//keep our preferred and device to authenticate accurate.
					if(mPreferredDevice != null && foundDevice.Address.contentEquals(mPreferredDevice.Address)) {
						mPreferredDevice.DeviceStatus = foundDevice.DeviceStatus;
					}
					if(mDeviceToAuthenticate != null && foundDevice.Address.contentEquals(mDeviceToAuthenticate.Address)) {
						mDeviceToAuthenticate.DeviceStatus = foundDevice.DeviceStatus;
					}
				}
				// Everything still in inRange after the history match is new to this app.
				for(BLEDevice dev : inRange) {
					dev.DeviceStatus = BLEDeviceStatus.NeverConnectedInRange;
					newDeviceList.add(dev);
					if(mPreferredDevice != null && dev.Address.contentEquals(mPreferredDevice.Address)) {
						mPreferredDevice.DeviceStatus = dev.DeviceStatus;
					}
					if(mDeviceToAuthenticate != null && dev.Address.contentEquals(mDeviceToAuthenticate.Address)) {
						mDeviceToAuthenticate.DeviceStatus = dev.DeviceStatus;
					}
					}
				}

			boolean preferredFound = false;
			// The preferred entry is marked Connected and selected only when authenticated;
			// otherwise it keeps the status computed above.
			if(mPreferredDevice != null) {
				for(BLEDevice dev : newDeviceList) {
					if(dev.Address.contentEquals(mPreferredDevice.Address)) {
						//change device status here if we are connected. otherwise leave it alone.
						if(getConnectionState() ==  Constants.ConnectionState.Authenticated) {
							dev.copyExisting(mPreferredDevice);
							mPreferredDevice.DeviceStatus = BLEDeviceStatus.Connected;
							dev.DeviceStatus = BLEDeviceStatus.Connected;
							dev.setSelected(true);
						}
						break;
					}
				}
			} else if(mDeviceToAuthenticate != null) {
				preferredFound = false;
				for(BLEDevice dev : newDeviceList) {
					if(dev.Address.contentEquals(mDeviceToAuthenticate.Address)) {
						preferredFound = true;
						dev.DeviceStatus = BLEDeviceStatus.Connecting;
						break;
					}
				}
				//if a device which has never been connected tries to connect.
				if(!preferredFound) {
					mDeviceToAuthenticate.DeviceStatus = BLEDeviceStatus.Connecting;
					newDeviceList.add(mDeviceToAuthenticate);
				} else {
					mDeviceToAuthenticate.DeviceStatus = BLEDeviceStatus.Connecting;
				}
			}

			//Separate the preferred device and place it at the top of the list
			BLEDevice preferredDevice = null;
			// Finds the preferred entry by address, ignoring case. After the sort it is pulled to
			// the head of the list.
			for(BLEDevice dev : newDeviceList) {
				if(mPreferredDevice != null) {
					if(dev.Address.equalsIgnoreCase(mPreferredDevice.Address)) {
						preferredDevice = dev;
						preferredFound = true;
						break;
					}
				}
			}

			// Uses the natural ordering of BLEDevice.
			Collections.sort(newDeviceList);
			mDeviceList = new ArrayList<BLEDevice>();
			if(preferredFound && preferredDevice != null) {
				mDeviceList.add(preferredDevice);
				newDeviceList.remove(preferredDevice);
			}
			mDeviceList.addAll(newDeviceList);

			// Notifies immediately when Disconnected or Authenticated. While connecting or
			// authenticating, notifications are coalesced into one per 500 ms.
			if(getConnectionState() == Constants.ConnectionState.Disconnected || getConnectionState() == Constants.ConnectionState.Authenticated) {
				//force update immediately if we aren't connecting.
				notifyDeviceListUpdated();
			} else {
				notifyDeviceListUpdatedWithDelay();
			}
		}
	}
	
	/**
	 * Scanning is off while Connecting or Authenticating and on otherwise. The posted runnable
	 * reads mConnectionState when it runs on the main thread, so listeners get the state current
	 * at that moment. setConnectionState rebuilds the list again after this rebuild.
	 */
	private void notifyConnectionStateUpdated() {
		Log.i(TAG, "Connection State Updated To: " + mConnectionState);
        if(mScanner != null && (mConnectionState == Constants.ConnectionState.Authenticating || mConnectionState == Constants.ConnectionState.Connecting)) {
			//stop scanning since we're supposed to be authing.
            mScanner.setScanningEnabled(false);
		} else if (mScanner != null) {
            mScanner.setScanningEnabled(true);
        }
		if(mLastKnownConnectionState == Constants.ConnectionState.Authenticating || mLastKnownConnectionState == Constants.ConnectionState.Connecting) {
			if(mConnectionState == Constants.ConnectionState.Disconnected) {
								
			}
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if(mListeners != null) {
					for(BLEListener listener : mListeners) {
						listener.onConnectionStateUpdated(mConnectionState);
					}
				}
			}
		});
		mLastKnownConnectionState = mConnectionState;


		buildDeviceListAndNotify(mScanner.getFoundDevices());
	}
	
	/**
	 * Clearing the flag turns any scheduled delayed notification into a no-op. Listeners receive
	 * whatever mDeviceList holds when the runnable runs.
	 */
	private void notifyDeviceListUpdated() {
		mPendingNotification = false; //cancel any pending notification checks
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if(mListeners != null) {
					for(BLEListener listener : mListeners) {
						listener.onDeviceListUpdated(mDeviceList);
					}
				}
			}
		});
	}
	
	/* Notifies that the list has been updated after a 500 millisecond interval.
	 * If the connection state is changed during that 500ms, the device list will be updated immediately
	 * **/
	private void notifyDeviceListUpdatedWithDelay() {
		// Only one delayed post is outstanding at a time. Example: three rebuilds within 500 ms
		// during Connecting produce one notification, 500 ms after the first, carrying the newest
		// list.
		if(!mPendingNotification) {
			mPendingNotification = true;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					if(mPendingNotification) {
						notifyDeviceListUpdated();
					}
				}
			}, 500);
		}
	}
	
	/**
	 * Frames with a bad checksum go only to the debug log. A valid frame loses its checksum before
	 * parsing. A "$IN," packet renames the preferred device and its history entry; for example,
	 * "$IN,Unit7\r" gives the name "Unit7".
	 */
	private void notifyTunnelDataReceived(final LRFTunnelData tunnelData) {
		if(Utils.isChecksumValid(tunnelData.dataAsString())) {
			notifyDebugMessage("Received Tunnel Data: " +  tunnelData.dataAsString().replace("\r", "<CR>"));
			tunnelData.stripChecksum(); //strip checksum before parsing the device name
			String rawPacket = tunnelData.dataAsString();
			
			if(rawPacket.startsWith("$IN") && mPreferredDevice != null) {
				String name = rawPacket.replace("\r", "").replace("$IN,",  "");
				name = name.trim();
				mPreferredDevice.Name = name;
				mDeviceHistory.updatePreferredPeripheral(mPreferredDevice, name);
				buildDeviceListAndNotify(mScanner.getFoundDevices());				
			}

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					for(BLEListener listener : mListeners) {
						listener.onTunnelDataReceived(tunnelData);
					}
				}
			});
		} else {
			notifyDebugMessage("BAD CHECKSUM RECEIVED");
		}

	}

	/**
	 * Logs at once and delivers the message to every listener on the main thread.
	 */
	public void notifyDebugMessage(final String message) {
		Log.d(TAG, message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for(BLEListener listener : mListeners) {
					listener.debugLog(message);
				}
			}
		});
		
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Order matters: the adapter receiver and listener list come first, then manager, adapter,
		// queue and lock. History follows and may restore the preferred device. The first list
		// build uses history only, and the scanner starts last. Returning false early leaves the
		// queue, lock and history uncreated.
		mEnableConnections = true;

		IntentFilter filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
		mContext.registerReceiver(mReceiver, filter);

		if(mListeners==null) {
    		mListeners = new ArrayList<BLEListener>();
    	}

		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		if(mOperationQueue==null) {
			mOperationQueue = new BLEOperationQueue();
		}
		if(mDeviceListSync==null) {
			mDeviceListSync = new Object();
		}
		if(mDeviceHistory==null) {
			mDeviceHistory = new BLEDeviceHistory();
			if(mDeviceHistory.getPreferredDevice() != null) {
				mPreferredDevice = new BLEDevice();
				mPreferredDevice.Address = mDeviceHistory.getPreferredDevice().Address;
				mPreferredDevice.Name = mDeviceHistory.getPreferredDevice().Name;
			}
			// Passing null builds a list from history alone, since no scan results exist yet.
			buildDeviceListAndNotify(null);
		}

		if(mScanner == null && mBluetoothAdapter != null) {
			mScanner = new BLEDeviceScanner(mBluetoothAdapter);
			mScanner.addListener(this);
			mScanner.startScanning();
		}

		return true;
	}

	private void resetBluetoothAdapter() {
	}

    /**
     * Every state change notifies listeners and rebuilds the list; notifyConnectionStateUpdated
     * already rebuilds once, so this is the second rebuild.
     */
    private void setConnectionState(Constants.ConnectionState state) {
        mConnectionState = state;
        notifyConnectionStateUpdated();
		buildDeviceListAndNotify(mScanner.getFoundDevices());

    }

    
    //Queue up write operation
 	private void queueWriteCharacteristic(final BluetoothGattCharacteristic characteristic, final int data, final int format) {
 		// The queued runnable writes the int at offset 0 and starts the write;
 		// onCharacteristicWrite releases the queue. If setValue or the write call fails, the
 		// runnable releases the queue itself so later operations are not blocked.
 		Log.d(TAG, "queueing writing for " + getCharString(characteristic));
		mOperationQueue.queueOperation(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "writing for " + getCharString(characteristic));
				if(characteristic.setValue(data, format, 0)) {
					if(!mBluetoothGatt.writeCharacteristic(characteristic)) {
						Log.e(TAG, "Unable to write "
								+ characteristic.getUuid()
								+ " - WriteCharacteristic failed");
						mOperationQueue.operationComplete();
					}
				} else {
					Log.e(TAG, "Unable to write "
							+ characteristic.getUuid()
							+ " - setValue failed");
					mOperationQueue.operationComplete();
				}		
			}
		});
	}
 	
 	/**
 	 * Byte-array form of the write. The queue is released in the same way, either by
 	 * onCharacteristicWrite or here on failure.
 	 */
 	private void queueWriteCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data) {
 		Log.d(TAG, "queueing writing for " + getCharString(characteristic));
		mOperationQueue.queueOperation(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "writing for " + getCharString(characteristic));
				if(characteristic.setValue(data)) {
					if(!mBluetoothGatt.writeCharacteristic(characteristic)) {
						Log.e(TAG, "Unable to write "
								+ characteristic.getUuid()
								+ " - WriteCharacteristic failed");
						mOperationQueue.operationComplete();
					}
				} else {
					Log.e(TAG, "Unable to write "
							+ characteristic.getUuid()
							+ " - setValue failed");
					mOperationQueue.operationComplete();
				}	
			}
		});
	}
	
 	
 	//Queue up read operation
	private void queueReadCharacteristic(final BluetoothGattCharacteristic characteristic) {
		// onCharacteristicRead releases the queue; a read that fails to start releases it here
		// instead.
		Log.d(TAG, "queueing reading for " + getCharString(characteristic));
		mOperationQueue.queueOperation(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "reading for " + getCharString(characteristic));
				if(!mBluetoothGatt.readCharacteristic(characteristic)) {
					Log.e(TAG, "Unable to read "
							+ characteristic.getUuid()
							+ " - ReadCharacteristic failed");
					mOperationQueue.operationComplete();
				}			
			}
		});
		
	}
    
    
    

	/**
	 * Pauses 50 ms before each registration, then enables local notification delivery and writes
	 * the enable value to the configuration descriptor. onDescriptorWrite releases the queue when
	 * the write finishes.
	 */
	private void queueRegisterForNotification(final BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "queueing registration for " + getCharString(characteristic));
		mOperationQueue.queueOperation(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "registering " + getCharString(characteristic));
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Notifications are enabled by writing to the client configuration descriptor. If
				// the descriptor is missing or no write starts, the queue moves on at once.
				BluetoothGattDescriptor clientConfigDescriptor = characteristic.getDescriptor(GattProfile.CHARACTERISTIC_CONFIG);
            	if(clientConfigDescriptor != null) {
            		clientConfigDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            		if(mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            			Log.i(TAG, "Registered for " + characteristic.getUuid() + " notifications");

                        Log.d(TAG, "writing descriptor: " + clientConfigDescriptor.getUuid().toString());
						boolean writeStarted = mBluetoothGatt.writeDescriptor(clientConfigDescriptor);
                        Log.d(TAG, "write initiated: " + writeStarted);
                        if (!writeStarted) mOperationQueue.operationComplete();
                    }
            		else {
            			Log.e(TAG, "Unable to register for  " + characteristic.getUuid() + "  - set notifications returned false");
            			mOperationQueue.operationComplete();
            		}
            	}
            	else {
            		Log.e(TAG, "Unable to register for  " + characteristic.getUuid() + "  - no descriptor");
            		mOperationQueue.operationComplete();
            	}
			}
		});
	}
	
	/**
	 * Resets the counter and stores the callback before queuing the five reads. The handles must
	 * come from a completed discovery.
	 */
	public void readDeviceInfo(LRFStateManager.LRFListener callback) {
		mDeviceInfoCharacteristicsRead = 0;
		mDeviceInfoCallback = callback;
		queueReadCharacteristic(mSystemId);
		queueReadCharacteristic(mModelNumber);
		queueReadCharacteristic(mFirmwareVersion);
		queueReadCharacteristic(mManufacturer);
		queueReadCharacteristic(mHardwareVersion);		
	}
	
	public BLEDevice getPreferredDevice() {
		return mPreferredDevice;
	}
	
	/**
	 * Clears the preferred slot if the address matches, removes the address from history and
	 * rebuilds the list.
	 */
	public void forgetDevice(BLEDevice peripheral) {
		if(mPreferredDevice != null && mPreferredDevice.Address.contentEquals(peripheral.Address)) {
			mPreferredDevice = null;
		}
		if(peripheral != null && peripheral.Address != null) {
			mDeviceHistory.removeDevice(peripheral.Address);
		}
		buildDeviceListAndNotify(mScanner.getFoundDevices());
	}

	
    public void setScanningEnabled(boolean scannable) {
    	if(mScanner != null) {
    		mScanner.setScanningEnabled(scannable);
    	}
    }

 	/**
 	 * Falls back from the characteristic UUID to the configuration descriptor's UUID, with fixed
 	 * text for each missing piece; used only in log messages.
 	 */
 	private String getCharString(BluetoothGattCharacteristic characteristic) {
 		if(characteristic == null) {
 			return "null";
 		}
 		if(characteristic.getUuid() != null) {
 			return characteristic.getUuid().toString();
 		}
 		BluetoothGattDescriptor d = characteristic.getDescriptor(GattProfile.CHARACTERISTIC_CONFIG);
 		if(d == null) {
 			return "null descriptor";
 		}
 		UUID u = d.getUuid();
 		if(u == null) {
 			return "null uuid";
 		}
 		return u.toString();
 	}
	
	/**
	 * Schedules the RSSI runnable 100 ms ahead on the timeout thread's looper.
	 */
	private void queueTimeoutCheck() {
		Handler handler = new Handler(mConnectionTimeoutThread.getLooper());
		handler.postDelayed(mReadRssiRunnable, 100);	
	}
	
	/**
	 * Quits any earlier polling thread before starting a new one, so only one loop runs per
	 * connection attempt.
	 */
	private void startTimeoutLoop() {		
		mRunConnectionTimeout = true;
		if (mConnectionTimeoutThread != null) mConnectionTimeoutThread.quit();
		mConnectionTimeoutThread = new HandlerThread("ConnectionTimeout");
		mConnectionTimeoutThread.start();
		queueTimeoutCheck();		
	}
    
    /**
	 * Callbacks for events of this service.
	 */    
    public interface BLEListener {
    	/**
    	 * Every callback in this interface is posted to the main looper.
    	 */
    	public void debugLog(String msg);
    	public void onConnectionStateUpdated(Constants.ConnectionState state);
    	public void onDeviceListUpdated(List<BLEDevice> deviceList);
    	public void onTunnelDataReceived(LRFTunnelData tunnelData);
	}

}
