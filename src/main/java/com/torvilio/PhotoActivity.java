/*
 * A full-screen picker that lists the images in the external media store as a grid and lets the
 * user toggle up to five of them. getPhotoItems fills photoItems in onCreate before the adapter is
 * built. The click listener keeps each item's select flag, gl_arr and chooseNum in step, then
 * refreshes the confirm label and the grid. Confirm puts gl_arr into the launching intent and
 * returns ResultCode.SELECT_PHOTO_SUC, while cancel finishes without setting a result.
 */
package com.torvilio;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvilio.adapter.PhotoAdappter;
import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.entities.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends BaseFragmentActivity {
	private List<PhotoItem> photoItems;
	private GridView gv;
	private TextView sure;
	private TextView cancel;
	private PhotoAdappter adapter;
	private LayoutInflater inflater;
	private int chooseNum = 0;
	private ArrayList<PhotoItem> gl_arr = new ArrayList<PhotoItem>();
	/**
	 * Column order matters: getPhotoItems reads index 1 as the file path and index 4 as the row
	 * id.
	 */
	private static final String[] STORE_IMAGES = {
        MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.DATA,
        MediaStore.Images.ImageColumns.LONGITUDE,
        MediaStore.Images.ImageColumns.LATITUDE,
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
	};
	/**
	 * Cells are square thirds of the screen width; for example, a width of 1080 gives 360.
	 */
	private int imageHeight = WindowConstant.displayWidth/3;
	private TextView tv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gridview);
		sure = (TextView) findViewById(R.id.sure);
		cancel = (TextView) findViewById(R.id.cancel);
		getPhotoItems();
		gv = (GridView) findViewById(R.id.photo_gridview);
		adapter  = new PhotoAdappter(this,photoItems,imageHeight);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
		sure.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = getIntent();
				// The launching intent is reused, so its original extras go back together with the
				// selection.
				intent.putExtra("gl_arr", gl_arr);
				setResult(ResultCode.SELECT_PHOTO_SUC, intent);
				finish();

			}
		});
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}

	private OnItemClickListener gvItemClickListener =  new OnItemClickListener(){

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			PhotoItem gridItem = photoItems.get(position);
			// At the limit of five, tapping a selected photo still deselects it, but tapping an
			// unselected one only shows the toast and changes nothing. Below the limit, each tap
			// toggles.
			if(chooseNum == 5){
				if (gridItem.isSelect()) {
					gridItem.setSelect(false);
					gl_arr.remove(gridItem);
					chooseNum -= 1;
					inite(gridItem, gridItem.isSelect());
					adapter.setUpPosition(position);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(PhotoActivity.this, "选择的图片不能超过5张。", Toast.LENGTH_LONG).show();
				}
			}else{
				if (gridItem.isSelect()) {
					gridItem.setSelect(false);
					gl_arr.remove(gridItem);
					chooseNum -= 1;
					inite(gridItem, gridItem.isSelect());
				} else {
					gridItem.setSelect(true);
					gl_arr.add(gridItem);
					chooseNum += 1;
					inite(gridItem, gridItem.isSelect());
				}

				adapter.setUpPosition(position);
				
				adapter.notifyDataSetChanged();
			}
		}
		
	};

	private void getPhotoItems() {
		photoItems = new ArrayList<PhotoItem>();
        Cursor cursor = MediaStore.Images.Media.query(this.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,STORE_IMAGES);
        while(cursor.moveToNext()) {
        	String path = cursor.getString(1);
        	String id = cursor.getString(4);
        	// The row id is parsed into an Integer for PhotoItem, next to the file path.
        	photoItems.add(new PhotoItem(Integer.valueOf(id), path));
        }
        cursor.close();
	}
	
	/**
	 * Both arguments are unused; the label depends only on chooseNum, so three selected photos
	 * show "确定(3)".
	 */
	private void inite(PhotoItem item, boolean isSelect) {
		sure.setText("确定(" + chooseNum + ")");
	}

}
