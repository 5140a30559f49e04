/*
 * Keeps one shared analytics facade that stores setup options until initialize creates a
 * MoaaControl, then forwards activity, user, error, action and lifecycle calls to that control.
 * The cell network, location and interval options reach the control only while it is being
 * created, so they must be set before initialize. The forwarding methods use moaaControl directly,
 * so they assume a successful initialize and no terminate since then. terminate shuts the control
 * down and clears the shared instance, so the next sharedInstance call starts over with default
 * settings.
 */
package kr.re.etri.dtsc.moaa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import kr.re.etri.dtsc.moaa.common.Utility;
import kr.re.etri.dtsc.moaa.control.MoaaControl;

public class MobileActivityAnalytics {
	/**
	 * Milliseconds. It is copied into the control only when initialize builds it, so a later
	 * change leaves a running control on the old interval.
	 */
	protected long appInterval = 10000; // default 10 sec
	protected Context  context;
	protected boolean  usingCellNetwork = false;
	protected boolean  usingLocation = false;
	protected MoaaControl moaaControl;
	/**
	 * Cleared by terminate as well as read here, which is why it is volatile.
	 */
	private volatile static MobileActivityAnalytics instance = null;
	
	private MobileActivityAnalytics() {}
	
	/**
	 * Synchronized so that two threads making the first call get the same object.
	 */
	public static synchronized MobileActivityAnalytics sharedInstance() {
		if (instance == null) {
			instance = new MobileActivityAnalytics();
		}
		return instance;
	}
	
	public void initialize(Activity activity, String apiKey) {
		initialize(activity, apiKey, "Google Play");
	}
	
	public void initialize(Activity activity, String apiKey, String market) {
		// The market is stored before any check, so even a call rejected below changes it.
		Utility.setMarket(market);
		if (activity == null) {
			Log.d("moaa", "initialize: activity is null.");
			return;
		}
		// A key whose Utility.length is 0 stops setup, and the control stays null.
		if (Utility.length(apiKey) == 0) {
			Log.d("moaa", "initialize: The Key is null or unsupported encoding character.");
			return;
		}
		
		/** Make instance */
		if (context == null) context = activity.getApplicationContext();
		// Only the first successful initialize builds the control, and later calls are ignored.
		// The stored options are applied before control.initialize so that they take effect from
		// the start.
		if (moaaControl == null) {
			moaaControl = new MoaaControl();
			moaaControl.setAppInterval(appInterval);
			if (usingCellNetwork) moaaControl.useCellNetwork();
			if (usingLocation) moaaControl.useLocationService();
			moaaControl.initialize(activity, apiKey, market);
		}
	}
	
	public void terminate() {
		if (moaaControl != null) {
			moaaControl.terminate();
			moaaControl = null;
		}
		// Callers that kept the old reference still hold an object with no control. sharedInstance
		// then returns a new one with default options.
		instance = null;
	}
	
	public void useCellNetwork() {
		usingCellNetwork = true;
	}
	
	public void setAppInterval(long milliseconds) {
		appInterval = milliseconds;
	}
	
	public void useLocationService() {
		usingLocation = true;
	}
	
	public Context getContext() {
		return context;
	}
	
	
	/**
	 * make activity
	 * */
	public void beginActivity(String activityClass, String activityTitle) {
		beginActivity(activityClass);
		setActivityTitle(activityTitle);
	}
	
	public void beginActivity(String activityClass) {
		moaaControl.beginActivity(activityClass);
	}
	
	public void setActivityTitle(String activityTitle) {
		moaaControl.setActivityTitle(activityTitle);
	}
	
	public void endActivity() {
		moaaControl.endActivity();
	}
	
	
	/**
	 * user information
	 * */
	public void setAge(int age) {
		moaaControl.setAge(age);
	}
	
	public void setGender(String gender) {
		moaaControl.setGender(gender);
	}
	
	
	/**
	 * Error 
	 * */
	public void error(String es, String em, String cl) {
		moaaControl.error(es, em, cl);
	}
	
	
	/**
	 * On Action 
	 * */
	public int onAction(String ac, String al) {
		// The action value defaults to 0.
		return onAction(ac, al, 0);
	}
	
	public int onAction(String ac, String al, long av) {
		// The returned index is what endAction later expects to identify this action.
		return moaaControl.onAction(ac, al, av);
	}
	
	public void endAction(int idx) {
		moaaControl.endAction(idx);
	}
	
	
	/**
	 * Call in onStart, onResume, onPause, onStop of the activity 
	 * */
	public void onStart() {}
	
	public void onResume() {
		moaaControl.onResume();
	}
	
	public void onPause() {
		moaaControl.onPause();
	}
	
	/**
	 * Like the no-argument onStart, this does nothing; only onResume and onPause forward without
	 * an activity.
	 */
	public void onStop() {
	}
	
	
	/**
	 * Call in onStart, onResume, onPause, onStop of the activity (Supported API : 14 or later) 
	 * */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onStart(Activity activity) {
		// These overloads pass the activity itself to the control and are marked for API level 14.
		moaaControl.onStart(activity);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onResume(Activity activity) {
		moaaControl.onResume(activity);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onPause(Activity activity) {
		moaaControl.onPause(activity);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onStop(Activity activity) {
		moaaControl.onStop(activity);
	}
}
