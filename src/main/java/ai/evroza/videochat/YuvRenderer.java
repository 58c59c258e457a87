/*
 * Draws a video frame as a textured quad with OpenGL ES 2.0, either from three one-byte-per-texel
 * Y, U and V plane textures or from a single texture the caller supplies. setupProgram must run
 * first with a current GL context: it picks the shader pair by ShaderType, looks up attribute and
 * uniform locations, builds the vertex quad, and resets the matrix and part of the crop state.
 * uploadPlanes then fills the plane textures, and drawFrame draws with the current mvpMatrix and
 * texture coordinates. fitCenter, alignBottom, alignTop and resetMatrix rewrite mvpMatrix to place
 * the quad, while the crop, shift and flip setters only store values that are read when texture
 * coordinates are rebuilt on the next draw.
 */
package ai.evroza.videochat;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalveno.video.newrender.VideoSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class YuvRenderer {

    /**
     * TYPE_STATE programs sample one texture through s_texture; every other type samples separate
     * Y, U and V planes.
     */
    public static enum ShaderType {
        TYPE_NORMAL,
        TYPE_SMOOTHER,
        TYPE_SMOOTHER_LOWER,
        TYPE_STRETCH,
        TYPE_STATE,
    }

    private ShaderType type;
    /**
     * Texture names for the Y, U and V planes; a 0 in slot 0 means uploadPlanes has not generated
     * them yet, and drawFrame then skips the YUV path.
     */
    private int[] textureIds = { 0, 0, 0 };
    private int positionLocation;
    private int texcoordLocation;
    private int mvpMatrixLocation;
    private int animatedProgressLocation;
    private int isMirroredHLocation;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texcoordBuffer;
    /**
     * Sampler uniform locations matching textureIds, bound to texture units 0, 1 and 2 in
     * drawFrame.
     */
    private int[] textureLocations = { 0, 0, 0 };
    /**
     * Sampler for the single-texture draw path; it is looked up only for TYPE_STATE.
     */
    private int textureLocation;
    private boolean ready;
    private int program;
    private boolean flipV;
    private boolean flipH;

    /**
     * Sent to the shader on each draw, but only for the smoother types.
     */
    private float animatedProgress = 1.0f;

    private float[] vertexCoords = new float[8];
    /**
     * Column-major 4x4 matrix in android.opengl.Matrix layout, uploaded as
     * modelViewProjectionMatrix on every draw.
     */
    public float[] mvpMatrix = new float[16];
    private float[] texcoords = new float[8];

    /**
     * Derived texture coordinates; updateTexcoordBuffer recomputes all four from the crop fields
     * below before using them.
     */
    private float cropLeftCoord = 0f;
    private float cropRightCoord = 1f;
    private float cropTopCoord = 0.1f;
    private float cropBottomCoord = 0.9f;

    /**
     * Crop inputs as fractions of the texture, stored by the setters and read only when texture
     * coordinates are built.
     */
    private float cropTop = 0;
    private float cropBottom = 0;
    private float cropLeft = 0;
    private float cropRight = 1;
    private float cropShift = 0;

    public YuvRenderer(ShaderType type) {
        this.type = type;
    }

    public void setCropBottom(float cropBottom) {
        this.cropBottom = cropBottom;
    }

    public void setCropLeft(float cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setCropRight(float cropRight) {
        this.cropRight = cropRight;
    }

    public void setCropTop(float cropTop) {
        this.cropTop = cropTop;
    }

    public void setCropShift(float cropShift) {
        this.cropShift = cropShift;
    }

    public void setFlipH(boolean flipH) {
        this.flipH = flipH;
    }

    public void setFlipV(boolean flipV) {
        this.flipV = flipV;
    }

    /**
     * Scales the quad to 1/aspectRatio of the view width, with height taken from the 4:3 rule
     * below, then shifts it by rectF; a null rectF leaves mvpMatrix unchanged.
     */
    public void fitCenter(RectF rectF, float viewWidth, float viewHeight) {
        if (rectF == null) {
            return;
        }

        final float scale = 1.0f / VideoSurfaceView.aspectRatio;
        final float imageWidth = viewWidth;
        final float imageHeight = viewHeight;

        // Example: aspectRatio 1 on a 720x1280 view gives scaleX 1 and scaleY 720*4/3/1280 = 0.75.
        final float scaleX = scale;
        // height follows a 4:3 aspect of the scaled view width
        final float scaleY = imageWidth * scale * 1.3333334f / imageHeight;
        // The numerator is the distance from the untranslated scaled quad's left edge, (1-scale)/2
        // of the view width, to rectF.left; the shift on screen equals that distance when
        // rectF.width() equals scale*viewWidth.
        float translationX = (rectF.left - (1.0f - scale) * 0.5f * imageWidth) / rectF.width();
        float translationY =
                (rectF.top - (1.0f + scaleY) * 0.5f * imageHeight) / rectF.height();

        Matrix.setIdentityM(mvpMatrix, 0);

        // translateM multiplies on the right, so vertices are translated before they are scaled;
        // offsets are doubled because NDC spans 2 units across the view.
        Matrix.scaleM(mvpMatrix, 0, scaleX, scaleY, 0.0f);
        Matrix.translateM(mvpMatrix, 0, translationX * 2.0f, translationY * 2.0f, 0.0f);
    }

    /**
     * Makes the quad a 30dp-tall strip whose bottom edge sits 2dp above rectF.bottom, placed
     * horizontally the same way as in fitCenter.
     */
    public void alignBottom(RectF rectF, float viewWidth, float viewHeight) {
        if (rectF == null) {
            return;
        }

        final float scale = 1.0f / VideoSurfaceView.aspectRatio;

        // The unscaled quad covers viewHeight, so this factor leaves it exactly 30dp tall; for
        // example, 90px out of 1800px gives 0.05.
        final float scaleY = DisplayUtils.dpToPx(30) * 1.0f / viewHeight;
        float translationX = (rectF.left - (1.0f - scale) * 0.5f * viewWidth) / rectF.width();
        // After the scale, a translation of 2 units moves the strip by its own 30dp height, so
        // dividing by dpToPx(30) gives the offset in strip heights. The subtracted term is the
        // untranslated strip's bottom edge, half the view plus half the strip, and the leading
        // minus turns a downward pixel distance into an upward NDC one. The result is 0 when
        // rectF.bottom minus 2dp already equals that edge.
        float translationY =
                -(rectF.bottom - DisplayUtils.dpToPx(2) - (0.5f * viewHeight + DisplayUtils.dpToPx(15))) / DisplayUtils.dpToPx(30);

        Matrix.setIdentityM(mvpMatrix, 0);

        Matrix.scaleM(mvpMatrix, 0, scale, scaleY, 0.0f);
        Matrix.translateM(mvpMatrix, 0, translationX * 2.0f, translationY * 2.0f, 0.0f);
    }

    /**
     * Same 30dp strip as alignBottom, but its bottom edge lands 4dp above rectF.top, so the strip
     * sits just above the rectangle.
     */
    public void alignTop(RectF rectF, float viewWidth, float viewHeight) {
        if (rectF == null) {
            return;
        }

        final float scale = 1.0f / VideoSurfaceView.aspectRatio;

        final float scaleY = DisplayUtils.dpToPx(30) * 1.0f / viewHeight;
        float translationX = (rectF.left - (1.0f - scale) * 0.5f * viewWidth) / rectF.width();
        float translationY =
                -(rectF.top - DisplayUtils.dpToPx(4) - (0.5f * viewHeight + DisplayUtils.dpToPx(15))) / DisplayUtils.dpToPx(30);

        Matrix.setIdentityM(mvpMatrix, 0);

        Matrix.scaleM(mvpMatrix, 0, scale, scaleY, 0.0f);
        Matrix.translateM(mvpMatrix, 0, translationX * 2.0f, translationY * 2.0f, 0.0f);
    }

    /**
     * With these bounds, setOrthoMatrix yields the identity except for a -1 on z, so x and y pass
     * through unchanged and the quad fills the view.
     */
    public void resetMatrix() {
        setOrthoMatrix(-1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f, mvpMatrix);
    }

    /**
     * Needs a current GL context, as every GLES20 call here does; throws RuntimeException on an
     * unhandled type, a shader that could not be read, or a program id of 0.
     */
    public void setupProgram() {
        String vertexShader;
        String fragmentShader;
        // Every type uses the same vertex shader resource; only the fragment shader differs.
        switch (type) {
            case TYPE_NORMAL:
                vertexShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.ab);
                fragmentShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.a7);
                break;
            case TYPE_SMOOTHER:
                vertexShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.ab);
                fragmentShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.a8);
                break;
            case TYPE_SMOOTHER_LOWER:
                vertexShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.ab);
                fragmentShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.a9);
                break;
            case TYPE_STRETCH:
                vertexShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.ab);
                fragmentShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.aa);
                break;
            case TYPE_STATE:
                vertexShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.ab);
                fragmentShader = RawResourceReader.readRawResource(AppContext.getContext(), R.raw.a_);
                break;
            default:
                throw new RuntimeException("Unhandled type " + type);
        }

        if (vertexShader == null || fragmentShader == null) {
            throw new RuntimeException("Read shader error: vertext:" + vertexShader + ", fragmentShader:" + fragmentShader);
        }

        program = ShaderUtils.createProgram(vertexShader, fragmentShader);
        if (program == 0) {
            throw new RuntimeException("Unable to create program");
        }
        FileLogger.debug("Created program " + program + " (" + type + ")");

        positionLocation = GLES20.glGetAttribLocation(program, "position");
        ShaderUtils.checkLocation(positionLocation, "position");
        texcoordLocation = GLES20.glGetAttribLocation(program, "texcoord");
        ShaderUtils.checkLocation(texcoordLocation, "texcoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "modelViewProjectionMatrix");
        ShaderUtils.checkLocation(mvpMatrixLocation, "modelViewProjectionMatrix");
        if (type == ShaderType.TYPE_STATE) {
            textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
            ShaderUtils.checkLocation(textureLocation, "s_texture");
        } else {
            textureLocations[0] = GLES20.glGetUniformLocation(program, "s_texture_y");
            ShaderUtils.checkLocation(textureLocations[0], "s_texture_y");
            textureLocations[1] = GLES20.glGetUniformLocation(program, "s_texture_u");
            ShaderUtils.checkLocation(textureLocations[1], "s_texture_u");
            textureLocations[2] = GLES20.glGetUniformLocation(program, "s_texture_v");
            ShaderUtils.checkLocation(textureLocations[2], "s_texture_v");
        }
        // These two locations are not checked: shaders without them return -1, and GL ignores
        // uniform writes to location -1.
        animatedProgressLocation = GLES20.glGetUniformLocation(program, "animatedProgress");
        isMirroredHLocation = GLES20.glGetUniformLocation(program, "isMirroredH");

        createVertexBuffer();

        setOrthoMatrix(-1, 1, -1, 1, -1, 1, mvpMatrix);

        // reset crop info
        cropTopCoord = 0.1f;
        cropBottomCoord = 0.9f;
        cropLeftCoord = 0.0f;
        cropRightCoord = 1f;
        // cropLeft and cropRight are not reset here, so values set before setupProgram carry over.
        cropTop = 0.0f;
        cropShift = 0.0f;
        cropBottom = 0.0f;

        ready = true;
    }

    /**
     * Expects planar 4:2:0 data: a full-size Y plane and U and V planes at half width and height,
     * one byte per texel, so the buffers need at least width*height and (width/2)*(height/2)
     * bytes. Needs the GL context to be current.
     */
    public synchronized void uploadPlanes(ByteBuffer bufferY, ByteBuffer bufferU, ByteBuffer bufferV, int width, int height) {
        // Texture names are generated once, on the first upload; later calls re-specify the same
        // textures.
        if (textureIds[0] == 0) {
            GLES20.glGenTextures(3, textureIds, 0);
        }

        ByteBuffer[] bufferArr = new ByteBuffer[] { bufferY, bufferU, bufferV };
        // Integer division drops odd remainders, so a 641x481 frame gives 320x240 chroma planes.
        int[] widthArr = new int[] { width, width / 2, width / 2 };
        int[] heightArr = new int[] { height, height / 2, height / 2 };

        for (int i = 0; i < bufferArr.length; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glTexImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    GLES20.GL_LUMINANCE,
                    widthArr[i],
                    heightArr[i],
                    0,
                    GLES20.GL_LUMINANCE,
                    GLES20.GL_UNSIGNED_BYTE,
                    bufferArr[i]);
            // Edge clamping without mipmaps is what ES 2.0 requires for non-power-of-two textures,
            // so frames of any size can be sampled.
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    /**
     * A non-zero textureId selects the single-texture path; otherwise the uploaded YUV planes are
     * used, and with neither nothing is drawn. Any Exception from these calls is logged and
     * swallowed, so a failed frame is skipped instead of reaching the caller.
     */
    public void drawFrame(int textureId) {
        try {
            GLES20.glUseProgram(program);
            ShaderUtils.checkGlError("glUseProgram");

            if (textureId != 0) {
                // This path uses the shift-only coordinates from createTexcoordBuffer and ignores
                // the crop and flip values.
                createTexcoordBuffer();

                GLES20.glEnable(GLES20.GL_DITHER);

                GLES20.glEnable(GLES20.GL_BLEND);
                // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending, so the
                // texture's colors are expected to be already multiplied by alpha.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(textureLocation, 0);
            } else if (textureIds[0] != 0) {
                // Only the smoother types receive these uniforms; isMirroredH gets 0 when flipV is
                // set and 1 otherwise.
                if (type == ShaderType.TYPE_SMOOTHER || type == ShaderType.TYPE_SMOOTHER_LOWER) {
                    GLES20.glUniform1f(animatedProgressLocation, animatedProgress);
                    if (flipV) {
                        GLES20.glUniform1f(isMirroredHLocation, 0);
                    } else {
                        GLES20.glUniform1f(isMirroredHLocation, 1);
                    }
                }
                // Rebuilt on every draw, so crop, shift and flip changes take effect on the next
                // frame.
                updateTexcoordBuffer();
                for (int i = 0; i < 3; ++i) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
                    GLES20.glUniform1i(textureLocations[i], i);
                }
            } else {
                return;
            }

            // Stride 8 is two 4-byte floats per vertex, which matches both buffers.
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
            ShaderUtils.checkGlError("glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(positionLocation);
            GLES20.glVertexAttribPointer(texcoordLocation, 2, GLES20.GL_FLOAT, false, 8, texcoordBuffer);
            ShaderUtils.checkGlError("glVertexAttribPointer");
            GLES20.glEnableVertexAttribArray(texcoordLocation);
            // Four vertices in bottom-left, bottom-right, top-left, top-right order form two
            // triangles covering the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            // Unbinding the units just used keeps later GL code from sampling these textures.
            if (textureId != 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            } else {
                for (int i = 0; i < 3; ++i) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("draw video frame error", e);
        }
    }

    /**
     * The quad spans all of NDC, -1 to 1 on both axes, so with an identity matrix it fills the
     * viewport.
     */
    public void createVertexBuffer() {
        vertexCoords[0] = -1.0f; // 0 bottom left x
        vertexCoords[1] = -1.0f; // 1 bottom left y
        vertexCoords[2] = +1.0f; // 2 bottom right x
        vertexCoords[3] = -1.0f; // 3 bottom right y
        vertexCoords[4] = -1.0f; // 4 top left x
        vertexCoords[5] = +1.0f; // 5 top left y
        vertexCoords[6] = +1.0f; // 6 top right x
        vertexCoords[7] = +1.0f; // 7 top right y
        // Client arrays given to GLES20 must be direct buffers in native byte order.
        vertexBuffer =
                ByteBuffer.allocateDirect(vertexCoords.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(vertexCoords);
        // put leaves the position at the end, and GL reads from the current position, so the
        // buffer is rewound.
        vertexBuffer.position(0);
    }

    /**
     * Uses the whole texture width and trims cropShift from the top and the bottom: cropShift 0.1
     * samples v from 0.1 to 0.9. The bottom vertices take the larger v, so texture row 0 is drawn
     * at the top.
     */
    public void createTexcoordBuffer() {
        texcoords[0] = 0f; // 0 bottom left x
        texcoords[1] = 1f - cropShift; // 1 bottom left y
        texcoords[2] = 1f; // 2 bottom right x
        texcoords[3] = 1f - cropShift; // 3 bottom right y
        texcoords[4] = 0f; // 4 top left x
        texcoords[5] = 0f + cropShift; // 5 top left y
        texcoords[6] = 1f; // 6 top right x
        texcoords[7] = 0f + cropShift; // 7 top right y

        texcoordBuffer =
                ByteBuffer.allocateDirect(texcoords.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(texcoords);
        texcoordBuffer.position(0);
    }

    /**
     * With the defaults (cropTop 0, cropBottom 0, cropLeft 0, cropRight 1, cropShift 0), the
     * corners get bottom-left (1,1), bottom-right (1,0), top-left (0,1) and top-right (0,0). The
     * texture is therefore sampled a quarter turn rotated: moving across the screen changes v, and
     * moving up the screen changes u.
     */
    public void updateTexcoordBuffer() {
        // cropBottom 0.1 with cropTop 0 gives a v range of 0.1 to 0.9; raising cropTop by the same
        // amount cancels it.
        cropTopCoord = cropBottom - cropTop;
        cropBottomCoord = 1 - cropBottom + cropTop;
        // cropLeft 0.1 with cropRight 1 and no shift gives u from 0.1 to 0.9; cropShift adds to
        // the left value and subtracts from the right one.
        cropLeftCoord = cropLeft + cropShift;
        cropRightCoord = cropRight - cropLeft - cropShift;

        texcoords[0] = cropRightCoord; // 0 bottom left x
        texcoords[1] = cropBottomCoord; // 1 bottom left y
        texcoords[2] = cropRightCoord; // 2 bottom right x
        texcoords[3] = cropTopCoord; // 3 bottom right y
        texcoords[4] = cropLeftCoord; // 4 top left x
        texcoords[5] = cropBottomCoord; // 5 top left y
        texcoords[6] = cropLeftCoord; // 6 top right x
        texcoords[7] = cropTopCoord; // 7 top right y

        // Swaps v between the left and right vertex of each edge; with the rotated mapping this
        // mirrors the picture left to right on screen.
        if (flipV) {
            float tmp = texcoords[1];
            texcoords[1] = texcoords[3];
            texcoords[3] = tmp;
            tmp = texcoords[5];
            texcoords[5] = texcoords[7];
            texcoords[7] = tmp;
        }
        // Swaps u between each bottom vertex and the top vertex above it, which mirrors the
        // picture top to bottom on screen.
        if (flipH) {
            float tmp = texcoords[0];
            texcoords[0] = texcoords[4];
            texcoords[4] = tmp;
            tmp = texcoords[2];
            texcoords[2] = texcoords[6];
            texcoords[6] = tmp;
        }

        texcoordBuffer =
                ByteBuffer.allocateDirect(texcoords.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(texcoords);
        texcoordBuffer.position(0);
    }

    public void setAnimatedProgress(float progress) {
        this.animatedProgress = progress;
    }

    /**
     * Writes a column-major orthographic projection into result, which needs at least 16 elements;
     * the translation goes in elements 12 to 14. For example, x bounds 0 to 2 give scale 1 and
     * translate -1, mapping 0 to -1 and 2 to 1. Equal bounds on any axis divide by zero and
     * produce infinite or NaN entries instead of throwing.
     */
    public static void setOrthoMatrix(
            float left, float right, float bottom, float top, float near, float far, float[] result) {
        float deltaX = right - left;
        float deltaY = top - bottom;
        float deltaZ = far - near;

        float translateX = -(right + left) / deltaX;
        float translateY = -(top + bottom) / deltaY;
        float translateZ = -(far + near) / deltaZ;

        result[0] = 2f / deltaX;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;
        result[4] = 0;
        result[5] = 2f / deltaY;
        result[6] = 0;
        result[7] = 0;
        result[8] = 0;
        result[9] = 0;
        result[10] = -2f / deltaZ;
        result[11] = 0;
        result[12] = translateX;
        result[13] = translateY;
        result[14] = translateZ;
        result[15] = 1;
    }
}
