/*
 * Adjusts the video bitrate to how much data is still waiting to be sent. setTargetBitrate fixes
 * the ceiling and the lowest allowed ratio. Each checkBitrate call then compares the backlog, in
 * bits, with multiples of the current bitrate and moves a ratio between minRatio and 1.0. A run of
 * light backlogs raises the ratio, one very heavy backlog cuts it hard, and in between a growth
 * counter decides a smaller cut. setTargetBitrate must run first, because checkBitrate returns -1
 * while mConfig is null.
 */
package com.netease.cc.mlive.encoder;

import android.os.Build;

import com.netease.cc.mlive.model.BitrateConfig;
import com.netease.cc.mlive.utils.Constants;
import com.netease.cc.mlive.utils.HttpUtils;
import com.netease.cc.mlive.utils.LogUtil;
import com.netease.cc.mlive.utils.UserConfig;

import java.util.Locale;

public class BitrateMgr{
    private long mLastCheckTime = 0;
    /**
     * Backlog from the previous check, already converted to bits.
     */
    private long mPreWaitSend = 0;
    /**
     * mOkCnt counts consecutive light checks; mPolicyCnt is a net count of backlog growth minus
     * shrinkage in the middle band.
     */
    private int mOkCnt = 0, mPolicyCnt = 0;
    private int mTargetBitrate = 0;
    private int mCurBitrate = 0;
    private float mRatio = 1.0f;
    private long mLastUpdateTime = 0;
    /**
     * Stays 0.1 unless adaptive config replaces it in setTargetBitrate.
     */
    private float minRatio = 0.1f;
    private BitrateConfig mConfig = null;
    private UserConfig userConfig = null;

    public BitrateMgr(UserConfig config) {
        userConfig = config;
    }

    public void setTargetBitrate(int targetBitrate) {
        mTargetBitrate = targetBitrate;
        mCurBitrate = mTargetBitrate;
        mConfig = BitrateConfig.getInstance();

        if(mConfig != null && mConfig.enableAdaptive) {
            // The 1.0f forces float division, which integer division would turn to 0. For example,
            // minBitrate 300000 over target 1500000 gives 0.2.
            minRatio = 1.0f * mConfig.minBitrate / mTargetBitrate;
        }
    }

    /**
     * 根据待发送数据量调整码率比例
     * @return 新码率，未调整时返回-1
     */
    public int checkBitrate(long waitSend) {
        long now = 0;
        float ratio = 1.0f;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || mConfig == null){
            return -1;
        } else if(!mConfig.enableAdaptive){
            return -1;
        } else if(userConfig == null || userConfig.mCCid == 0 || !mConfig.isCCidInWhite(userConfig.mCCid)){
            return -1; //whitelist
        }
        // The first call only starts the clock, so the first real evaluation comes one
        // checkInterval later.
        if(mLastCheckTime == 0) {
            mLastCheckTime = System.currentTimeMillis();
        }
        now = System.currentTimeMillis();
        if(now - mLastCheckTime < mConfig.checkInterval) {
            return -1;
        }
        ratio = mRatio;
        mLastCheckTime = now;
        // Scales the byte count by 8 into bits, to match the bitrate it is compared with.
        waitSend = 8 * waitSend;

        LogUtil.LOGI("[bitrate] waitSend("+waitSend+") pre("+mPreWaitSend+") mRatio("+mRatio+") mOkCnt(" + mOkCnt +") mPolicyCnt(" + mPolicyCnt + ")");
        // Example: with okMultiplier 1.0 and mCurBitrate 1000000, a backlog under 1000000 bits
        // counts as light. After more than okCnt such checks in a row, the ratio grows by upRatio.
        if(waitSend < mConfig.okMultiplier * mCurBitrate) {
            mOkCnt++;
            mPolicyCnt = 0;
            if(mOkCnt > mConfig.okCnt) {
                ratio = mRatio * (1 + mConfig.upRatio);
                mOkCnt = 0;
            }
        } else if(waitSend > mConfig.maxCongestMultiplier * mCurBitrate) {
            mOkCnt = 0;
            mPolicyCnt = 0;
            ratio = mRatio * (1 - mConfig.bigDownRatio);
        } else {
            mOkCnt = 0;
            // Adds +1, -1 or 0, depending on how much the backlog moved since the last check.
            mPolicyCnt += getPolicyCnt(waitSend, mPreWaitSend);
            if(mPolicyCnt > mConfig.policyCnt) {
                ratio = mRatio * (1 - mConfig.downRatios);
                mPolicyCnt = 0;
            }
            // Floors the counter at zero, so a shrinking backlog cannot bank credit against later
            // growth.
            if(mPolicyCnt < 0) {
                mPolicyCnt = 0;
            }
        }
        mPreWaitSend = waitSend;
        if(ratio < minRatio) {
            ratio = minRatio;
        } else if(ratio > 1.0f) {
            ratio = 1.0f;
        }

        //update
        if(ratio != mRatio && now - mLastUpdateTime > mConfig.minUpdateInterval) {
            mLastUpdateTime = now;
            mRatio = ratio;
            // Example: target 2000000 at ratio 0.8 gives 1600000.
            mCurBitrate = (int)(mTargetBitrate * ratio);
            LogUtil.LOGE("[bitrate] waitSend("+waitSend+") pre("+mPreWaitSend+") ratio("+ ratio+") mRatio(" + mRatio +") " +
                    "newvbr(" + mCurBitrate+") vbr(" + mTargetBitrate + ")");
            reportChangeBitrate(waitSend);
            return mCurBitrate;
        }

        return -1;
    }

    /**
     * Failures are caught and printed, so reporting never changes what checkBitrate returns.
     */
    private void reportChangeBitrate(long waitSend) {
        try {
            HttpUtils.httpGet(String.format(Locale.US, "%s?type=video&t=%d&content=MLIVE EVENT ccid=%d : [TRACE](PRE_CHANGE_BITRATE) new_bitrate=%d bitrate" +
                            "=%d ratio=%f waitSend=%d",
                    Constants.DEV_MODE?HttpUtils.fixedIpUrl("http://192.168.229.163:18899"):"http://stats.example/query",
                    System.currentTimeMillis(), userConfig != null ? userConfig.mCCid : 0,
                    mCurBitrate,mTargetBitrate,mRatio,waitSend), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the backlog grew by more than incCongestLimit times the current bitrate, -1
     * when it fell by more than decCongestLimit times it, and 0 otherwise.
     */
    private int getPolicyCnt(long now, long pre) {
        int ret = 0;
        if(now - pre > mConfig.incCongestLimit * mCurBitrate) {
            ret = 1;
        } else if(now - pre < -1.0f * mConfig.decCongestLimit * mCurBitrate) {
            ret = -1;
        }

        return ret;
    }
}
