package com.netease.cc.mlive.opengl;

/**
 * Vertex and texture coordinate tables for a quad drawn as a triangle strip: bottom-left,
 * bottom-right, top-left, top-right.
 */
public class TextureRotationUtil {
    // 全屏顶点坐标
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Shows a texture whose first row is the image top (a bitmap, an FBO of this SDK) upright on
     * a surface.
     */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    // 从左下角开始、自下而上的顶点，RenderRect 的基准顶点
    public static final float[] VERTEXT_LEFT_BOTTOM_Z_REVERSE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Maps a texture onto the quad point for point, so an FBO drawn into another FBO keeps its
     * orientation. RenderRect's base texture coordinates.
     */
    public static final float[] CAMERA_TEXTURE_NORMAL = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Returns a new array: the table of the rotation, then x (flipHorizontal) and y (flipVertical)
     * mirrored in texture space.
     */
    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] table;
        switch (rotation) {
            case ROTATION_90:
                table = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                table = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                table = TEXTURE_ROTATED_270;
                break;
            default:
                table = TEXTURE_NO_ROTATION;
                break;
        }
        float[] coords = table.clone();
        for (int i = 0; i < coords.length; i++) {
            if ((i % 2 == 0) ? flipHorizontal : flipVertical) {
                coords[i] = 1.0f - coords[i];
            }
        }
        return coords;
    }
}
