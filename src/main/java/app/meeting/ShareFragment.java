/*
 * Lists contacts, and groups as well when forwarding, for one of two jobs: forwarding a chat
 * message to the contact or group picked, or choosing contacts to invite into a new group. mode
 * must be set before the view is created, because onCreateView reads it to set up the header and
 * the list. Entries are copied out of ChatManager under its contacts lock, de-duplicated, split
 * into users and groups under section header rows, and handed to a ShareAdapter. A tap forwards
 * the message; in invite mode a long press starts multi-select, and the Ok button creates the
 * group from the chosen contact ids.
 */
package app.meeting;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.RecyclerItemClickListener;
import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.Screen;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShareFragment extends SettingsBaseFragment implements View.OnClickListener {

    /**
     * With None, onCreateView sets no title and does not set up the right button; the other two
     * modes each configure the header.
     */
    public enum ShareMode {
        None,
        ChatForward,
        AddContactToGroup
    }
    
    public RecyclerView contactList;
    public TextView titleView;
    public TextView leftButton;

    public TextView rightButton;
    public ShareMode mode = ShareMode.None;
    public ShareAdapter adapter;

    /**
     * Message being forwarded in ChatForward mode; taps do nothing while it is null.
     */
    public ChatMessage message;
    /**
     * Name passed to createGroup when the invite is confirmed.
     */
    public String groupName;

    // /////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////

    public ShareFragment() {
        screenType = Screen.Share;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_share, container, false);

        SearchView search = v.findViewById(R.id.shareSvContacts);
        contactList = v.findViewById(R.id.shareRvContacts);
        titleView = v.findViewById(R.id.appHrTitle);
        leftButton = v.findViewById(R.id.appHrLeft);
        rightButton = v.findViewById(R.id.appHrRight);

        if (mode == ShareMode.ChatForward) {
            titleView.setText("Share with...");
            leftButton.setText("Close");
            rightButton.setVisibility(View.GONE);
        }
        else if (mode == ShareMode.AddContactToGroup) {
            titleView.setText("Invite Members");
            leftButton.setText("Back");
            rightButton.setText("Ok");
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setBackground(null);
            rightButton.setOnClickListener(this);
            // Runs before the adapter is created below; with no adapter yet, or no selection kept
            // from an earlier view, the Ok button starts disabled.
            updateRightButtonState();

        }

        leftButton.setBackground(null);
        leftButton.setOnClickListener(this);
        leftButton.setVisibility(View.VISIBLE);


        // The adapter outlives the view, and only its items list is cleared below, so a re-created
        // view reuses the same adapter.
        if (adapter == null) {
            adapter = new ShareAdapter();
        }

        // Collect unique entries keyed "c" + user id or "g" + group id; groups only when forwarding
        ChatManager registry = ChatManager.getInstance();
        boolean includeGroups = mode == ShareMode.ChatForward;
        ArrayList<ContactUser> found = new ArrayList<>();
        ArrayList<String> keys = new ArrayList<>();
        // The lock is held only while matching entries are copied out of the shared contacts list.
        registry.contactsLock.lock();
        if (registry.contacts.size() != 0) {
            if (includeGroups) {
                for (ContactUser user : registry.contacts) {
                    // The signed-in user is left out in both modes.
                    if (MainActivity.isSelf(user.userId)) {
                        continue;
                    }
                    StringBuilder builder;
                    String keyId;
                    if (user.isGroup) {
                        builder = StringUtils.newStringBuilder("g");
                        keyId = user.groupId;
                    } else {
                        builder = StringUtils.newStringBuilder("c");
                        keyId = user.userId;
                    }
                    // Example: a contact with user id 7 gets key "c7" and a group with group id 7
                    // gets "g7", so the two stay apart, while a second "c7" entry is dropped.
                    String key = builder.append(keyId).toString();
                    if (!keys.contains(key)) {
                        keys.add(key);
                        found.add(user);
                    }
                }
            } else {
                for (ContactUser user : registry.contacts) {
                    // Invite mode lists only individual contacts, never groups.
                    if (MainActivity.isSelf(user.userId) || user.isGroup) {
                        continue;
                    }
                    String key = StringUtils.newStringBuilder("c").append(user.userId).toString();
                    if (!keys.contains(key)) {
                        keys.add(key);
                        found.add(user);
                    }
                }
            }
        }
        registry.contactsLock.unlock();
        adapter.items.clear();
        ArrayList<ContactUser> users = new ArrayList<>();
        ArrayList<ContactUser> groups = new ArrayList<>();
        for (ContactUser user : found) {
            if (user.isGroup) {
                groups.add(user);
                continue;
            }
            users.add(user);
        }
        if (users.size() > 0) {
            // Section header rows are ContactUser entries built from adapter.tabTitles; users come
            // first, then groups, and an empty section gets no header.
            adapter.items.add(new ContactUser(adapter.tabTitles[0], false));
            adapter.items.addAll(users);
        }
        if (groups.size() > 0) {
            adapter.items.add(new ContactUser(adapter.tabTitles[1], false));
            adapter.items.addAll(groups);
        }
        adapter.notifyDataSetChanged();

        contactList.setLayoutManager(new LinearLayoutManager(MainActivity.instance));
        contactList.setItemAnimator(new DefaultItemAnimator());
        RecyclerView recyclerView = contactList;
        // 1 is the vertical orientation value for the divider.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        contactList.setAdapter(adapter);

        contactList.addOnItemTouchListener(new RecyclerItemClickListener(MainActivity.instance, contactList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ContactUser user = adapter.items.get(position);
                // Section header rows are not in found, so taps on them are ignored.
                if (!found.contains(user)) return;
                if (mode == ShareMode.ChatForward && message != null && user != null) {
                    HashMap<ContactUser, ChatMessage> dataMap = new HashMap<>();
                    dataMap.put(user, message);
                    MainActivity.instance.navigateTo(Screen.Content, dataMap);
                }
                else if (mode == ShareMode.AddContactToGroup) {
                    // A plain tap toggles a row only once selection has begun, so the first pick
                    // must be a long press.
                    if (adapter.selectedItems.size() > 0) {
                        adapter.toggleSelection(position);
                        updateRightButtonState();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (mode == ShareMode.AddContactToGroup && found.contains(adapter.items.get(position))) {
                    adapter.toggleSelection(position);
                    updateRightButtonState();
                }
            }
        }));

        return v;
    }

    /**
     * Enables the Ok button in white when at least one item is selected; otherwise it disables the
     * button and greys it out.
     */
    public final void updateRightButtonState() {
        if (adapter != null && adapter.selectedItems.size() > 0){
            rightButton.setEnabled(true);
            rightButton.setTextColor(Color.WHITE);
        }
        else {
            rightButton.setEnabled(false);
            rightButton.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        boolean result = false;

        // result decides whether the screen closes through onBackPressed once the switch is done.
        switch (id) {
            case R.id.appHrRight:
                if (mode == ShareMode.AddContactToGroup) {
                    // With nothing selected the click does nothing and the screen stays open.
                    if (adapter == null || adapter.selectedItems.size() <= 0) break;
                    // selectedKeys carry the same "c"/"g" prefixes; only "c" keys go into ids and
                    // sb, and createGroup is passed the stripped ids.
                    List<String> contacts = adapter.selectedKeys;
                    StringBuffer sb = new StringBuffer();

                    ArrayList<String> ids = new ArrayList<>();
                    Iterator<String> iterator = contacts.iterator();
                    while (iterator.hasNext()) {
                        String id0 = iterator.next();
                        if (id0.charAt(0) != 'c') {
                            continue;
                        }
                        // Example: key "c42" yields user id "42".
                        String userId = id0.substring(1);
                        ids.add(userId);
                        // The contact is looked up through ChatManager.findGroup, and the raw id
                        // is used as the name when nothing is found.
                        ContactUser user = ChatManager.getInstance().findGroup(userId);
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }

                        sb.append(user != null? user.displayName : userId);
                    }

                    int n =  sb.length();
                    if (n > 64) {
                        sb.delete(64, n - 1);
                    }

                    // Only MOCA_STATUS_OK from createGroup closes the screen; any other code shows
                    // a toast and leaves it open with the selection kept.
                    result = Moca.instance().createGroup(groupName, ids) == MOCA_STATUS_CODE.MOCA_STATUS_OK;

                    if (result == false) {
                        ToastUtils.showToast("Unable to process. Try again later");
                    }

                }
                break;
            // Close or Back always leaves the screen.
            case R.id.appHrLeft:
                result = true;
                break;
        }

        if (result) {
            MainActivity.instance.onBackPressed();
        }
    }
}
