package com.netease.cc.mlive.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.netease.cc.mlive.config.EncoderConfig;
import com.netease.cc.mlive.utils.Constants;
import com.netease.cc.mlive.utils.HttpUtils;
import com.netease.cc.mlive.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class wraps up the core components used for surface-input video encoding.
 * <p>
 * Once created, frames are fed to the input surface, and encoded output is drained
 * with drainEncoder() and passed to the listener.
 */
public class VideoEncoderCore {
    private TextureEncoderListener mEncoderListener;
    private static final boolean VERBOSE = false;
    private static final String MIME_TYPE = "video/avc";

    private Surface mInputSurface;
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private byte[] mInfo = null;
    private byte[] mOutData = null;
    private boolean mbRecording = false;
    private boolean mbError = false;
    private long mLastFrameTime = 0;
    private long lastStatTime = 0;//ms
    private int lastFrameCount = 0;
    private int frameCount = 0;
    private long lastEnqueueVideoFrameTime = 0; ///< Used to control the frequency of printing logs.
    /*
     * 编码耗时统计
     * */
    private HashMap<Long, Long> mMapEncodeTime = new HashMap<>();
    private int mEncodeFrameCnt = 0;
    private long mEncodeTimeSum = 0;
    private long mEncodeTimeMax = 0;
    private long mLastUpdateEncodeTime = 0;
    private boolean mCanStaticsEncodeTime = false;
    /** ms timestamp of the last frame submitted, kept increasing. */
    private long mLastTimestamp = 0;

    /**
     * Configures encoder state, and prepares the input Surface.
     */
    public VideoEncoderCore(int width, int height, int fps, int vbr,TextureEncoderListener listener) throws Exception {
        LogUtil.LOGI("CCVideo", "[Create MediaCodec] width(" + width + ") height(" + height + ") fps(" + fps + ") vbr(" + vbr + ")");
        mEncoderListener = listener;
        mBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // vbr goes straight into KEY_BIT_RATE, which MediaCodec reads as bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, vbr);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, EncoderConfig.IFRAME_INTERVAL);
        // VBR mode is requested only on Lollipop or later, and only when the listener asks for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mEncoderListener != null && mEncoderListener.useVbrMode()) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }
        LogUtil.LOGD("format: " + format);
        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input.
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created between configure() and start().
        mInputSurface = mEncoder.createInputSurface();
        // Set before start so drainEncoder can take output as soon as the codec produces it.
        mbRecording = true;
        LogUtil.LOGI("MediaCodec start time");
        mEncoder.start();
    }

