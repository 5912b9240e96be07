// Stand-in for the old appcompat's internal action menu presenter (absent from appcompat 25.3.1); used only in branches for API levels below 14, which never run.
package android.support.v7.internal.view.menu;

import android.content.Context;

public class ActionMenuPresenter extends BaseMenuPresenter {

	public ActionMenuPresenter(Context context) {
	}

	public void setReserveOverflow(boolean reserveOverflow) {
	}
}
