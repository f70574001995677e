// Stand-in for the maker's crash-report library (com.netease.androidcrashhandler), which no registry
// serves: holds the default post entity whose params go with every crash report.
package com.netease.androidcrashhandler;

public class MyNetworkUtils {

    private final MyPostEntity mDefaultPostEntity = new MyPostEntity();

    public MyPostEntity getDefaultPostEntity() {
        return mDefaultPostEntity;
    }
}
