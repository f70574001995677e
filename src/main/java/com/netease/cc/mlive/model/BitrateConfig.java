/*
 * Holds the tuning values for adaptive bitrate control, which are fetched over HTTP on a
 * background thread as soon as the class loads. getBitrateConfig starts that thread. The response
 * callback parses the JSON and, unless release has been called since, hands it to
 * parserBitrateConfig. That method creates the single instance if needed and overwrites every
 * field from the "conf" object. getInstance returns null until a response has been parsed, and
 * again after release, so callers must check it before reading any field.
 */
package com.netease.cc.mlive.model;

import com.netease.cc.mlive.utils.HttpRequestModel;
import com.netease.cc.mlive.utils.HttpResponseData;
import com.netease.cc.mlive.utils.HttpUtils;
import com.netease.cc.mlive.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitrateConfig {
    private final static String TAG = "BitrateConfig";

    /**
     * Passed through HttpUtils.fixedIpUrl on each fetch before the request is made.
     */
    private static final String BITRATE_CONFIG_URL_DEV = "http://203.0.113.10:5566/api/getswitchparams?type=android_br_config";

    public boolean enableAdaptive = false;

    public int okCnt = 20;//连续的ok次数超过这个值，触发提高bitrate策略

    public int policyCnt = 5;//连续符合降码率或者提高码率的回调次数
    public int checkInterval = 1000;//policy回调的间隔，方便动态控制
    public int minUpdateInterval = 30000;//更新策略的最小间隔时间
    public int minBitrate = 800000;//保证的最小bitrate

    public float upRatio = 0.1f;//每次自适应提高码率的比例
    public float downRatios = 0.1f;//每次自适应降低码率的比例
    public float bigDownRatio = 0.5f;//大幅降低码率时的比例

    public float  okMultiplier = 1;//收到多个ok后进行码率提升，是"policyCnt" 的倍数
    public float maxCongestMultiplier = 10;//收到连续congest次数过多后的最大回调次数
    public float incCongestLimit = 0.1f;//收到congest后码率提升限制系数
    public float decCongestLimit = 0.3f;//收到congest后码率下降限制系数
    public List<Integer> whites = new ArrayList<Integer>();//ccid白名单

    // 类加载时即拉取配置
    static {
        getBitrateConfig();
    }

    /**
     * A null or empty whitelist gives false; the int is boxed to Integer, so contains matches by
     * value rather than treating ccid as an index.
     */
    public boolean isCCidInWhite(int ccid){
        return whites != null && whites.contains(ccid);
    }

    /**
     * Private, so the only instance is the one parserBitrateConfig creates.
     */
    private BitrateConfig() {}

    private static boolean bRelease = false;
    private static BitrateConfig _instance = null;

    /**
     * Returns null before the first successful parse and after release.
     */
    public static BitrateConfig getInstance() {
        return _instance;
    }

    // 获取码率动态调整配置
    public static void getBitrateConfig() {
        // Cleared first so that the response to this new fetch is not dropped by an earlier
        // release.
        bRelease = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = HttpUtils.fixedIpUrl(BITRATE_CONFIG_URL_DEV);
                LogUtil.LOGI(TAG, "get bitrate config:" + url);
                HttpUtils.httpGet(url, new HttpRequestModel.Callback() {
                    @Override
                    public void callback(final HttpResponseData responseData) {
                        // A failed request or an empty body is ignored, and the instance keeps
                        // whatever it held before, which may be null.
                        if (responseData != null && responseData.httpResult != null) {
                            try {
                                LogUtil.LOGI(TAG, "bitrate config result:" + responseData.httpResult);

                                JSONObject json = new JSONObject(responseData.httpResult);
                                // Checked when the response arrives, not when the request starts,
                                // so a release in between discards the result.
                                if (json != null && !bRelease) {
                                    parserBitrateConfig(json);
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
     * A response without "conf" leaves the instance untouched. Each key that is missing falls back
     * to its default, so {"conf":{"enable":true}} sets enableAdaptive to true and resets okCnt to
     * 20, even if an earlier fetch had set okCnt to something else.
     */
    private static void parserBitrateConfig(JSONObject jsonObj) {
        if (jsonObj != null) {
            try {
                JSONObject configObj = jsonObj.optJSONObject("conf");
                if (configObj != null) {
                    if (_instance == null) {
                        _instance = new BitrateConfig();
                    }

                    _instance.enableAdaptive = configObj.optBoolean("enable", false);
                    _instance.okCnt = configObj.optInt("okCnt", 20);

                    _instance.policyCnt = configObj.optInt("policyCnt", 5);
                    _instance.checkInterval = configObj.optInt("checkInterval", 1000);
                    _instance.minUpdateInterval = configObj.optInt("minUpdateInterval", 30000);
                    _instance.minBitrate= configObj.optInt("minBitrate", 800000);

                    // optDouble returns a double, which is narrowed to float; the float default is
                    // widened to a double for the call.
                    _instance.upRatio = (float) configObj.optDouble("upRatio", 0.1f);
                    _instance.downRatios = (float) configObj.optDouble("downRatios", 0.1f);
                    _instance.bigDownRatio = (float) configObj.optDouble("bigDownRatio", 0.5f);

                    _instance.okMultiplier = (float) configObj.optDouble("okMultiplier", 1);
                    _instance.maxCongestMultiplier = (float) configObj.optDouble("maxCongestMultiplier", 10);
                    _instance.incCongestLimit = (float)configObj.optDouble("incCongestLimit", 0.1f);
                    _instance.decCongestLimit = (float)configObj.optDouble("decCongestLimit", 0.3f);

                    JSONArray whiteObj = configObj.optJSONArray("whites");
                    // Cleared before refilling, so each response replaces the whitelist rather
                    // than adding to it; an absent array leaves it empty.
                    _instance.whites.clear();
                    if (whiteObj != null){
                        for (int i = 0; i < whiteObj.length(); i++){
                            // An entry that is not stored as an Integer throws a
                            // ClassCastException, which is caught below, leaving the whitelist
                            // only partly filled while the fields above are already updated.
                            _instance.whites.add((Integer)whiteObj.get(i));
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After this, getInstance returns null until a later getBitrateConfig response is parsed.
     */
    public static void release() {
        // A late response of the fetch before is dropped; the next getBitrateConfig applies again.
        bRelease = true;
        _instance = null;
    }
}
