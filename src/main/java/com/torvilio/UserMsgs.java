/*
 * Shows a list of messages of one of three kinds, chosen by the "type" intent extra: user private
 * messages (0), push messages (1), or private messages tied to a task or focus (2). onCreate sets
 * up the list and starts a background thread. That thread calls loadUserMsg, which fetches one
 * page of JSON into jsonObj, and then posts LOADING_SUC to the handler. On the main thread, the
 * handler moves the returned entries into msgList, refreshes MsgDataAdapter and shows or hides the
 * empty-state text. getView renders each entry by type and tags its title and content views with
 * the row position, so onClick can look up the entry and open the matching screen.
 */
package com.torvilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvilio.util.HttpUtil;
import com.torvilio.util.TaskRecordUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserMsgs extends AlertFragmentActivity implements View.OnClickListener {

	static final String LOG_TAG = "UserMsgs";
	/**
	 * The handler checks for this code to know the background load has ended; it is posted whether
	 * or not the fetch succeeded.
	 */
	static final int LOADING_SUC = 1;

	ListView lv;
	/**
	 * 进度条
	 */
	ProgressBar progressBar;
	MsgDataAdapter mAdapter;
	TextView noData;

	private String htmlStr = "";

	/**
	 * Message kind from the intent extra; the title choice, the request URL, row rendering and
	 * click handling all read it.
	 */
	private int type;

	/**
	 * Page size, sent as maxsize in the request URL.
	 */
	private int lvPageSize = 20;

	/**
	 * Raw JSON entries from userMobileMessageDtos; the adapter and click handlers index them by
	 * row position.
	 */
	List<JSONObject> msgList = new ArrayList<JSONObject>();

	/**
	 * Set true on the loader thread before the fetch and back to false in the handler once the
	 * list is updated.
	 */
	private boolean isLoading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		type = getIntent().getIntExtra("type", 0);
		super.onCreate(savedInstanceState);

		// A type other than 0, 1 or 2 leaves the title unchanged, and the type checks in getView
		// and onClick then do nothing for it.
		if (type == 0) {
			setTitle("用户私信列表");
		} else if (type == 1) {
			setTitle("推送消息列表");
		} else if (type == 2) {
			setTitle("任务或焦点的私信列表");
		}
		setContentView(R.layout.user_msg);
		noData = (TextView) findViewById(R.id.no_data);
		noData.setText("当前还没有相关消息数据。");
		lv = (ListView) findViewById(R.id.data_list_wrap);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mAdapter = new MsgDataAdapter(this);
		lv.setAdapter(mAdapter);

		// The network call runs off the main thread, and its result is handed back through the
		// handler because Android views may only be touched on the UI thread.
		new Thread() {
			public void run() {
				isLoading = true;
				loadUserMsg();
				Message message = new Message();
				message.what = LOADING_SUC;
				handler.sendMessage(message);
			};
		}.start();

	}

	@Override
	public void onBackPressed() {
		Log.i(LOG_TAG, "-------------onBackPressed");
		super.onBackPressed();
	}

	/**
	 * Parsed response of the last fetch; the loader thread writes it and the handler reads it. It
	 * stays null if the first fetch fails.
	 */
	JSONObject jsonObj;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LOADING_SUC) {
				progressBar.setVisibility(View.GONE);
				if (jsonObj != null) {
					try {
						// Entries are taken only when size is positive. Each is inserted at index
						// 0, so the list ends up in reverse of server order: A, B, C becomes C, B,
						// A.
						if (jsonObj.getInt("size") > 0) {
							JSONArray userMobileMessageDtos = jsonObj
									.getJSONArray("userMobileMessageDtos");
							for (int i = 0; i < userMobileMessageDtos.length(); i++) {
								JSONObject obj = userMobileMessageDtos
										.getJSONObject(i);
								msgList.add(0, obj);
							}
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The empty-state text shows whenever the list is still empty after the load,
				// including after a failed parse.
				if (msgList == null || msgList.size() == 0) {
					noData.setVisibility(View.VISIBLE);
				} else {
					noData.setVisibility(View.GONE);
				}
				isLoading = false;
			}
			handler.removeMessages(msg.what);
		};

	};

	class MsgDataHolder {
		public TextView msg_title;
		public TextView msg_content;
		public TextView msg_time;
	}

	/**
	 * Sent as the offset parameter of the request; it starts at 0.
	 */
	private int lastItemPosition;

	/**
	 * Runs on the loader thread. Any exception is logged and leaves jsonObj as it was, including a
	 * ClassCastException when the response is not a JSON object.
	 */
	private void loadUserMsg() {
		String url = "https://www.app-host.example/mobileUserMessage/findMUserMsgs.action?type=" + type +
				"&offset=" + lastItemPosition + "&maxsize=" + lvPageSize;

		try {

			String dataListStr = HttpUtil
					.getRequest(url, user.getSessionId());
			System.out.println("dataListStr:" + dataListStr);

			JSONTokener jsonParser = new JSONTokener(dataListStr);
			jsonObj = (JSONObject) jsonParser.nextValue();
			Log.v(LOG_TAG, "msgList:" + msgList);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_title:
			// The tag is the row position set in getView.
			int position = (Integer) v.getTag();
			JSONObject obj = msgList.get(position);
			try {
				// Title clicks open the sender's profile only on type 0 rows; other types ignore
				// them.
				if(type == 0){
					//去用户页面
					Intent intent = new Intent(this, OtherUserActivity.class);
					intent.putExtra("userId", obj.getJSONObject("userMessageDto").getInt("sendUserId"));
					intent.putExtra("userName", obj.getJSONObject("userMessageDto").getString("sendUserNickName"));
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case R.id.msg_content:
			int position1 = (Integer) v.getTag();
			JSONObject obj1 = msgList.get(position1);
			// If a field is missing, the activity is not started.
			Intent intent = new Intent(this, PrivateMsg.class);
			// PrivateMsg gets the type plus the ids for the conversation: the sender for type 0,
			// the push message id for type 1, and the sender, owner, data id and data kind for
			// type 2.
			intent.putExtra("type", type);
			try {
				if (type == 0) {
					intent.putExtra("userId", obj1.getJSONObject(
							"userMessageDto").getInt("sendUserId"));
				} else if (type == 1) {
					intent.putExtra("pushMsgId", obj1.getJSONObject(
							"pushMessage").getInt("id"));
				} else if (type == 2) {
					intent.putExtra("userId", obj1.getJSONObject(
							"userMessageDto").getInt("sendUserId"));
					intent.putExtra("taskOrTrackUserId", obj1.getJSONObject(
							"userMessageDto").getInt("taskOrTrackUserId"));
					intent.putExtra("dataId", obj1.getJSONObject(
							"userMessageDto").getInt("dataId"));
					intent.putExtra("data_type", obj1.getJSONObject(
							"userMessageDto").getInt("type"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				break;
			}
			startActivity(intent);
			break;

		}

	}

	/**
	 * Binds msgList to user_msg_item rows, reusing each inflated row through a MsgDataHolder
	 * stored as the view's tag.
	 */
	class MsgDataAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public MsgDataAdapter(Context context) {
			// 根据context上下文加载布局
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (msgList != null) {
				count = msgList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgDataHolder holder;
			if (convertView == null) {
				holder = new MsgDataHolder();
				convertView = mInflater.inflate(R.layout.user_msg_item, null);
				holder.msg_title = (TextView) convertView
						.findViewById(R.id.msg_title);
				holder.msg_content = (TextView) convertView
						.findViewById(R.id.msg_content);
				holder.msg_time = (TextView) convertView
						.findViewById(R.id.msg_time);
				convertView.setTag(holder);
			} else {
				holder = (MsgDataHolder) convertView.getTag();
			}
			JSONObject userMessageObj;
			try {
				JSONObject obj = msgList.get(position);
				holder.msg_time.setText(obj.getString("createTime"));
				// In the type 0 title, the nickname follows a two-character prefix, so the link
				// colour spans index 2 to 2 plus its length; for nickname "Ann" that is 2 to 5.
				if (type == 0) {
					userMessageObj = obj.getJSONObject("userMessageDto");

					String title = "用户" + userMessageObj.getString("sendUserNickName")
							+ "发来的最新私信 ";
					SpannableString spanStr = new SpannableString(title);
					spanStr.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.linkTextColor)), 2,
							userMessageObj.getString("sendUserNickName").length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.msg_title.setText(spanStr);
					holder.msg_content.setText(userMessageObj
							.getString("messageContent"));
				} else if (type == 1) {
					JSONObject pushMessageObj = obj
							.getJSONObject("pushMessage");
					String title = "系统推送消息  ";
					holder.msg_title.setText(title);
					holder.msg_content.setText(pushMessageObj
							.getString("messageContent"));
				}else if (type == 2) {
					userMessageObj = obj.getJSONObject("userMessageDto");

					// When the current user owns the task or focus, the title names the sender and
					// the topic; otherwise it names the other side only by role.
					if (userMessageObj.getInt("taskOrTrackUserId") == user.getUserId()) {
						String title = "与用户" + userMessageObj.getString("sendUserNickName");
						if(userMessageObj.getInt("type") == 2){
							title += "对应任务" + userMessageObj.getString("topicContent") + "的私信";
						}else if(userMessageObj.getInt("type") == 3){
							title += "对应焦点" + userMessageObj.getString("topicContent") + "的私信";
						}
						// The prefix is three characters, so the nickname spans 3 to its length
						// plus 3. The topic starts after the four-character middle word, at
						// nickname length plus 7. With "Ann" and topic "Run", the spans are 3 to 6
						// and 10 to 13; the end is computed with the task wording, which is as
						// long as the focus wording.
						SpannableString spanStr = new SpannableString(title);
						spanStr.setSpan(new ForegroundColorSpan(getResources()
								.getColor(R.color.linkTextColor)), 3,
								userMessageObj.getString("sendUserNickName").length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spanStr.setSpan(new ForegroundColorSpan(getResources()
								.getColor(R.color.linkTextColor)), userMessageObj.getString("sendUserNickName").length() + 7,
								("与用户" + userMessageObj.getString("sendUserNickName") + "对应任务" + userMessageObj.getString("topicContent")).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						holder.msg_title.setText(spanStr);

					} else{
						String title = "";
						if(userMessageObj.getInt("type") == 2){
							title += "与任务用户";
						}else if(userMessageObj.getInt("type") == 3){
							title += "与焦点用户";
						}

						title += (userMessageObj.getInt("type") == 3 ? "对应焦点" : "对应任务") + userMessageObj.getString("topicContent") + "的私信";
						// Offsets are fixed: characters 1 to 5 cover the four-character role word
						// after the first character. The topic starts at 9, after the
						// five-character prefix and the four-character middle word, so topic "Run"
						// is coloured 9 to 12.
						SpannableString spanStr = new SpannableString(title);
						spanStr.setSpan(new ForegroundColorSpan(getResources()
								.getColor(R.color.blue)), 1,
								5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						spanStr.setSpan(new ForegroundColorSpan(getResources()
								.getColor(R.color.linkTextColor)), 9,
								userMessageObj.getString("topicContent").length() + 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.msg_title.setText(spanStr);
					}
					holder.msg_content.setText(userMessageObj
							.getString("messageContent"));
				}

				// Tags and listeners are set on every bind, so a reused row points at its current
				// position.
				holder.msg_title.setTag(position);
				holder.msg_title.setOnClickListener(UserMsgs.this);
				holder.msg_content.setTag(position);
				holder.msg_content.setOnClickListener(UserMsgs.this);

			} catch (JSONException e) {
				// Fields are blanked so a reused row does not keep text from an earlier entry.
				e.printStackTrace();
				holder.msg_time.setText("");
				holder.msg_title.setText("");
				holder.msg_content.setText("");
				holder.msg_title.setTag(position);
				holder.msg_content.setTag(position);
			}

			return convertView;
		}

	}

	/**
	 * Expects the parent's tag to hold the position of the msgList entry whose commentData lists
	 * image ids; the clicked position becomes the starting image index.
	 */
	AdapterView.OnItemClickListener onImgItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			int prePosition = (Integer) parent.getTag();
			JSONObject object = msgList.get(prePosition);
			try {
				List<Integer> imgIds = TaskRecordUtil
						.decodeRecordData(object.getString("commentData"));
				String[] imgUrls = new String[imgIds.size()];
				// Each decoded id becomes an image URL under the host's img/get path.
				for (int i = 0; i < imgIds.size(); i++) {
					imgUrls[i] = "https://www.app-host.example/img/get/"
							+ imgIds.get(i);
				}
				Intent intent = new Intent();
				intent.setClass(UserMsgs.this, ShowImageActivity.class);
				intent.putExtra("imgUrls", imgUrls);
				intent.putExtra("imgIndex", position);
				startActivityForResult(intent, 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

}
