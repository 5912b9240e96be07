/*
 * Shows a captured image with a description field, then uploads the image file together with the
 * capture's location and orientation data. onCreate reads the image path, address, coordinates,
 * height, rotations and rotation matrix string from intent extras, and displays the file through
 * ImageLoader. Pressing add with a non-blank description shows a progress dialog and starts
 * addVision. Its worker thread posts a multipart request; on return it hands the response back as
 * newJsonObjStr with ResultCode.ADD_VISION_SUC and finishes. An exception instead posts SAVE_FAIL,
 * and handler then dismisses the dialog and shows a toast.
 */
package com.torvilio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvilio.common.ResultCode;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.DialogUtil;
import com.torvilio.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class AddVision extends AlertFragmentActivity implements
		View.OnClickListener {

	ImageView show_vision;
	EditText contentInputET;
	Button add;
	Timer timer;
	


	static final int REQUEST_CODE_PICK_IMAGE = 1;
	/**
	 * Posted by the upload thread when the request throws.
	 */
	static final int SAVE_FAIL = 2;

	static final String LOG_TAG = "AddVision";

	private String addrStr;
	private double longitude, latitude;
	private double heightToGround;
	private float xRotation,yRotation,zRotation;
	private String eRotMatrixStr;
	private String capturePath;
	
	public AddVision() {
		// Created with each instance and cancelled in onDestroy.
		timer = new Timer();
	}
	
	int maxImgSize = 0;
	private ProgressDialog proDialog;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only SAVE_FAIL is acted on; proDialog is assigned before addVision starts, so it is
			// set by the time this message arrives.
			if (msg.what == SAVE_FAIL) {
				proDialog.dismiss();
				Toast.makeText(AddVision.this, "保存失败！", Toast.LENGTH_SHORT).show();
			}
			// Drops any still-queued messages with the same code, so a burst of failures gives a
			// single toast.
			handler.removeMessages(msg.what);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("----------------------AddMultiPost onCreate");
		super.onCreate(savedInstanceState);
		capturePath=getIntent().getStringExtra("capturePath");
		addrStr=getIntent().getStringExtra("addrStr");
		// Missing numeric extras default to 0.
		longitude=getIntent().getDoubleExtra("longitude", 0);
		latitude=getIntent().getDoubleExtra("latitude", 0);
		heightToGround=getIntent().getDoubleExtra("heightToGround", 0);
		xRotation=getIntent().getFloatExtra("xRotation", 0);
		yRotation=getIntent().getFloatExtra("yRotation", 0);
		zRotation=getIntent().getFloatExtra("zRotation", 0);
		eRotMatrixStr=getIntent().getStringExtra("eRotMatrixStr");
		
		setContentView(R.layout.add_vision);
		contentInputET = (EditText) findViewById(R.id.content_input);
		show_vision = (ImageView) findViewById(R.id.show_vision);
		// No disk cache, exact scaling, RGB_565 bitmaps, EXIF orientation applied and a 300 ms
		// fade-in.
		final DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(false)
				.cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)) // 设置图片显示为300毫秒渐变动画
				.build();
		System.out.println("-------------capturePath:"+capturePath);
		ImageLoader.getInstance().displayImage("file:///"+capturePath, show_vision, options, null);
		add = (Button) findViewById(R.id.add);
		add.setOnClickListener(this);
		show_vision.setOnClickListener(this);
	}

	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores capturePath under the same key that onCreate reads from the intent extras.
		savedInstanceState.putString("capturePath", capturePath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addVision() {
		new Thread() {

			public void run() {

				String content = contentInputET.getText().toString();
				String url = "https://www.app.example/mobileVision/addVision.action".replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				// Numbers are sent in their Java string form, so a missing coordinate extra goes
				// as 0.0.
				params.put("longitude",longitude+"");
				params.put("latitude",latitude+"");
				params.put("heightToGround",heightToGround + "");
				params.put("xRotation",xRotation + "");
				params.put("yRotation",yRotation + "");
				params.put("zRotation",zRotation + "");
				params.put("rotationMatrix",eRotMatrixStr);
				params.put("addrStr",addrStr);
				params.put("type","0");
				params.put("macAddress",WindowConstant.getMacAddress(AddVision.this));
				params.put("MANUFACTURER",WindowConstant.MANUFACTURER);
				params.put("description",content);
				// The captured image is the single file part of the multipart request.
				List<File> files  = new ArrayList<File>();
				File file=new File(capturePath);
				files.add(file);
				try {
					String dataListStr = HttpUtil.postFileRequest(url,params,files,user.getSessionId());
					Intent intent=getIntent();
					// The raw response text is passed back unparsed in newJsonObjStr for the
					// caller to decode.
					intent.putExtra("newJsonObjStr", dataListStr);
					System.out.println("--------ADD_VISION_SUC dataListStr:"+dataListStr);
					AddVision.this.setResult(ResultCode.ADD_VISION_SUC,intent);
					AddVision.this.finish();
				} catch (Exception e1) {
					e1.printStackTrace();
					handler.sendEmptyMessage(SAVE_FAIL);
				}

			};
		}.start();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer created in the constructor and dismisses a progress dialog that is still
		// open.
		timer.cancel();
		if(proDialog!=null){
			proDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(LOG_TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(LOG_TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_vision:
			// Opens the full-size viewer with a one-element URL array, starting at index 0.
			String[] imgUrls={"file:///"+capturePath};
			Intent intent = new Intent();
			intent.setClass(AddVision.this, ShowImageActivity.class);
			intent.putExtra("imgUrls", imgUrls);
			intent.putExtra("imgIndex", 0);
			startActivityForResult(intent, 1);
			break;
		case R.id.add:
			// A blank or whitespace-only description shows a dialog instead of starting the
			// upload.
			if(!contentInputET.getText().toString().trim().equals("")){
				proDialog = ProgressDialog.show(this,"", "正在保存……");
				addVision();
			}else{
				DialogUtil.showDialog(AddVision.this, "视角描述不能为空！", false);
			}
			break;
		default:
			break;
		}

	}
}
