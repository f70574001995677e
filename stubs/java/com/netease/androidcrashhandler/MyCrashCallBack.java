// Stand-in for the maker's crash-report library (com.netease.androidcrashhandler), which no registry
// serves: the callback AndroidCrashHandler runs when it catches a crash.
package com.netease.androidcrashhandler;

public interface MyCrashCallBack {

    void crashCallBack();
}
