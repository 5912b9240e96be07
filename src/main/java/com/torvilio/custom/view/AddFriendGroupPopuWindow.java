/*
 * Shows a centred popup where the user types a friend-group name, then creates or renames that
 * group on the server on a background thread and reports the outcome to the caller's Handler by
 * message code. The constructor used decides the mode: the rename constructor stores a positive
 * groupId, so the popup prefills the old name and confirm calls upFriendGroup, while the add
 * constructor leaves groupId at 0, so confirm calls addFriendGroup. After the message arrives, the
 * caller reads getJsonObj or getGroupNameStr and calls dismiss to close the progress dialog and
 * the popup.
 */
package com.torvilio.custom.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.torvilio.R;
import com.torvilio.common.WindowConstant;
import com.torvilio.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 朋友分组操作窗口
 * 
 * */
public class AddFriendGroupPopuWindow {

	private PopupWindow popupAddWindow;

	private String sessionId;

	private Activity parentActivity;

	private Handler handler;
	ProgressDialog progressDialog;
	//分组id
	int groupId;

	/**
	 * A constructor does not set every code, so the defaults remain for the rest: the add
	 * constructor keeps 7 and 8, and the rename constructor keeps 6.
	 */
	private int ADD_SUCCESS = 6;
	private int UP_SUCCESS = 7;
	private int UP_FAIL = 8;

	/**
	 * Only addFriendGroup assigns this, from the parsed response, so it stays null in rename mode.
	 */
	private JSONObject jsonObj;
	/**
	 * Only upFriendGroup assigns this field, because addFriendGroup uses a local variable of the
	 * same name, so in add mode getGroupNameStr returns null.
	 */
	private String groupNameStr;
	//分组名
	private String preGroupName;
	/**
	 * 更新分组
	 * 
	 * @param parentActivity
	 *            父windowActivity
	 * @param preGroupName
	 *            分组名
	 * @param groupId
	 *            分组id
	 * @param sessionId
	 *            会话id
	 * @param handler
	 *            handler
	 * @param UP_SUCCESS
	 *            更新分组操作成功
	 * @param UP_FAIL
	 *            更新分组操作失败
	 * */
	public AddFriendGroupPopuWindow(Activity parentActivity,
			String preGroupName, int groupId, String sessionId,
			Handler handler, int UP_SUCCESS, int UP_FAIL) {

		this.preGroupName = preGroupName;
		this.groupId = groupId;
		this.sessionId = sessionId;
		this.parentActivity = parentActivity;
		this.handler = handler;
		this.UP_SUCCESS = UP_SUCCESS;
		this.UP_FAIL = UP_FAIL;
	}

	/**
	 * 添加分组
	 * 
	 * @param parentActivity
	 *            父windowActivity
	 * @param sessionId
	 *            会话id
	 * @param handler
	 *            handler
	 * @param ADD_SUCCESS
	 *            添加分组成功
	 * */
	public AddFriendGroupPopuWindow(Activity parentActivity, String sessionId,
			Handler handler, int ADD_SUCCESS) {
		this.sessionId = sessionId;
		this.parentActivity = parentActivity;
		this.handler = handler;
		this.ADD_SUCCESS = ADD_SUCCESS;
	}

