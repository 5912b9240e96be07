// Stand-in for the Tencent QQ sign-in SDK: there is no QQ app or account on this device, so no
// session is ever held and a sign-in ends as cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class Tencent {

	public boolean isSessionValid() {
		return false;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		listener.onCancel();
	}

	public void logout(Context context) {
	}
}
