/*
 * Adds the filters for a type to a group: BEAUTY adds one CameraBeautyFilter, and other types add
 * nothing.
 */
package com.netease.cc.mlive.render.filter;

public class CCFilterFactory {

    public static void initFilters(GPUImageFilterGroup filterGroup, MLiveCCFilterType type) {
        switch (type) {
            case BEAUTY: {
                filterGroup.addFilter(new CameraBeautyFilter());
            }

        }
    }
}
