package com.torvilio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvilio.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid adapter for the images a record already has on the server, one square cell per URL. The
 * list is held by reference, so removing URLs and calling notifyDataSetChanged updates the grid.
 */
public class RecordImageAdappter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> imgURLs;

	public RecordImageAdappter(Context context, List<String> imgURLs) {
		this.inflater = LayoutInflater.from(context);
		this.imgURLs = imgURLs;
	}

	@Override
	public int getCount() {
		return imgURLs == null ? 0 : imgURLs.size();
	}

	@Override
	public Object getItem(int position) {
		return imgURLs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordImageItem item;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_image_item, parent, false);
			item = new RecordImageItem();
			item.imageView = (ImageView) convertView.findViewById(R.id.grid_image);
			item.progressBar = (ProgressBar) convertView.findViewById(R.id.grid_progress);
			convertView.setTag(item);
		} else {
			item = (RecordImageItem) convertView.getTag();
		}
		// The cell is as tall as the grid's column is wide.
		if (parent instanceof GridView && ((GridView) parent).getColumnWidth() > 0) {
			item.imageView.getLayoutParams().height = ((GridView) parent).getColumnWidth();
			item.imageView.setLayoutParams(item.imageView.getLayoutParams());
		}
		ImageLoader.getInstance().displayImage(imgURLs.get(position), item.imageView,
				ImageAdapter.options, new ImageAdapter.ProgressListener(item.progressBar));
		return convertView;
	}
}
