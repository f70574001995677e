package com.netease.cc.mlive.render.filter;

/**
 * 滤镜类型
 */
public enum MLiveCCFilterType {
    /**
     * Inserting or reordering constants changes each ordinal().
     */
    NONE, // 无滤镜
    BEAUTY, // 美颜
    SUNSET, // sun_set 筛选
    NASHVILLE, // nashville 筛选
    NATURE, // nature 筛选
    SWEETY, // sweety 筛选
    VALENCIA, // valencia 筛选
    WALDEN, // walden 筛选
    COMBOL_BEAUTY_SUNSET, // 美颜+sun_set 筛选
    COMBOL_BEAUTY_NASHVILLE, // 美颜+nashville 筛选
    COMBOL_BEAUTY_NATURE, // 美颜+nature 筛选
    COMBOL_BEAUTY_SWEETY, // 美颜+sweety 筛选
    COMBOL_BEAUTY_VALENCIA, // 美颜+valencia 筛选
    COMBOL_BEAUTY_WALDEN, // 美颜+walden 筛选

}
