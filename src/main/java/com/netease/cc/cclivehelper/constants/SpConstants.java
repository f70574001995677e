/*
 * Groups each preferences file name with its keys, one nested interface per file, so a key is read
 * from the file it belongs to.
 */
package com.netease.cc.cclivehelper.constants;

public class SpConstants {

    /**
     * Interface fields are implicitly public static final, so every name here is a compile-time
     * constant.
     */
    public interface DeviceInfoSp {

        String FILE = "DEVICE_INFO";
        String KEY_DEVICE_UUID = "CONFIG_DEVICE_UUID";
    }

    public interface AppConfigSp {

        String              FILE                   = "APP_CONFIG";

        String              KEY_DUMP_STATE         = "KEY_DUMP_STATE";
        String              KEY_LOG_REPORT_STATE   = "LOG_REPORT_STATE";
        String              KEY_HAS_CRASHED_LOG    = "KEY_HAS_CRASHED_LOG";
        String              KEY_CRASHED_TIME       = "KEY_CRASHED_TIME";
        String              KEY_LAST_LIVE_GAME     = "KEY_LAST_LIVE_GAME";

        String              KEY_RELEASE_FOR_CC     = "KEY_RELEASE_FOR_CC";
    }
}
