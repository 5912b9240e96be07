/*
 * Lets the user edit a text and post it to Sina Weibo after authorising. Blank text is refused
 * with a toast. Otherwise the send button stays disabled until authorisation ends, and the
 * listener's callbacks are posted to the handler before they touch views. Success is judged from a
 * stored access token, not from which callback ran.
 */
package com.torvilio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvilio.sinna.SinaWeiboUtil;
import com.torvilio.util.PreferenceUtil;
import com.torvilio.util.WeiboListener;

/**
 * Shares a text to Sina Weibo. The extra "shareStr" fills an editable box; sending authorises
 * through SinaWeiboUtil, posts the text and finishes with RESULT_OK. Back finishes with
 * RESULT_CANCELED.
 */
public class WBShareActivity extends BaseFragmentActivity implements View.OnClickListener {
	static final String LOG_TAG = "WBShareActivity";
	private EditText shareContentET;
	private Button shareSendBt;
	private SinaWeiboUtil weibo_sina;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from the Weibo
	 * callbacks run where views may be changed.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wb_share);
		weibo_sina = SinaWeiboUtil.getInstance(this, handler);
		shareContentET = (EditText) findViewById(R.id.share_content);
		shareSendBt = (Button) findViewById(R.id.share_send);
		String shareStr = getIntent().getStringExtra("shareStr");
		if (shareStr != null) {
			shareContentET.setText(shareStr);
		}
		shareSendBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String text = shareContentET.getText().toString();
		if (text.trim().equals("")) {
			Toast.makeText(this, "分享内容不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled so that a second tap cannot start another authorisation; each failure path
		// enables it again.
		shareSendBt.setEnabled(false);
		weibo_sina.auth(new WeiboListener() {
			@Override
			public void onResult() {
				handler.post(new Runnable() {
					public void run() {
						// A token is stored only after a successful authorisation.
						if (!PreferenceUtil.getString(WBShareActivity.this, "SINNA_INFO", "SINA_ACCESS_TOKEN", "").equals("")) {
							// The success toast and RESULT_OK follow this call directly, with no
							// result from it checked.
							weibo_sina.update(text, "0.0", "0.0");
							Toast.makeText(WBShareActivity.this, "分享成功！", Toast.LENGTH_SHORT).show();
							setResult(RESULT_OK, new Intent());
							finish();
						} else {
							shareSendBt.setEnabled(true);
							Toast.makeText(WBShareActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			public void onException(Exception e) {
				handler.post(new Runnable() {
					public void run() {
						shareSendBt.setEnabled(true);
						Toast.makeText(WBShareActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
