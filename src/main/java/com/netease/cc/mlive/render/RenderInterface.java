package com.netease.cc.mlive.render;

import com.netease.cc.mlive.render.filter.MLiveCCFilterType;

/**
 * 滤镜效果接口：推流画面与本地预览各有一套滤镜
 */
public interface RenderInterface {
    //设置推流画面的滤镜
    void setVideoEffect(MLiveCCFilterType eFilterType, int nColorId, int nDelta);

    //设置本地预览的滤镜
    void setPreviewEffect(MLiveCCFilterType eFilterType, int nColorId, int nDelta);
}
