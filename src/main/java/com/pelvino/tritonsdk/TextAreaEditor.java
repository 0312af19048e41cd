/*
 * An edit text that reports a Back key release, together with its current text, to a registered
 * listener before the input method handles it. The event still goes through the view's own
 * dispatchKeyEvent, whose result decides whether the input method sees it.
 */
package com.pelvino.tritonsdk;

import android.content.Context;
import android.view.KeyEvent;

public final class TextAreaEditor extends androidx.appcompat.widget.AppCompatEditText {

    public TextAreaEditor(Context context) {
        super(context);
    }

    private EscapeListener escapeListener;

    public void setEscapeListener(EscapeListener listener) {
        escapeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (escapeListener != null) {
                escapeListener.onEscape(this, getText().toString());
            }
        }
        return dispatchKeyEvent(event);
    }

    public interface EscapeListener {
        void onEscape(TextAreaEditor editor, String text);
    }
}
