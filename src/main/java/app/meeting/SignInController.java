/*
 * Runs the sign-in screen and its forgot-password form. The sign-in button copies the three fields
 * into static fields and calls signIn, which checks the network and the input, schedules a
 * progress dialog after a short delay, hashes the password and calls the SDK login.
 * dismissProgress cancels a scheduled dialog and closes a shown one, and runs on pause and before
 * each attempt. The forgot-password link flips signInMode and the layout, and the send button
 * there calls the SDK password reset. Two ClearButtonWatcher instances show or hide the clear
 * buttons as the email and display name fields fill or empty.
 */
package app.meeting;

import app.meeting.MeetingModels.Screen;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;
import app.chat.media.ToastUtils;

import java.security.MessageDigest;

public class SignInController extends SettingsBaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach; isSignInVisible reads it.
     */
    public static SignInController instance = null;

    public LinearLayout signInLayout;
    public LinearLayout signUpLayout;

    public EditText emailField;
    public EditText passwordField;
    public EditText displayNameField;

    public EditText emailAddressField;
    public EditText firstNameField;

    public TextView errorText;
    public Button signInButton;
    public Button sendButton;

    public Button displayClearButton;
    public Button emailClearButton;
    /**
     * True shows the sign-in layout and false the forgot-password layout; updateModeLayout applies
     * it.
     */
    public boolean signInMode = true;

    /**
     * Static copies of the last submitted values, written by the sign-in click and stored by
     * saveCredentials.
     */
    public static String username;
    public static String password;
    public static String displayName;

    /**
     * Shared by signIn and dismissProgress to schedule and cancel showProgressTask; being static,
     * a pending task is not tied to any one fragment.
     */
    public static final Handler handler = new Handler();
    /**
     * Last dialog made by showProgressTask; null until the first one is shown.
     */
    public static ProgressDialog progressDialog = null;

    public SignInController() {
        screenType = Screen.SignIn;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        instance = this;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        MainActivity.instance.setActionBarTexts("Cancel", "Sign In", null, null);

        signInLayout = (LinearLayout)view.findViewById(R.id.fsLlSignIn);
        signUpLayout = (LinearLayout)view.findViewById(R.id.fsLlSignUp);

        TextView forgotPassword = (TextView) view.findViewById(R.id.fsTvForgotPwd);

        emailField = (EditText) view.findViewById(R.id.fsEtEmail);
        passwordField = (EditText) view.findViewById(R.id.fsEtPwd);
        signInButton = (Button) view.findViewById(R.id.fsBtSignIn);

        displayNameField = (EditText) view.findViewById(R.id.fsEdDispName);
        displayClearButton = (Button) view.findViewById(R.id.fsBtnDispClear);
        emailClearButton = (Button) view.findViewById(R.id.fsBtnEmailClear);

        emailField.setHint("Email Address");
        passwordField.setHint("Password");
        displayNameField.setHint("Display Name");
        signInButton.setText("Sign In");

        // Display names are capped at 32 characters.
        MeetingUtils.setMaxLength(displayNameField, 32);

        emailAddressField = (EditText)view.findViewById(R.id.fsEtEmailAddress);
        firstNameField = (EditText)view.findViewById(R.id.fsEtFName);
        sendButton = (Button)view.findViewById(R.id.fsBtSend);

        errorText = (TextView)view.findViewById(R.id.fsTvError);

        forgotPassword.setOnClickListener(this);
        signInButton.setOnClickListener(this);

        displayClearButton.setOnClickListener(this);
        emailClearButton.setOnClickListener(this);

        // Index 0 drives the email clear button and 1 the display-name clear button.
        emailField.addTextChangedListener(new ClearButtonWatcher(0));
        displayNameField.addTextChangedListener(new ClearButtonWatcher(1));

        // Runs after every findViewById above, since the forgot-password branch of
        // updateModeLayout uses sendButton.
        updateModeLayout();
        updateSignInButton();

        emailField.setSingleLine();
        passwordField.setSingleLine();

        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        emailField.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        // A non-empty license message from MocaListener is shown in the error text; otherwise the
        // error text is hidden.
        String errorMessage = MocaListener.getLicenseMessage();
        if (!TextUtils.isEmpty(errorMessage)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(errorMessage);
        }
        else {
            errorText.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        // Sets the prefix only when a Prefs instance exists.
        if (Prefs.currentInstance != null) {
            Prefs.setPrefix("guestuser");
        }
        super.onResume();
    }

    public void updateSignInButton() {
        // Enabled only when settings are pending and the network is up; otherwise the button is
        // grey and disabled.
        if (MainActivity.hasSettingsPending && MainActivity.networkOk) {
            signInButton.setBackgroundColor(getResources().getColor(R.color.colorSplash));
            signInButton.setEnabled(true);
        }
        else {
            signInButton.setBackgroundColor(Color.LTGRAY);
            signInButton.setEnabled(false);
        }
    }

    public final void updateModeLayout() {
        if (signInMode) {
            signInLayout.setVisibility(View.VISIBLE);
            signUpLayout.setVisibility(View.GONE);
        }
        else {
            signInLayout.setVisibility(View.GONE);
            signUpLayout.setVisibility(View.VISIBLE);
            // The send button gets its listener only once the forgot-password layout is shown.
            sendButton.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a scheduled progress dialog as well as closing a showing one.
        dismissProgress();
        MeetingUtils.dismissAlert();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fsTvForgotPwd:       // Forgot Password
            {
                signInMode = false;
                updateModeLayout();
                break;
            }

            case R.id.fsBtSend:       // Send Button
            {
                String emailAddress = emailAddressField.getText().toString();
                String firstName = firstNameField.getText().toString();

                // Both fields must be non-empty; they are trimmed only after that check.
                if (!TextUtils.isEmpty(emailAddress) && !TextUtils.isEmpty(firstName)) {
                    MeetingUtils.hideKeyboard();
                    emailAddress = emailAddress.trim();
                    firstName = firstName.trim();

                    MOCA_STATUS_CODE result = Moca.instance().forgetPassword(emailAddress, firstName);
                    // Only a failed call shows a toast; a successful one gives no feedback here.
                    if (result != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        ToastUtils.showToast("Unable to process");
                    }
                }
                else {
                    ToastUtils.showToast("Field's cannot be empty");
                }
                break;
            }

            case R.id.fsBtSignIn:       // Sign In Button
            {
                // Cancels any pending or showing progress dialog first; a licenseState above 0
                // then blocks the attempt without a message.
                dismissProgress();

                if (MocaListener.licenseState > 0) {
                    return;
                }

                signInMode = true;
                username = emailField.getText().toString();
                password = passwordField.getText().toString();
                displayName = displayNameField.getText().toString();

                // All three fields must be non-empty before signIn runs.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(displayName)) {
                    signIn(username, password, displayName);
                }
                else {
                    ToastUtils.showToast("Field's cannot be empty");
                }
                break;
            }

            case R.id.fsBtnDispClear:
            {
                displayNameField.setText("");
                // Clearing a field also blanks the stored value when a Prefs instance exists.
                if (Prefs.currentInstance != null) {
                    Prefs.currentInstance.putString("DISPNAME", "");
                }
                break;
            }

            case R.id.fsBtnEmailClear:
            {
                emailField.setText("");
                if (Prefs.currentInstance != null) {
                    Prefs.currentInstance.putString("USERNAME", "");
                }
                break;
            }
        }
    }

    /**
     * Returns early on no network, showing the error with false, or on an empty username, one
     * without "@", or an empty password, each showing the error with true. Otherwise it schedules
     * progress, hashes the password and calls the SDK login, passing the display name as given.
     */
    public static void signIn(String username, String password, String displayName) {
        if (MeetingUtils.isNetworkAvailable(MainActivity.instance) == false) {
            MeetingUtils.showConnectionError(false);
            return;
        }

        MeetingUtils.hideKeyboard();
        if (TextUtils.isEmpty(username) || !username.contains("@") || TextUtils.isEmpty(password)) {
            if (TextUtils.isEmpty(username)) {
                MeetingUtils.showConnectionError(true);
            }
            else if (!username.contains("@") ) {
                MeetingUtils.showConnectionError(true);
            }
            else {
                MeetingUtils.showConnectionError(true);
            }
            return;
        }

        dismissProgress();

        if (MeetingUtils.isNetworkAvailable(MainActivity.instance)) {
            // Removing first keeps repeated attempts from queuing more than one dialog; a
            // dismissProgress call within the 100 ms cancels it before it appears.
            handler.removeCallbacks(showProgressTask);
            handler.postDelayed(showProgressTask, 100);
        }

        // the password is sent as a lowercase hex MD5 digest
        String passWord = "";
        // If the digest throws, passWord stays empty and the login call still runs with it.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(password.getBytes());
            byte md5bytes[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : md5bytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255 and the loop pads to two
                // digits, so byte -1 gives "ff", byte 10 gives "0a", and the 16 MD5 bytes give 32
                // characters.
                String hex = Integer.toHexString(0xFF & b);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            passWord = hexString.toString();
        }
        catch (Exception e) {
        }

        MOCA_STATUS_CODE result = Moca.instance().loginNirvana(username, passWord, displayName);
        // callActive is set only on OK; any other result shows the connection error.
        if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            MainActivity.callActive = true;
        }
        else {
            MeetingUtils.showConnectionError(true);
        }
    }

    /**
     * Builds a fresh non-cancelable spinner dialog each run and keeps it in progressDialog; its
     * Cancel button only dismisses the dialog.
     */
    public static final Runnable showProgressTask = new Runnable() {

        @Override
        public void run() {

            progressDialog = new ProgressDialog(MainActivity.instance);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Connecting");
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.dismiss();
                }
            });
            progressDialog.show();
        }
    };

    public static void dismissProgress() {

        // Removing the pending task first means a dialog that was scheduled but not yet shown
        // never appears.
        handler.removeCallbacks(showProgressTask);

        if (progressDialog == null) {
            return;
        }

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Writes the values as typed, with the password before hashing; it uses Prefs.currentInstance
     * without a null check, so that instance must exist when this is called.
     */
    public static void saveCredentials() {
        Prefs.currentInstance.putString("USERNAME", username);
        Prefs.currentInstance.putString("PASSWORD", password);
        Prefs.currentInstance.putString("DISPNAME", displayName);
    }

    /**
     * False before any instance has attached; otherwise the answer comes from isSelected.
     */
    public static boolean isSignInVisible() {

        if (instance == null) {
            return false;
        }
        else {
            return instance.isSelected();
        }
    }

    /**
     * Toggles a clear button only when its field crosses between empty and non-empty; when the
     * button already has the right visibility it returns without touching it.
     */
    public class ClearButtonWatcher implements TextWatcher {

        public final int fieldIndex;

        public ClearButtonWatcher(int field) {
            fieldIndex = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Indexes other than 0 and 1 do nothing.
            switch (fieldIndex) {

                case 0: {

                    if (s.length() == 0) {
                        if (emailClearButton.getVisibility() == View.GONE) {
                            return;
                        }
                        else {
                            emailClearButton.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (emailClearButton.getVisibility() == View.GONE) {
                            emailClearButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            return;
                        }
                    }

                    break;
                }

                case 1: {

                    if (s.length() == 0) {
                        if (displayClearButton.getVisibility() == View.GONE) {
                            return;
                        }
                        else {
                            displayClearButton.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (displayClearButton.getVisibility() == View.GONE) {
                            displayClearButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            return;
                        }
                    }

                    break;
                }
            }
        }
    }
}
