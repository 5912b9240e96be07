/*
 * Helpers that put a remotely loaded image into an ImageView, with padding given in
 * density-independent units, and rotate a Bitmap into a new one. Each call creates its own
 * ImageLoader to fetch and decode the URL at the requested size.
 */
package com.torvilio.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.torvilio.common.WindowConstant;

public class ImageUtil {
	
	public static ImageView getImageView(String url,Activity context,int padding,int imgWidth,int imgHeight ){
		ImageView imageView = new ImageView(context);
		if(padding > 0){
			// Converts to pixels, rounding to the nearest whole pixel. Example: 10 at density 1.33
			// is 13.3 + 0.5, which becomes 13. A padding of zero or less keeps the view's current
			// padding.
			int imgPadding = (int) (padding * WindowConstant.displayDensity + 0.5f);
			imageView.setPadding(imgPadding,imgPadding,imgPadding,imgPadding);
		}
		ImageLoader forwardImageLoader = new ImageLoader(context);
		forwardImageLoader.DisplayImage(url, imageView, imgWidth, imgHeight);
		
		return imageView;
	}
	
	public static void setImageView(ImageView imageView,String url,Activity context,int padding,int imgWidth,int imgHeight ){
		
		if(padding > 0){
			int imgPadding = (int) (padding * WindowConstant.displayDensity + 0.5f);
			imageView.setPadding(imgPadding,imgPadding,imgPadding,imgPadding);
		}
		ImageLoader forwardImageLoader = new ImageLoader(context);
		forwardImageLoader.DisplayImage(url, imageView, imgWidth, imgHeight);
		
	}
	
	
    public static Bitmap getRotateBitmap(Bitmap b, float rotateDegree) {  
        Matrix matrix = new Matrix();  
        matrix.postRotate(rotateDegree);  
        // Rotation is applied about the origin. createBitmap sizes the result to fit, so 90
        // degrees swaps width and height; passing false skips bitmap filtering.
        Bitmap rotaBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),  
                b.getHeight(), matrix, false);  
        return rotaBitmap;  
    } 
	
}
