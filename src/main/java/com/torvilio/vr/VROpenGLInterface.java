/*
 * Lets a renderer delegate each frame's drawing to another object.
 */
package com.torvilio.vr;

import javax.microedition.khronos.opengles.GL10;

public interface VROpenGLInterface {

    public void drawScene(GL10 gl);
}
