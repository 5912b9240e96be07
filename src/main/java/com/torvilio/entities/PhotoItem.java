package com.torvilio.entities;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A picture chosen for upload: a MediaStore image (photoID > 0) or a file such as a camera
 * capture (photoID 0). Lists of these travel in Intent extras, so the bitmap is not serialised.
 */
public class PhotoItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private long photoID;
	private String path;
	private boolean select;
	private transient Bitmap bitmap;

	public PhotoItem(long photoID, String path) {
		this.photoID = photoID;
		this.path = path;
	}

	public long getPhotoID() {
		return photoID;
	}

	public String getPath() {
		return path;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
