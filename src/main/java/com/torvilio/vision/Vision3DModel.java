package com.torvilio.vision;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The 3D shape of one vision: a unit square in its x/y plane (from -0.5 to 0.5, facing +z),
 * textured with the vision's photo or filled with a plain colour when no photo is loaded. The
 * shader program is built on first draw, on the GL thread.
 */
public class Vision3DModel {

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n"
			+ "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = uMVPMatrix * aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D uTexture;\n"
			+ "uniform int uHasTexture;\n"
			+ "uniform vec4 uColor;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  if (uHasTexture == 1) {\n"
			+ "    gl_FragColor = texture2D(uTexture, vTexCoord) * uColor;\n"
			+ "  } else {\n"
			+ "    gl_FragColor = uColor;\n"
			+ "  }\n"
			+ "}\n";

	// Two triangles as a strip: bottom left, bottom right, top left, top right.
	private static final float[] VERTICES = {
			-0.5f, -0.5f, 0f,
			0.5f, -0.5f, 0f,
			-0.5f, 0.5f, 0f,
			0.5f, 0.5f, 0f };
	// Bitmap rows run top down, so the top of the square takes texture row 0.
	private static final float[] TEX_COORDS = {
			0f, 1f,
			1f, 1f,
			0f, 0f,
			1f, 0f };

	private final FloatBuffer vertexBuffer;
	private final FloatBuffer texCoordBuffer;
	private int program = 0;

	public Vision3DModel() {
		vertexBuffer = toBuffer(VERTICES);
		texCoordBuffer = toBuffer(TEX_COORDS);
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Draws the square with the model-view-projection matrix. textureId 0 draws rgba alone;
	 * otherwise the texture is tinted by rgba.
	 */
	void draw(float[] mvpMatrix, int textureId, float[] rgba) {
		if (program == 0) {
			program = buildProgram();
			if (program == 0) {
				return;
			}
		}
		GLES20.glUseProgram(program);
		int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		int texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
		GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColor"), 1, rgba, 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uHasTexture"), textureId != 0 ? 1 : 0);
		if (textureId != 0) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}

	private static int buildProgram() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		if (vertexShader == 0 || fragmentShader == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
