// Stand-in for the old appcompat's internal menu (absent from appcompat 25.3.1); used only in branches for API levels below 14, which never run.
package android.support.v7.internal.view.menu;

import android.view.Menu;

public abstract class MenuBuilder implements Menu {
}
