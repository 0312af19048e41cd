/*
 * Shows the shared files found in all chat conversations as a month-grouped list or a four-column
 * image grid, and can offer to send a chosen file to a contact or group. Every rebuild runs
 * through the filter spinner's listener: the Personal and All tabs set showAll and then call that
 * listener by hand, and the spinner position sets gridMode. The listener filters and sorts
 * messages into items, then builds a fresh ChatAdapter with a date header before each new month,
 * and spanSizeLookup reads that adapter to size grid cells. showSendConfirm opens the send dialog
 * when the view is created and dismisses it on pause, both only when selectedItem and recipient
 * are set.
 */
package app.meeting;

import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.ContactUser;
import app.meeting.MeetingModels.FileType;
import app.meeting.MeetingModels.Screen;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class ContentFragment extends SettingsBaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach and never cleared in this class, so it keeps pointing at the last attached
     * fragment.
     */
    public static ContentFragment instance = null;

    public RecyclerView contentList;
    public TextView emptyText;
    public TextView personalTab;
    public TextView allTab;
    public Spinner filterSpinner;
    public TextView addContactsText;

    public RelativeLayout contactsLayout;
    public RelativeLayout contentLayout;
    public SearchView searchView;
    public AlertDialog sendDialog;

    public ContentFragment() {
        screenType = Screen.Content;
    }

    /**
     * False means the Personal tab, which keeps only messages flagged isPersonal; true means All.
     */
    public boolean showAll = false;
    /**
     * True when the spinner is on position 1; it limits the list to image messages, switches to
     * the grid layout and turns on the adapter's selectionMode.
     */
    public boolean gridMode = false;
    public String[] filterOptions = {"None", "Image"};
    /**
     * Filtered, sorted messages from the last rebuild; cleared and refilled on each spinner
     * callback.
     */
    public ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();

    /**
     * Target and file for the send dialog; showSendConfirm does nothing unless both are non-null.
     */
    public ContactUser recipient;
    public ChatMessage selectedItem;

    public ChatAdapter adapter;

    @Override
    public void onAttach(Context context) {
        instance = this;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);

        this.contentList = (RecyclerView) view.findViewById(R.id.fctRvContents);
        emptyText = (TextView) view.findViewById(R.id.fctTvNoContents);
        personalTab = (TextView) view.findViewById(R.id.hrTabPersonal);
        allTab = (TextView) view.findViewById(R.id.hrTabAll);
        filterSpinner = (Spinner) view.findViewById(R.id.hrSpFilter);
        addContactsText = (TextView) view.findViewById(R.id.hrTvAddContacts);

        contactsLayout = (RelativeLayout) view.findViewById(R.id.hrRlContacts);
        contentLayout = (RelativeLayout) view.findViewById(R.id.hrRlContent);

        searchView = (SearchView) view.findViewById(R.id.fcSvContacts);

        // Starts on the content panel with the contacts panel hidden and the add-contacts text
        // gone.
        contentLayout.setVisibility(View.VISIBLE);
        contactsLayout.setVisibility(View.GONE);

        personalTab.setOnClickListener(this);
        allTab.setOnClickListener(this);

        this.filterSpinner.setVisibility(View.VISIBLE);
        this.filterSpinner.setPrompt("Filter");

        this.addContactsText.setVisibility(View.GONE);

        personalTab.setText("Personal");
        allTab.setText("All");

        // The two labels sit at positions 0 and 1, which the listener turns into gridMode false or
        // true.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(MainActivity.instance, android.R.layout.simple_spinner_item, filterOptions);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(spinnerAdapter);

        // Reflects the starting showAll of false, so Personal is highlighted first.
        updateTabHighlight();

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                gridMode = position == 1;

                contentList.setHasFixedSize(true);

                items.clear();
                boolean personalOnly = !showAll;
                ArrayList<ChatMessage> newItems = new ArrayList<ChatMessage>();
                // Scans every conversation; a message passes only with a shared file, isAvailable
                // true, the personal flag when showAll is false, and the image type in grid mode.
                for (ChatGroup group : ChatManager.getInstance().conversations) {
                    if (group.messages.size() > 0) {
                        for (ChatMessage message : group.messages) {
                            // the Image filter keeps only messages of file type ordinal 3
                            if (message.sharedFile != null && message.isAvailable() && (!personalOnly || message.isPersonal) && (!gridMode || message.fileType.ordinal() == 3)) {
                                newItems.add(message);
                            }
                        }
                    }
                }
                // An empty result hides the list and shows the empty text, but the adapter below
                // is still built and set, with no rows.
                if (newItems.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    contentList.setVisibility(View.GONE);
                }
                else {
                    emptyText.setVisibility(View.GONE);
                    contentList.setVisibility(View.VISIBLE);
                }
                items.addAll(newItems);
                if (items.size() != 0) {
                    // Order comes from MessageComparator; the month headers below only compare
                    // each message with the one before it, so they rely on this order keeping a
                    // month's messages together.
                    Collections.sort(items, new MessageComparator());
                }

                // Grid mode uses four columns with spanSizeLookup; the linear layout also gets an
                // item animator and a vertical divider (orientation 1).
                if (gridMode) {
                    GridLayoutManager layoutManager = new GridLayoutManager(MainActivity.instance, 4);
                    layoutManager.setSpanSizeLookup(spanSizeLookup);
                    contentList.setLayoutManager(layoutManager);
                }
                else {
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.instance);
                    contentList.setLayoutManager(linearLayoutManager);
                    contentList.setItemAnimator(new DefaultItemAnimator());
                    contentList.addItemDecoration(new DividerItemDecoration(contentList.getContext(), 1));
                }

                // A new adapter each pass; it is stored in the adapter field so spanSizeLookup
                // asks this one for view types.
                ChatAdapter chatAdapter = new ChatAdapter(MainActivity.instance);
                adapter = chatAdapter;
                chatAdapter.selectionMode = gridMode;
                chatAdapter.messages.clear();
                chatAdapter.mediaItems.clear();
                // Builds rows in order, registering each header and each message with addMediaItem
                // at its own row index. Example: two messages from one month and one from the next
                // give header, message, message, header, message, so five rows.
                for (int index = 0; index < items.size(); index++) {
                    ChatMessage message = items.get(index);
                    message.prepare();
                    if (index == 0) {
                        chatAdapter.messages.add(ChatAdapter.createDateHeader(message.timestamp, false));
                        chatAdapter.addMediaItem(chatAdapter.messages.size() - 1, message);
                        // CALENDAR_TEMP keeps the previous message's time for the month
                        // comparison; both calendars are static fields of ChatAdapter, shared
                        // rather than owned by this fragment.
                        ChatAdapter.CALENDAR_TEMP.setTimeInMillis(message.timestamp);
                    }
                    else {
                        Calendar current = ChatAdapter.CALENDAR;
                        current.setTimeInMillis(message.timestamp);
                        Calendar previous = ChatAdapter.CALENDAR_TEMP;
                        // a message from another month than the previous one gets a new header
                        if (!(previous.get(Calendar.MONTH) == current.get(Calendar.MONTH) && previous.get(Calendar.YEAR) == current.get(Calendar.YEAR))) {
                            // Later headers pass true; only the first header passes false.
                            chatAdapter.messages.add(ChatAdapter.createDateHeader(message.timestamp, true));
                            chatAdapter.addMediaItem(chatAdapter.messages.size() - 1, message);
                        }
                        previous.setTimeInMillis(message.timestamp);
                    }
                    chatAdapter.messages.add(message);
                    chatAdapter.addMediaItem(chatAdapter.messages.size() - 1, message);
                }
                chatAdapter.notifyDataSetChanged();
                contentList.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Opens the send dialog on each view creation when a file and recipient are already
        // chosen.
        showSendConfirm(true);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }

    /**
     * Reads whichever adapter the last rebuild stored, so header rows fill a whole row and other
     * rows take one of four columns; it is attached only in grid mode.
     */
    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            int viewType = adapter.getItemViewType(position);
            // view type 1 spans all four columns
            return viewType == 1 ? 4 : 1;
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses a showing send dialog; with selectedItem or recipient null it returns before
        // dismissing.
        showSendConfirm(false);
    }

    /**
     * Only one tab has the rounded background at a time; the other gets none.
     */
    public final void updateTabHighlight() {
        if (showAll) {
            // Highlight All Tab
            allTab.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.curved_rectangle_contact));
            personalTab.setBackground(null);
        }
        else {
            // Highlight Personal Tab
            personalTab.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.curved_rectangle_contact));
            allTab.setBackground(null);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.hrTabPersonal:
            {
                showAll = false;
                updateTabHighlight();
                // Reruns the spinner listener with its current selection so the list is rebuilt
                // for the new tab without changing the filter.
                filterSpinner.getOnItemSelectedListener().onItemSelected(filterSpinner, filterSpinner.getSelectedView(), filterSpinner.getSelectedItemPosition(), filterSpinner.getSelectedItemId());
                break;
            }

            case R.id.hrTabAll:
            {
                showAll = true;
                updateTabHighlight();
                filterSpinner.getOnItemSelectedListener().onItemSelected(filterSpinner, filterSpinner.getSelectedView(), filterSpinner.getSelectedItemPosition(), filterSpinner.getSelectedItemId());
                break;
            }
        }
    }

    /**
     * With clear true it builds and shows a new send dialog; with clear false it only dismisses
     * the current one if it is showing. Either way it returns at once unless selectedItem and
     * recipient are both set.
     */
    public final void showSendConfirm(boolean clear) {

        if (selectedItem == null || recipient == null) {
            return;
        }

        if (!clear) {
            if (sendDialog != null && sendDialog.isShowing()) {
                sendDialog.dismiss();
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(selectedItem.sharedFile.fileName);
        builder.setMessage("Sent to " + recipient.displayName);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                FileType fileType = selectedItem.fileType;
                String filePath = selectedItem.sharedFile.path;

                // A size of 0, or one above MeetingUtils.maxFileSize, stops the send with a toast
                // before any SDK call.
                long fileSize = MediaFiles.getFileSize(filePath);
                if (fileSize == 0) {
                    ToastUtils.showToast("File duration is lower than limits");
                    return;
                }

                if (fileSize > MeetingUtils.maxFileSize) {
                    ToastUtils.showToast("File size is higher than limits");
                    return;
                }

                MOCA_STATUS_CODE result;
                // Passed to the send calls as an out buffer; its text becomes the id of the local
                // copy built after success.
                final StringBuffer messageId = new StringBuffer();

                // DocShare files go through the document calls and every other type through the
                // file calls; group recipients use groupId, others contactId.
                if (fileType == FileType.DocShare) {
                    if (recipient.isGroup) {
                        result = Moca.instance().sendDocumentToGroup( recipient.groupId, filePath, "", "", messageId);
                    } else {
                        result = Moca.instance().sendDocumentToContact( recipient.contactId, filePath, "", "", messageId);
                    }
                }
                else {
                    if (recipient.isGroup) {
                        result = Moca.instance().sendFileToGroup(recipient.groupId, filePath, "", "", messageId);
                    }
                    else {
                        result = Moca.instance().sendFileToContact(recipient.contactId, filePath, "", "", messageId);
                    }
                }

                if (result == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastUtils.showToast("Success");

                    // Records the sent file as a new message in ChatManager so it shows up
                    // locally; on failure nothing is recorded.
                    ChatMessage sentMessage = AppController.createMessage(recipient, messageId.toString(), selectedItem.sharedFile.path, selectedItem.fileType, selectedItem.sharedFile, null);
                    ChatManager.getInstance().addMessage(sentMessage, false);
                }
                else {
                    ToastUtils.showToast("Unable to send. Try again later.");
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Kept in sendDialog so onPause can dismiss it.
        sendDialog = builder.create();
        sendDialog.show();
    }
}
