// Stand-in for the Tencent QQ sign-in SDK: hears how a sign-in ended.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError error);

	void onCancel();
}
