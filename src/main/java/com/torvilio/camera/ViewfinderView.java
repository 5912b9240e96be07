/*
 * Paints the scanner overlay around CameraManager's framing square, in screen pixels, on every
 * draw. Each draw schedules the next one 50 ms later, which moves the scan line at about 20 frames
 * per second. Nothing is drawn until the camera manager exists and knows the screen size.
 */
package com.torvilio.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: the screen is dimmed outside the framing square, the square has
 * a white border with green corners, and a green line sweeps down it while scanning.
 */
public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 50L;
	private static final int MASK_COLOR = 0x80000000;
	private static final int FRAME_COLOR = 0xFFFFFFFF;
	private static final int LASER_COLOR = 0xFF00CC66;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels per dp. It keeps line widths, corner lengths and the scan step the same physical size
	 * on every screen.
	 */
	private final float density;
	private int laserOffset = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onDraw(Canvas canvas) {
		CameraManager cameraManager = CameraManager.get();
		Rect frame = cameraManager == null ? null : cameraManager.getFramingRect();
		if (frame == null) {
			return;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(MASK_COLOR);
		// Four rectangles cover the areas above, left of, right of and below the square, leaving
		// the square itself clear.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// The border is 2 dp wide and at least one pixel. The green corner arms are 20 dp long and
		// three borders thick.
		int line = Math.max(1, (int) (2 * density));
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + line, paint);
		canvas.drawRect(frame.left, frame.bottom - line, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + line, frame.bottom, paint);
		canvas.drawRect(frame.right - line, frame.top, frame.right, frame.bottom, paint);

		int corner = (int) (20 * density);
		int thick = line * 3;
		paint.setColor(LASER_COLOR);
		canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
		canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
		canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
		canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
		canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);

		// The scan line moves down a few pixels each frame and starts again at the top.
		laserOffset = (laserOffset + (int) (4 * density)) % Math.max(1, frame.height() - thick);
		// For example, at density 2 the step is 8 px and the corner bars are 12 px thick. With a
		// 400 px square the offset wraps modulo 388, so the line stays above the bottom corner
		// bars.
		int laserTop = frame.top + laserOffset;
		canvas.drawRect(frame.left + thick, laserTop, frame.right - thick, laserTop + line, paint);

		// Only the square is invalidated, since the mask outside it does not change between
		// frames.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		// Forces a full redraw, mask included.
		invalidate();
	}
}