    public void stop() {
        // Only ends the drain loop. The codec keeps running until release().
        mbRecording = false;
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Releases encoder resources.
     */
    public void release() {
        if (mEncoder != null) {
            LogUtil.LOGI("[Release MediaCodec]");
            mbRecording = false;
            try {
                // stop() before release(). An IllegalStateException from a codec that has already
                // failed is swallowed, the codec is still released and mEncoder cleared, so
                // repeated calls do nothing.
                mEncoder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mEncoder.release();
            mEncoder = null;
        }
    }

    /**
     * Extracts all pending data from the encoder.
     *
     * <p>If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we only send EOS to the encoder.
     *
     * @return 0 on success, -1 if the encoder is in an illegal state
     */
    public int drainEncoder(boolean endOfStream) {
        try {
            if (endOfStream) {
                LogUtil.LOGD("signalEndOfInputStream");
                mEncoder.signalEndOfInputStream();
            } else {
                ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();

                // Waits up to 10 ms for the first buffer. Later dequeues use a zero timeout, so
                // the loop drains only what is already ready.
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
                // Negative status values, meaning try again or format or buffer changes, end the
                // loop.
                while (mbRecording && encoderStatus >= 0) {
                    if (mBufferInfo.size <= 0) {
                        LogUtil.LOGE("[[mBufferInfo.size]] " + mBufferInfo.size);
                    }

                    ByteBuffer encodedData = outputBuffers[encoderStatus];
                    // The buffer is reused and only grown, so it can be longer than the frame.
                    // Consumers must use the length argument.
                    if (mOutData == null || mOutData.length < mBufferInfo.size) {
                        mOutData = new byte[mBufferInfo.size];
                        LogUtil.LOGE("new alloc out data");
                    }
                    encodedData.get(mOutData, 0, mBufferInfo.size);

                    // A null mInfo means no data starting with the 4-byte value 1 has been stored
                    // yet. Until that happens, other output is discarded.
                    if (mInfo != null) {
                        frameCount++;
                        long now = System.currentTimeMillis();
                        if (lastStatTime == 0) {
                            lastStatTime =now;
                            lastFrameCount = 0;
                        }

                        // frameCount is never reset, so lastFrameCount holds the running total
                        // sampled at most once per second.
                        if (now - lastStatTime > 1000) {
                            lastFrameCount = frameCount;
                            lastStatTime = now;
                        }

                        if (mLastFrameTime == 0) {
                            LogUtil.LOGE("MediaCodec first frame output time");
                        }

                        mLastFrameTime = now;

                        // Limits this log to once every 5 seconds.
                        if (now - lastEnqueueVideoFrameTime > 5000) {
                            LogUtil.LOGI("MediaCode OutputFrame");
                            lastEnqueueVideoFrameTime = now;
                        }
                        calEncodeTimeCost(mBufferInfo.presentationTimeUs);
                        // For example, presentationTimeUs 33366 becomes timestamp 33.
                        mEncoderListener.onFrameNew(mOutData, mBufferInfo.size, mBufferInfo.presentationTimeUs / 1000);
                    } else {
                        ByteBuffer buffer = ByteBuffer.wrap(mOutData);
                        int pre = buffer.getInt();
                        if (pre == 0x00000001) {
                            if (mLastFrameTime == 0) {
                                LogUtil.LOGI("MediaCodec output first frame time");
                            }
                            mLastFrameTime = System.currentTimeMillis();
                            // Only the mBufferInfo.size bytes of this buffer are the codec
                            // config; the reused mOutData can be longer.
                            if (mInfo == null || mInfo.length != mBufferInfo.size)
                                mInfo = new byte[mBufferInfo.size];
                            System.arraycopy(mOutData, 0, mInfo, 0, mBufferInfo.size);
                            LogUtil.LOGD("sending spspps length " + mInfo.length);
                            mEncoderListener.onFrameNew(mInfo, mInfo.length, -1);
                        }
                    }
                    // Every dequeued buffer must be handed back, or the codec runs out of output
                    // buffers.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                    encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);

                }

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // The error flag is never cleared. Callers check inErrorState().
            mbError = true;
            return -1;
        }

        return 0;
    }

    public boolean inErrorState() {
        return mbError;
    }

    /**
     * Takes the encoded output, then sets the bitrate that bitrateMgr advises for the bytes still
     * waiting to be sent.
     *
     * @return false when the encoder is in its error state
     */
    public boolean drainAndCheckBitrate(BitrateMgr bitrateMgr, TextureEncoderListener listener) {
        drainEncoder(false);
        if (inErrorState()) {
            return false;
        }
        int vbr = bitrateMgr.checkBitrate(listener.getWaitSend());
        if (vbr > 0) {
            updateVbr(vbr);
        }
        return true;
    }

    /**
     * Sends the frame drawn on the input surface's window surface, stamped timestampMs (ms since
     * the audio start), or 1 ms after the last frame when it would not be later.
     */
    public void submitFrame(EglCore eglCore, EGLSurface windowSurface, long timestampMs) {
        long timestamp = timestampMs <= mLastTimestamp ? mLastTimestamp + 1 : timestampMs;
        mLastTimestamp = timestamp;
        eglCore.setPresentationTime(windowSurface, timestamp * 1000000L);
        setEncodeStartTime(timestamp * 1000L);
        eglCore.swapBuffers(windowSurface);
    }

    public void setEncodeStartTime(long ts) {
        if (mCanStaticsEncodeTime) {
            // The key must use the same microsecond timebase as presentationTimeUs, so that
            // calEncodeTimeCost can find the entry.
            mMapEncodeTime.put(ts, System.currentTimeMillis());
        }
    }

    public void updateVbr(int newVbr) {
        // PARAMETER_KEY_VIDEO_BITRATE requires KitKat. Older devices keep the starting bitrate and
        // send no report.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newVbr);
            mEncoder.setParameters(params);
            Log.e("[bitrate]", "update vbr:"+newVbr);
            reportChangeBitrate(newVbr);
        }
    }

    private void reportChangeBitrate(int newbitrate) {
        try {
            HttpUtils.httpGet(String.format(Locale.US, "%s?type=video&t=%d&content=MLIVE EVENT ccid=%d : [TRACE](CHANGE_BITRATE) new_bitrate=%d",
                    Constants.DEV_MODE?HttpUtils.fixedIpUrl("http://192.168.229.163:18899"):"http://stats.example/query", System.currentTimeMillis(), mEncoderListener.getUserInfo() != null ? mEncoderListener.getUserInfo().mCCid : 0,
                    newbitrate), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void calEncodeTimeCost(long ts) {
        if (!mCanStaticsEncodeTime) {
            return;
        }

        // Only frames that were stamped by setEncodeStartTime are counted.
        if (mMapEncodeTime.containsKey(ts)) {
            long now = System.currentTimeMillis();
            if (mLastUpdateEncodeTime == 0) {
                mLastUpdateEncodeTime = now;
            }
            long cost = System.currentTimeMillis() - mMapEncodeTime.get(ts);
            if (cost > mEncodeTimeMax) {
                mEncodeTimeMax = cost;
            }
            mEncodeFrameCnt++;
            mEncodeTimeSum += cost;
            mMapEncodeTime.remove(ts);

            // Reports at most once every 15 seconds, then resets. For example, 450 ms over 30
            // frames gives an average of 15.
            if (now - mLastUpdateEncodeTime > 15000) {
                mLastUpdateEncodeTime = now;
                if (mEncodeFrameCnt > 0) {
                    long avg = mEncodeTimeSum / mEncodeFrameCnt;
                    if (mEncoderListener != null) {
                        mEncoderListener.updateEncodeLatency(avg, mEncodeTimeMax);
                    }
                    mEncodeTimeMax = 0;
                    mEncodeFrameCnt = 0;
                    mEncodeTimeSum = 0;
                }
            }
        }
    }

    void enableStaticsEncodeTime(boolean enable) {
        mCanStaticsEncodeTime = enable;
    }
}
