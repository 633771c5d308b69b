/*
 * Keeps static handles to the running application, its context and the state manager so other code
 * can reach them without a context argument. These handles are null until onCreate has run.
 */
package com.calsalor.lrf.application;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.calsalor.lrf.utility.LRFStateManager;

public class LRFApplication extends Application {

	private static LRFApplication mInstance;
	private static Context sContext;
	private static LRFStateManager mMgr;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		sContext = getApplicationContext();
		// The state manager is fetched and initialised only after both static handles are set.
		mMgr = LRFStateManager.getInstance();
		mMgr.init(this);
	}
	
	public static LRFApplication instance() {
		return mInstance;
	}
	
	public static Context getAppContext() {
		return sContext;
	}
	
	private static String sDeviceId;
	
	/**
	 * Reads the Android ID once and caches it for later calls. Calling it before onCreate has set
	 * the context fails.
	 */
	public static String getAndroidId() {
		
	    if (sDeviceId == null) {
			sDeviceId = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	    return sDeviceId;
	    
	}
	
	
}
