// Stand-in for the old appcompat's internal action bar view (absent from appcompat 25.3.1); used only in branches for API levels below 14, which never run.
package android.support.v7.internal.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionBarView extends FrameLayout {

	public ActionBarView(Context context) {
		super(context);
	}

	public boolean showOverflowMenu() {
		return false;
	}
}
