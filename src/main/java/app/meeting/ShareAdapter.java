/*
 * Adapter for a share picker whose rows are either section headers or contacts and public groups.
 * Selection is kept as two parallel lists: keys, built as "g" plus the group id for public entries
 * and "c" plus the contact id otherwise, and the matching items. toggleSelection applies the
 * maxSelection rule and rebinds every row, and onBindViewHolder highlights rows whose key is
 * selected.
 */
package app.meeting;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.List;

import app.chat.media.ToastUtils;
import app.text.StringUtils;

public class ShareAdapter extends RecyclerView.Adapter
{
    public ArrayList<MeetingModels.ContactUser> items = new ArrayList<>();
    public String[] tabTitles = {"Contacts", "Channels & Chats"};
    /**
     * Keys of the selected rows; the contains checks use these, so a row counts as selected by id,
     * not by object.
     */
    public List<String> selectedKeys = new ArrayList<>();
    public List<MeetingModels.ContactUser> selectedItems = new ArrayList<>();
    /**
     * -1 means no limit, 1 means single choice, and any larger value caps the count.
     */
    public int maxSelection;
    
    public ShareAdapter() {
        new ArrayList<>();
        this.maxSelection = -1;
    }
    
    @Override
    public int getItemCount() {
        return this.items.size();
    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final ShareViewHolder shareViewHolder = (ShareViewHolder)viewHolder;
        final MeetingModels.ContactUser contactUser = this.items.get(position);
        // Blank by default, so a reused row that showed "Public" is reset for a non-public entry.
        String name = "";
        // Header rows show only the title text; contact rows hide the title.
        if (contactUser.isHeader) {
            shareViewHolder.contactsRow.setVisibility(View.GONE);
            shareViewHolder.titleView.setVisibility(View.VISIBLE);
            shareViewHolder.titleView.setText(contactUser.name);
        }
        else {
            shareViewHolder.titleView.setVisibility(View.GONE);
            shareViewHolder.contactsRow.setVisibility(View.VISIBLE);
            shareViewHolder.nameView.setText(contactUser.name);
            if (contactUser.isPublic) {
                name = "Public";
            }
            shareViewHolder.stateView.setText(name);
        }
        // Selected rows show the check icon on a light grey background, and other rows get white;
        // the key is built the same way as in toggleSelection.
        if ((contactUser.isPublic && this.selectedKeys.contains(StringUtils.newStringBuilder("g").append(contactUser.groupId).toString())) || (!contactUser.isPublic && this.selectedKeys.contains(StringUtils.newStringBuilder("c").append(contactUser.contactId).toString()))) {
            shareViewHolder.selectionIcon.setVisibility(View.VISIBLE);
            final RelativeLayout contactsRow = shareViewHolder.contactsRow;
            final String screenShareLabel = MainActivity.screenShareLabel;
            contactsRow.setBackgroundColor(Color.LTGRAY);
        }
        else {
            // INVISIBLE keeps the icon's space so the rows stay aligned.
            shareViewHolder.selectionIcon.setVisibility(View.INVISIBLE);
            shareViewHolder.contactsRow.setBackgroundColor(Color.WHITE);
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        return new ShareViewHolder(StringUtils.inflateView(viewGroup, R.layout.share_item, viewGroup, false));
    }
    
    /**
     * Entries with a lock reason cannot be toggled.
     */
    public void toggleSelection(int i) {
        final MeetingModels.ContactUser contactUser = this.items.get(i);
        if (!TextUtils.isEmpty(contactUser.lockedReason)) {
            return;
        }
        // Public groups are keyed with "g", contacts with "c"
        final String s = (contactUser.isPublic ? StringUtils.newStringBuilder("g").append(contactUser.groupId) : StringUtils.newStringBuilder("c").append(contactUser.contactId)).toString();
        // Single choice: any tap replaces the current pick, so tapping the selected entry again
        // keeps it selected rather than clearing it.
        if (this.maxSelection == 1) {
            if (this.selectedKeys.size() == 1) {
                this.selectedKeys.clear();
                this.selectedItems.clear();
            }
            this.selectedKeys.add(s);
            this.selectedItems.add(contactUser);
        }
        else if (this.selectedKeys.contains(s)) {
            this.selectedKeys.remove(s);
            this.selectedItems.remove(contactUser);
        }
        else if (this.maxSelection == -1) {
            this.selectedKeys.add(s);
            this.selectedItems.add(contactUser);
        }
        else if (this.selectedKeys.size() < this.maxSelection) {
            this.selectedKeys.add(s);
            this.selectedItems.add(contactUser);
            if (this.maxSelection > 1 && this.selectedKeys.size() == this.maxSelection) {
                i = app.chat.media.StringUtils.NONE;
                ToastUtils.showToast("Maximum parties reached.");
            }
        }
        else {
            i = app.chat.media.StringUtils.NONE;
            ToastUtils.showToast("Maximum parties reached.");
        }
        // Every row is rebound because the highlights depend on the whole selection.
        this.notifyDataSetChanged();
    }
    
    public class ShareViewHolder extends RecyclerView.ViewHolder
    {
        public RelativeLayout contactsRow;
        public TextView titleView;
        public TextView nameView;
        public TextView stateView;
        public ImageView selectionIcon;
        
        public ShareViewHolder(final View view) {
            super(view);
            this.contactsRow = (RelativeLayout)view.findViewById(R.id.siRlContacts);
            this.titleView = (TextView)view.findViewById(R.id.siTvTitle);
            this.nameView = (TextView)view.findViewById(R.id.siTvName);
            this.stateView = (TextView)view.findViewById(R.id.siTvState);
            this.selectionIcon = (ImageView)view.findViewById(R.id.siIvSelection);
        }
    }
}
