/*
 * Sets up GL state when the surface is created, then hands each frame's drawing to the interface
 * given to the constructor. The 3D model is created on surface creation, and the viewport follows
 * every size change.
 */
package com.torvilio.vr;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.torvilio.vision.Vision3DModel;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * VRGLRenderer。
 */
public class VRGLRenderer implements GLSurfaceView.Renderer {
    final static String LOG_TAG = "VRGLRenderer";

    private final VROpenGLInterface vrOpenGLInterface;
    private Vision3DModel vision3DModel;

    /**
     * VRGLRenderer的构造方法
     * @param vGLInterface
     */
    public VRGLRenderer(VROpenGLInterface vGLInterface) {
        vrOpenGLInterface = vGLInterface;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(LOG_TAG, "onSurfaceCreated");

        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_FASTEST);
        GLES20.glClearColor(0, 0, 0, 0.0f);

        // LEQUAL lets fragments at equal depth pass, so geometry redrawn at the same depth still
        // shows.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        // Rebuilt on each surface creation, so a recreated surface gets a new model.
        vision3DModel = new Vision3DModel();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Calendar.getInstance(); 
        
        vrOpenGLInterface.drawScene(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(LOG_TAG, "onSurfaceChanged");
        // Adjust the viewport based on geometry changes,
        // such as screen rotation
        GLES20.glViewport(0, 0, width, height); //make adjustments for screen ratio

    }

	/**
	 * Returns null until onSurfaceCreated has run.
	 */
	public Vision3DModel getVision3DModel() {
		return vision3DModel;
	}

}
