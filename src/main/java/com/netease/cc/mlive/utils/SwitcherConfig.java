/*
 * Stores switch settings as ints and strings in one multi-process SharedPreferences file, and
 * refreshes them from a remote JSON config. getSwitcherConfig fetches that config on a new thread
 * and passes the parsed object to parserSwitchConfig. parserSwitchConfig writes each key of its
 * "conf" object into the file only when the remote version is higher than the stored one or a
 * force flag equals 1, and then records the new version. The getters read the same file back and
 * return 0 or an empty string when the context is null or the key is absent. getScreenSpecialAbis
 * decodes one stored string as a JSON array.
 */
package com.netease.cc.mlive.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.cc.mlive.ccliveengine.CCLiveEngineImp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitcherConfig {

    public static final String TAG = SwitcherConfig.class.getSimpleName();

    /**
     * Returns null for a null context, and every caller checks for that and falls back to a
     * default. MODE_MULTI_PROCESS makes getSharedPreferences check the file for changes written by
     * other processes.
     */
    public static SharedPreferences getMultiProcessSharePref(Context ctx, String prefName) {
        if (ctx == null) {
            return null;
        }
        return ctx.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS);
    }


    public static void setSwitcherInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences mSharePref = SwitcherConfig.getMultiProcessSharePref(context, Constants.SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (mSharePref != null) {
            // apply() writes to disk in the background, but the value is visible at once to later
            // getters in this process.
            mSharePref.edit().putInt(key, value).apply();
        }
    }
    /**
     * A result of 0 also means "never set", so on a first run parserSwitchConfig sees a local
     * version of 0 and applies any remote config.
     */
    public static int getSwitcherValueInt(Context context, String key) {
        if (context == null) {
            return 0;
        }
        SharedPreferences mSharePref = SwitcherConfig.getMultiProcessSharePref(context, Constants.SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (mSharePref != null) {
            return mSharePref.getInt(key, 0);
        }
        return 0;
    }

    /**
     * Performs the same write as setSwitcherString; parserSwitchConfig calls this spelling.
     */
    public static void setSwicherString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences mSharePref = SwitcherConfig.getMultiProcessSharePref(context, Constants.SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (mSharePref != null) {
            mSharePref.edit().putString(key, value).apply();
        }
    }

    /**
     * Returns an empty string for a null context or an absent key, never null, so callers can test
     * isEmpty directly.
     */
    public static String getSwitcherValueString(Context context, String key) {
        if (context == null) {
            return "";
        }
        SharedPreferences mSharePref = SwitcherConfig.getMultiProcessSharePref(context, Constants.SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (mSharePref != null) {
            return mSharePref.getString(key, "");
        }
        return "";
    }

    public static void setSwitcherString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences mSharePref = SwitcherConfig.getMultiProcessSharePref(context, Constants.SWITCHER_SHARED_PREFERENCE_FILE_NAME);
        if (mSharePref != null) {
            mSharePref.edit().putString(key, value).apply();
        }
    }

    /**
     * Expects the stored value to be a JSON array such as ["a","b"]. optString turns each element
     * into text. An empty value, or one that fails to parse, gives an empty list because the
     * JSONArray constructor throws before anything is added.
     */
    public static List<String> getScreenSpecialAbis(Context context){
        List<String> retArr = new ArrayList<>();
        String result = SwitcherConfig.getSwitcherValueString(context, Constants.SWITCHER_KEY_SCREEN_EXTRA_ABIS);
        if (result != null && !result.isEmpty()) {
            try {
                JSONArray jArr = new JSONArray(result);
                for (int i = 0; i < jArr.length(); i++) {
                    retArr.add(jArr.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retArr;
    }


    /**
     * Returns at once and does no waiting or retrying. A response without a body is ignored, and a
     * body that is not a JSON object is only printed as a stack trace, so stored settings stay as
     * they were.
     */
    public static void getSwitcherConfig(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.LOGI(TAG, "switcher request:" + Constants.SWITCHER_CONFIG_URL);
                HttpUtils.httpGet(Constants.SWITCHER_CONFIG_URL, new HttpRequestModel.Callback() {
                    @Override
                    public void callback(HttpResponseData responseData) {
                        if (responseData != null && responseData.httpResult != null) {
                            try {
                                LogUtil.LOGI(TAG, "switcher result:" + responseData.httpResult);
                                JSONObject json = new JSONObject(responseData.httpResult);
                                if (json != null) {
                                    parserSwitchConfig(json);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Reads only the "conf" member. A missing version defaults to 100, so a config without one
     * still applies while the stored version is below 100. Only values that org.json parsed as
     * Integer or String are stored; booleans, doubles, longs and nested objects are logged and
     * skipped.
     */
    private static void parserSwitchConfig(JSONObject jsonObj){
        if (jsonObj != null){
            JSONObject confObj = jsonObj.optJSONObject("conf");
            if (confObj != null){
                int newVersion = confObj.optInt(Constants.SWITCHER_KEY_VERSION, 100);
                int forceUpdate = confObj.optInt(Constants.SWITCHER_KEY_FORCE_UPDATE, 0);
                int localVersion = getSwitcherValueInt(CCLiveEngineImp.getContext(), Constants.SWITCHER_KEY_VERSION);
                LogUtil.LOGI(TAG, "local version " + localVersion + "new_version：" + newVersion + " forceUpdate:" + forceUpdate);
                // Example: stored version 3 and remote version 5 applies the config; remote
                // version 3 applies only if forceUpdate is 1; remote version 2 with no force is
                // skipped.
                if (localVersion < newVersion || forceUpdate == 1){
                    Iterator<String> it = confObj.keys();
                    while (it.hasNext()){
                        String key = it.next();
                        Object value = confObj.opt(key);
                        LogUtil.LOGI(TAG,"key:"+ key + " value:" +value);
                        // The version key is left out of the loop and written after it, so it is
                        // not stored midway through the update.
                        if (value != null && !key.equals(Constants.SWITCHER_KEY_VERSION)){
                            if (value instanceof Integer){
                                int val = confObj.optInt(key, 0);
                                SwitcherConfig.setSwitcherInt(CCLiveEngineImp.getContext(), key, val);
                            } else if (value instanceof String){
                                String val = confObj.optString(key, "");
                                SwitcherConfig.setSwicherString(CCLiveEngineImp.getContext(), key, val);
                            }
                            //http_async 是开关值
                            if (key.equals(Constants.SWITCHER_KEY_HTTP_ASYNC) && value instanceof Integer){
                                int val = confObj.optInt(key, 0);
                                HttpUtils.useAsync((val ==1) ? true : false);
                            }
                            // Same immediate effect for writing logs to a file: 1 enables it, and
                            // any other int disables it.
                            if (key.equals(Constants.SWITCHER_KEY_LOG_2_FILE)&& value instanceof Integer){
                                int val = confObj.optInt(key, 0);
                                LogUtil.enableLog2File((val == 1) ? true : false);
                            }


                        }
                    }
                    // Recording newVersion means the next fetch of the same version is skipped
                    // unless it is forced.
                    SwitcherConfig.setSwitcherInt(CCLiveEngineImp.getContext(), Constants.SWITCHER_KEY_VERSION, newVersion);
                } else {
                    LogUtil.LOGI(TAG, "no need update config");
                }



            }
        }
    }




}
