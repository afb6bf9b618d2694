/*
 * Checks, for each alarm record, whether the server says its questionnaire has been answered, and
 * then reschedules that record's reminders to match. checkAnswer reads the user id from the given
 * URL and saves it in the default shared preferences under "userId", or removes that key when
 * there is none. For each record it sends an HTTP GET to an API URL built from a string resource
 * and the user id. It then reads the boolean stored under the record's name in the JSON reply. An
 * answered record has its notification cancelled and its jobs moved to its next start time. An
 * unanswered one gets an immediate notification.
 */
package com.ixvera.emergency.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixvera.emergency.R;
import com.ixvera.emergency.cons.AlarmConstantData;
import com.ixvera.emergency.model.AlarmRecord;
import com.ixvera.emergency.scheduler.ImmediateScheduler;
import com.ixvera.emergency.scheduler.InstanceJobScheduler;
import com.ixvera.emergency.util.AlarmRecordUtil;
import com.ixvera.emergency.util.UrlParserUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryHelper {

    private static final String TAG = "QueryHelper";
    private static final String KEY_CURRENT = "Current";
    private static final String KEY_ANSWER_TIME = "AnswerTime";

    /**
     * Returns at once; all network work and rescheduling run on a new thread, so results act only
     * later and no caller sees them.
     */
    public static void checkAnswer(final Context context, final String url,
                                   final Collection<AlarmRecord> alarmRecordSet) {
        new Thread() {
            @Override
            public void run() {
                // With no user id in the URL, nothing is checked or rescheduled, but the stored
                // "userId" key has already been removed by queryUserId.
                String userId = queryUserId(context, url);
                if (userId == null)
                    return;

                for (AlarmRecord record : alarmRecordSet) {
                    int id = record.id;
                    // Each record costs its own HTTP request. A failed request, a missing key or a
                    // non-boolean value all count as not complete, so that record gets an
                    // immediate notification.
                    boolean isComplete = queryCompleteStatus(context, userId, id, alarmRecordSet);
                    Log.e(TAG, "问卷" + id + ": " + isComplete);
                    if (isComplete) {
                        NotificationManager manager = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notifications are posted under the alarm id, so this clears the reminder
                        // shown for this record.
                        manager.cancel(id);
                        // Rebuilds this alarm's jobs from its next start at or after now, rather
                        // than from now.
                        new InstanceJobScheduler().scheduleJobAnswer(context, id, alarmRecordSet);
                    } else
                        new ImmediateScheduler().schedule(context, id, alarmRecordSet);
                }
            }
        }.start();
    }

    /**
     * Mirrors the URL's user id into preferences so the stored value always matches the last
     * checked URL; returns null when the URL has none.
     */
    private static String queryUserId(Context context, String url) {
        Uri uri = Uri.parse(url);
        String userId = UrlParserUtil.getUserId(url);
        Log.e(TAG, "User Id: " + userId);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if(userId != null)
            editor.putString("userId", userId);
        else
            editor.remove("userId");
        // commit writes synchronously, which is acceptable here because checkAnswer calls this on
        // its worker thread.
        editor.commit();
        return userId;
    }

    /**
     * Looks up the record by id and reads the boolean keyed by its name, e.g. "AM" or "PM" for the
     * records built in AlarmConstantData; returns false when no JSON was fetched or the key is
     * missing or not a boolean.
     */
    private static boolean queryCompleteStatus(Context context, String userId,
                                               int alarmId, Collection<AlarmRecord> alarmRecordSet) {
        try {
            JSONObject jsonObject = queryJson(context, userId);
            if(jsonObject != null) {
                AlarmRecord cur = AlarmRecordUtil.findId(alarmId, alarmRecordSet);
                return jsonObject.getBoolean(cur.name);
            } else
                return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the "AnswerTime" boolean from a fresh query; false on any fetch or parse failure.
     */
    private static boolean queryAnswerTime(Context context, String userId) {
        try {
            JSONObject jsonObject = queryJson(context, userId);
            if(jsonObject != null)
                return jsonObject.getBoolean(KEY_ANSWER_TIME);
            else
                return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps the server's "Current" name to a record id; no JSON, a missing key or a name no record
     * uses all yield ERROR_DEFAULT_ALARM_ID (-1).
     */
    private static int queryAlarmId(Context context, String userId, Collection<AlarmRecord> alarmRecordSet) {
        try {
            JSONObject jsonObject = queryJson(context, userId);
            if(jsonObject == null)
                return AlarmConstantData.ERROR_DEFAULT_ALARM_ID;

            String strCurrent = jsonObject.getString(KEY_CURRENT);
            AlarmRecord cur = AlarmRecordUtil.findName(strCurrent, alarmRecordSet);
            if(cur != null)
                return cur.id;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return AlarmConstantData.ERROR_DEFAULT_ALARM_ID;
    }

    /**
     * @param context
     * @param userId
     * @return null if failed
     */
    private static JSONObject queryJson(Context context, String userId) {
        // A null user id short-circuits without any network access.
        if (userId == null)
            return null;
        else {
            HttpURLConnection conn = null;
            try {
                String strUrl = UrlParserUtil.getQuery(context.getResources().getString(R.string.url_api), userId);
                URL url = new URL(strUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                // The 10 s connect and 10 s read timeouts bound how long the worker thread can
                // block on one request.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON tolerates because line breaks
                // are only whitespace there.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                return new JSONObject(response.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on both the success and the failure path, so the connection is released
                // either way.
                if (conn != null)
                    conn.disconnect();
            }
        }
    }
}
