// Stand-in for the old appcompat's internal menu presenter (absent from appcompat 25.3.1); used only in branches for API levels below 14, which never run.
package android.support.v7.internal.view.menu;

public interface MenuPresenter {

	interface Callback {
		void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

		boolean onOpenSubMenu(MenuBuilder subMenu);
	}
}
