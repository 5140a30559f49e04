/*
 * Runs the example on the host and reports how many records each collector host received. WiFi is
 * made the active network before the activity is built, because UploadTest shows that nothing is
 * posted on a mobile network unless cell use is turned on. The sleep of over a second keeps the
 * screen view, since a screen shown for under a second is not recorded.
 */
package kr.re.etri.dtsc.moaa.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import collector.CollectorStub;

/**
 * The host's part of the example: Robolectric stands in for the device. It starts the collector
 * stand-in, puts the device on WiFi, takes ExampleActivity through create, start, resume, a stay
 * of over a second, pause and stop, and prints what the collectors received.
 * Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		CollectorStub collector = new CollectorStub(9999);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection so that getTypeName, which Utility.getNetworkType
		// reads, gives "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create().start().resume();
		Thread.sleep(1500);
		// The poll below waits up to 100 × 50 ms, about five seconds, for three log records. It
		// then prints whatever has arrived, even if fewer.
		controller.pause().stop();
		// static, event and, once the last activity has stopped, the session's dynamic record
		for (int i = 0; i < 100 && collector.received("log.collector.example:9999").size() < 3; i++)
			Thread.sleep(50);
		collector.stop();
		
		for (String host : new String[] { "log", "view", "errors" })
			System.out.println(host + " collector received " + collector.received(host + ".collector.example:9999").size() + " records");
	}
}
