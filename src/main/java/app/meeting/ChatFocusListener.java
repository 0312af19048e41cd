/*
 * Hides the controller's label overlay on any focus change. On gaining focus it collapses the
 * menus, moves focus to the chat input field and forces the soft keyboard open for that field.
 */
package app.meeting;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvino.nirvana.MainActivity;

public class ChatFocusListener implements View.OnFocusChangeListener {
    public final AppController fragment;

    public ChatFocusListener(AppController f) {
        fragment = f;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (fragment.labelOverlay != null) fragment.labelOverlay.setVisible(false);
        if (hasFocus) {
            fragment.collapseMenus();
            fragment.inputField.requestFocus();
            InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(fragment.inputField, InputMethodManager.SHOW_FORCED);
        }
    }
}
