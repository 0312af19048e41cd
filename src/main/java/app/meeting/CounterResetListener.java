/*
 * Click handler that clears an AppController's unread state: it hides the empty hint, calls
 * resetCounter on the owner, sets the badge text to 0 and hides the badge if it was visible. All
 * of these views and the counter belong to the owner passed in.
 */
package app.meeting;

import android.view.View;

public class CounterResetListener implements View.OnClickListener
{
    /* ================= CLASS FIELDS ================= */

    /* ================= CONSTRUCTOR ================= */
    public CounterResetListener(AppController owner)
    {
        this.owner = owner;
    }

    /* ================= OVERRIDES ================= */
    @Override
    public void onClick(View v)
    {
		owner.emptyHint.setVisibility(View.GONE);
        owner.resetCounter();
        owner.unreadBadge.setText("0");
        if(owner.unreadBadge.getVisibility() == View.VISIBLE)
            owner.unreadBadge.setVisibility(View.GONE);
    }

    /* ================= GETTERS & SETTERS ================= */

    /* ================= FUNCTIONS ================= */

    /* ================= INNER CLASSES & INTERFACES ================= */
    public final AppController owner;
}
