/*
 * Handles a choice from an auto-delete popup. The constructor flag chooses whether the result goes
 * to autoDeleteFt or autoDeleteIm, along with the matching SAUTODELFT or SAUTODELIM preference.
 * The preference key is suffixed with the user's alias when useAlias is set, and with the user ID
 * otherwise. Whatever the status, the popup is then dismissed and its items cleared.
 */
package app.meeting;

import app.text.StringUtils;
import app.meeting.MeetingModels.UserAccount;
import com.pelvino.tritonsdk.TritonUtil;
import app.chat.media.PopupMenu2;
import app.chat.media.Prefs;

public class SettingsSaveListener implements PopupMenu2.PopupCallback {

    public final AppController owner;
    public final boolean autoDeleteEnabled;

    @Override
    public void onItemSelected(int position, boolean status, PopupMenu2.PopupItem item) {

        if (status) {
            // Item text that is not a number parses to -1.
            int value = TritonUtil.parseInt(item.text, -1);

            if (autoDeleteEnabled) {
                // A positive value is stored as its decimal string; zero or below becomes an empty
                // string.
                if (value > 0)
                    owner.autoDeleteFt = StringUtils.concatInt("", value);
                else
                    owner.autoDeleteFt = "";
            } else if (value > 0)
                owner.autoDeleteIm = StringUtils.concatInt("", value);
            else
                owner.autoDeleteIm = "";

            if (autoDeleteEnabled) {
                UserAccount user = AppController.currentUser;
                // The preference receives the parsed number itself. For a non-numeric item that
                // means "-1", while the field above is set to an empty string.
                Prefs.currentInstance.putString(StringUtils.newStringBuilder("SAUTODELFT").append(user.useAlias ? user.alias : user.userId).toString(), "" + value);
            } else {
                UserAccount user = AppController.currentUser;
                Prefs.currentInstance.putString(StringUtils.newStringBuilder("SAUTODELIM").append(user.useAlias ? user.alias : user.userId).toString(), "" + value);
            }
        }

        // The popup is closed and its items cleared even when status is false.
        if (owner.popup != null) {
            if (owner.popup.isShowing())
                owner.popup.dismiss();
            owner.popup = null;
            owner.popupItems.clear();
        }
    }

    public SettingsSaveListener(AppController controller, boolean b) {
        owner = controller;
        autoDeleteEnabled = b;
    }
}
