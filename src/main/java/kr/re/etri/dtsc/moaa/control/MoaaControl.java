/*
 * Records app usage analytics and uploads it. Sessions, screen visits, user-defined actions and
 * errors are stored locally through MoaaDao, then posted as JSON arrays over HTTP. initialize sets
 * up the context, preferences, DAO, lifecycle callbacks and crash handler, and must run first
 * because nearly every other method uses moaaDao. On API 14 and later the Activity-taking
 * lifecycle methods drive tracking; below that, the host calls the no-argument onResume and
 * onPause. A start counts as continuing the previous session when it comes within appInterval
 * milliseconds of the pause time saved in shared preferences.
 */
package kr.re.etri.dtsc.moaa.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import kr.re.etri.dtsc.moaa.bean.MoaaInfo;
import kr.re.etri.dtsc.moaa.bean.StaticInfo;
import kr.re.etri.dtsc.moaa.common.JsonHelper;
import kr.re.etri.dtsc.moaa.common.MoaaActivityLifecycleCallbacks;
import kr.re.etri.dtsc.moaa.common.MoaaLocationTask;
import kr.re.etri.dtsc.moaa.common.MoaaUncaughtExceptionHandler;
import kr.re.etri.dtsc.moaa.common.Utility;
import kr.re.etri.dtsc.moaa.dao.MoaaDao;

public class MoaaControl {
    protected Context context;

    protected WeakReference<Application> application;

    protected MoaaDao moaaDao;
    protected MoaaLocationTask locationTask;
    protected MoaaActivityLifecycleCallbacks activityCallback;

    protected SharedPreferences preferences;

    protected WeakReference<Activity> recentActivity;

    protected String apiKey;
    protected String market;

    /**
     * Holds a screen's title and its begin and end timestamps as date strings; endDate stays null
     * until finished() is called.
     */
    private class ActivityDuration {
        private String title, beginDate, endDate;

        private ActivityDuration() {
            Log.d("moaa_activity_detail", "Do not use default creator function.");
        }

        public ActivityDuration(String title) {
            this.setTitle(title);
            beginDate = Utility.getTodayDateString();
        }

        public void finished() {
            endDate = Utility.getTodayDateString();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public String getBeginDate() {
            return beginDate;
        }

        public String getEndDate() {
            return endDate;
        }

    }

    /**
     * Longest gap, in milliseconds, between the saved pause time and the next start that still
     * continues the same session; with 10000, returning within ten seconds keeps the session.
     */
    protected long appInterval = 10000L;
    /**
     * True means the next start or resume must decide whether to open a new session. It begins
     * true so the first start opens one, and every pause or stop with no screens left sets it back
     * to true.
     */
    protected boolean appStarted = true;
    protected boolean appResumed = false;
    protected boolean usingCellNetwork = false;
    protected boolean usingLocation = false;

    /**
     * Holds only screens that have resumed but not yet paused, so an empty map means no screen is
     * in the foreground. Weak keys stop finished activities from staying reachable here.
     */
    protected WeakHashMap<Activity, ActivityDuration> activities = new WeakHashMap<Activity, ActivityDuration>();

    @SuppressLint("NewApi")
    public void initialize(Activity activity, String key, String market) {
        this.apiKey = Utility.utf8String(key);
        this.market = Utility.utf8String(market);
        if (this.application == null)
            this.application = new WeakReference<Application>(activity.getApplication());
        if (this.context == null)		this.context = activity.getApplicationContext();
        if (this.preferences == null) {
            this.preferences = context.getSharedPreferences("moaa_preferences", Context.MODE_PRIVATE);
            if (this.preferences == null) Log.e("MoAA", "Shared preferences can not be null.");
        }
        if (this.moaaDao == null) {
            this.moaaDao = new MoaaDao(context);
            this.moaaDao.updateDB();
        }
        // The location task is created only if useLocationService was called before this method.
        if (usingLocation && this.locationTask == null)
            this.locationTask = new MoaaLocationTask(context);

        if (this.activityCallback == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                activityCallback = new MoaaActivityLifecycleCallbacks();
                application.get().registerActivityLifecycleCallbacks(activityCallback);
            }

            // This sits inside the activityCallback null check. Below API 14, activityCallback
            // stays null, so every initialize call installs a new crash handler; on later levels
            // it is installed only once.
            Thread.setDefaultUncaughtExceptionHandler(new MoaaUncaughtExceptionHandler());
        }

