/*
 * Callback and accessor set handed to engine internals: they report events through two onEvent
 * overloads, the second carrying two extra int parameters, pass the EGL context when a stream is
 * prepared, and pull shared state such as the render rectangle manager, current LiveItem, user
 * config, capture mode, camera mode, cover helper and file root, plus stream and frame-drop
 * checks.
 */
package com.netease.cc.mlive.ccliveengine;

import android.opengl.EGLContext;

import com.netease.cc.mlive.CCLiveConstants;
import com.netease.cc.mlive.camera.CameraMode;
import com.netease.cc.mlive.cover.CoverHelper;
import com.netease.cc.mlive.render.RenderRectMgr;
import com.netease.cc.mlive.utils.UserConfig;

public interface InnerCCEngineListener {
    /**
     * 返回事件
     *
     * @param what      what
     * @param data      data
     */
    void onEvent(int what,  Object data);
    void onEvent(int what, int param1, int param2,  Object data);
    /**
     * 准备推流
     *
     * @param eglContext      OpenGLES参数
     */
    void onPrepareStream(EGLContext eglContext);
    /**
     * 获取渲染相关类
     *
     */
    RenderRectMgr getRenderRectMgr();

    /**
     * 获取当前live会话
     */
     LiveItem getLiveItem();

    /**
     * 获取user配置
     */
    UserConfig getUserConfig();

    /**
     * 获取直播模式
     */
    CCLiveConstants.CAPTURE_MODE getLiveMode();

    boolean isStream();

    // 获取根目录的路径
    String getFileRootDir();

    // 计算是否丢帧
    boolean checkDropFrame();


    CameraMode getCameraMode();

    CoverHelper getCoverHelper();
}
