// Stand-in for the maker's crash-report library (com.netease.androidcrashhandler), which no registry
// serves: the parameters that go with a crash report.
package com.netease.androidcrashhandler;

import java.util.HashMap;
import java.util.Map;

public class MyPostEntity {

    private final Map<String, String> mParams = new HashMap<>();

    public void setParam(String key, String value) {
        mParams.put(key, value);
    }
}
