package ai.evroza.videochat;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a 2D texture through a colour matrix (the recorder's colour filters) into the current
 * viewport of outputWidth x outputHeight at the given offset.
 */
public class GlFilter {

    private static final String VERTEX =
            "attribute vec4 position;\n"
            + "attribute vec2 texcoord;\n"
            + "varying vec2 v_texcoord;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    v_texcoord = texcoord;\n"
            + "}\n";
    private static final String FRAGMENT =
            "precision mediump float;\n"
            + "varying vec2 v_texcoord;\n"
            + "uniform sampler2D s_texture;\n"
            + "uniform mat4 colorMatrix;\n"
            + "void main() {\n"
            + "    gl_FragColor = colorMatrix * texture2D(s_texture, v_texcoord);\n"
            + "}\n";

    private final float[] colorMatrix;
    private int program;
    private int positionLocation;
    private int texcoordLocation;
    private int textureLocation;
    private int colorMatrixLocation;
    private int outputWidth;
    private int outputHeight;
    private int inputWidth;
    private int inputHeight;
    private int offsetX;
    private int offsetY;

    public GlFilter(float[] colorMatrix) {
        this.colorMatrix = colorMatrix;
    }

    public void init() {
        program = ShaderUtils.createProgram(VERTEX, FRAGMENT);
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texcoordLocation = GLES20.glGetAttribLocation(program, "texcoord");
        textureLocation = GLES20.glGetUniformLocation(program, "s_texture");
        colorMatrixLocation = GLES20.glGetUniformLocation(program, "colorMatrix");
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void draw(int textureId, FloatBuffer vertices, FloatBuffer texCoords) {
        if (program == 0) {
            return;
        }
        if (outputWidth > 0 && outputHeight > 0) {
            GLES20.glViewport(offsetX, offsetY, outputWidth, outputHeight);
        }
        GLES20.glUseProgram(program);
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(texcoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glEnableVertexAttribArray(texcoordLocation);
        GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texcoordLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        ShaderUtils.checkGlError("GlFilter.draw");
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    public void destroy() {
        release();
    }
}
