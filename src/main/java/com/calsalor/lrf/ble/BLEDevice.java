/*
 * Holds one scanned BLE peripheral: its advertised identity and status, whether it is selected,
 * and device-info strings filled in after connection. Instances sort by status.
 */
package com.calsalor.lrf.ble;

import android.util.Log;

import com.calsalor.lrf.utility.Constants;

public class BLEDevice implements Comparable{
	public String Name;
	public String Address;
	public String AppId = "";
	public long ScanTimestamp;
	private boolean mIsSelected;
	public Constants.BLEDeviceStatus DeviceStatus;
	public String RSSI;
	
	// Info from GATT that gets populated on connection
	public String Manufacturer;
	public String BTVersion;
	public String SWVersion;
	public String Model;
	public String SystemID;
	
	public String toString() {
		return Name;
	}
	
	/**
	 * Copies only status, name, address and app ID. Scan timestamp, selection, RSSI and the GATT
	 * info fields keep their own values.
	 */
	public void copyExisting(BLEDevice existingDevice) {
		DeviceStatus = existingDevice.DeviceStatus;
		Name = existingDevice.Name;
		Address = existingDevice.Address;
		AppId = existingDevice.AppId;
	}
	
	/**
	 * Returns true when AppId is non-empty and is not "ffffffff" in any letter case. For example,
	 * "FFFFFFFF" gives false, "00a1" gives true, and a null AppId gives false.
	 */
	public boolean AcceptLinksOnlyModeEnabled() {
		if (AppId != null && AppId.length() > 0 
				&& !"ffffffff".contentEquals(AppId.toLowerCase())) {
			Log.d(BLEDevice.class.getSimpleName(), "ACCEPT LINKS ONLY ENABLED");
			return true;
		}
		else {
			Log.d(BLEDevice.class.getSimpleName(), "ACCEPT LINKS ONLY DISABLED");
			return false;
		}
	}
	
	public BLEDevice() {
		// A new device starts as Unknown, so compareTo and hashCode always have a status to read.
		DeviceStatus = Constants.BLEDeviceStatus.Unknown;
		mIsSelected = false;
	}
	
	public void setSelected(boolean selected) {
		mIsSelected = selected;
	}
	
	public boolean isSelected() {
		return mIsSelected;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
	    if (!(obj instanceof BLEDevice)) return false;
	    BLEDevice device = (BLEDevice)obj;
	    
	    if (this.ScanTimestamp != device.ScanTimestamp) {
	    	return false;
	    }
	    
	    if (this.mIsSelected != device.mIsSelected) {
	    	return false;
	    }
	    
	    if (!this.Address.equals(device.Address)) {
	    	return false;
	    }
	    
	    if (!this.AppId.equals(device.AppId)) {
	    	return false;
	    }
	    
	    if (!(this.DeviceStatus == device.DeviceStatus)) {
	    	return false;
	    }
	    
	    if(!this.Name.equals(device.Name)) {
	    	return false;
	    }
	    
	    return true;
	}

	@Override
	public int hashCode() {
		int result = 0;
	    result = 31 * result + Address.hashCode();
	    result = 31 * result + Name.hashCode();
	    result = 31 * result + DeviceStatus.hashCode();
	    result = 31 * result + AppId.hashCode();
	    result = 31 * result + (int)(ScanTimestamp ^ (ScanTimestamp >>> 32));
	    result = 31 * result + (mIsSelected ? 1 : 0);
	    return result;	 
	}

	@Override
	public int compareTo(Object other) {
		if (other != null && other instanceof BLEDevice) {
			BLEDevice otherDevice = (BLEDevice)other;
			return this.DeviceStatus.compareTo(otherDevice.DeviceStatus);
		}
		
		return 0;
	}
}
