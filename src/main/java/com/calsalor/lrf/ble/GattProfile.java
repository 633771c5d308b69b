/*
 * Collects the GATT service, characteristic and descriptor UUIDs used to talk to the device.
 * Vendor UUIDs share one base and differ in a single byte group, and standard ones follow the
 * Bluetooth base UUID form.
 */
package com.calsalor.lrf.ble;

import java.util.UUID;

public class GattProfile {

	/**
	 * Standard descriptor UUID used to switch a characteristic's notifications or indications on
	 * and off.
	 */
	public final static UUID CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	// Device Authentication
	public final static UUID DEVICE_AUTHENTICATION_SERVICE_UUID =             UUID.fromString("669a0c20-0008-aca3-e311-37fd80d4441f");
	/**
	 * Same base as the authentication service UUID, differing only in the byte group just before
	 * the final "d4441f", where 86 replaces 80.
	 */
	public final static UUID TUNNEL_SERVICE_UUID =                            UUID.fromString("669a0c20-0008-aca3-e311-37fd86d4441f");
	
	/**
	 * The authentication characteristics count upward from 81 to 85 in that same byte group.
	 */
	public final static UUID DEVICE_AUTHENTICATION_PSK_INDEX =                UUID.fromString("669a0c20-0008-aca3-e311-37fd81d4441f");
	public final static UUID DEVICE_AUTHENTICATION_CHALLENGE =                UUID.fromString("669a0c20-0008-aca3-e311-37fd82d4441f");
	public final static UUID DEVICE_AUTHENTICATION_CHALLENGE_RESPONSE =       UUID.fromString("669a0c20-0008-aca3-e311-37fd83d4441f");
	public final static UUID DEVICE_AUTHENTICATION_RESULT =                   UUID.fromString("669a0c20-0008-aca3-e311-37fd84d4441f");
	public final static UUID DEVICE_AUTHENTICATION_ACCEPT_LINKS_ONLY_MODE =   UUID.fromString("669a0c20-0008-aca3-e311-37fd85d4441f");
	
	// Tunnel Service
	public final static UUID TUNNEL_COMMAND_PORT =                            UUID.fromString("669a0c20-0008-aca3-e311-37fd87d4441f");
	public final static UUID TUNNEL_COMMAND_CREDITS =                         UUID.fromString("669a0c20-0008-aca3-e311-37fd88d4441f");
	public final static UUID TUNNEL_RESPONSE_PORT =                           UUID.fromString("669a0c20-0008-aca3-e311-37fd89d4441f");

	// Payload sizes
	public final static UUID COMMAND_PAYLOAD_SIZE =                           UUID.fromString("669a0c20-0008-9191-e311-32fe305452b8");
	public final static UUID RESPONSE_PAYLOAD_SIZE =                          UUID.fromString("669a0c20-0008-9191-e311-32fe315452b8");
	
	// Standard device info service
	public final static UUID DEVICE_INFO_SERVICE =                            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	
	public final static UUID MODEL_NUMBER =                             	  UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public final static UUID FIRMWARE_VERSION =                               UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public final static UUID HARDWARE_VERSION =                               UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public final static UUID MANUFACTURER =                                   UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public final static UUID SYSTEM_ID =                            		  UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	public final static UUID APP_ID =                                         UUID.fromString("669a0c20-0008-aca3-e311-37fd88d4441f");
}
