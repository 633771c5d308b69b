/*
 * Stores a list of previously connected devices and one preferred device as JSON in private shared
 * preferences, and restores both when the object is built. Every change to the list or the
 * preferred device is written back at once. The list returned by the getter is the live one, so
 * edits made through it are saved only on the next write.
 */
package com.calsalor.lrf.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.calsalor.lrf.application.LRFApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BLEDeviceHistory {

	/**
	 * Used both as the preferences file name and as the key of the history entry inside that file.
	 */
	private static final String PREFERENCES_KEY = "BLEDeviceHistory";
	private static final String PREFERRED_DEVICE_KEY = "BLEPreferredDevice";

	private SharedPreferences mPreferences;
	private List<HistoricalDevice> mDeviceHistory = new ArrayList<HistoricalDevice>();
	private HistoricalDevice mPreferredDevice;
	private Gson mGson = new GsonBuilder().create();

	public BLEDeviceHistory() {
		// Needs the application context, so LRFApplication.onCreate must have run first.
		mPreferences = LRFApplication.getAppContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

		String storedHistory = mPreferences.getString(PREFERENCES_KEY, "");
		if (!storedHistory.isEmpty()) {
			// A TypeToken is needed because Gson cannot recover the element type of a generic List
			// from List.class.
			mDeviceHistory = mGson.fromJson(storedHistory, new TypeToken<List<HistoricalDevice>>() {}.getType());
		} else {
			mDeviceHistory = new ArrayList<HistoricalDevice>();
		}

		String preferredDevice = mPreferences.getString(PREFERRED_DEVICE_KEY, "");
		if (!preferredDevice.isEmpty()) {
			mPreferredDevice = mGson.fromJson(preferredDevice, HistoricalDevice.class);
		} else {
			mPreferredDevice = null;
		}
	}

	/**
	 * Matches addresses exactly, case included. If the address is known, the existing entry's name
	 * is updated in place; if not, a new entry is appended. In both cases the preferred device
	 * becomes a fresh object, not the list entry.
	 */
	public void addDevice(String address, String name) {
		HistoricalDevice newDevice = new HistoricalDevice();
		newDevice.Address = address;
		newDevice.Name = name;

		// First check if we should update an existing device instead of adding a new one
		boolean deviceUpdated = false;
		for (HistoricalDevice device : mDeviceHistory) {
			if (device.Address.contentEquals(address) == true) {
				device.Name = name;
				deviceUpdated = true;
				break;
			}
		}

		// If we didn't replace an existing device, add this one
		if (deviceUpdated == false) {
			mDeviceHistory.add(newDevice);
		}

		saveHistory();
		savePreferredDevice(newDevice);
	}

	/**
	 * Removes every entry with this address, duplicates included. It also clears the preferred
	 * device when the preferred device has the same address.
	 */
	public void removeDevice(String address) {
		Iterator<HistoricalDevice> deviceIterator = mDeviceHistory.iterator();
		while (deviceIterator.hasNext()) {
			HistoricalDevice device = deviceIterator.next();
			if (device.Address.contentEquals(address)) {
				deviceIterator.remove();
			}
		}

		// Remove the preferred device if needed
		if (mPreferredDevice != null && mPreferredDevice.Address.contentEquals(address)) {
			savePreferredDevice(null);
		}

		saveHistory();
	}

	public List<HistoricalDevice> getDeviceHistory() {
		return mDeviceHistory;
	}

	public HistoricalDevice getPreferredDevice() {
		return mPreferredDevice;
	}

	private void saveHistory() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PREFERENCES_KEY, mGson.toJson(mDeviceHistory));
		// apply() commits to memory at once and writes to disk in the background.
		editor.apply();
	}

	private void savePreferredDevice(HistoricalDevice preferredDevice) {
		SharedPreferences.Editor editor = mPreferences.edit();

		if (preferredDevice != null) {
			editor.putString(PREFERRED_DEVICE_KEY, mGson.toJson(preferredDevice));
			mPreferredDevice = preferredDevice;
		} else {
			editor.remove(PREFERRED_DEVICE_KEY);
			mPreferredDevice = null;
		}

		editor.apply();
	}

	public void removePreferredPeripheral() {
		savePreferredDevice(null);
	}

	/**
	 * Matches addresses ignoring case, drops the first match and appends a fresh entry. This moves
	 * the device to the end of the list.
	 */
	public void updatePreferredPeripheral(BLEDevice device, String appId) {

		HistoricalDevice newDevice = new HistoricalDevice();
		newDevice.Address = device.Address;
		newDevice.Name = device.Name;

		// First check if we should update an existing device instead of adding a new one
		for (HistoricalDevice aDevice : mDeviceHistory) {
			if (aDevice.Address.equalsIgnoreCase(device.Address)) {
				mDeviceHistory.remove(aDevice);
				// Leaving the loop right after the removal avoids a
				// ConcurrentModificationException from the for-each iterator.
				break;
			}
		}

		mDeviceHistory.add(newDevice);

		saveHistory();

		mPreferredDevice = newDevice;
		savePreferredDevice(newDevice);
	}
}
