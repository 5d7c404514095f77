/*
 * Keeps one shared JSON object of common log fields and keeps it current as session and lifecycle
 * callbacks arrive. The fields cover device, OS, locale, time zone, session identifiers and
 * channel type, plus entries copied from LogExtensionCache. The private constructor fills the
 * object once and onCreatedSession refills it. Every other callback queues a task on LogThread
 * that re-reads only the fields that event can change, writes the values that differ and, if
 * anything changed, posts onUpdated to the main thread. After onCreatedSession the manager is
 * registered with LogExtensionCache, and that cache's put, update and remove events are mirrored
 * into the object the same way. Readers get either its serialized text through getElements or a
 * parsed copy stamped with the time and a fresh key through getCommonLogJSONCopy.
 */
package com.zalvovan.log.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.CommonLog;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonLogManager implements IRequest, LogExtensionCache.CacheEventListener {

    private static final String TAG = CommonLogManager.class.getSimpleName();

    /**
     * Compared in isNewVersion with the version saved by LogDataManager and sent through
     * CommonVersionLog when they differ; the constructor also prints it.
     */
    private static final String VERSION = "1.0.0.4100";

    /**
     * The single shared field map; apart from the constructor's initial fill, every write to it
     * happens inside a task queued on LogThread, including the late advertising-id write.
     */
    private JSONObject commonLogJSON;
    /**
     * Read only when a posted update runs on the main thread, so a listener set after a change was
     * queued still receives that change; null silences notifications.
     */
    private CommonLog.CommonLogEventListener commonLogEventListener;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization runs the constructor once even if several threads call getInstance together.
     */
    private static class CommonLogHolder {
        final static CommonLogManager instance = new CommonLogManager();
    }

    public static CommonLogManager getInstance() {
        return CommonLogHolder.instance;
    }

    public void setCommonLogEventListener(CommonLog.CommonLogEventListener listener) {
        commonLogEventListener = listener;
    }

    /**
     * Serializes the fields on LogThread rather than on the calling thread, then hands the text to
     * the listener on the main thread; a null listener still costs one serialization.
     */
    public void getElements(final CommonLog.ElementListener elementListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String elements = getCommonLog();
                // Guard so the listener always receives parseable JSON text, with "{}" standing
                // for no fields.
                if (TextUtils.isEmpty(elements) == true) {
                    elements = "{}";
                }

                responseElementsOnMainThread(elementListener, elements);
            }
        };
        LogThread.getInstance().put(task);
    }

    /**
     * Serializes under this object's monitor; callers that need a snapshot parse this string
     * rather than sharing commonLogJSON.
     */
    synchronized String getCommonLog() {
        return commonLogJSON.toString();
    }

    /**
     * Builds a per-event copy: parsing the serialized text yields a separate object, so the three
     * stamp fields added below never reach the shared one.
     */
    JSONObject getCommonLogJSONCopy() {
        JSONObject commonLog;
        try {
            // The pattern gives the date and the time to the millisecond, with a colon rather than
            // a dot before the milliseconds; Locale.US keeps the output independent of the device
            // locale.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            String curTime = dateFormat.format(Calendar.getInstance().getTime());
            // A random UUID with its hyphens removed and its letters upper-cased, so each copy
            // gets a distinct 32-character hex key.
            String logKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);

            commonLog = new JSONObject(getCommonLog());
            commonLog.put("I_Now", curTime);
            commonLog.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
            commonLog.put("I_LogKey", logKey);
        } catch (JSONException e) {
            e.printStackTrace();
            commonLog = new JSONObject();
        }

        return commonLog;
    }

    /**
     * Creates a new Handler on the main Looper for each call; the listener field is looked up only
     * when the posted runnable runs.
     */
    private void responseUpdateEventOnMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Handler mainHandler = new Handler(mainLooper);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (commonLogEventListener != null) {
                    commonLogEventListener.onUpdated();
                }
            }
        });
    }

    /**
     * Same main-thread hand-off as responseUpdateEventOnMainThread, but for a one-shot listener
     * captured by the caller.
     */
    private void responseElementsOnMainThread(final CommonLog.ElementListener elementListener,
                                              final String elements) {
        Looper mainLooper = Looper.getMainLooper();
        Handler mainHandler = new Handler(mainLooper);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (elementListener != null) {
                    elementListener.onGetElements(elements);
                }
            }
        });
    }

    /**
     * Rewrites every field from current session values, because the constructor may have run
     * before a context existed and left the session fields empty. Registration with
     * LogExtensionCache happens only here, at the end of the queued task and after the cache
     * entries are copied. Cache events that arrive after that therefore update fields that are
     * already present.
     */
    @Override
    public synchronized void onCreatedSession() {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                Context context = ActivityManager.getInstance().getApplicationContext();

                // app level
                try {
                    // for app
                    commonLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                    commonLogJSON.put("I_OS", "1");
                    commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
                    commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
                    commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
                    commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
                    commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
                    commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
                    // Reset to the guest value here; later calls to onInitializedSession,
                    // onSignedSession or onUpdatedSession replace it with getChannelTypeData.
                    commonLogJSON.put("I_ChannelType", "100"); // guest
                    commonLogJSON.put("I_ConnectIP", getClientIP());
                    // for common
                    commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                    commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));

                    commonLogJSON.put("I_Region", getRegion());
                    commonLogJSON.put("I_UDID", getAndroidID(context));

                    // getAdvertisingID returns whatever id is available now and also queues a
                    // later rewrite of this field when its callback delivers one.
                    commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));

                    commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
                    commonLogJSON.put("I_World", getWorld());
                    commonLogJSON.put("I_City", getCity());

                    commonLogJSON.put("I_GameCode", Configuration.getGameCode());

                    // Copied last, so a cache key with the same name as a built-in field, such as
                    // "I_World", overrides the value just written; entries whose value is null are
                    // skipped.
                    Set<String> logCacheKeySet = LogExtensionCache.getInstance().keySet();
                    for (String key : logCacheKeySet) {
                        String value = LogExtensionCache.getInstance().get(key);
                        if (value != null) {
                            commonLogJSON.put(key, value);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // No onUpdated is posted for this full refill; the listener hears only of later
                // changes.
                LogExtensionCache.getInstance().registerListener(CommonLogManager.this);
            }
        };

        logThread.put(logTask);
    }

    /**
     * Rechecks the player id and the channel type on LogThread and posts at most one notification.
     * The kit-version check below runs on the caller's thread and is not queued.
     */
    @Override
    public synchronized void onInitializedSession() {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                // Collects changes so that several changed fields still produce a single onUpdated
                // post.
                boolean isUpdated = false;
                try {
                    // A missing key reads as "", so the first non-empty player id always counts as
                    // a change.
                    String oldPid = commonLogJSON.optString("I_PID", "");
                    String newPid = SessionImpl.getInstance().getPlayerID();
                    if (oldPid.equals(newPid) == false) {
                        commonLogJSON.put("I_PID", newPid);
                        isUpdated = true;
                    }

                    String oldChannelType = commonLogJSON.optString("I_ChannelType", "100");
                    // The stored channel ids decide it, as in onSignedSession: "100" only when no
                    // channel is connected.
                    String newChannelType = getChannelTypeData();
                    if (oldChannelType.equals(newChannelType) == false) {
                        commonLogJSON.put("I_ChannelType", newChannelType);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);

        // for common
        Context context = ActivityManager.getInstance().getApplicationContext();
        // True at most once per change of the stored version, because isNewVersion saves VERSION
        // as soon as it reports a mismatch. A first launch counts, since the stored default never
        // equals VERSION.
        if (isNewVersion(context)) {
            String kitName = "Log";
            String version = VERSION;
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            CommonVersionLog.sendNewVersion(kitName, version, gameCode);
        }
    }

    /**
     * Has a side effect: a mismatch both returns true and saves VERSION. Example: nothing is
     * saved, so getVersion returns "1.0.0", which differs from VERSION; the first call returns
     * true and stores VERSION, and a second call returns false.
     */
    boolean isNewVersion(Context context) {
        boolean isNewVersion = false;
        if (LogDataManager.getVersion(context).equals(VERSION) == false) {
            isNewVersion = true;
            LogDataManager.setVersion(context, VERSION);
        }

        return isNewVersion;
    }

    /**
     * Re-reads the region, the joined country code and the channel type after sign-in; the player
     * id is left to onInitializedSession and onUpdatedSession.
     */
    @Override
    public synchronized void onSignedSession() {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                try {
                    // for app
                    String oldRegion = commonLogJSON.optString("I_Region", "");
                    String newRegion = getRegion();
                    if (oldRegion.equals(newRegion) == false) {
                        commonLogJSON.put("I_Region", newRegion);
                        isUpdated = true;
                    }
                    String oldCountryCode = commonLogJSON.optString("I_JoinedCountryCode", "");
                    String newCountryCode = getJoinedCountryCode();
                    if (oldCountryCode.equals(newCountryCode) == false) {
                        commonLogJSON.put("I_JoinedCountryCode", newCountryCode);
                        isUpdated = true;
                    }

                    // The default "100" matches the guest value getChannelTypeData returns when no
                    // channel id is stored, so a user who is still a guest causes no update.
                    String oldChannelType = commonLogJSON.optString("I_ChannelType", "100");
                    String newChannelType = getChannelTypeData();
                    if (oldChannelType.equals(newChannelType) == false) {
                        commonLogJSON.put("I_ChannelType", newChannelType);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    /**
     * The action code chooses which fields are re-read. Codes 1 and 2 re-read the world; 3 and 4
     * re-read the region, the joined country code, the channel type and the player id; 5 re-reads
     * only the channel type. Any other code changes nothing and posts no notification.
     */
    @Override
    public synchronized void onUpdatedSession(int action) {
        final int actionCode = action;
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;
                switch (actionCode) {
                    case 1:
                    case 2:
                        try {
                            String oldWorld = commonLogJSON.optString("I_World", "");
                            String newWorld = getWorld();
                            if (oldWorld.equals(newWorld) == false) {
                                commonLogJSON.put("I_World", newWorld);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                    case 4:
                        // for app
                        try {
                            String oldRegion = commonLogJSON.optString("I_Region", "");
                            String newRegion = getRegion();
                            if (oldRegion.equals(newRegion) == false) {
                                commonLogJSON.put("I_Region", newRegion);
                                isUpdated = true;
                            }

                            String oldCountryCode = commonLogJSON.optString("I_JoinedCountryCode", "");
                            String newCountryCode = getJoinedCountryCode();
                            if (oldCountryCode.equals(newCountryCode) == false) {
                                commonLogJSON.put("I_JoinedCountryCode", newCountryCode);
                                isUpdated = true;
                            }

                            String oldChannelType = commonLogJSON.optString("I_ChannelType", "100");
                            String newChannelType = getChannelTypeData();
                            if (oldChannelType.equals(newChannelType) == false) {
                                commonLogJSON.put("I_ChannelType", newChannelType);
                                isUpdated = true;
                            }

                            String oldPid = commonLogJSON.optString("I_PID", "");
                            String newPid = SessionImpl.getInstance().getPlayerID();
                            if (oldPid.equals(newPid) == false) {
                                commonLogJSON.put("I_PID", newPid);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        try {
                            String oldChannelType = commonLogJSON.optString("I_ChannelType", "100");
                            String newChannelType = getChannelTypeData();
                            if (oldChannelType.equals(newChannelType) == false) {
                                commonLogJSON.put("I_ChannelType", newChannelType);
                                isUpdated = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }

                // One notification per task, however many fields in the chosen group changed.
                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    /**
     * Only the time zone is rechecked on resume, using the same Utils format the constructor
     * stored, so an unchanged zone compares equal and posts nothing.
     */
    @Override
    public synchronized void onResume() {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String oldTimeZone = commonLogJSON.optString("I_TimeZone", "");
                    String newTimeZone = Utils.getTimeZoneOnLog();
                    if (oldTimeZone.equals(newTimeZone) == false) {
                        commonLogJSON.put("I_TimeZone", newTimeZone);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    @Override
    public void onPause() {
        // nothing
    }

    @Override
    public void onStop() {
        // nothing
    }

    @Override
    public void onDestroy() {
        // nothing
    }

    /**
     * newConfig is not read; the language is taken from Locale.getDefault() at the moment the
     * queued task runs.
     */
    @Override
    public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    String oldLanguageCD = commonLogJSON.optString("I_LanguageCD", "");
                    String newLanguageCD = Locale.getDefault().toString();
                    if (oldLanguageCD.equals(newLanguageCD) == false) {
                        commonLogJSON.put("I_LanguageCD", newLanguageCD);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // nothing
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // nothing
    }

    //LogExtensionCache.CacheEventListener
    @Override
    public synchronized void notifyElementRemoved(final Map<String, Object> cache, final String key) {
        // The removal is applied only if the key is present, so removing a key the object never
        // held posts no notification; the cache argument is not read.
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                if (commonLogJSON.has(key) == true) {
                    commonLogJSON.remove(key);
                    isUpdated = true;
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    /**
     * Put events are handled like update events. A new key is added, and an existing key is
     * replaced only when its string differs; either way one notification is posted. The value is
     * read from the cache map when the task runs, not when the event fires.
     */
    @Override
    public synchronized void notifyElementPut(final Map<String, Object> cache, final String key) {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if (commonLogJSON.has(key) == true) {
                        String oldElement = commonLogJSON.getString(key);
                        // If the cache holds null for the key, equals returns false and
                        // JSONObject.put with a null value removes the key.
                        String newElement = (String) cache.get(key);
                        if (oldElement.equals(newElement) == false) {
                            commonLogJSON.put(key, newElement);
                            isUpdated = true;
                        }
                    } else {
                        String newElement = (String) cache.get(key);
                        commonLogJSON.put(key, newElement);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    /**
     * Identical handling to notifyElementPut, so a put and an update of the same value produce the
     * same result.
     */
    @Override
    public synchronized void notifyElementUpdated(final Map<String, Object> cache, final String key) {
        LogThread logThread = LogThread.getInstance();
        Runnable logTask = new Runnable() {
            @Override
            public void run() {
                boolean isUpdated = false;

                try {
                    if (commonLogJSON.has(key) == true) {
                        String oldElement = commonLogJSON.getString(key);
                        String newElement = (String) cache.get(key);
                        if (oldElement.equals(newElement) == false) {
                            commonLogJSON.put(key, newElement);
                            isUpdated = true;
                        }
                    } else {
                        String newElement = (String) cache.get(key);
                        commonLogJSON.put(key, newElement);
                        isUpdated = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (isUpdated) {
                    responseUpdateEventOnMainThread();
                }
            }
        };
        logThread.put(logTask);
    }

    /**
     * These session getters map null or empty to "". Comparisons against optString(..., "") then
     * treat missing and empty alike, and put never receives null, which would drop the key.
     */
    private String getClientIP() {
        String clientIP = SessionImpl.getInstance().getClientIP();
        return TextUtils.isEmpty(clientIP) ? new String() : clientIP;
    }

    private String getRegion() {
        String region = SessionImpl.getInstance().getRegion();
        return TextUtils.isEmpty(region) ? new String() : region;
    }

    /**
     * Logs an error when no id is available and substitutes "".
     */
    private String getAndroidID(Context context) {
        String androidId = Utils.getAndroidID(context);
        if (TextUtils.isEmpty(androidId)) {
            Log.e(TAG, "ANDROID_ID is null or empty");
            androidId = new String();
        }

        return androidId;
    }

    /**
     * When the callback fires, it queues its write on LogThread like every other change and posts
     * no notification. An empty id from the callback is stored as "".
     */
    private String getAdvertisingID(Context context) {
        String adID = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(final String advertisingId) {
                synchronized (this) {
                    LogThread logThread = LogThread.getInstance();
                    Runnable logTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (TextUtils.isEmpty(advertisingId)) {
                                    commonLogJSON.put("I_PlatformADID", new String());
                                } else {
                                    commonLogJSON.put("I_PlatformADID", advertisingId);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    logThread.put(logTask);
                }
            }
        });

        return TextUtils.isEmpty(adID) ? new String() : adID;
    }

    private String getJoinedCountryCode() {
        String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
        return TextUtils.isEmpty(joinedCountryCode) ? new String() : joinedCountryCode;
    }

    private String getWorld() {
        String world = SessionImpl.getInstance().getWorld();
        return TextUtils.isEmpty(world) ? new String() : world;
    }

    private String getCity() {
        String city = SessionImpl.getInstance().getCity();
        return TextUtils.isEmpty(city) ? new String() : city;
    }

    /**
     * Joins, with commas and in the key set's iteration order, the codes of every channel that has
     * a stored connected id. It returns "100" when no channel has one. Example: channels with
     * codes 10 and 20 both connected give "10,20"; none connected gives "100".
     */
    private String getChannelTypeData() {
        StringBuffer channelTypeData = new StringBuffer();
        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        boolean isGuest = true;

        Set<String> channelKeySet = channelManager.getChannelKeys();
        for (String channelKey : channelKeySet) {
            String channelID = ChannelDataManager.getConnectedChannelID(context, channelKey);
            if (TextUtils.isEmpty(channelID) == false) {
                isGuest = false;

                // A comma goes only between codes, so a single connected channel yields just its
                // code.
                if (channelTypeData.length() > 0) {
                    channelTypeData.append(",");
                }

                channelTypeData.append(channelManager.getChannel(channelKey).getCode());
            }
        }

        //guest 유저 처리
        if (isGuest) {
            channelTypeData.append("100");
        }

        return channelTypeData.toString();
    }


    /**
     * Runs once, through CommonLogHolder. If no application context exists yet, the
     * session-derived fields start as "" and onCreatedSession fills them later. The device,
     * locale, SDK, IP and game fields are filled either way.
     */
    private CommonLogManager() {
        android.util.Log.i(TAG, "[Plug-in Version] Log : " + VERSION);

        commonLogJSON = new JSONObject();
        Context context = ActivityManager.getInstance().getApplicationContext();

        try {
            // for app
            if (context == null) {
                // app level
                commonLogJSON.put("I_CountryCD", new String());
                commonLogJSON.put("I_PID", new String());

                // for common
                commonLogJSON.put("I_TID", new String());
                commonLogJSON.put("I_GameVersion", new String());
                commonLogJSON.put("I_UDID", new String());

                commonLogJSON.put("I_PlatformADID", new String());

                commonLogJSON.put("I_City", new String());
                commonLogJSON.put("I_World", new String());
                commonLogJSON.put("I_Region", new String());
                commonLogJSON.put("I_JoinedCountryCode", new String());
            } else {
                // app level
                commonLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
                commonLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());

                // for common
                commonLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
                commonLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
                commonLogJSON.put("I_UDID", getAndroidID(context));

                commonLogJSON.put("I_PlatformADID", getAdvertisingID(context));

                commonLogJSON.put("I_City", getCity());
                commonLogJSON.put("I_World", getWorld());
                commonLogJSON.put("I_Region", getRegion());
                commonLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
            }

            commonLogJSON.put("I_OS", "1");
            commonLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
            commonLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
            commonLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
            commonLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
            commonLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
            // Always starts as the guest value; the real channel list is computed only in the
            // session callbacks.
            commonLogJSON.put("I_ChannelType", "100"); // guest
            commonLogJSON.put("I_ConnectIP", getClientIP());
            commonLogJSON.put("I_GameCode", Configuration.getGameCode());

            // As in onCreatedSession, cache entries overwrite same-named built-in fields, but the
            // manager is not yet registered for cache events here.
            Set<String> logCacheKeySet = LogExtensionCache.getInstance().keySet();
            for (String key : logCacheKeySet) {
                String value = LogExtensionCache.getInstance().get(key);
                if (value != null) {
                    commonLogJSON.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
