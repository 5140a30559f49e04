/*
 * Drives the analytics singleton through one activity's life. The settings and initialize come
 * first in onCreate. The index that onAction returns is kept in a field so that onPause can close
 * that same action. The title is set again on every resume.
 */
package kr.re.etri.dtsc.moaa.example;

import android.app.Activity;
import android.os.Bundle;

import kr.re.etri.dtsc.moaa.MobileActivityAnalytics;

/**
 * An app's first activity using the library: options and initialize in onCreate, the user's
 * details, an action begun here and ended when the screen is left, and an error.
 */
public class ExampleActivity extends Activity {
	/**
	 * Index of the row that onAction opened in onCreate; endAction in onPause closes the row it
	 * names.
	 */
	private int actionIdx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileActivityAnalytics moaa = MobileActivityAnalytics.sharedInstance();
		moaa.setAppInterval(10000);
		moaa.initialize(this, "example-api-key");
		moaa.setAge(30);
		moaa.setGender("F");
		actionIdx = moaa.onAction("open", "example screen");
		moaa.error("ExampleError", "an error the example records", "no console log");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobileActivityAnalytics.sharedInstance().setActivityTitle("Example screen");
	}
	
	@Override
	protected void onPause() {
		MobileActivityAnalytics.sharedInstance().endAction(actionIdx);
		super.onPause();
	}
}
