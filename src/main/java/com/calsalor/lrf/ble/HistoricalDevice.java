package com.calsalor.lrf.ble;

/**
 * This is a low-level class used for storing recent device connections information.
 * An array of these is used to provide information about device history.
 */
public class HistoricalDevice {

	/**
	 * Gson stores these field names as JSON keys, so renaming them makes saved history unreadable.
	 */
	public String Name;
	public String Address;
}
