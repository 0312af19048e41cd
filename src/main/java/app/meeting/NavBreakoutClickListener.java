/*
 * Item-click handler for the drawer's breakout list. A tap closes the left drawer without using
 * the tapped view or position, and a long press does nothing.
 */
package app.meeting;

import android.view.Gravity;
import android.view.View;

import app.chat.media.RecyclerItemClickListener;

public class NavBreakoutClickListener implements RecyclerItemClickListener.OnItemClickListener {
    public final NavDrawerController navDrawer;

    public NavBreakoutClickListener(NavDrawerController navDrawer) {

        this.navDrawer = navDrawer;
    }

    @Override
    public void onItemClick(View view, int position) {
        navDrawer.drawer.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }
}