        StaticInfo info = this.moaaDao.selectStaticInfo();
        // On first run the stored static info has no uuid, so a row is inserted with the key.
        if (Utility.length(info.getUuid()) <= 0)
            this.moaaDao.insertStaticInfo(apiKey);

        // The session logic for API 14 and later lives in onStart(Activity), so the session is
        // opened here for the calling activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.onStart(activity);
    }

    /**
     * Resources are released only below API 14. On later levels nothing is released, so the
     * registered callbacks keep a working DAO.
     */
    public void terminate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (this.locationTask != null) {
                this.locationTask.terminate();
                this.locationTask = null;
            }

            if (this.moaaDao != null) {
                this.moaaDao.terminate();
                this.moaaDao = null;
            }

            this.application = null;
            this.context = null;
        }
    }

    private boolean isVersionEqualToPreviousRun() {
        StaticInfo appInfo = this.moaaDao.selectStaticInfo();
        // Any change in app version, OS version or the fixed API string since the stored run makes
        // the caller refresh the static info.
        if (Utility.equals(appInfo.getAppVersion(), Utility.getAppVersion()) && Utility.equals(appInfo.getOsVersion(), Utility.getOsVersion()) && Utility.equals(appInfo.getApiVersion(), "3.0.0")) return true;
        return false;
    }

    private boolean isApiKeyEqualToPreviousRun() {
        StaticInfo appInfo = this.moaaDao.selectStaticInfo();
        return Utility.equals(appInfo.getApiKey(), apiKey);
    }

    public void useCellNetwork() {
        this.usingCellNetwork = true;
    }

    /**
     * Zero is accepted; a session then continues only if the resume comes no later than the saved
     * pause time.
     */
    public void setAppInterval(long milliseconds) {
        if (milliseconds >= 0)
            this.appInterval = milliseconds;
        else
            Log.d("MoAA setInterval:", "The interval must be greater than or equal to zero. (param age: " + milliseconds + ")");
    }

    public void useLocationService() {
        this.usingLocation = true;
    }

    public void setAge(int age) {
        if (age >= 0)
            this.moaaDao.updateStaticInfoAge(age);
        else
            Log.d("MoAA setAge:", "The age must be greater than or equal to zero. (param age: " + age + ")");
    }

    @SuppressLint("DefaultLocale")
    public void setGender(String gender) {
        // The match ignores case and the value is stored in upper case, so "m" is saved as "M". A
        // null gender fails both checks and is only logged.
        if (("M".equalsIgnoreCase(gender)) || ("F".equalsIgnoreCase(gender))) {
            this.moaaDao.updateStaticInfoGender(gender.toUpperCase());
        }
        else
            Log.d("MoAA setGender", "The gender must be 'M' or 'F'. (param gender: '" + gender + "')");
    }

    /**
     * Returns the DAO's index for the inserted row, which endAction takes. On invalid input it
     * returns 0, and endAction ignores indexes of 0 or less, so ending a failed action does
     * nothing.
     */
    public int onAction(String action, String label, long value) {
        if (Utility.length(action) > 0 && Utility.length(label) > 0) {
            action = Utility.utf8String(action);
            label = Utility.utf8String(label);
            return this.moaaDao.insertUserDef(action, label, value);
        }
        else {
            if (Utility.length(action) == 0)
                Log.d("MoAA onAction:", "The action can not be null or blank.");
            if (Utility.length(label) == 0)
                Log.d("MoAA onAction:", "The label can not be null or blank.");
        }
        return 0;
    }

    public void endAction(int index) {
        if (index > 0)
            this.moaaDao.updateUserDef(index);
    }

    public void beginActivity(String className) {
        className = Utility.utf8String(className);
        // A class name that is blank after trimming is ignored.
        if (Utility.trimToEmpty(className).length() > 0)
            this.moaaDao.insertActivityInfo(className);
    }

    public void setActivityTitle(String title) {
        title = Utility.utf8String(title);
        if (Utility.trimToEmpty(title).length() > 0) {
            // On API 14 and later the title goes into the in-memory record of the most recently
            // started activity and is saved when that activity pauses. It is dropped if that
            // activity is not currently resumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (this.recentActivity != null && this.recentActivity.get() != null) {
                    ActivityDuration ad = this.activities.get(this.recentActivity.get());
                    if (ad != null)
                        ad.setTitle(title);
                }
            }
            else
                this.moaaDao.updateActivityInfoTitle(title);
        }
    }

    public void endActivity() {
        this.moaaDao.updateActivityInfo();
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d("moaa", "No need to call onResume function on Android version greater or equal than 4.0.");
            return;
        }

        // Example: a pause saved at 100000 and a resume at 105000 give 5000, which is within
        // 10000, so the session continues and nothing is inserted. If no pause time is stored, the
        // default 0 makes the gap the current epoch time, so a new session opens.
        if (appStarted) {
            long timePaused = preferences.getLong("time_paused", 0L);
            long timeResumed = System.currentTimeMillis();
            long timeInterval = timeResumed - timePaused;

            if (timeInterval <= this.appInterval) {
                this.appStarted = false;
            }
        }

        if (appStarted) {
            this.appStarted = false;

            // A new session gets a fresh uuid before its dynamic info row is inserted, so the row
            // is tied to that session.
            moaaDao.setSessionId(Utility.getUuid());
            this.moaaDao.insertDynamicInfo();

            if (!this.isVersionEqualToPreviousRun())			this.moaaDao.updateStaticInfo();
            if (!this.isApiKeyEqualToPreviousRun())				this.moaaDao.updateStaticInfoApiKey(apiKey);

            // Uploads happen only on Wi-Fi unless useCellNetwork was called.
            if (usingCellNetwork || ("WIFI".equalsIgnoreCase(Utility.getNetworkType()))) {
                runRequest();
            }
        }
    }


    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d("moaa", "No need to call onPause function on Android version greater or equal than 4.0.");
            return;
        }

        if (this.preferences == null) {
            Log.e("MoAA", "Shared preferences can not be null.");
            return;
        }

        // Closes the current dynamic info row, then saves the pause time so the next resume can
        // measure the gap.
        this.moaaDao.updateDynamicInfo();
        this.appStarted = true;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("time_paused", System.currentTimeMillis());
        editor.apply();
    }

    public void onStart(Activity activity) {
        // This is refreshed on every start, even when no session decision is made, so
        // setActivityTitle targets the latest screen.
        this.recentActivity = new WeakReference<Activity>(activity);
        if (appStarted) {
            this.appStarted = false;
            long timePaused = preferences.getLong("time_paused", 0L);
            long timeResumed = System.currentTimeMillis();
            long timeInterval = timeResumed - timePaused;

            this.appResumed = false;

            // Coming back within appInterval continues the previous session.
            if (timeInterval <= this.appInterval) {
                this.appResumed = true;
            }

            if (!appResumed) {
                moaaDao.setSessionId(Utility.getUuid());
                this.moaaDao.insertDynamicInfo();

                // The session id and start time are saved so a later start within appInterval can
                // rejoin this session.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("session_id", moaaDao.getSessionId());
                editor.putString("time_started", Utility.getTodayDateString());
                editor.apply();

                if (!this.isVersionEqualToPreviousRun())		this.moaaDao.updateStaticInfo();
                if (!this.isApiKeyEqualToPreviousRun())			this.moaaDao.updateStaticInfoApiKey(apiKey);

                if (usingCellNetwork || ("WIFI".equalsIgnoreCase(Utility.getNetworkType()))) {
                    runRequest();
                }
            }
            else {
                // A continued session reuses the saved id and start time and inserts a new dynamic
                // row carrying the original begin date. If nothing was saved, it falls back to a
                // fresh uuid and the current time.
                String ssid = preferences.getString("session_id", Utility.getUuid());
                String beginDate = preferences.getString("time_started", Utility.getTodayDateString());

                moaaDao.setSessionId(ssid);
                this.moaaDao.insertDynamicInfo(beginDate);
            }
        }
    }

    public void onResume(Activity activity) {
        // An entry is added only when absent, so a repeated resume keeps the original begin time.
        if (!this.activities.containsKey(activity)) {
            ActivityDuration ad = new ActivityDuration(activity.getLocalClassName());
            this.activities.put(activity, ad);
        }

    }

    public void onPause(Activity activity) {
        if (this.activities.containsKey(activity)) {
            ActivityDuration ad = this.activities.get(activity);
            ad.finished();

            // Visits whose begin-to-end difference is under 1000 are not stored.
            if (Utility.getTimeDifference(ad.getBeginDate(), ad.getEndDate()) >= 1000L)
                this.moaaDao.insertActivityInfo(activity.getLocalClassName(), ad.getTitle(), ad.beginDate, ad.endDate);

            // The entry is removed even when the visit is not stored, so the map empties once the
            // last screen pauses; onStop relies on this.
            this.activities.remove(activity);
        }
    }

    public void onStop(Activity activity) {
        // Android resumes the next activity before stopping the previous one, so moving between
        // screens leaves the map non-empty. The session is closed only when the app leaves the
        // foreground.
        if (this.activities.isEmpty()) {
            this.moaaDao.updateDynamicInfo();
            this.appStarted = true;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("time_paused", System.currentTimeMillis());
            editor.apply();

            if (usingCellNetwork || ("WIFI".equalsIgnoreCase(Utility.getNetworkType()))) {
                runRequestAll();
            }
        }
    }

    public void error(String errorSummary, String errorMessage, String consoleLog) {
        String errorDate = Utility.getTodayDateString();
        this.moaaDao.insertErrorInfo(errorDate, errorSummary, errorMessage, consoleLog);
    }

    /**
     * Each call starts a new thread. request is synchronized on this instance, so overlapping
     * uploads run one after another.
     */
    public void runRequest() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                request();
            }
        };
        thread.start();
    }

    public void runRequestAll() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                request(true);
            }
        };
        thread.start();
    }

    private synchronized void request() {
        this.request(false);
    }

    /**
     * Static info is sent only while its send flag is 0 and is then marked as sent. After that,
     * each category is posted and its local rows are deleted only when that post succeeds. toLast
     * selects the DAO's flagged variants of the dynamic-info select and delete.
     */
    private synchronized void request(boolean toLast) {
        StaticInfo appInfo = this.moaaDao.selectStaticInfo();
        boolean result;
        // The common fields are read once, so every batch in this pass carries the same values.
        HashMap<String, Object> commonData = appInfo.dictionaryForCommonData();
        if (appInfo.getSendFlag() == 0) {
            ArrayList<JsonHelper> array = new ArrayList<JsonHelper>();
            appInfo.dictionaryFromThis();
            array.add(appInfo.getJson());

            String jsonString = array.toString();
            if ((jsonString != null) && (jsonString.length() > 0)) {
                result = sendDataUsingHttpConnection(jsonString, "http://log.collector.example:9999");
                if (result) this.moaaDao.updateStaticInfoAfterSendingData();
            }
        }

        if (toLast) {
            result = sendLogData(this.moaaDao.selectDynamicInfo(true), commonData, "http://log.collector.example:9999");
            if (result) this.moaaDao.deleteDynamicInfo(true);
        }
        else {
            result = sendLogData(this.moaaDao.selectDynamicInfo(), commonData, "http://log.collector.example:9999");
            if (result) this.moaaDao.deleteDynamicInfo();
        }

        result = sendLogData(this.moaaDao.selectUserDef(), commonData, "http://log.collector.example:9999");
        if (result) this.moaaDao.deleteUserDef();

        result = sendLogData(this.moaaDao.selectActivityInfo(), commonData, "http://view.collector.example:9999");
        if (result) this.moaaDao.deleteActivityInfo();

        result = sendLogData(this.moaaDao.selectErrorInfo(), commonData, "http://errors.collector.example:9999");
        if (result) this.moaaDao.deleteErrorInfo();
    }

    private boolean sendLogData(ArrayList<? extends MoaaInfo> tempInfo, HashMap<String, Object> commonData, String server) {
        boolean result = false;
        // An empty list returns false, so the caller deletes nothing. Otherwise each record is
        // merged with the common data and serialized into one array.
        if (tempInfo.size() > 0) {
            ArrayList<JsonHelper> array = new ArrayList<JsonHelper>();
            for (MoaaInfo info : tempInfo) {
                info.setFromCommonData(commonData);
                info.dictionaryFromThis();
                array.add(info.getJson());
            }

            // The list's toString wraps each element's string form in brackets separated by
            // commas, forming a JSON array.
            String jsonString = array.toString();
            if ((jsonString != null) && (jsonString.length() > 0))
                result = sendDataUsingHttpConnection(jsonString, server);
        }
        return result;
    }

    /**
     * Returns true only for a 2xx response. An IOException is printed and gives false, and the
     * connection is disconnected in every case.
     */
    private boolean sendDataUsingHttpConnection(String dicString, String url) {
        if ((url == null) || (url.length() < 1)) return false;
        if ((dicString == null) || (dicString.length() < 1)) return false;

        boolean result = false;
        HttpURLConnection con = null;
        try {
            URL obj = new URL(url);

            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            con.setDoOutput(true);

            OutputStream os = con.getOutputStream();
            // The body is encoded as UTF-8 to match the declared charset.
            os.write(dicString.getBytes("utf-8"));
            os.flush();
            os.close();

            int responseCode = con.getResponseCode();
            if ((responseCode >= 200) && (responseCode < 300))	result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) con.disconnect();
        }
        return result;
    }
}
