/*
 * Tests the library against the real moaa.db file under Robolectric. Each test drives the
 * singleton, mostly through launch, then reads the tables directly with query and execute; both
 * open a fresh connection and close it after one statement. tearDown terminates the singleton and
 * restores the default crash handler, so no test sees another test's instance or handler chain.
 */
package kr.re.etri.dtsc.moaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class MobileActivityAnalyticsTest {
	/**
	 * Public and static so that UploadTest can launch it too.
	 */
	public static class MainActivity extends Activity {}
	
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Captured before any test installs the library's handler, so tearDown can put the original
	 * back.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	@After
	public void tearDown() {
		MobileActivityAnalytics.sharedInstance().terminate();
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}
	
	/** Creates an activity, initializes the library from it as an app's first activity does, and shows it. */
	static ActivityController<MainActivity> launch(String key) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// initialize runs after create but before start, so the start and resume that follow reach
		// the library's lifecycle callbacks, as happens with an app's first activity.
		MobileActivityAnalytics.sharedInstance().initialize(controller.get(), key);
		return controller.start().resume();
	}
	
	private SharedPreferences preferences() {
		return application.getSharedPreferences("moaa_preferences", Context.MODE_PRIVATE);
	}
	
	static SQLiteDatabase open() {
		return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("moaa.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}
	
	static String query(String sql, String... args) {
		try (SQLiteDatabase db = open()) {
			// Gives the first column of the first row as text. A query with no row throws
			// SQLiteDoneException, which is why absence is checked with count(*).
			return DatabaseUtils.stringForQuery(db, sql, args);
		}
	}
	
	static void execute(String sql) {
		try (SQLiteDatabase db = open()) {
			db.execSQL(sql);
		}
	}
	
	@Test
	public void initializeCreatesTheDatabaseWithStaticAndSessionRows() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MobileActivityAnalytics.sharedInstance().initialize(controller.get(), "api-key", "One Store");
		
		// Five tables: tb_static_info, tb_dynamic_info, tb_user_def, tb_error_info and
		// tb_activity_info.
		assertEquals("5", query("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name LIKE 'tb_%'"));
		// send_flag 0 means the row has not been uploaded yet; UploadTest sees it turn to 1 once
		// the static record is accepted.
		assertEquals("api-key|One Store|Android|3.0.0|0", query("SELECT api_key || '|' || market || '|' || os_type || '|' || api_version || '|' || send_flag FROM tb_static_info"));
		assertEquals("1", query("SELECT count(*) FROM tb_static_info"));
		// A UUID string is 36 characters long, so this shows initialize opened a session with a
		// fresh id even though no activity was started.
		assertEquals("1", query("SELECT count(*) FROM tb_dynamic_info WHERE length(ssid) = 36"));
	}
	
	@Test
	public void initializeWithoutKeyOrActivityMakesNothing() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// Each call lacks one requirement, an empty key and then a null activity. Neither may
		// create the file or the control object.
		MobileActivityAnalytics.sharedInstance().initialize(controller.get(), "");
		MobileActivityAnalytics.sharedInstance().initialize(null, "api-key");
		
		assertFalse(application.getDatabasePath("moaa.db").exists());
		assertEquals(null, MobileActivityAnalytics.sharedInstance().moaaControl);
	}
	
	@Test
	public void initializeUpgradesAVersion2Database() {
		// The databases directory may not exist yet, and openOrCreateDatabase needs it.
		application.getDatabasePath("moaa.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("moaa.db"), null);
		// The version 2 schema lacks api_version, every ssid column, tb_error_info and
		// tb_activity_info. user_version 2 is what makes initialize upgrade it.
		old.execSQL("CREATE TABLE tb_static_info( uuid TEXT PRIMARY KEY NOT NULL, api_key TEXT NOT NULL, device_model TEXT NOT NULL, device_carrier TEXT NOT NULL, screen_width INTEGER NOT NULL, screen_height INTEGER NOT NULL, market TEXT NOT NULL, os_type TEXT NOT NULL, os_version TEXT NOT NULL, app_version TEXT NOT NULL, date_install TEXT NOT NULL, date_update TEXT NOT NULL, user_age INTEGER DEFAULT 0, user_gender TEXT NOT NULL, send_flag INTEGER DEFAULT 0 )");
		old.execSQL("CREATE TABLE tb_dynamic_info( idx INTEGER PRIMARY KEY, date_begin TEXT NOT NULL, date_end TEXT NOT NULL, network_type TEXT NOT NULL, latitude TEXT, longitude TEXT )");
		old.execSQL("CREATE TABLE tb_user_def( idx INTEGER PRIMARY KEY, event_action TEXT, event_label TEXT, event_value INTEGER DEFAULT 0, date_begin TEXT, date_end TEXT, latitude TEXT, longitude TEXT )");
		old.setVersion(2);
		old.close();
		
		launch("api-key");
		MobileActivityAnalytics.sharedInstance().onAction("tap", "button");
		MobileActivityAnalytics.sharedInstance().error("summary", "message", "log");
		
		assertEquals("3", query("PRAGMA user_version"));
		assertEquals("3.0.0", query("SELECT api_version FROM tb_static_info"));
		String ssid = query("SELECT ssid FROM tb_dynamic_info");
		// The added ssid columns must hold the open session's id, for both an event and an error.
		assertEquals(ssid, query("SELECT ssid FROM tb_user_def"));
		assertEquals(ssid, query("SELECT ssid FROM tb_error_info"));
	}
	
	@Test
	public void sessionsCloseOnStopAndContinueWithinTheInterval() throws Exception {
		ActivityController<MainActivity> controller = launch("api-key");
		String ssid = query("SELECT ssid FROM tb_dynamic_info");
		// Sleeping past a second makes date_period above 0 when the stop closes the session.
		Thread.sleep(1100);
		controller.pause().stop();
		
		assertEquals("1", query("SELECT date_period > 0 FROM tb_dynamic_info"));
		assertEquals("1", query("SELECT date_end > date_begin FROM tb_dynamic_info"));
		// Stopping the last activity stamps time_paused; the later starts below are judged against
		// it.
		assertTrue(preferences().getLong("time_paused", 0L) > 0L);
		
		MobileActivityAnalytics.sharedInstance().terminate();
		// The relaunch comes well inside the default 10000 ms interval, so the session and its
		// ssid continue.
		launch("api-key");
		assertEquals(ssid, query("SELECT ssid FROM tb_dynamic_info ORDER BY idx DESC LIMIT 1"));
		
		MobileActivityAnalytics.sharedInstance().terminate();
		MobileActivityAnalytics.sharedInstance().setAppInterval(5000);
		// time_paused is pushed 6000 ms back against a 5000 ms interval; since 6000 > 5000, a new
		// session begins.
		preferences().edit().putLong("time_paused", System.currentTimeMillis() - 6000L).commit();
		controller = launch("api-key");
		String second = query("SELECT ssid FROM tb_dynamic_info ORDER BY idx DESC LIMIT 1");
		assertNotEquals(ssid, second);
		
		// The same check within one running instance: a stop, a pause faked as 6000 ms old, then
		// start alone opens a new session.
		controller.pause().stop();
		preferences().edit().putLong("time_paused", System.currentTimeMillis() - 6000L).commit();
		controller.start();
		assertNotEquals(second, query("SELECT ssid FROM tb_dynamic_info ORDER BY idx DESC LIMIT 1"));
	}
	
	@Test
	public void screenViewsAreRecordedAutomaticallyAndByHand() throws Exception {
		ActivityController<MainActivity> controller = launch("api-key");
		MobileActivityAnalytics moaa = MobileActivityAnalytics.sharedInstance();
		// Names the screen view that resume began automatically.
		moaa.setActivityTitle("Main screen");
		moaa.beginActivity("ManualScreen");
		Thread.sleep(1100);
		moaa.endActivity();
		controller.pause();
		
		assertEquals("1", query("SELECT date_period > 0 FROM tb_activity_info WHERE activity_class = 'ManualScreen'"));
		// The automatic view is keyed by the activity's getLocalClassName, so the expected name is
		// read from the activity rather than written as fixed text.
		String name = controller.get().getLocalClassName();
		assertEquals("Main screen|1", query("SELECT activity_title || '|' || (date_period > 0) FROM tb_activity_info WHERE activity_class = ?", name));
	}
	
	@Test
	public void aScreenShownUnderASecondIsNotRecorded() {
		// Resuming and then pausing at once keeps the view under a second, so no row is written at
		// all.
		launch("api-key").pause();
		
		assertEquals("0", query("SELECT count(*) FROM tb_activity_info"));
	}
	
	@Test
	public void ageAndGenderChangeTheStaticRowOnlyWhenValid() {
		launch("api-key");
		MobileActivityAnalytics moaa = MobileActivityAnalytics.sharedInstance();
		
		// send_flag is set to 1 by hand so the test can see whether a change resets it.
		execute("UPDATE tb_static_info SET send_flag = 1");
		moaa.setAge(30);
		// A lowercase "f" is stored as "F".
		moaa.setGender("f");
		// Valid values are written and send_flag falls back to 0, marking the row as unsent.
		assertEquals("30|F|0", query("SELECT user_age || '|' || user_gender || '|' || send_flag FROM tb_static_info"));
		
		execute("UPDATE tb_static_info SET send_flag = 1");
		// Age -1 and gender "X" are ignored, and setting the values already stored changes
		// nothing, so send_flag stays 1.
		moaa.setAge(-1);
		moaa.setGender("X");
		moaa.setAge(30);
		moaa.setGender("F");
		assertEquals("30|F|1", query("SELECT user_age || '|' || user_gender || '|' || send_flag FROM tb_static_info"));
	}
	
	@Test
	public void actionsAreRecordedAndClosedWithTheirPeriod() throws Exception {
		launch("api-key");
		MobileActivityAnalytics moaa = MobileActivityAnalytics.sharedInstance();
		
		// onAction returns the new row's idx, which is above 0; endAction takes it back to close
		// that row.
		int idx = moaa.onAction("purchase", "item", 1200);
		assertTrue(idx > 0);
		Thread.sleep(1100);
		moaa.endAction(idx);
		assertEquals("purchase|item|1200|1", query("SELECT event_action || '|' || event_label || '|' || event_value || '|' || (date_period > 0) FROM tb_user_def WHERE idx = ?", String.valueOf(idx)));
		
		// An empty action or a null label gives 0 and writes no row, as the count of 1 below
		// confirms.
		assertEquals(0, moaa.onAction("", "item"));
		assertEquals(0, moaa.onAction("purchase", null));
		assertEquals("1", query("SELECT count(*) FROM tb_user_def"));
	}
	
	@Test
	public void errorsAndUncaughtExceptionsAreRecorded() {
		// An array so that the lambda can store what it receives.
		final Throwable[] handedOn = new Throwable[1];
		// Installed before launch, so the library's handler captures this one as the handler to
		// pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
		launch("api-key");
		MobileActivityAnalytics.sharedInstance().error("summary", "message", "log");
		IllegalStateException crash = new IllegalStateException("boom");
		// Calls the current default handler, the library's, directly instead of throwing, so the
		// test thread survives.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		
		// idx 1 and 2 follow insertion order: the explicit error first, then the crash.
		assertEquals("summary|message|log", query("SELECT error_summary || '|' || error_message || '|' || console_log FROM tb_error_info WHERE idx = 1"));
		assertEquals("java.lang.IllegalStateException|boom", query("SELECT error_summary || '|' || error_message FROM tb_error_info WHERE idx = 2"));
		// The console log holds the stack trace, and its frames include this test method's name.
		assertTrue(query("SELECT console_log FROM tb_error_info WHERE idx = 2").contains("errorsAndUncaughtExceptionsAreRecorded"));
		assertSame(crash, handedOn[0]);
	}
	
	@Test
	public void aLocationFixIsCarriedIntoLaterRows() {
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MobileActivityAnalytics.sharedInstance().useLocationService();
		launch("api-key");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.38);
		fix.setLongitude(127.36);
		// simulateLocation reaches the listeners registered with the LocationManager. The idle
		// below runs the callback queued on the main looper, where MoaaLocationTask asked to be
		// called.
		shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// The event row made after the fix carries it, read from the preferences as text.
		MobileActivityAnalytics.sharedInstance().onAction("tap", "map");
		
		// Double.toString(36.38) is "36.38", so the columns hold exactly the numbers given.
		assertEquals("36.38|127.36", query("SELECT latitude || '|' || longitude FROM tb_user_def"));
	}
	
	@Test
	public void terminateLeavesAFreshInstanceWithDefaultSettings() {
		MobileActivityAnalytics moaa = MobileActivityAnalytics.sharedInstance();
		// Non-default settings are made on the old instance so that the checks below show
		// terminate drops them.
		moaa.setAppInterval(1);
		moaa.useCellNetwork();
		moaa.useLocationService();
		moaa.terminate();
		
		MobileActivityAnalytics fresh = MobileActivityAnalytics.sharedInstance();
		// terminate discards the singleton; sharedInstance then makes a new one with appInterval
		// 10000 and both options off.
		assertNotSame(moaa, fresh);
		assertEquals(10000L, fresh.appInterval);
		assertFalse(fresh.usingCellNetwork || fresh.usingLocation);
	}
}
