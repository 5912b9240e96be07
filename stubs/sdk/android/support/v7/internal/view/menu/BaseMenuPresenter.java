// Stand-in for the old appcompat's internal base menu presenter (absent from appcompat 25.3.1); used only in branches for API levels below 14, which never run.
package android.support.v7.internal.view.menu;

public abstract class BaseMenuPresenter implements MenuPresenter {

	protected MenuBuilder mMenu;

	public void setCallback(MenuPresenter.Callback callback) {
	}

	public void setId(int id) {
	}
}
