// Stand-in for the Baidu map SDK (a map renderer, not rebuilt here): keeps what is added to it (overlays,
// the location layer, the centre and zoom) and tells its listeners on the main looper: the map
// counts as loaded once a MapView has handed it out, and each change of status is reported as done.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final UiSettings uiSettings = new UiSettings();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener statusChangeListener;
	private OnMapLoadedCallback loadedCallback;
	private boolean loading;
	private boolean loaded;

	BaiduMap(MapView view) {
		this.view = view;
	}

	void handOut() {
		if (loading) {
			return;
		}
		loading = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (loadedCallback != null) {
					loadedCallback.onMapLoaded();
				}
			}
		});
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		loadedCallback = callback;
		if (loaded && callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update);
	}

	private void changeStatus(MapStatusUpdate update) {
		final MapStatus changed = update.applyTo(status);
		status = changed;
		redraw();
		final OnMapStatusChangeListener listener = statusChangeListener;
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onMapStatusChangeStart(changed);
					listener.onMapStatusChange(changed);
					listener.onMapStatusChangeFinish(changed);
				}
			});
		}
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public Projection getProjection() {
		return new Projection(status, view.mapWidth(), view.mapHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay(this);
		overlays.add(overlay);
		redraw();
		return overlay;
	}

	public void clear() {
		overlays.clear();
		redraw();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	void redraw() {
		view.postInvalidate();
	}

	// The markers in drawing order: lower z-index first, then in the order they were added.
	List<Marker> markers() {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : overlays) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return Integer.compare(a.zIndex, b.zIndex);
			}
		});
		return markers;
	}

	// A tap on the topmost marker whose icon covers the point goes to the click listener.
	boolean tap(int x, int y) {
		List<Marker> markers = markers();
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (view.iconBounds(marker, projection).contains(x, y)) {
				return markerClickListener != null && markerClickListener.onMarkerClick(marker);
			}
		}
		return false;
	}
}
