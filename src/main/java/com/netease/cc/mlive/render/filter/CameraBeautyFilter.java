/*
 * Applies a one-pass skin-beautifying effect to camera frames. The beauty shader blurs each pixel
 * with a 12-tap kernel and pulls out a high-pass green detail value. It then blends smoothing,
 * gamma, screen, lighten and saturation steps, weighted by luminance. The setters store four
 * parameters in fields, and setBeautyParam and setInteger turn them into the params vec4 and the
 * disableBeauty flag; restore replays them. Until onInputSizeChanged runs, the sample offsets stay
 * zero and every blur tap reads the centre pixel; runPendingOnDrawTasks uploads those offsets
 * together with the luminance exponent.
 */
package com.netease.cc.mlive.render.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.netease.cc.mlive.opengl.CCVImageFBO;
import com.netease.cc.mlive.opengl.OpenGlUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class CameraBeautyFilter extends GPUImageFilter {

    /**
     * Location of arrSingleStepOffset[0] in the beauty program; runPendingOnDrawTasks uploads all
     * 12 vec2 offsets starting here.
     */
    int singleStepOffsetLocation;

    /** 磨皮参数 */
    private float mParam0;

    /** 美白参数 */
    private float mParam1;

    /** 锐化参数 */
    private float mParam2;

    /** 色彩饱和度 */
    private float mParam3;

    /**
     * Last level passed to setBeautyLevel. restore uses only this to decide whether beauty stays
     * disabled, and the setSkin* setters never change it.
     */
    private int mLevel;

    private int mParamsLocation;

    private int mDisableBeautyLocation;

    /**
     * Location of the exponent applied to pixel luminance in the shader; a higher exponent shrinks
     * the blend weight alpha for mid-tones.
     */
    private int u_smoothSecondParam;

    private int u_hardLightTable;

    /**
     * Current luminance exponent. setBeautyParam resets it to 0.8, and only setBeautyLevel sets
     * other values. Example: luminance 0.5 gives alpha ≈ 0.574 at 0.8 but ≈ 0.467 at 1.1.
     */
    private float fSmoothSecondParam = .8f;

    /**
     * Hardlight curve sampled at 256 evenly spaced inputs, filled in onInit.
     */
    float[] arrHardLight = new float[256];

    private FloatBuffer fbHardLight = FloatBuffer.allocate(256);

    /**
     * Handle of the separate blur program; it is 0 until onInit links it, and onDestroy deletes
     * it.
     */
    private int gaussianFilterProgram = 0;
    int gaussianFilterPositionAttribute, gaussianFilterTextureCoordinateAttribute;
    int gaussianFilterInputTextureUniform;
    private int mGaussianTextureLocation;

    private CCVImageFBO gaussianFBO = new CCVImageFBO();

    /**
     * Twelve (x, y) offset pairs in texture-coordinate units, written by setTexelSize and copied
     * into the FloatBuffer below for glUniform2fv.
     */
    private float[] arrSamplerStepOffset = new float[24];
    private FloatBuffer fbArrSamplerStepOffset = FloatBuffer.allocate(24);

    /**
     * Weights the centre by 22, eight ring taps at (±5,±8) and (±8,±5) by 1 and four diagonal taps
     * at (±4,±4) by 2, so 22+8+8 = 38 is the divisor. hardlight maps x to 2x² five times below 0.5
     * and uses the mirror 1−f(1−x) above it: 0.5 stays fixed, 0.4 falls to about 0.0004 and 0.6
     * rises to about 0.9996. params.r caps smoothing (scaled by 0.1), params.b is a gamma
     * exponent, params.a the saturation mix and params.g a final colour multiplier.
     */
    private static final String BEAUTY_FRAGMENT_SHADER_HIGH = "" + "precision highp float;\n" +
            "uniform vec2 arrSingleStepOffset[12];\n" +
            "uniform sampler2D inputImageTexture;\n" + "uniform sampler2D gussianImageTexture;\n" +
            "uniform highp vec4 params;\n" + "uniform highp float u_smoothSecondParam;\n" + // .8f

            "varying highp vec2 textureCoordinate;\n" + "const highp vec3 W = vec3(0.299,0.587,0.114);\n" +
            "const mat3 saturateMatrix = mat3(\n" + "1.1102,-0.0598,-0.061,\n" + // 色彩饱和度矩阵
            "-0.0774,1.0826,-0.1186,\n" + "-0.0228,-0.0228,1.1772);\n" + "uniform int disableBeauty;\n" +
            "float hardlight(float color)\n" + "{\n" + "if(color<=0.5)\n" + "{\n" + "color = color*color*2.0;\n" +
            "color = color*color*2.0;\n" + "color = color*color*2.0;\n" + "color = color*color*2.0;\n" +
            "color = color*color*2.0;\n" + "}\n" + "else\n" + "{\n" + "color = 1.0-color;\n" +
            "color = 1.0 - (color*color)*2.0;\n" + "color = 1.0-color;\n" + "color = 1.0 - (color*color)*2.0;\n" +
            "color = 1.0-color;\n" + "color = 1.0 - (color*color)*2.0;\n" + "color = 1.0-color;\n" +
            "color = 1.0 - (color*color)*2.0;\n" + "color = 1.0-color;\n" + "color = 1.0 - (color*color)*2.0;\n" +
            "}\n" + "return color;\n" + "}\n" + "void main(){\n" + "if(disableBeauty == 1){\n" +
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" + "return;\n" + "}\n" +

            "vec4 sampleColor = texture2D(inputImageTexture, textureCoordinate) * 22.0;\n" +
            "vec2 vSampleCoord = textureCoordinate + arrSingleStepOffset[0];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[1];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[2];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[3];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[4];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[5];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[6];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[7];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[8];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord)*2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[9];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord)*2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[10];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord)*2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[11];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord)*2.0;\n" +

            "sampleColor = sampleColor / 38.0;\n" +

            // 和原图像每个颜色计算得到高反差保留图的G通道
            "vec3 centralColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "float highpassG = centralColor.g - sampleColor.g + 0.5;\n" + "highpassG = clamp(highpassG, 0.0, 1.0);\n" +
            "highpassG = hardlight(highpassG);\n" +

            "float alpha = dot(centralColor, W);\n" + "alpha = pow(alpha, u_smoothSecondParam);\n" +

            "float fSmooth = min(alpha, params.r)*0.1;\n" +
            "vec3 smoothColor = centralColor*(1.0-fSmooth) + (centralColor-vec3(highpassG-0.5)) * fSmooth;\n" +

            // 提高亮度
            "smoothColor = clamp(pow(smoothColor, vec3(params.b)), vec3(0.0), vec3(1.0));\n" +

            // 滤色
            "vec3 lvse = vec3(1.0)-(vec3(1.0)-smoothColor)*(vec3(1.0)-smoothColor);\n" +

            // 变亮
            "vec3 bianliang = max(smoothColor, centralColor);\n" +

            "gl_FragColor.rgb = mix(centralColor, lvse, alpha);\n" + "gl_FragColor.rgb = mix(gl_FragColor.rgb, bianliang, alpha);\n" +

            // 饱和度
            "vec3 satcolor = gl_FragColor.rgb * saturateMatrix;\n" +
            "gl_FragColor.rgb = mix(gl_FragColor.rgb, satcolor, params.a);\n" +

            "gl_FragColor *= params.g;\n" + "gl_FragColor.a = 1.0;\n" +

            "}";

    /**
     * Weights the centre by 22, the first 12 offsets by 1 and the last 8 by 2, so the weights
     * total 22+12+16 = 50, matching the divisor; it reads 20 offset entries.
     */
    private static final String GAUSSIAN_FRAGMENT_SHADER = "" + "precision highp float;\n" + "varying highp vec2 textureCoordinate;\n" +
            "uniform vec2 arrSingleStepOffset[20];\n" + "uniform sampler2D inputImageTexture;\n" + "void main()\n" +
            "{\n" + "vec4 sampleColor = texture2D(inputImageTexture, textureCoordinate) * 22.0;\n" +
            "vec2 vSampleCoord = textureCoordinate + arrSingleStepOffset[0];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[1];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[2];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[3];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[4];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[5];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[6];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[7];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[8];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[9];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[10];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[11];\n" + "sampleColor += texture2D(inputImageTexture, vSampleCoord);" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[12];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[13];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[14];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[15];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[16];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[17];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[18];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;" +

            "vSampleCoord = textureCoordinate + arrSingleStepOffset[19];\n" +
            "sampleColor += texture2D(inputImageTexture, vSampleCoord) * 2.0;\n" +

            "gl_FragColor = sampleColor / 50.0;\n" + "}\n";

    public CameraBeautyFilter() {
        // The vertex shader passes position and texture coordinates through unchanged, so all the
        // effect work happens in the beauty fragment shader.
        super(" attribute vec4 position;\n attribute vec2 inputTextureCoordinate;\n varying vec2 textureCoordinate;\n void main()\n {\n     gl_Position = position;\n     textureCoordinate = inputTextureCoordinate;\n }\n",
                BEAUTY_FRAGMENT_SHADER_HIGH);
        setOutputFilterBuffer();
    }

    @Override
    protected void onInit() {
        // super.onInit runs first so getProgram returns the linked beauty program that the lookups
        // below query.
        super.onInit();
        u_smoothSecondParam = GLES20.glGetUniformLocation(getProgram(), "u_smoothSecondParam");
        mParamsLocation = GLES20.glGetUniformLocation(getProgram(), "params");
        mDisableBeautyLocation = GLES20.glGetUniformLocation(getProgram(), "disableBeauty");
        mGaussianTextureLocation = GLES20.glGetUniformLocation(getProgram(), "gussianImageTexture");
        u_hardLightTable = GLES20.glGetUniformLocation(getProgram(), "arrHardLight[0]");

        // 预先计算强光查找表（与着色器中的 hardlight 相同）
        for (int i = 0; i < 256; i++) {
            // Maps indices 0..255 onto 0..1, so entry 102 holds hardlight(0.4) ≈ 0.0004, and entry
            // 128 (0.502) takes the upper branch.
            float color = i / 255.0f;
            {
                // The same two branches as the shader's hardlight, computed in float arithmetic.
                if (color <= 0.5) {
                    color = color * color * 2.0f;
                    color = color * color * 2.0f;
                    color = color * color * 2.0f;
                    color = color * color * 2.0f;
                    color = color * color * 2.0f;
                } else {
                    color = 1.0f - color;
                    color = 1.0f - color * color * 2.0f;
                    color = 1.0f - color;
                    color = 1.0f - color * color * 2.0f;
                    color = 1.0f - color;
                    color = 1.0f - color * color * 2.0f;
                    color = 1.0f - color;
                    color = 1.0f - color * color * 2.0f;
                    color = 1.0f - color;
                    color = 1.0f - color * color * 2.0f;
                }
                arrHardLight[i] = color;

                fbHardLight.put(i, 1.0f);
            }
        }

        // Links the 20-tap blur program from the same pass-through vertex shader; its attribute
        // and sampler locations are kept in the gaussianFilter fields.
        gaussianFilterProgram = OpenGlUtils.loadProgram(" attribute vec4 position;\n attribute vec2 inputTextureCoordinate;\n varying vec2 textureCoordinate;\n void main()\n {\n     gl_Position = position;\n     textureCoordinate = inputTextureCoordinate;\n }\n",
                GAUSSIAN_FRAGMENT_SHADER);

        gaussianFilterPositionAttribute = GLES20.glGetAttribLocation(gaussianFilterProgram, "position");
        gaussianFilterTextureCoordinateAttribute = GLES20.glGetAttribLocation(gaussianFilterProgram, "inputTextureCoordinate");
        gaussianFilterInputTextureUniform = GLES20.glGetUniformLocation(gaussianFilterProgram, "inputImageTexture");
        // Queried on the beauty program, not the blur program, because runPendingOnDrawTasks
        // uploads the offsets to the beauty shader.
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "arrSingleStepOffset[0]");
    }

    @Override
    protected void onDestroy() {
        // Releases the extra framebuffer and the blur program before super.onDestroy tears down
        // the beauty program.
        gaussianFBO.Clear();
        gaussianFBO = null;
        GLES20.glDeleteProgram(gaussianFilterProgram);
        super.onDestroy();
    }

    private void setTexelSize(final float w, final float h) {
        // 2/w is two texels in texture coordinates, so a multiplier of 5 means 10 texels. Width
        // 720 gives ≈0.00278 per step, so the first x entry is ≈0.0139. A zero width or height
        // gives infinite offsets, because float division does not throw.
        PointF data = new PointF(2.0f / w, 2.0f / h);
        arrSamplerStepOffset[0] = data.x * 5;
        arrSamplerStepOffset[1] = data.y * -8;

        arrSamplerStepOffset[2] = data.x * 5;
        arrSamplerStepOffset[3] = data.y * 8;

        arrSamplerStepOffset[4] = data.x * -5;
        arrSamplerStepOffset[5] = data.y * 8;

        arrSamplerStepOffset[6] = data.x * -5;
        arrSamplerStepOffset[7] = data.y * -8;

        arrSamplerStepOffset[8] = data.x * 8;
        arrSamplerStepOffset[9] = data.y * -5;

        arrSamplerStepOffset[10] = data.x * 8;
        arrSamplerStepOffset[11] = data.y * 5;

        arrSamplerStepOffset[12] = data.x * -8;
        arrSamplerStepOffset[13] = data.y * 5;

        arrSamplerStepOffset[14] = data.x * -8;
        arrSamplerStepOffset[15] = data.y * -5;

        arrSamplerStepOffset[16] = data.x * -4;
        arrSamplerStepOffset[17] = data.y * -4;

        arrSamplerStepOffset[18] = data.x * -4;
        arrSamplerStepOffset[19] = data.y * 4;

        arrSamplerStepOffset[20] = data.x * 4;
        arrSamplerStepOffset[21] = data.y * -4;

        arrSamplerStepOffset[22] = data.x * 4;
        arrSamplerStepOffset[23] = data.y * 4;

        ((Buffer) fbArrSamplerStepOffset).position(0);
        // After this bulk put the position stands at 24; runPendingOnDrawTasks rewinds it, since
        // glUniform2fv reads from the buffer's current position.
        fbArrSamplerStepOffset.put(arrSamplerStepOffset, 0, 24);
    }

    @Override
    public void onInputSizeChanged(int width, int height) {
        super.onInputSizeChanged(width, height);

        // The offsets are in texture-coordinate units, so they are rebuilt on every size change to
        // keep the blur radius fixed in pixels.
        setTexelSize(width, height);
    }

    @Override
    public void onPreDrawFrame(int textureId) {
        super.onPreDrawFrame(textureId);
    }

    @Override
    protected void runPendingOnDrawTasks() {
        // Runs the parent's tasks first, then sends the current exponent and offsets, so changes
        // to fSmoothSecondParam or setTexelSize take effect the next time this runs.
        super.runPendingOnDrawTasks();
        GLES20.glUniform1f(u_smoothSecondParam, fSmoothSecondParam);
        ((Buffer) fbArrSamplerStepOffset).position(0);
        // Count 12 means 12 vec2 values, i.e. 24 floats, matching arrSingleStepOffset[12] in the
        // shader.
        GLES20.glUniform2fv(singleStepOffsetLocation, 12, fbArrSamplerStepOffset);
    }

    /**
     * 设置美颜等级
     * @param level 0：关闭 1：微弱
     */
    public void setBeautyLevel(int level) {
        mLevel = level;
        // Zero or a negative level selects the shader's passthrough branch; the stored params are
        // kept so restore or a later level can resume them.
        if (level <= 0) {
            setInteger(mDisableBeautyLocation, 1);
        } else {
            setInteger(mDisableBeautyLocation, 0);
            float fSSP;
            // Levels above 5 fall to default, which keeps the previously stored params and uses
            // exponent 0.8.
            fSSP = .8f;
            // Levels 1–3 differ only in the exponent (1.1, 1.0, 0.9); a higher exponent lowers
            // alpha, so level 1 blends least. Levels 4 and 5 also raise mParam2 and mParam3.
            switch (level) {
                case 1:
                    fSSP = 1.1f;
                    mParam0 = 1.0f;
                    mParam1 = 0.5f;
                    mParam2 = 0.3f;
                    mParam3 = 0.0f;
                    break;

                case 2:
                    fSSP = 1.0f;
                    mParam0 = 1.0f;
                    mParam1 = 0.5f;
                    mParam2 = 0.3f;
                    mParam3 = 0.0f;
                    break;

                case 3:
                    fSSP = 0.9f;
                    mParam0 = 1.0f;
                    mParam1 = 0.5f;
                    mParam2 = 0.3f;
                    mParam3 = 0.0f;
                    break;

                case 4:
                    fSSP = 0.8f;
                    mParam0 = 0.95f;
                    mParam1 = 0.5f;
                    mParam2 = 0.6f;
                    mParam3 = 0.6f;
                    break;

                case 5:
                    fSSP = 0.8f;
                    mParam0 = 1.0f;
                    mParam1 = 0.5f;
                    mParam2 = 0.7f;
                    mParam3 = 0.7f;
                    break;

                default:
                    break;
            }
            // Order matters: setBeautyParam resets fSmoothSecondParam to 0.8, so the level's
            // exponent has to be assigned after it.
            setBeautyParam();
            fSmoothSecondParam = fSSP;
        }
    }

    /**
     * 设置磨皮程度
     * @param smooth 0：没有磨皮  1：极度磨皮
     */
    public void setSkinSmooth(float smooth) {
        // Values outside 0..1, including NaN, fail the check and are silently ignored. An accepted
        // value re-enables beauty without touching mLevel, so a later restore with mLevel ≤ 0
        // disables it again; setBeautyParam also resets the exponent to 0.8.
        if (smooth >= 0 && smooth <= 1) {
            setInteger(mDisableBeautyLocation, 0);
            mParam0 = smooth;
            setBeautyParam();
        }
    }

    /**
     * 设置美白程度
     * @param brightness 0：没有美白  1：最大美白
     */
    public void setSkinBrightness(float brightness) {
        // mParam1 becomes params.g = 1.1^(4b−2), which multiplies the final colour: 0 gives
        // ≈0.826, 0.5 gives 1.0 and 1 gives 1.21.
        if (brightness >= 0 && brightness <= 1) {
            setInteger(mDisableBeautyLocation, 0);
            mParam1 = brightness;
            setBeautyParam();
        }
    }

    /**
     * 设置锐化程度
     * @param white 0：没有锐化  1：最大锐化
     */
    public void setSkinWhite(float white) {
        // mParam2 becomes the gamma exponent 1−0.5w: 0 gives 1.0 (no change) and 1 gives 0.5,
        // which lifts mid values (0.25 becomes 0.5).
        if (white >= 0 && white <= 1) {
            setInteger(mDisableBeautyLocation, 0);
            mParam2 = white;
            setBeautyParam();
        }
    }

    /**
     * 设置饱和度
     * @param saturation 饱和度 0~1
     */
    public void setSkinSaturation(float saturation) {
        // params.a becomes 0.3×saturation, so at most 30% of the saturation-matrix colour is mixed
        // in.
        if (saturation >= 0 && saturation <= 1) {
            setInteger(mDisableBeautyLocation, 0);
            mParam3 = saturation;
            setBeautyParam();
        }
    }

    /**
     * 设置美颜默认效果
     */
    public void setSkinDefaultParameter() {
        // Same values that getSkinDefaultParameter returns; the resulting params vec4 is (1.0,
        // 1.0, 0.75, 0.0).
        mParam0 = 1.0f;
        mParam1 = 0.5f;
        mParam2 = 0.5f;
        mParam3 = 0.0f;
        setInteger(mDisableBeautyLocation, 0);
        setBeautyParam();
    }

    /**
     * 设置全部的美颜效果
     * @param smooth 磨皮程度 0：没有磨皮  1：极度磨皮
     * @param bright 美白程度 0：没有美白  1：最大美白
     * @param white 锐化程度 0：没有锐化  1：最大锐化
     * @param saturation 饱和度
     */
    public void setSkinParameter(float smooth, float bright, float white, float saturation) {
        // Unlike the single setters, there is no range check here; the values go straight into the
        // setBeautyParam formulas.
        mParam0 = smooth;
        mParam1 = bright;
        mParam2 = white;
        mParam3 = saturation;
        setInteger(mDisableBeautyLocation, 0);
        setBeautyParam();
    }

    /**
     * 获取美颜默认效果
     */
    public float[] getSkinDefaultParameter() {
        // Returns a new array on each call, so callers may modify it; it holds the same values as
        // setSkinDefaultParameter.
        return new float[]{1.0f, 0.5f, 0.5f, 0.0f};
    }

    private void setBeautyParam() {
        // Every params update resets the luminance exponent, discarding any level-specific value.
        fSmoothSecondParam = 0.8f;
        // Example: level 5 stores (1.0, 0.5, 0.7, 0.7), which maps to (1.0, 1.0, 0.65, 0.21).
        setFloatVec4(mParamsLocation, new float[] {
                mParam0,
                (float) Math.pow(1.1f, 4.0f * mParam1 - 2.0f),
                1.0f - 0.5f * mParam2,
                mParam3 * 0.3f
        });
    }

    /**
     * 恢复上一次保存的美颜参数
     */
    public void restore() {
        // Re-sends the flag and params from the stored fields with the same formulas as
        // setBeautyParam, but leaves fSmoothSecondParam unchanged.
        if (mLevel <= 0) {
            setInteger(mDisableBeautyLocation, 1);
        } else {
            setInteger(mDisableBeautyLocation, 0);
            setFloatVec4(mParamsLocation, new float[] {
                    mParam0,
                    (float) Math.pow(1.1f, 4.0f * mParam1 - 2.0f),
                    1.0f - 0.5f * mParam2,
                    mParam3 * 0.3f
            });
        }
    }
}
