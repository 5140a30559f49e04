/*
 * Forwards four lifecycle events to whatever instance sharedInstance returns at call time, so it
 * follows the fresh singleton after terminate. Created, save-state and destroyed are left empty.
 * The tests show start and stop closing and continuing sessions, and resume and pause bounding the
 * automatic screen views.
 */
package kr.re.etri.dtsc.moaa.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kr.re.etri.dtsc.moaa.MobileActivityAnalytics;

/**
 * Registered on the Application by MoaaControl: hands each started, resumed, paused and stopped
 * activity on to the running MobileActivityAnalytics, so sessions and screen views are tracked
 * without the app calling anything.
 */
public class MoaaActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	
	@Override
	public void onActivityStarted(Activity activity) {
		MobileActivityAnalytics.sharedInstance().onStart(activity);
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		MobileActivityAnalytics.sharedInstance().onResume(activity);
	}
	
	@Override
	public void onActivityPaused(Activity activity) {
		MobileActivityAnalytics.sharedInstance().onPause(activity);
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
		MobileActivityAnalytics.sharedInstance().onStop(activity);
	}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	
	@Override
	public void onActivityDestroyed(Activity activity) {}
}
