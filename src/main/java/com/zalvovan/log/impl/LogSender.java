package com.zalvovan.log.impl;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends log records to the log server of the session's URL table (POST <logUrl>/<kind>, a JSON
 * object). A record is the common log fields at the time of the log with its own fields on top,
 * built on LogThread after the common log updates queued before it. Records made before the
 * session has its URL table wait for sendPending.
 */
public class LogSender {

    private static final String TAG = LogSender.class.getSimpleName();

    public static final String LOG_URL = "logUrl";

    // Kind and record of each record not sent yet; only touched on LogThread.
    private static final List<Map.Entry<String, JSONObject>> pending = new ArrayList<Map.Entry<String, JSONObject>>();

    public static void send(final String kind, final Map<String, Object> fields) {
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                JSONObject record = CommonLogManager.getInstance().getCommonLogJSONCopy();
                try {
                    for (Map.Entry<String, Object> field : fields.entrySet()) {
                        record.put(field.getKey(), Utils.toJSON(field.getValue()));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, kind + " log dropped: " + e.getMessage());
                    return;
                }
                pending.add(new AbstractMap.SimpleEntry<String, JSONObject>(kind, record));
                flush();
            }
        });
    }

    /**
     * Sends the records that wait, once the session knows its log server.
     */
    public static void sendPending() {
        LogThread.getInstance().put(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    private static void flush() {
        String logUrl = SessionImpl.getInstance().getUrl(LOG_URL);
        if (TextUtils.isEmpty(logUrl)) {
            Log.d(TAG, pending.size() + " log record(s) wait for the session's log server");
            return;
        }

        for (final Map.Entry<String, JSONObject> entry : pending) {
            new HttpAsyncTask(logUrl + "/" + entry.getKey(), "POST").execute(entry.getValue(),
                    new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String resultData) {
                            if (!result.isSuccess()) {
                                Log.w(TAG, entry.getKey() + " log not sent: " + result);
                            }
                        }
                    });
        }
        pending.clear();
    }
}
