/*
 * Row click handler for the contact picker that flips one contact's selected flag and keeps the
 * adapter's selectedContacts list in step with it, without duplicates. It shows or hides the row's
 * check icon. When a listener is set, it also updates the picker's OK button and the count in the
 * title.
 */
package app.meeting;

import android.view.View;

import com.pelvino.nirvana.MainActivity;

public class ContactSelectListener implements View.OnClickListener {

    public final ContactsPickerAdapter owner;
    public final MeetingModels.Participant participant;
    public final ContactsPickerAdapter.ContactViewHolder holder;
    public final int position;

    @Override
    public void onClick(View v) {
        participant.selected = !participant.selected;
        holder.selectionIcon.setVisibility(participant.selected ? View.VISIBLE : View.GONE);

        if (participant.selected) {
            // Guards against a second copy if the flag and the list ever disagree.
            if (!owner.selectedContacts.contains(participant)) {
                owner.selectedContacts.add(participant);
            }
        }
        else {
            owner.selectedContacts.remove(participant);
        }

        if (owner.listener != null) {
            int i = owner.selectedContacts.size();
            // The OK button is shown only while at least one contact is picked; e.g. two picks
            // show it and the title reads "Select contacts (2)".
            owner.listener.outer.okButton.setVisibility(i > 0 ? View.VISIBLE : View.GONE);
            MainActivity.instance.setActionBarTexts(null, "Select contacts (" + i + ")", null, null);
        }
    }

    public ContactSelectListener(ContactsPickerAdapter owner, MeetingModels.Participant participant, ContactsPickerAdapter.ContactViewHolder holder, int position) {
        this.owner = owner;
        this.participant = participant;
        this.holder = holder;
        this.position = position;
    }
}
