package com.torvilio.vr;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * VRGLSurfaceView。
 */
public class VRGLSurfaceView extends GLSurfaceView implements VROpenGLInterface {
    final static String LOG_TAG = "VRGLSurfaceView";
    private VRGLRenderer vrGLRenderer;

	public VRGLSurfaceView(Context context) {
		super(context);
        Log.i(LOG_TAG,"VRGLSurfaceView");
        
        // Set up the surface to be used for OpenGL rendering.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // GLSurfaceView requires the config chooser and client version to be set before
        // setRenderer. The 16-bit depth buffer backs the renderer's depth test.
        setEGLContextClientVersion(2);

        // Set the Renderer for drawing on the GLSurfaceView
        vrGLRenderer = new VRGLRenderer(this);
        // This starts the render thread and may be called only once per view.
        setRenderer(vrGLRenderer);
	}

    /**
     * 实现接口方法
     * 用背景色清空颜色和深度缓冲
     */
    @Override
    public void drawScene(GL10 gl) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Depth is cleared along with color so each frame's LEQUAL depth test starts from a
        // cleared buffer.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

    }

    public VRGLRenderer getVrGLRenderer() {
        return vrGLRenderer;
    }
}
