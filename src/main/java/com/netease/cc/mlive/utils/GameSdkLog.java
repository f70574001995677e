package com.netease.cc.mlive.utils;

public class GameSdkLog {

    private static final String URL_DEV = "http://telemetry-a.example/game_sdk?";
    private static final String URL_RELEASE = "http://telemetry-b.example/game_sdk?";

    /**
     * Starts with the release URL, as dev mode starts off; sendLog relies on it ending with "?".
     */
    private static String baseUrl = URL_RELEASE;
	private static boolean isDev = false;

    /**
     * The json is URL-encoded as UTF-8 and sent as the single query parameter "json" of a GET.
     */
    public static void sendLog(String json) {
        json = HttpUtils.encoderUtf8(json);
        String urlstr = baseUrl + "json=" + json;
        HttpUtils.httpGet(urlstr);
    }

    public static void setDevMode(boolean bDev)
    {
        isDev = bDev;
        baseUrl = isDev ? URL_DEV : URL_RELEASE;
    }
}
