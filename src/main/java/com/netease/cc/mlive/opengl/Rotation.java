package com.netease.cc.mlive.opengl;

/**
 * Quarter turns of a texture; the order matters to Rotation.values()[degrees / 90].
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
