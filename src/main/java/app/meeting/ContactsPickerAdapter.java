package app.meeting;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.R;

import java.util.ArrayList;

import app.text.StringUtils;

/**
 * Shows pickable contacts. Selection is kept both as each participant's selected flag and in
 * selectedContacts, and the two must agree.
 */
public class ContactsPickerAdapter extends RecyclerView.Adapter {

    public interface ContactsPickerListener {
    }

    public ContactsPickerListener listener;
    public final ArrayList<MeetingModels.Participant> contacts = new ArrayList<>();
    public final ArrayList<MeetingModels.Participant> selectedContacts = new ArrayList<>();

    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public TextView nameText;
        public TextView initialText;
        public ImageView selectionIcon;

        public ContactViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.cpiRlRoot);
            nameText = itemView.findViewById(R.id.cpiTvDisplayName);
            initialText = itemView.findViewById(R.id.cpiTvChar);
            selectionIcon = itemView.findViewById(R.id.cpiIvSelection);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
        MeetingModels.Participant participant = contacts.get(position);

        contactViewHolder.nameText.setText(participant.displayName);
        // An empty name shows a generic icon with no initials; otherwise the initials are drawn on
        // a rounded background.
        if (TextUtils.isEmpty(participant.name)) {
            contactViewHolder.initialText.setBackgroundResource(R.drawable.contact_icon);
            contactViewHolder.initialText.setText("");
        }
        else {
            contactViewHolder.initialText.setBackgroundResource(R.drawable.curved_rectangle_contact);
            contactViewHolder.initialText.setText(MeetingModels.initials(participant.name));
        }

        // Visibility is set on every bind because recycled rows keep the previous contact's state.
        contactViewHolder.selectionIcon.setVisibility(participant.selected ? View.VISIBLE : View.GONE);
        // A new listener per bind ties the click to this row's current participant.
        contactViewHolder.rootLayout.setOnClickListener(new ContactSelectListener(this, participant, contactViewHolder, position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = StringUtils.inflateView(parent, R.layout.contacts_picker_item, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Clears both the list and every selected flag so they stay consistent; visible rows update
     * only after the adapter is notified.
     */
    public void clearSelection() {
        selectedContacts.clear();

        for (MeetingModels.Participant participant: contacts) {
            if (participant.selected) {
                participant.selected = false;
            }
        }
    }
}
