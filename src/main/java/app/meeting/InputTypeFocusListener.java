/*
 * Focus listener that sets up a settings row's edit field when it gains focus, picking the input
 * rules from the row's setting key: numbers only for the meeting ID, a length cap for the display
 * name, plain text for every other key.
 */
package app.meeting;

import android.text.InputType;
import android.view.View;

import app.chat.media.MeetingUtils;

public class InputTypeFocusListener implements View.OnFocusChangeListener {

    public final MeetingModels.SettingItem info;
    public final SettingsAdapter.SettingsViewHolder viewHolder;

    public InputTypeFocusListener(SettingsAdapter settingsAdapter, MeetingModels.SettingItem item, SettingsAdapter.SettingsViewHolder viewHolder) {

        this.info = item;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Only gaining focus changes anything; losing focus keeps whatever setup was applied last.
        if (hasFocus) {

            if (this.info.key.equalsIgnoreCase("MEETING_ID")) {
                this.viewHolder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (this.info.key.equalsIgnoreCase("MEETING_DNAME")) {
                // Keys match ignoring case; this branch sets only the 32-character cap and leaves
                // the input type as it was.
                MeetingUtils.setMaxLength(this.viewHolder.editText, 32);
            } else {
                this.viewHolder.editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

        }

    }

}
