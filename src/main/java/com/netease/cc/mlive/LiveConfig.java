/*
 * Holds the settings for one live stream: capture input size and dpi, output size, frame rate and
 * bitrate, orientation, identity fields, push URL, screen-capture projection and the main-stream
 * render rect. Instances are created only through Builder. The private constructor copies the
 * builder's plain fields, then parseLiveQuality turns the chosen quality level into output size,
 * fps and vbr, overriding anything given through withVideoInfo unless the level is LOW. copy
 * overwrites fields from another config, and the setters change size, fps, vbr and orientation
 * afterwards.
 */
package com.netease.cc.mlive;

import android.media.projection.MediaProjection;

public class LiveConfig {
    private int fps = 0;
    private int vbr = 0;
    private int inputWidth = 0;
    private int inputHeight = 0;
    private int screenDpi = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int orientation = 0;
    private long uid = 0;
    private String urs = "";
    private String token = "";
    private String pushUrl = "";
    private String src = "";
    /**
     * Quality level read by parseLiveQuality. It defaults to HIGH, so a config built without
     * withLiveQuality gets the HIGH preset.
     */
    private int videoQuality = CCLiveEngine.CCV_VIDEO_QUALITY_HIGH;
    private MediaProjection mediaProjection;
    /**
     * Replaced by a main-type rect in the constructor, so every built config has a non-null rect.
     */
    private RenderRect mainStreamRenderRect = null;
    private boolean matchVideoSizeWithScreen = true;

    /**
     * Copies field by field from b; a null b leaves this object unchanged. The render rect is
     * filled in place through RenderRect.copy instead of sharing b's rect object.
     */
    public void copy(LiveConfig b) {
        if (b != null) {
            fps = b.fps;
            vbr = b.vbr;
            inputWidth = b.inputWidth;
            inputHeight = b.inputHeight;
            screenDpi = b.screenDpi;
            videoWidth = b.videoWidth;
            videoHeight = b.videoHeight;
            orientation = b.orientation;
            token = b.token;
            pushUrl = b.pushUrl;
            mediaProjection = b.mediaProjection;
            uid = b.uid;
            urs = b.urs;
            src = b.src;
            matchVideoSizeWithScreen = b.matchVideoSizeWithScreen;
            mainStreamRenderRect.copy(b.mainStreamRenderRect);
        }
    }

    public int getFps() {
        return fps;
    }

