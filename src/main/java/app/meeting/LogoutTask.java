/*
 * Logs out by switching preferences to the guest prefix, blanking the stored password, and
 * clearing the call flag and the logged-in user. It then opens the login screen and closes the
 * join progress dialog if it is showing.
 */
package app.meeting;

import android.app.ProgressDialog;

import com.pelvino.nirvana.MainActivity;

import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;

public class LogoutTask implements Runnable
{
    @Override
    public void run() {
        Prefs.setPrefix("guestuser");
        Prefs.currentInstance.putString("PASSWORD", "");
        MainActivity.callActive = false;
        MainActivity.loginUser = new MeetingModels.AppUser();
        MainActivity.instance.navigateTo(MeetingModels.Screen.Login, null);
        final ProgressDialog joinProgressDialog = MeetingUtils.joinProgressDialog;
        if (joinProgressDialog != null && joinProgressDialog.isShowing()) {
            MeetingUtils.joinProgressDialog.dismiss();
        }
    }
    
    public LogoutTask(final SettingsFragment settingsFragment) {
    }
}
