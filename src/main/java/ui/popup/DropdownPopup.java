package ui.popup;

import android.widget.ListView;

/**
 * Contract for a popup that shows a drop-down list; getListView may return null when no list is
 * available.
 */
public interface DropdownPopup {
    /**
     * Whether the popup window is currently showing
     */
    boolean isShowing();
    /**
     * Show the popup window immediately
     */
    void show();
    /**
     *Dismiss the popup window
     */
    void dismiss();
    /**
     * Return the ListView.
     *
     * @return Ths ListView used for the drop down list, if available.
     */
    ListView getListView();
}
