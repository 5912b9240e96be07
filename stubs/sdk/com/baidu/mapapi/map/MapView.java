// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): a plain view holding one BaiduMap. It draws the
// markers' icons, each standing on its position, and hands a tap on one to the map's click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		map.handOut();
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	int mapWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int mapHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	// An icon stands on its position, centred above it; a marker without an image is a 48 dp square.
	Rect iconBounds(Marker marker, Projection projection) {
		Point point = projection.toScreenLocation(marker.position);
		Bitmap bitmap = iconBitmap(marker);
		int side = Math.round(48 * getResources().getDisplayMetrics().density);
		int width = bitmap != null ? bitmap.getWidth() : side;
		int height = bitmap != null ? bitmap.getHeight() : side;
		return new Rect(point.x - width / 2, point.y - height, point.x - width / 2 + width, point.y);
	}

	private static Bitmap iconBitmap(Marker marker) {
		Bitmap bitmap = marker.icon != null ? marker.icon.bitmap : null;
		return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Projection projection = map.getProjection();
		for (Marker marker : map.markers()) {
			Bitmap bitmap = iconBitmap(marker);
			if (bitmap != null) {
				Rect bounds = iconBounds(marker, projection);
				canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			return map.tap((int) event.getX(), (int) event.getY());
		}
		return event.getActionMasked() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
	}
}
