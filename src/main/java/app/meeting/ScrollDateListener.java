/*
 * Scroll listener for an AppController's message list that keeps a date header and scrollTopButton
 * in step with the scroll position. onScrolled records the first visible row and an estimated last
 * one. onScrollStateChanged uses them to label the header from the first visible message: hidden
 * for today, "Yesterday", or a short weekday, day and month. It also shows the button while more
 * than five messages lie past the visible ones.
 */
package app.meeting;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.BitmapUtils;
import app.chat.media.MeetingUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScrollDateListener extends RecyclerView.OnScrollListener
{
    /* ================= CLASS FIELDS ================= */

    public final AppController host;

    /**
     * Updated by onScrolled and read by onScrollStateChanged; both start at 0.
     */
    public int firstVisible = 0;
    public int lastVisible = 0;

    /* ================= CONSTRUCTOR ================= */
    public ScrollDateListener(AppController host)
    {
        this.host = host;
    }

    /* ================= OVERRIDES ================= */
    @Override
    public void onScrolled (RecyclerView recyclerView, int dx, int dy)
    {
        this.firstVisible = host.layoutManager.findFirstVisibleItemPosition();
        // lastVisible is the first position plus the number of attached child views; for example,
        // first 10 with 8 children gives 18.
        this.lastVisible = firstVisible + recyclerView.getChildCount();
        int total = recyclerView.getChildCount();
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState)
    {
        // Any exception here is swallowed, so a failure just leaves the header and button as they
        // were.
        try {
            // Focus returns to the input field on every scroll state change, even before the
            // empty-list check.
            host.inputField.requestFocus();
            if(host.messageAdapter == null || host.messageAdapter.getItemCount() == 0) return;
            if(host.messageAdapter.getItemCount() > firstVisible)
            {
                MeetingModels.ChatMessage msg = host.messageAdapter.getMessage(firstVisible);
                // Scrolling clears the pending-unread flag.
                if(host.unreadPending) host.unreadPending = false;

                host.dateHeader.setBackground(BitmapUtils.createRoundedRect(host.cornerRadius,5));

                // Info messages leave the header's visibility and text unchanged.
                if(msg.fileType != MeetingModels.FileType.Info) {
                    Calendar messageDay = Calendar.getInstance();
                    messageDay.setTimeInMillis(msg.timestamp);
                    MeetingUtils.refreshToday();
                    Calendar today = MeetingUtils.todayCalendar;
                    if (MeetingUtils.isSameDay(messageDay, today)) {
                        host.dateHeader.setVisibility(View.GONE);
                    } else {
                        // one day later than the message means the message is from yesterday
                        Calendar nextDay = Calendar.getInstance();
                        // Adding one day to the message time and comparing the result with today
                        // detects yesterday; Calendar.add rolls over month and year ends.
                        nextDay.setTimeInMillis(msg.timestamp);
                        nextDay.add(Calendar.DAY_OF_YEAR, 1);
                        if (MeetingUtils.isSameDay(nextDay, today)) {
                            host.dateHeader.setVisibility(View.VISIBLE);
                            TextView header = host.dateHeader;
                            header.setText("Yesterday");
                        } else {
                            host.dateHeader.setVisibility(View.VISIBLE);
                            TextView header = host.dateHeader;
                            String date = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(new Date(msg.timestamp));
                            header.setText(date);
                        }
                    }
                }

                // At the top row the header is made INVISIBLE, which overrides the choice above
                // while keeping its space.
                if(firstVisible == 0) host.dateHeader.setVisibility(View.INVISIBLE);
                // The button shows while more than five items lie beyond lastVisible. For example,
                // with 40 items, lastVisible 30 (30 < 35) shows it and lastVisible 36 hides it.
                if(lastVisible < (host.messageAdapter.getItemCount() - 5))
                    host.scrollTopButton.setVisibility(View.VISIBLE);
                else
                    host.scrollTopButton.setVisibility(View.GONE);
            }
        } catch (Exception ex) {}
    }

    /* ================= GETTERS & SETTERS ================= */

    /* ================= FUNCTIONS ================= */

    /* ================= INNER CLASSES & INTERFACES ================= */
}
