/*
 * Tests uploads against CollectorStub, or against a plain server that refuses every post, with the
 * network type faked in each test. Records are grouped by their Host header, so each collector's
 * records can be checked separately. After each upload the tables are queried to see which rows
 * were deleted and which stayed.
 */
package kr.re.etri.dtsc.moaa;

import static kr.re.etri.dtsc.moaa.MobileActivityAnalyticsTest.launch;
import static kr.re.etri.dtsc.moaa.MobileActivityAnalyticsTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import collector.CollectorStub;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * The three Host values the records arrive under; port 9999 is where both kinds of server
	 * listen.
	 */
	private static final String LOG = "log.collector.example:9999";
	private static final String VIEW = "view.collector.example:9999";
	private static final String ERRORS = "errors.collector.example:9999";
	
	private HttpServer server;
	private CollectorStub collector;
	
	/**
	 * Both servers are stopped so that the next test can bind port 9999 again.
	 */
	@After
	public void tearDown() {
		MobileActivityAnalytics.sharedInstance().terminate();
		if (collector != null) collector.stop();
		if (server != null) server.stop(0);
	}
	
	static void connect(int type, String typeName) {
		ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// Set by reflection so that getTypeName gives the name the library reads.
		ReflectionHelpers.setField(network, "mTypeName", typeName);
		shadowOf(manager).setActiveNetworkInfo(network);
	}
	
	/** Waits for the condition, then for the upload that is running to finish. */
	private static void awaitUpload(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, about five seconds. The assert then fails the test
		// if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
		// Entering and leaving an empty block on moaaControl waits until the thread holding that
		// monitor, the running upload per the comment above, lets go of it.
		synchronized (MobileActivityAnalytics.sharedInstance().moaaControl) {}
	}
	
	private static String kind(JSONObject record) {
		// The headers' db value names the record kind: static, dynamic, event or crash.
		return record.optJSONObject("headers").optString("db");
	}
	
	@Test
	public void recordsAreUploadedToTheirCollectorsAndDeleted() throws Exception {
		collector = new CollectorStub(9999);
		connect(ConnectivityManager.TYPE_WIFI, "WIFI");
		ActivityController<MobileActivityAnalyticsTest.MainActivity> controller = launch("api-key");
		// The static record is posted as soon as launch runs, before any stop.
		awaitUpload(() -> collector.received(LOG).size() == 1);
		assertEquals("static", kind(collector.received(LOG).get(0)));
		assertEquals("api-key", collector.received(LOG).get(0).getJSONObject("body").getString("ak"));
		// An accepted static record sets send_flag to 1 and keeps the row.
		assertEquals("1", query("SELECT send_flag FROM tb_static_info"));
		
		MobileActivityAnalytics moaa = MobileActivityAnalytics.sharedInstance();
		moaa.onAction("purchase", "item", 1200);
		moaa.error("summary", "message", "log");
		moaa.beginActivity("FirstScreen");
		moaa.beginActivity("SecondScreen");
		controller.pause().stop();
		awaitUpload(() -> collector.received(ERRORS).size() == 1);
		
		List<JSONObject> log = collector.received(LOG);
		// Three records: the static one from launch, then the dynamic and event records.
		assertEquals(3, log.size());
		assertEquals("dynamic", kind(log.get(1)));
		assertEquals("event", kind(log.get(2)));
		assertEquals("item", log.get(2).getJSONObject("body").getString("al"));
		assertEquals("crash", kind(collector.received(ERRORS).get(0)));
		// Only FirstScreen is posted; SecondScreen's row is still in the table, as the query below
		// shows.
		assertEquals(1, collector.received(VIEW).size());
		assertEquals("FirstScreen", collector.received(VIEW).get(0).getJSONObject("body").getString("ac"));
		// The sent dynamic, event and error rows are deleted, and only the SecondScreen view
		// remains.
		assertEquals("0|0|0|SecondScreen", query("SELECT (SELECT count(*) FROM tb_dynamic_info) || '|' || (SELECT count(*) FROM tb_user_def) || '|' || (SELECT count(*) FROM tb_error_info) || '|' || group_concat(activity_class) FROM tb_activity_info"));
	}
	
	@Test
	public void nothingIsPostedOffWifiWithoutCellNetwork() throws Exception {
		collector = new CollectorStub(9999);
		// A mobile network without useCellNetwork: nothing is posted, and send_flag 0 and the
		// session row wait for a later upload.
		connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		launch("api-key").pause().stop();
		
		assertTrue(collector.received(LOG).isEmpty());
		assertEquals("0|1", query("SELECT send_flag || '|' || (SELECT count(*) FROM tb_dynamic_info) FROM tb_static_info"));
	}
	
	@Test
	public void rowsStayWhenTheCollectorRefuses() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		// Answers every request with 503 and counts it, so the test can show that rows survive a
		// refused upload.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// -1 means the response has no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			posts.incrementAndGet();
		});
		server.start();
		// Cell use is allowed, so posting is tried on the MOBILE network.
		MobileActivityAnalytics.sharedInstance().useCellNetwork();
		connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		ActivityController<MobileActivityAnalyticsTest.MainActivity> controller = launch("api-key");
		// The first post is the static record at launch.
		awaitUpload(() -> posts.get() == 1);
		MobileActivityAnalytics.sharedInstance().error("summary", "message", "log");
		controller.pause().stop();
		// Three more posts follow the stop; only their number is checked, not their content.
		awaitUpload(() -> posts.get() == 4);
		
		// Refused posts leave send_flag at 0 and keep the session and error rows.
		assertEquals("0|1|1", query("SELECT send_flag || '|' || (SELECT count(*) FROM tb_dynamic_info) || '|' || (SELECT count(*) FROM tb_error_info) FROM tb_static_info"));
	}
}
