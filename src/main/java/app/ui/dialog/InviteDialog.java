/*
 * Shows pending whiteboard invitations as a list whose rows are the session ids in the static
 * WhiteboardFragment.activeSessionIds. Each row offers view now, view later and cancel. A click
 * finds the session, acts on it, removes the id from that shared list and refreshes the adapter.
 * It then hands the remaining count to MainActivity.instance.toggleProgressDialog.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.colorpicker.ColorTheme;
import app.meeting.ChatManager;
import app.meeting.MeetingModels;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

public class InviteDialog extends Dialog {

  public Context context;

  public ListView inviteList;

  public TextView titleView;

  public InviteDialog(Context context) {
    super(context);

    this.context = context;

    // The inflater must be set before the adapter is built, because getView uses it for every new
    // row.
    inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.whiteboard_invite_dialog);

    titleView = findViewById(R.id.wbidTvDialogTitle);
    inviteList = findViewById(R.id.wbidLvInviteContainer);
    adapter = new InviteAdapter(context);
    inviteList.setAdapter(adapter);

    String color = MainActivity.themeColor;


    // List and title colors are fixed; only the title's text color follows the white theme.
    inviteList.setBackgroundColor(0xffcccccc);

    titleView.setText("Whiteboard Invitation");
    titleView.setBackgroundColor(0xff888888);
    titleView.setTextColor(ColorTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE);
  }

  @Override
  public void dismiss() {

    super.dismiss();
  }

  @Override
  public void show() {

    super.show();
  }

  /**
   * Built with no items of its own; getCount reads activeSessionIds, getItem always returns null
   * and getItemId always returns 0.
   */
  public class InviteAdapter extends ArrayAdapter {

    public class InviteClickListener implements View.OnClickListener {

      /**
       * Index into activeSessionIds taken when the row was bound; it is looked up again when the
       * click happens.
       */
      public final int position;

      public InviteClickListener(int position) {

        this.position = position;
      }

      @Override
      public void onClick(View v) {

        MeetingModels.ChatStyle chat = WhiteboardFragment.findSession(WhiteboardFragment.activeSessionIds.get(position));

        // A session that has ended since the invite came only drops its row.
        if (chat == null) {
          WhiteboardFragment.activeSessionIds.remove(position);
          notifyDataSetChanged();
          // The flag is true here, as after view later and cancel; only view now passes false.
          MainActivity.instance.toggleProgressDialog(WhiteboardFragment.activeSessionIds.size(), true);
          return;
        }

        // View now opens the session, view later only clears its pending flag, and cancel ends the
        // call and clears the session; each then removes the row.
        switch (v.getId()) {
        case R.id.wbiliBtnViewNow: {

          chat.invitePending = false;

          // If a whiteboard is already shown, it switches to this session; otherwise the app
          // navigates to the whiteboard screen with this chat.
          if (WhiteboardFragment.isWbActive()) {
            WhiteboardFragment.switchSession(chat.sessionId);
          }
          else {
            MainActivity.instance.navigateTo(MeetingModels.Screen.Whiteboard, chat);
          }

          WhiteboardFragment.activeSessionIds.remove(position);
          if (MainActivity.instance.progressDialog.isShowing()) {
            MainActivity.instance.progressDialog.dismiss();
          }
          notifyDataSetChanged();
          MainActivity.instance.toggleProgressDialog(WhiteboardFragment.activeSessionIds.size(), false);
          // Returning here skips the final toggle, which would pass true instead of false.
          return;
        }
        case R.id.wbiliBtnViewLater: {

          chat.invitePending = false;

          WhiteboardFragment.activeSessionIds.remove(position);
          notifyDataSetChanged();
          break;
        }
        case R.id.wbiliBtnCancel: {

          // The call for the session ends before its whiteboard data is cleared.
          ChatManager.getInstance().endCall(chat.sessionId);

          WhiteboardFragment.clearSession(chat.sessionId, false);
          WhiteboardFragment.activeSessionIds.remove(position);
          notifyDataSetChanged();
          break;
        }
        // A click from any other view changes nothing and skips the toggle.
        default:
          return;
        }

        MainActivity.instance.toggleProgressDialog(WhiteboardFragment.activeSessionIds.size(), true);
      }
    }

    public class InviteItemHolder {
      public TextView invitorName;
      public Button viewNowButton;
      public Button viewLaterButton;
      public Button cancelButton;
    }

    @Override
    public int getCount() {

      return WhiteboardFragment.activeSessionIds.size();
    }

    @Override
    public Object getItem(int position) {

      return null;
    }

    @Override
    public long getItemId(int position) {

      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      InviteItemHolder holder;

      // Only new rows are inflated; a recycled row reuses the views stored in its tag.
      if (convertView == null) {

        convertView = inflater.inflate(R.layout.whiteboard_invite_list_item, parent, false);

        holder = new InviteItemHolder();

        holder.invitorName = convertView.findViewById(R.id.wbiliTvWBInvitorName);
        holder.viewNowButton = (Button) convertView.findViewById(R.id.wbiliBtnViewNow);
        holder.viewLaterButton = (Button) convertView.findViewById(R.id.wbiliBtnViewLater);
        holder.cancelButton = (Button) convertView.findViewById(R.id.wbiliBtnCancel);

        convertView.setTag(holder);
      }
      else {

        holder = (InviteItemHolder) convertView.getTag();
      }

      MeetingModels.ChatStyle chat = WhiteboardFragment.findSession(WhiteboardFragment.activeSessionIds.get(position));

      // The name is set only when the session is found.
      if (chat != null) {

        String name = chat.sessionName;

        holder.invitorName.setText(name);
      }

      // New listeners are bound on every call, so a recycled row acts on its current position.
      holder.viewNowButton.setOnClickListener(new InviteClickListener(position));
      holder.viewLaterButton.setOnClickListener(new InviteClickListener(position));
      holder.cancelButton.setOnClickListener(new InviteClickListener(position));

      return convertView;
    }

    public InviteAdapter(Context context) {
      super(context, R.layout.whiteboard_invite_list_item);
    }
  }

  /**
   * Set once in the constructor and used by getView for every new row.
   */
  public final LayoutInflater inflater;

  public InviteAdapter adapter = null;
}