	/**
	 * 弹出分组设置窗口
	 * */
	public void popuAddGroup() {
		LayoutInflater inflater = (LayoutInflater) parentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View re_oper = inflater.inflate(R.layout.do_friend_group, null);
		Button do_cancel = (Button) re_oper.findViewById(R.id.do_cancel);
		Button do_sure = (Button) re_oper.findViewById(R.id.do_sure);
		groupName = (EditText) re_oper.findViewById(R.id.groupName);
		// A positive id means rename mode, so the field starts out holding the current name.
		if (groupId > 0) {
			groupName.setText(preGroupName);
		}
		// The width is the stored display width minus 100 px; for example, 1080 gives 980.
		popupAddWindow = new PopupWindow(re_oper, WindowConstant.displayWidth-100,
				LayoutParams.WRAP_CONTENT);
		popupAddWindow.setFocusable(true);
		// A non-null background lets the focusable popup close on outside touches and the back
		// key, and getDrawable makes that background transparent.
		popupAddWindow.setBackgroundDrawable(getDrawable());
		popupAddWindow.setOutsideTouchable(true);
		popupAddWindow.showAtLocation(parentActivity.getWindow()
				.getDecorView(), Gravity.CENTER, 0, 0);

		do_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupAddWindow.dismiss();
			}
		});

		do_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String groupNameStr = groupName.getText().toString();
				// A blank or all-space name stops here with a toast and sends no request, and the
				// popup stays open.
				if (!groupNameStr.trim().equals("")) {
					if (groupId > 0) {
						upFriendGroup();
					} else {
						addFriendGroup();
					}
				}else{
					Toast.makeText(parentActivity, "分组名不能为空！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	EditText groupName;

	/**
	 * 添加分组
	 * */
	private void addFriendGroup() {

		// The progress dialog is shown on the calling thread before the worker starts, and the
		// worker never closes it; dismiss does.
		progressDialog = ProgressDialog.show(parentActivity, "", "正在添加分组……");
		new Thread() {

			public void run() {
				String url = "https://www.trailsteps.example/friends/addFriendGroup.action";
				String groupNameStr = groupName.getText().toString().trim();
				url = url.replaceAll(" ", "%20");

				Map<String, String> params = new HashMap<String, String>();

				params.put("groupName", groupNameStr);
				try {
					String dataListStr = HttpUtil.postRequest(url, params,
							sessionId);
					// 解析
					JSONTokener jsonParser = new JSONTokener(dataListStr);
					// The response must be a JSON object, because an array or any other value
					// makes this cast throw and takes the catch path.
					jsonObj = (JSONObject) jsonParser.nextValue();
					Message message = new Message();
					message.what = ADD_SUCCESS;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					// jsonObj stays null, which the handler shows as a failed add
					handler.sendEmptyMessage(ADD_SUCCESS);
				}

			}
		}.start();
	}

	/**
	 * 修改分组
	 * */
	private void upFriendGroup() {
		progressDialog = ProgressDialog.show(parentActivity, "", "正在修改分组……");
		new Thread() {
			public void run() {

				String url = "https://www.trailsteps.example/friends/upFriendGroup.action";

				// This is stored in the field, so getGroupNameStr returns the trimmed new name
				// once this runs.
				groupNameStr = groupName.getText().toString().trim();
				url = url.replaceAll(" ", "%20");
				Map<String, String> params = new HashMap<String, String>();
				params.put("groupName", groupNameStr);
				params.put("groupId", groupId + "");
				try {
					String result = HttpUtil.postRequest(url, params, sessionId);
					// Only a body that parses to exactly 1 counts as success: "1" sends UP_SUCCESS
					// and "0" sends UP_FAIL, while "ok" or " 1" throws NumberFormatException and
					// also ends in UP_FAIL.
					if (Integer.parseInt(result) == 1) {

						Message message = new Message();
						message.what = UP_SUCCESS;
						handler.sendMessage(message);
					} else {

						Message message = new Message();
						message.what = UP_FAIL;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(UP_FAIL);
				}
			}
		}.start();
	}
	
	/**
	 * 创建背景
	 */
	private Drawable getDrawable() {
		// An oval shape is used, but with transparent paint nothing of it is drawn.
		ShapeDrawable bgdrawable = new ShapeDrawable(new OvalShape());
		bgdrawable.getPaint().setColor(
				parentActivity.getResources().getColor(
						android.R.color.transparent));
		return bgdrawable;
	}

	public JSONObject getJsonObj() {
		return jsonObj;
	}

	public String getGroupNameStr() {
		return groupNameStr;
	}
	
	/**
	 * 消除弹出窗口
	 * */
	public void dismiss() {
		// Both checks cover calls made before popuAddGroup ran or before any request created a
		// dialog.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		if(popupAddWindow!=null){
		popupAddWindow.dismiss();
		}
	}
}
