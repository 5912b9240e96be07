/*
 * Shows a fixed "about us" screen. onCreate takes the current user from the application object,
 * loads the layout and fills one TextView with four HTML paragraphs turned into styled text. The
 * other lifecycle callbacks only log their name and hand off to the superclass.
 */
package com.torvilio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import com.torvilio.application.MainApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class AboutUS extends AlertFragmentActivity {

	OnHeadlineSelectedListener mCallback;
	static final String LOG_TAG = "AboutUS";

	public interface OnHeadlineSelectedListener {
		public void onArticleSelected(int position);
	}

	TextView about_us;
	private DisplayImageOptions options;
	private Thread loadThread;

	/**
	 * Each handled message clears any other queued messages with the same what code. Nothing in
	 * this class posts to this handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			handler.removeMessages(msg.what);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "-------------------onCreate");
		// The inherited user field is assigned before super.onCreate runs, so the superclass
		// already sees the current user during its own onCreate.
		MainApplication mainApplication = (MainApplication) this.getApplication();
		user = mainApplication.getUser_2();
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_us);

		about_us = (TextView) findViewById(R.id.about_us);
		String content1 = "<p>自言自语，关注内心的焦点，与现实对话，拥抱孤独。</p>";
		String content2 = "<p>面对理想和现实的距离，在坚持的路上，相互倾诉，记录下自己的选择，以及真切的体验和历程。</p>";
		String content4 = "<p>无论失落，彷徨，期待，梦想，</p>";
		String content5 = "<p>路漫行，陪伴你，一路坚持！</p>";
		// The paragraphs are joined into one HTML string and converted with no image getter or tag
		// handler, so only built-in tags are styled. Each <p> becomes its own block with spacing.
		Spanned htmlContent = Html.fromHtml(content1 + content2 + content4
				+ content5, null, null);
		about_us.setText(htmlContent);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is logged; result code and data go to the superclass untouched.
		Log.i(LOG_TAG, "------------------------onActivityResult-------------"
				+ "requestCode:" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		Log.i(LOG_TAG, "------------------------onStart-------------");
		super.onStart();

	}

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "------------------------onResume-------------");
		super.onResume();

	}

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "------------------------onPause-------------");
		super.onPause();

	}

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "------------------------onStop-------------");
		super.onStop();

	}

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "------------------------onDestroy-------------");
		super.onDestroy();

	}
}
