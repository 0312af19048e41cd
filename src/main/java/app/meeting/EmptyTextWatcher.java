/*
 * Satisfies TextWatcher without keeping any state; none of its callbacks changes anything, and the
 * owner argument is not stored.
 */
package app.meeting;

import android.text.Editable;
import android.text.TextWatcher;

public class EmptyTextWatcher implements TextWatcher {

    public EmptyTextWatcher(AppController owner) {}

    @Override
    public void afterTextChanged(Editable et) {}

    @Override
    public void beforeTextChanged(CharSequence et, int start, int count, int after) {
        et.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