    public int getVbr() {
        return vbr;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getInputWidth() {
        return inputWidth;
    }

    public int getInputHeight() {
        return inputHeight;
    }

    public int getScreenDpi() {
        return screenDpi;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setVbr(int vbr) {
        this.vbr = vbr;
    }

    public void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
    }

    /**
     * Also records the screen dpi, which the two-argument form leaves as it was.
     */
    public void setInputSize(int width, int height, int dpi) {
        this.inputWidth = width;
        this.inputHeight = height;
        screenDpi = dpi;
    }

    public void setOrientation(int direction) {
        this.orientation = direction;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getToken() {
        return token;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public long getUid() {
        return uid;
    }

    public String getUrs() {
        return urs;
    }

    public final MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public String getSrc() {
        return src;
    }

    public boolean isMatchVideoSizeWithScreen() {
        return matchVideoSizeWithScreen;
    }

    public RenderRect getMainStreamRenderRect() {
        return mainStreamRenderRect;
    }

    /**
     * Collects settings through chained with* calls. Every field starts at zero, an empty string
     * or null, except the quality level (HIGH) and screen matching (true).
     */
    public static final class Builder {
        private int fps = 0;
        private int vbr = 0;
        private int inputWidth = 0;
        private int inputHeight = 0;
        private int dpi = 0;
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int orientation = 0;
        private String token = "";
        private String pushUrl = "";
        private MediaProjection mediaProjection;
        private long uid = 0;
        private String urs = "";
        private String src = "";
        private int videoQuality = CCLiveEngine.CCV_VIDEO_QUALITY_HIGH;
        private RenderRect mainRenderRect = null;
        private boolean matchVideoSizeWithScreen = true;

        public Builder withFps(int val) {
            fps = val;
            return this;
        }

        public Builder withVbr(int val) {
            vbr = val;
            return this;
        }

        public Builder withInputSize(int width, int height) {
            this.inputWidth = width;
            this.inputHeight = height;
            return this;
        }

        public Builder withInputSize(int width, int height, int dpi) {
            this.inputWidth = width;
            this.inputHeight = height;
            this.dpi = dpi;
            return this;
        }

        /**
         * The size, fps and vbr given here survive into the built config only when the quality
         * level is LOW; every other level replaces them with its preset. This also overwrites any
         * earlier withFps or withVbr value.
         */
        public Builder withVideoInfo(int width, int height, int fps, int vbr) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.fps = fps;
            this.vbr = vbr;
            return this;
        }

        public Builder withOrientation(int direction) {
            orientation = direction;
            return this;
        }

        public Builder withToken(String t) {
            token = t;
            return this;
        }

        /**
         * Only pushUrl is stored; streamMode is accepted but not kept.
         */
        public Builder withStreamMode(CCLiveConstants.URL_TYPE streamMode, String pushUrl) {
            this.pushUrl = pushUrl;
            return this;
        }

        /**
         * Accepts the stream mode and stores nothing.
         */
        public Builder withStreamMode(CCLiveConstants.URL_TYPE streamMode) {
            return this;
        }

        public Builder withMediaProjection(MediaProjection projection) {
            mediaProjection = projection;
            return this;
        }

        /**
         * Parses the string as a decimal long. A null string, a non-numeric string or one out of
         * long range prints the trace and sets uid to 0. For example, "12345" gives 12345 and
         * "abc" gives 0.
         */
        public Builder withUid(String val) {
            try {
                uid = Long.valueOf(val);
            }
            catch(Exception e) {
                e.printStackTrace();
                uid = 0;
            }
            return this;
        }

        public Builder withUid(long val) {
            uid = val;
            return this;
        }

        public Builder withSrc(String val) {
            src = val;
            return this;
        }

        public Builder withUrs(String val) {
            urs = val;
            return this;
        }

        public Builder withLiveQuality(int quality) {
            videoQuality = quality;
            return this;
        }

        public Builder withMainRenderRect(RenderRect rect) {
            mainRenderRect = rect;
            return this;
        }

        public Builder matchVideoRatioWithScreen(boolean bSet) {
            matchVideoSizeWithScreen = bSet;
            return this;
        }

        public LiveConfig build() {
            return new LiveConfig(this);
        }
    }

    /**
     * Orientation is assigned before parseLiveQuality runs because every preset except LOW picks
     * width and height from it.
     */
    private LiveConfig(Builder builder) {
        orientation = builder.orientation;
        token = builder.token;
        pushUrl = builder.pushUrl;
        mediaProjection = builder.mediaProjection;
        uid = builder.uid;
        urs = builder.urs;
        src = builder.src;
        videoQuality = builder.videoQuality;
        matchVideoSizeWithScreen = builder.matchVideoSizeWithScreen;
        inputWidth = builder.inputWidth;
        inputHeight = builder.inputHeight;
        screenDpi = builder.dpi;
        parseLiveQuality(builder);
        // A new main-type rect is created and the builder's rect is copied into it, so the field
        // never holds the caller's RenderRect object itself.
        if (null == mainStreamRenderRect) {
            mainStreamRenderRect = new RenderRect.Builder()
                    .withType(RenderRect.RECT_TYPE_MAIN).build();
        }
        mainStreamRenderRect.copy(builder.mainRenderRect);
    }

    /**
     * Worked example: HIGH in landscape gives 720x640 at 20 fps and 1200 vbr, and in portrait
     * 640x720. NORMAL in landscape gives 640x480 at 15 fps and 800 vbr. Any orientation other than
     * CCV_LIVE_ORIENTATION_LANDSCAPE takes the portrait size.
     */
    private void parseLiveQuality(Builder builder) {
        switch (videoQuality) {
        case CCLiveEngine.CCV_VIDEO_QUALITY_LOW:
            // LOW is the only level that keeps the builder's values; if withVideoInfo, withFps and
            // withVbr were never called, these stay 0.
            fps = builder.fps;
            vbr = builder.vbr;
            videoWidth = builder.videoWidth;
            videoHeight = builder.videoHeight;
            break;
            case CCLiveEngine.CCV_VIDEO_QUALITY_NORMAL:
                fps = 15;
                vbr = 800;
                videoWidth = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?640:480;
                videoHeight = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?480:640;
            break;
            case CCLiveEngine.CCV_VIDEO_QUALITY_HIGH:
                fps = 20;
                vbr = 1200;
                videoWidth = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?720:640;
                videoHeight = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?640:720;
                break;
            case CCLiveEngine.CCV_VIDEO_QUALITY_SUPER_HIGH:
                fps = 25;
                vbr = 1500;
                videoWidth = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?960:720;
                videoHeight = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?720:960;
                break;
            case CCLiveConstants.LIVE_QUALITY_ULTRA:
                fps = 30;
                vbr = 2000;
                videoWidth = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?1280:1080;
                videoHeight = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?1080:1280;
                break;
            case CCLiveConstants.LIVE_QUALITY_LAN:
                fps = 30;
                vbr = 4000;
                videoWidth = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?1280:720;
                videoHeight = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?720:1280;
                break;
            // An unrecognised level gets the HIGH preset values, but videoQuality keeps the
            // unrecognised number.
            default:
                fps = 20;
                vbr = 1200;
                videoWidth = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?720:640;
                videoHeight = orientation == CCLiveConstants.CCV_LIVE_ORIENTATION_LANDSCAPE?640:720;
                break;
        }
    }

    @Override
    public String toString() {
        // Log description of the config; token and videoQuality are not part of it.
        return "inputW(" + inputWidth + ") inputH(" + inputHeight + ") inputDpi(" + screenDpi + ") "
                +
               " videoConfig: w(" + videoWidth + ") h:(" + videoHeight + ") fps(" + fps + ") vbr(" + vbr +
               ") orientation(" + orientation + ")" +
               " matchVideoSizeWithScreen(" + matchVideoSizeWithScreen + ")" +
               " uid(" + uid + ") urs(" + urs + ") src(" + src + ") pushurl(" + pushUrl + ")";
    }
}
