/*
 * Retries sign-in through SignInController for MainActivity. It only does so when the user is
 * active, logged in, or both stored credentials are non-empty, and it reloads saved credentials
 * first if either one is blank.
 */
package app.meeting;

import android.text.TextUtils;

import com.pelvino.nirvana.MainActivity;

//Attempts sign in again from MainActivity
public class ActivityReconnectRunnable implements Runnable
{

    public final MainActivity activity;

    public ActivityReconnectRunnable(MainActivity act)
    {
        this.activity = act;
    }

    @Override
    public void run()
    {
        // Because && binds tighter than ||, the credential pair counts as one alternative. This
        // passes when either flag is set or when both userName and password are non-empty.
        if (MainActivity.loginUser.IsActive || MainActivity.loggedIn
                || !TextUtils.isEmpty(activity.userName) && !TextUtils.isEmpty(activity.password))
        {
            // This is reached when a flag is set but a credential is blank. signIn then reads the
            // fields again after loadCredentials runs.
            if (TextUtils.isEmpty(activity.userName) || TextUtils.isEmpty(activity.password))
                activity.loadCredentials();

            SignInController.signIn(activity.userName, activity.password, "test");
        }
    }
}
