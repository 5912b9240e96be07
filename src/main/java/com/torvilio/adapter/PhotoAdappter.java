package com.torvilio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torvilio.custom.view.PhotoGridItem;
import com.torvilio.entities.PhotoItem;
import com.torvilio.util.FileUtil;

import java.io.File;
import java.util.List;

public class PhotoAdappter extends BaseAdapter
{

	private Context context;
	private List<PhotoItem> photoItemList;
	/**
	 * -1 means no single position is marked, so getView binds every cell. Any other value lets the
	 * view that already shows that position refresh only its check state, once; every other cell binds.
	 */
	private int upPosition = -1;
	private int imageHeight;

	public PhotoAdappter(Context context, List<PhotoItem> photoItemList)
	{
		this.context = context;
		this.photoItemList = photoItemList;
	}

	/**
	 * An imageHeight of 0 or less leaves the image view's layout height unchanged.
	 */
	public PhotoAdappter(Context context, List<PhotoItem> photoItemList, int imageHeight)
	{
		this.context = context;
		this.photoItemList = photoItemList;
		this.imageHeight = imageHeight;
	}

	public int getUpPosition()
	{
		return upPosition;
	}

	public void setUpPosition(int upPosition)
	{
		this.upPosition = upPosition;
	}

	@Override
	public int getCount()
	{
		return photoItemList == null ? 0 : photoItemList.size();
	}

	@Override
	public PhotoItem getItem(int position)
	{
		return photoItemList == null ? null : photoItemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PhotoGridItem item;
		if (convertView == null)
		{
			item = new PhotoGridItem(context);
			item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		}
		else
		{
			item = (PhotoGridItem) convertView;
		}

		boolean flag;
		System.out.println("----------------------upPosition:" + upPosition);
		if (position != upPosition || !Integer.valueOf(position).equals(item.getTag()))
		{// bind image and check state unless this view already shows the marked position
			PhotoItem photoItem = photoItemList.get(position);
			item.setTag(position);
			if (position == upPosition)
			{
				upPosition = -1;
			}
			if (imageHeight > 0)
			{
				item.getmImageView().getLayoutParams().height = imageHeight;
				item.getmImageView().setLayoutParams(item.getmImageView().getLayoutParams());
			}
			// Sources are tried in order: media-store thumbnail when the photo ID is not 0, then
			// the file path, then the in-memory bitmap. If none applies, a recycled cell keeps the
			// bitmap it showed before.
			if (photoItem.getPhotoID() != 0)
			{
				Bitmap bitmap =
						MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), photoItem.getPhotoID(), MediaStore.Images.Thumbnails.MICRO_KIND, null);
				item.SetBitmap(bitmap);
			}
			else if (photoItem.getPath() != null && !photoItem.getPath().trim().equals(""))
			{
				File f = new File(photoItem.getPath());
				Bitmap bitmap = FileUtil.decodeFile(f);
				item.SetBitmap(bitmap);
			}
			else if (photoItem.getBitmap() != null)
			{
				item.SetBitmap(photoItem.getBitmap());
			}
			flag = photoItem.isSelect();
			item.setChecked(flag);
		}
		else
		{// only the cell at upPosition refreshes its check state
			// The view already shows this position, so only its check state is refreshed.
			if (position == upPosition)
			{
				PhotoItem photoItem = photoItemList.get(position);
				flag = photoItem.isSelect();
				item.setChecked(flag);
				upPosition = -1;
			}
		}
		return item;
	}

}
