/*
 * Declares the cover operations CoverHelper provides and the message codes 701 to 705 that its
 * handleMessage maps onto them, so callers can invoke each operation directly or through a
 * message.
 */
package com.netease.cc.mlive.cover;

import android.graphics.Bitmap;

public interface CoverInterface{

    int MSG_ENABLE_UPLOAD_COVER = 701;
    int MSG_ENABLE_MERGE_COVER = 702;
    int MSG_PLAYER_CAPTURE_COMPLETED = 703;
    int MSG_RESTART_UPLOAD_COVER_INTERVAL = 704;
    int MSG_UPDATE_COVER = 705;

    /**
     * 使能上传封面功能，每5分钟上传一次封面
     * @param enable
     */
    public abstract void enableUploadCover(boolean enable, int width, int height);

    /**
     * 是否需要合并封面，每一次都进行合并
     */
    public abstract void enableMergeCover(boolean bMerge, short liveCoverPos);

    /**
     * 重新计时，重启封面上传的间隔
     */
    public abstract void restartUpdateCoverInterval();

    /**
     * Asks for a cover round now, outside the regular interval.
     */
    public abstract void reqUpdateLiveCover();
    /**
     * 需要传入播放器截图，然后做合图
     * @param bitmap
     */
    public abstract void onPlayerCaptureCompleted(final Bitmap bitmap);
}
