/*
 * Posted task that shows a "License Expired" alert, but only while the login screen is showing.
 * The created dialog is stored on the login fragment before it is shown, so that fragment keeps a
 * reference to it.
 */
package app.meeting;

import android.app.AlertDialog;

import com.pelvino.nirvana.MainActivity;

import java.util.Objects;

public final class LicenseExpiredRunnable implements Runnable {

    @Override
    public void run() {
        if (LoginFragment.instance != null && LoginFragment.isLoginShowing()) {
            LoginFragment fragment = LoginFragment.instance;
            Objects.requireNonNull(fragment);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
            builder.setTitle("Alert");
            builder.setMessage("License Expired. Contact your administrator.");
            builder.setPositiveButton("Ok", new AlertDismissListener(fragment));
            (fragment.dialog = builder.create()).show();
        }
    }
}
