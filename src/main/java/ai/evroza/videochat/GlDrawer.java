package ai.evroza.videochat;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * Draws the camera's external texture with its transform matrix and an MVP matrix, to the screen
 * or, for a filter pass, into an offscreen 2D texture of the input size.
 */
public class GlDrawer {

    private static final String VERTEX =
            "uniform mat4 mvpMatrix;\n"
            + "uniform mat4 texMatrix;\n"
            + "attribute vec4 position;\n"
            + "attribute vec4 texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "    gl_Position = mvpMatrix * position;\n"
            + "    v_texcoord = (texMatrix * texcoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform samplerExternalOES s_texture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(s_texture, v_texcoord);\n"
            + "}\n";

    private final float[] mvpMatrix = new float[16];
    private final float[] texMatrix = new float[16];
    private int program;
    private int positionLocation;
    private int texcoordLocation;
    private int mvpLocation;
    private int texMatrixLocation;
    private int outputWidth;
    private int outputHeight;
    private int inputWidth;
    private int inputHeight;
    private int frameBuffer;
    private int frameTexture;

    public GlDrawer() {
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(texMatrix, 0);
    }

    public void init() {
        program = ShaderUtils.createProgram(VERTEX, FRAGMENT);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texcoordLocation = GLES20.glGetAttribLocation(program, "texcoord");
        mvpLocation = GLES20.glGetUniformLocation(program, "mvpMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void applyTextureMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, mvpMatrix, 0, 16);
    }

    public void initFrameBuffer(int width, int height) {
        releaseFrameBuffer();
        final int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        frameTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameTexture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        ShaderUtils.checkGlError("initFrameBuffer");
    }

    public void releaseFrameBuffer() {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {frameBuffer}, 0);
            frameBuffer = 0;
        }
        if (frameTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] {frameTexture}, 0);
            frameTexture = 0;
        }
    }

    /**
     * Draws the external texture into the offscreen buffer and returns that buffer's 2D texture.
     */
    public int drawToFrameBuffer(int textureId) {
        if (frameBuffer == 0) {
            return textureId;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, inputWidth, inputHeight);
        drawQuad(textureId, quad(GlGeometry.VERTICES), quad(GlGeometry.TEXTURE_COORDS));
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTexture;
    }

    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        if (outputWidth > 0 && outputHeight > 0) {
            GLES20.glViewport(0, 0, outputWidth, outputHeight);
        }
        drawQuad(textureId, vertices, texCoords);
    }

    private static FloatBuffer quad(float[] values) {
        final FloatBuffer buffer = java.nio.ByteBuffer.allocateDirect(values.length * 4)
                .order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private void drawQuad(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texcoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texcoordLocation);
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texcoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        ShaderUtils.checkGlError("GlDrawer.draw");
    }

    public void release() {
        releaseFrameBuffer();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
