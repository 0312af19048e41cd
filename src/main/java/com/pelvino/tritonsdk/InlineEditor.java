package com.pelvino.tritonsdk;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

/**
 * A widget used to perform inline editing of text inside the whiteboard. <br>
 */

public final class InlineEditor {
    private static final String TAG = "bw";
    private LinearLayout container = null;

    /**
     * The edittext to input user text
     */
    private TextAreaEditor editor = null;

    /**
     * The parent activity in which this widget is to be displayed.
     */
    private Activity activity = null;

    /**
     * A listener to listen for live changes as well as user finished events.
     */
    private InlineEditListener listener = null;

    /**
     * A flag to indicate that live changes need to be sent to the caller.
     */
    private boolean commitOnChange = true;

    /**
     * A flag as helper for onTouch event.
     */
    private boolean longPressed = false;




    /**
     * Instantiates a new Inline editor.
     *
     * @param activity  the activity instance
     * @param container the editor's container widget
     * @param listener  a listener which can listen for events from this widget.
     */
    public InlineEditor(Activity activity, LinearLayout container, InlineEditListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.container = container;
        container.setVisibility(View.INVISIBLE);

    }

    /**
     * Hide keyboard.
     */
    private void hideKeyboard() {
        DeviceUtils.hideKeyboard(activity, activity.getWindow());
    }

    /**
     * Hides the editor. <br>
     */
    public void hide() {
        hideKeyboard();
        container.removeAllViews();
        container.setVisibility(View.INVISIBLE);
        if (editor != null) {
            // The reference is dropped before the text is cleared, so the watcher sees a null
            // editor and sends no change for the reset.
            TextAreaEditor cleared = editor;
            editor = null;
            cleared.setText(""); // reset state
        }
    }

    /**
     * Shows the editor. <br>
     *
     * @param area           the area inside of which the text is to be input.                <br>
     *                       The x, y coordinates specify the top left corner of the bounding rect. <br>
     *                       The width and height indicate the max size of the rectangle.
     * @param text           an option initial text value with which the editor should be populated.
     * @param commitOnChange if true, then live text change updates are sent to the listener. <br>
     *                       Otherwise text changes are sent to the listener as delayed changes.
     * @return true, if successful
     */
    public boolean show(final Rect area, String text, boolean commitOnChange) {

        // Rejects areas whose right or bottom edge is past the same limits later applied as the
        // editor's max width and height, so nothing is shown and the caller gets false.
        if (area.right > WhiteboardConstants.DEFAULT_DELAY_MS || area.bottom > WhiteboardConstants.SHORT_DELAY_MS) {
            return false;
        }

        this.commitOnChange = commitOnChange;
        // The area is taken in dp and converted to pixels, so a rect from left 10 to right 110
        // gives a width of 100 dp before conversion.
        int width = DeviceUtils.dpToPx(area.right - area.left);
        int height = DeviceUtils.dpToPx(area.bottom - area.top);

        if (TextUtils.isEmpty(text)) {
            // An empty or null text starts at half the requested height, while existing text gets
            // 20 dp extra so the first line is not clipped.
            height = height / 2; // make it half when containing no text
        } else {
            height = height + DeviceUtils.dpToPx(20);
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        editor = new TextAreaEditor(activity);
        container.setVisibility(View.VISIBLE);
        editor.setLayoutParams(params);
        // Only null shows the hint; an empty string is set as text and so leaves the hint unset.
        if (text == null) {
            editor.setHint("Type here..");
        } else {
            editor.setText(text);
        }

        // Caps input at 1024 characters, so live and delayed change callbacks never carry more
        // than that.
        editor.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1024)
        });

        container.setPadding(area.left, area.top, 0, 0);

        // Any earlier editor view is removed first so the container holds exactly one editor.
        container.removeAllViews();
        container.addView(editor);

        editor.setMaxHeight(WhiteboardConstants.SHORT_DELAY_MS);
        editor.setMaxWidth(WhiteboardConstants.DEFAULT_DELAY_MS);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editor.setGravity(Gravity.START | Gravity.TOP);

        // register listeners
        editor.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if (listener == null || editor == null) {
                    return;
                }

                // Reads the field rather than the parameter so the mode stored by the latest show
                // call applies.
                if (InlineEditor.this.commitOnChange) {
                    listener.onLiveChange(charSequence.toString());
                } else {
                    listener.onDelayedChange(charSequence.toString());
                }
            }

            public void afterTextChanged(Editable editable) {
                // After hide the field is null, so a late text event from the cleared editor is
                // ignored.
                if(editor == null){
                    return;
                }
                // Multi-line text lets the editor wrap its height, while a single line is pinned
                // at 40 dp.
                if (editor.getLineCount() > 1) {
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    editor.setLayoutParams(layoutParams);

                } else {
                    int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            40, activity.getResources().getDisplayMetrics());

                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT, heightInPixels);
                    editor.setLayoutParams(layoutParams);

                }
            }
        });
        editor.setEscapeListener(new TextAreaEditor.EscapeListener() {
            public void onEscape(TextAreaEditor editor, String value) {
                // The listener is called without a null check, so escape requires a non-null
                // listener.
                listener.onSubmit(value);
                // Submit runs before hide, because hide clears the editor text and drops the
                // reference.
                hide();
            }
        });
        editor.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if(me != null && MotionEvent.ACTION_UP == me.getAction()) {
                    /* check if clicking and if not long pressed*/
                    if (area.top > 150){
                        int topInDp = 150;
                        container.setPadding(area.left, DeviceUtils.dpToPx(topInDp), 0, 0);
                    }
                    if(longPressed) {
                        longPressed = false;
                    }
                }
                // Returning false leaves the touch for the editor's own handling, such as cursor
                // placement and long press.
                return false;
            }
        });

        editor.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longPressed = true;
                // Returning false lets the long press go on to the editor's default behaviour.
                return false;
            }
        });

        return true; // shown successfully
    }

    /*** A listener that is notified from inline editor. */
    public interface InlineEditListener {


        /**
         * This method is to indicate a live text change.
         * This is only called if the editor is requested to be used in
         * "commit on change" mode.
         *
         * @param text the text
         */
        void onLiveChange(String text);


        /**
         * This method is to indicate a delayed text change update.
         * This is only called if the editor is requested to be used in
         * "delayed change" mode.
         *
         * @param text the text
         */
        void onDelayedChange(String text);

        /**
         * Once the user has finished editing text the editor will call this method in
         * the listener to return the final text that is to be displayed on the screen.
         *
         * @param text the text
         */
        void onSubmit(String text);


    }


}
