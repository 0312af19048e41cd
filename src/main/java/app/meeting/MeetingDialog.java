/*
 * Builds and drives one settings-list screen whose rows, actions and server calls are chosen by
 * the SETTING_TYPE string that applyArguments stores in settingType. loadItems rebuilds the items
 * list for that type. collectFields copies what the user typed or toggled back into the items, the
 * profile options and meetingInfo, while pickers and choice dialogs change meetingInfo directly
 * and then call loadItems again. Save actions validate the collected fields, send a
 * MOCA_SCHEDULE_MEETING through Moca, record the result in ChatManager and go back. A join sets
 * the joining flag so that a later openMeeting call can finish it, and the state these calls share
 * lives in instance fields plus the static instance that other screens reach.
 */
package app.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.tritonsdk.MOCA_SCHEDULE_MEETING;
import com.pelvino.tritonsdk.MOCA_STATUS_CODE;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import app.chat.media.CalendarSync;
import app.chat.media.MeetingUtils;
import app.chat.media.Permission;
import app.chat.media.PermissionHelper;
import app.chat.media.Prefs;
import app.chat.media.RecyclerItemClickListener;
import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.ExpiryOption;
import app.meeting.MeetingModels.ItemType;
import app.meeting.MeetingModels.MeetingOptions;
import app.meeting.MeetingModels.ScheduledMeeting;
import app.meeting.MeetingModels.Screen;
import app.meeting.MeetingModels.SettingItem;

/**
 * The meeting form (Screen.SettingsItem): one settings list whose rows depend on SETTING_TYPE.
 * join and start join a meeting, schedule and edit send it to the server, info and meetingInfo
 * show it, profile and editPMI edit the user's name and personal meeting id, and the keys that
 * SettingsListLoader knows (about, meeting, chat, contacts) show its lists.
 */
public class MeetingDialog extends SettingsFragment implements RecyclerItemClickListener.OnItemClickListener,
        DialogInterface.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Set in onAttach to the most recently attached form, so other screens can call it (for
     * example openMeeting or refreshJoinedList) and isSettingsShowing can test it; it stays null
     * until the first attach.
     */
    public static MeetingDialog instance = null;

    /**
     * The keys applyArguments last took. They are saved into previousArguments on each call, so
     * savePersonalMeetingId can return to the screen that opened the PMI editor.
     */
    public HashMap<String, String> arguments = new HashMap<>();
    public HashMap<String, String> previousArguments;
    /**
     * Never null: applyArguments stores "" when SETTING_TYPE is missing or empty. An unknown or
     * empty type makes loadItems show an empty list.
     */
    public String settingType = "";
    public String settingLeft;
    public String settingRight;
    public String meetingId;
    /**
     * Created fresh by applyArguments for "schedule", lazily by loadItems for "schedule" and
     * "edit", and replaced by addInfoItems on each info load. Switching from info to edit
     * therefore keeps the meeting the info view loaded.
     */
    public MeetingInfo meetingInfo;
    public MeetingOptions profile;
    public AlertDialog photoDialog;
    /**
     * True from a join request until showJoinStatus(false, ...) runs; openMeeting ignores server
     * answers for non-info screens while this is false.
     */
    public boolean joining = false;
    /**
     * Set only when the editable "participant" row opens the participant list, so onResume copies
     * the picked list back only for schedule and edit forms, never for the info view.
     */
    public boolean pickingParticipants = false;
    /**
     * Records which list dialog is open ("duration", "recurrence" or "profilePhoto"), because the
     * one onClick callback serves all of them and dispatches on this key.
     */
    public String choiceKey;
    /**
     * Shared by the start-time row, onDateSet and onTimeSet: the date picker writes year, month
     * and day, then the time picker writes hour and minute. Seconds and milliseconds carry over
     * from the startTime it was seeded with.
     */
    public final Calendar pickedTime = Calendar.getInstance();

    /** Meeting lengths the form offers: every ExpiryOption but None. */
    public static final ExpiryOption[] durations = {ExpiryOption.Min15, ExpiryOption.Min30, ExpiryOption.Min45,
            ExpiryOption.Hour1, ExpiryOption.Hour2, ExpiryOption.Hour3};

    /**
     * The kind text is both the label in the choice list and the recurrenceType sent to the
     * server. onClick maps the picked index back through values(), so the declaration order is the
     * list order.
     */
    public enum Recurrence {
        None("None"), Daily("Every Day"), Weekly("Every Week"), Monthly("Every Month"), Yearly("Every Year");

        public final String kind;

        Recurrence(String kind) {
            this.kind = kind;
        }
    }

    /** The meeting the form shows or edits. */
    public static class MeetingInfo {
        /**
         * Null for a new meeting until saveMeeting gives it a newMeetingId; an edited meeting
         * keeps the server's id.
         */
        public String id;
        public String host;
        public String title = "";
        public String description = "";
        public String password = "";
        public final ArrayList<String> participants = new ArrayList<>();
        public final ArrayList<String> guestParticipants = new ArrayList<>();
        public long startTime;
        /**
         * Stays Hour1 when a stored meeting's durationType matches no offered label, because the
         * copy constructor starts from the defaults set by this().
         */
        public ExpiryOption duration = ExpiryOption.Hour1;
        public Recurrence recurrence = Recurrence.None;
        public boolean allowJoin;
        public boolean lectureMode;
        public boolean recordMeeting;
        public boolean dialIn;
        /**
         * Seeded from the stored ADDCALENDER flag; saveMeeting writes the user's choice back, so
         * the next new meeting starts with the last choice.
         */
        public boolean addToCalendar;

        /** A new meeting of the user's, starting at the next full hour. */
        public MeetingInfo() {
            // The host is the signed-in user's mobile number, which also names the profile file in
            // saveProfile.
            host = MainActivity.loginUser.mobileNo;
            Calendar start = Calendar.getInstance();
            // Adding an hour and zeroing the smaller fields rounds up to the next full hour. At
            // 14:37 this gives 15:00, and at 23:37 Calendar rolls over to 00:00 the next day.
            start.add(Calendar.HOUR_OF_DAY, 1);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            startTime = start.getTimeInMillis();
            addToCalendar = Prefs.currentInstance.getBoolean("ADDCALENDER", false);
        }

        /**
         * Copies a stored meeting on top of the defaults from this(). Fields the stored meeting
         * does not carry (allowJoin, lectureMode, addToCalendar) keep those defaults, and the
         * participant lists are appended to the empty lists this() leaves.
         */
        public MeetingInfo(ScheduledMeeting meeting) {
            this();
            id = meeting.meetingId;
            host = meeting.host;
            title = meeting.title;
            description = meeting.description;
            password = meeting.password;
            participants.addAll(meeting.participants);
            guestParticipants.addAll(meeting.guestParticipants);
            startTime = meeting.startTime;
            // Matches case-insensitively on the label; with no match the default duration stays,
            // and if several labels matched the last one would win.
            for (ExpiryOption option : durations)
                if (option.label.equalsIgnoreCase(meeting.durationType)) duration = option;
            for (Recurrence option : Recurrence.values())
                if (option.kind.equalsIgnoreCase(meeting.recurrenceType)) recurrence = option;
            recordMeeting = meeting.recordEnabled;
            dialIn = meeting.phoneEnabled;
        }

        /**
         * Builds a fresh server request from the form. Null or empty description and password
         * become "", and all participant names are copied into the request's own lists.
         */
        public MOCA_SCHEDULE_MEETING toRequest() {
            MOCA_SCHEDULE_MEETING request = new MOCA_SCHEDULE_MEETING();
            request.id = id;
            request.host = host;
            request.title = title;
            request.description = TextUtils.isEmpty(description) ? "" : description;
            request.meetingPIN = TextUtils.isEmpty(password) ? "" : password;
            request.participants.addAll(participants);
            request.guestParticipants.addAll(guestParticipants);
            request.startTime = startTime;
            // The duration value is taken as minutes: a value of 45 adds 45 × 60,000 = 2,700,000
            // ms to the start time.
            request.endTime = startTime + duration.value * 60000L;
            request.durationType = duration.label;
            request.recurrenceType = recurrence.kind;
            // The server field is the inverse of the switch: allowing early joins means no waiting
            // in the lobby.
            request.waitForLobby = !allowJoin;
            request.isBroadcast = lectureMode;
            request.isRecordEnabled = recordMeeting;
            request.isDialIn = dialIn;
            return request;
        }
    }

    public MeetingDialog() {
        // Marks this screen as the SettingsItem screen for the shared settings base class.
        screenType = Screen.SettingsItem;
    }

    public static boolean isSettingsShowing() {
        // False when no form has been attached yet or the attached one is not the selected screen.
        return instance != null && instance.isSelected();
    }

    @Override
    public void onAttach(Activity activity) {
        // The settings tab keeps its own instance: this screen is shown over it.
        SettingsFragment settingsTab = SettingsFragment.instance;
        // The tab's instance is read before this call and put back right after it, so whatever
        // super.onAttach assigns to SettingsFragment.instance does not stay.
        super.onAttach(activity);
        SettingsFragment.instance = settingsTab;
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Labels the action bar from the SETTING_LEFT, SETTING_TITLE and SETTING_RIGHT values that
        // applyArguments stored.
        MainActivity.instance.setActionBarTexts(settingLeft, settingsTitle, null, settingRight);
        RecyclerView list = adapter.recyclerView;
        // Sends row taps and long presses to onItemClick and onItemLongClick, which read the key
        // of the tapped item by its position.
        list.addOnItemTouchListener(new RecyclerItemClickListener(MainActivity.instance, list, this));
        // Runs after the loader SettingsFragment posted for settingsId.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadItems();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the participant list: the form takes the list it was given.
        if (pickingParticipants && ParticipantListFragment.instance != null && meetingInfo != null) {
            // Cleared before copying, so a later resume for any other reason does not overwrite
            // the list again.
            pickingParticipants = false;
            meetingInfo.participants.clear();
            meetingInfo.participants.addAll(ParticipantListFragment.instance.participants);
            loadItems();
        }
    }

    @Override
    public void onPause() {
        // Saves the visible edit texts first, so the nickname read below is what the user typed
        // and not the value from the last rebuild.
        collectFields();
        // Only the profile form, and only when its nickname row exists, writes the display name
        // back and saves the profile file.
        if ("profile".equals(settingType) && findItem("nickname") != null) {
            profile.nickname = itemValue("nickname");
            saveProfile();
            // The server (the SDK's account) takes the name too.
            Moca.instance().setProfileDisplayName(profile.nickname);
        }
        super.onPause();
    }

    /** Takes the screen's SETTING_* keys and MEETING_INFO; with reload, the shown form changes to them. */
    public void applyArguments(HashMap<String, String> args, boolean reload) {
        previousArguments = arguments;
        arguments = args;
        settingType = TextUtils.isEmpty(args.get("SETTING_TYPE")) ? "" : args.get("SETTING_TYPE");
        settingsTitle = args.get("SETTING_TITLE");
        settingLeft = args.get("SETTING_LEFT");
        settingRight = args.get("SETTING_RIGHT");
        meetingId = args.get("MEETING_INFO");
        settingsId = settingType;
        // Each new schedule screen starts from a blank meeting; other types keep the current
        // meetingInfo, which lets info hand its loaded meeting to edit.
        if ("schedule".equals(settingType))
            meetingInfo = new MeetingInfo();
        // Without an adapter no view exists yet, and onCreateView will load the rows once it does.
        if (reload && adapter != null) {
            MainActivity.instance.setActionBarTexts(settingLeft, settingsTitle, null, settingRight);
            loadItems();
        }
    }

    /** Builds the rows of the current type and hands them to the adapter. */
    public void loadItems() {
        // Does nothing before the view is created, since rows go to the adapter.
        if (adapter == null)
            return;
        // Profile options and the personal meeting id are re-read on every rebuild; the id is ""
        // when no Prefs store exists or none is saved.
        profile = Preferences.instance.profile;
        profile.personalMeetingId = Prefs.currentInstance == null ? "" : Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        switch (settingType) {
            case "about":
            case "meeting":
            case "chat":
            case "contacts":
                // These four types build their own rows through SettingsListLoader and return
                // before items is cleared.
                new SettingsListLoader(this, settingType).run();
                return;
        }
        // All other types rebuild the list from scratch, so the order of the add calls below is
        // the row order that onItemClick positions refer to.
        items.clear();
        switch (settingType) {
            case "join":
                addItem("update", "", ItemType.Update);
                addItem("", "", ItemType.Separator);
                // The name shown comes first from the last name used to join, then the profile
                // nickname, then the login display name.
                String name = Preferences.instance.getString("MEETING_DNAME");
                if (TextUtils.isEmpty(name))
                    name = TextUtils.isEmpty(profile.nickname) ? MainActivity.loginUser.displayName : profile.nickname;
                addValue("MEETING_ID", "Meeting ID", Preferences.instance.getString("MEETING_ID"), ItemType.EditText);
                addValue("MEETING_DNAME", "Your Name", name, ItemType.EditText);
                addItem("", "", ItemType.Separator);
                // During an active call the switches show and, through collectFields, change the
                // call options; otherwise they change the user's defaults.
                addSwitch("dontAudio", "Don't Connect To Audio", MainActivity.callActive ? profile.callAudio : profile.userAudio);
                addSwitch("turnOffVideo", "Turn Off My Video", MainActivity.callActive ? profile.callVideo : profile.userVideo);
                addItem("", "", ItemType.Separator);
                addItem("joinMeeting", "Join", ItemType.Button);
                addItem("joinedMeetings", "", ItemType.List);
                break;
            case "start":
                addItem("update", "", ItemType.Update);
                // The upcoming row appears only once a personal meeting id is stored.
                if (!TextUtils.isEmpty(profile.personalMeetingId))
                    addItem("upcoming", profile.personalMeetingId, ItemType.Upcoming);
                addItem("", "", ItemType.Separator);
                addSwitch("videoOn", "Video On", profile.videoOn);
                addSwitch("pmi", "Use Personal Meeting ID", profile.usePmi);
                addItem("", "", ItemType.Separator);
                addItem("joinMeeting", "Start a Meeting", ItemType.Button);
                break;
            case "schedule":
            case "edit":
                // Kept across rebuilds so picked times, durations and participants survive; for
                // edit it is copied from the stored meeting, or it starts blank when meetingId is
                // not found.
                if (meetingInfo == null) {
                    ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(meetingId);
                    meetingInfo = meeting == null ? new MeetingInfo() : new MeetingInfo(meeting);
                }
                addItem("", "", ItemType.Separator);
                addValue("meetingTitle", "Meeting Title", meetingInfo.title, ItemType.EditText);
                addValue("description", "Description", meetingInfo.description, ItemType.EditText);
                // The right icon marks rows that open a picker from onItemClick rather than taking
                // typed text.
                addValue("startTime", "Starts", MeetingUtils.formatFullDate(meetingInfo.startTime), ItemType.Text).showRightIcon = true;
                addValue("duration", "Duration", meetingInfo.duration.label, ItemType.Text).showRightIcon = true;
                addValue("recurrence", "Recurrence", meetingInfo.recurrence.kind, ItemType.Text).showRightIcon = true;
                // Shown comma-and-space separated; an empty list shows a prompt instead.
                addValue("participant", "Participants", meetingInfo.participants.isEmpty() ? "Add participants"
                        : TextUtils.join(", ", meetingInfo.participants), ItemType.Text);
                addValue("password", "Meeting Password (4 digits)", meetingInfo.password, ItemType.EditText);
                addItem("", "", ItemType.Separator);
                addSwitch("allowJoin", "Allow Participants To Join Before Host", meetingInfo.allowJoin);
                addSwitch("lectureMode", "Lecture Mode", meetingInfo.lectureMode);
                addSwitch("recordMeeting", "Record Meeting", meetingInfo.recordMeeting);
                addSwitch("dialIn", "Dial In", meetingInfo.dialIn);
                // collectFields reads this switch back under the same key.
                addSwitch("addToCalender", "Add To Calendar", meetingInfo.addToCalendar);
                break;
            case "info":
            case "meetingInfo":
                addInfoItems();
                break;
            case "profile":
                addItem("", "", ItemType.Separator);
                addItem("profilePhoto", "Profile Photo", ItemType.Text);
                addValue("nickname", "Display Name", TextUtils.isEmpty(profile.nickname)
                        ? MainActivity.loginUser.displayName : profile.nickname, ItemType.EditText);
                addValue("email", "Email", MainActivity.loginUser.email, ItemType.Text);
                // The URL row is the meeting URL base followed directly by the personal meeting
                // id, and appears only when that id is set.
                if (!TextUtils.isEmpty(profile.personalMeetingId))
                    addValue("pmiProfileUrl", "Personal Meeting URL",
                            MeetingUrls.getMeetingUrl(MainActivity.instance) + profile.personalMeetingId, ItemType.Text);
                break;
            case "editPMI":
                addItem("", "", ItemType.Separator);
                addValue("personalMeetingId", "Personal Meeting ID", profile.personalMeetingId, ItemType.EditText);
                break;
        }
        adapter.setItems(items);
    }

    /**
     * Fills the info rows from the meeting stored under meetingId and copies it into meetingInfo
     * for a later switch to edit.
     */
    public void addInfoItems() {
        ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(meetingId);
        if (meeting == null) {
            // The server's answer comes back through openMeeting.
            if (!TextUtils.isEmpty(meetingId))
                Moca.instance().getMeetingInfo(meetingId);
            // The error row stands in until openMeeting reloads the list once the meeting has been
            // stored.
            addItem("error", "Loading meeting info", ItemType.Error);
            return;
        }
        meetingInfo = new MeetingInfo(meeting);
        addItem("", "", ItemType.Separator);
        addItem("title", meeting.title, ItemType.Text);
        addValue("infoMeetingId", "Meeting ID", meeting.meetingId, ItemType.Text);
        addValue("infoHost", "Host", meeting.host, ItemType.Text);
        addValue("infoStart", "Starts", MeetingUtils.formatFullDate(meeting.startTime), ItemType.Text);
        addValue("infoDuration", "Duration", meeting.durationType, ItemType.Text);
        addValue("infoRecurrence", "Recurrence", meeting.recurrenceType, ItemType.Text);
        addValue("infoParticipant", "Participants", TextUtils.join(", ", meeting.participants), ItemType.Text);
        addValue("infoMeetingUrl", "Meeting URL", MeetingUrls.getMeetingUrl(MainActivity.instance) + meeting.meetingId, ItemType.Text);
        if (!TextUtils.isEmpty(meeting.description))
            addValue("infoDescription", "Description", meeting.description, ItemType.Text);
        // Cancel or delete rows appear only when the action bar's right text is Edit.
        if ("Edit".equals(settingRight)) {
            addItem("", "", ItemType.Separator);
            // A meeting more than ten minutes away is cancelled; one closer or past is deleted.
            if (meetingInfo.toRequest().isCancellable())
                addItem("cancelMeeting", "Cancel Meeting", ItemType.Text);
            else
                addItem("deleteMeeting", "Delete Meeting", ItemType.Text);
        }
    }

    /**
     * Appends in order and returns the item, so callers can set extra fields such as showRightIcon
     * on the row just added.
     */
    public SettingItem addItem(String key, String title, ItemType type) {
        SettingItem item = new SettingItem(key, title, type);
        items.add(item);
        return item;
    }

    public SettingItem addValue(String key, String title, String value, ItemType type) {
        SettingItem item = addItem(key, title, type);
        item.value = value;
        return item;
    }

    /**
     * Switch rows hold their state in checked, which collectFields and itemChecked read back.
     */
    public void addSwitch(String key, String title, boolean checked) {
        addItem(key, title, ItemType.Switch).checked = checked;
    }

    /**
     * Compares keys case-insensitively and returns the first match. Separators all share the key
     * "", so a lookup of "" finds only the first separator.
     */
    public SettingItem findItem(String key) {
        for (SettingItem item : items)
            if (item.key.equalsIgnoreCase(key))
                return item;
        return null;
    }

    /**
     * Gives "" for a missing row or a null value, and trims what it returns, so a title of only
     * spaces counts as empty in saveMeeting.
     */
    public String itemValue(String key) {
        SettingItem item = findItem(key);
        return item == null || item.value == null ? "" : item.value.trim();
    }

    /**
     * False when the row does not exist, so a switch absent from the current type reads as off.
     */
    public boolean itemChecked(String key) {
        SettingItem item = findItem(key);
        return item != null && item.checked;
    }

    /**
     * Copies what the shown rows hold (edit texts, switches) into the items and the store, then into
     * the join options and the meeting being edited.
     */
    public void collectFields() {
        // With no adapter there are no rows to read.
        if (adapter == null)
            return;
        RecyclerView list = adapter.recyclerView;
        // Reads only the rows currently attached to the list; each saveField call copies that
        // row's view state into its item.
        for (int i = 0; i < list.getChildCount(); i++)
            adapter.saveField((SettingsAdapter.SettingsViewHolder) list.getChildViewHolder(list.getChildAt(i)));
        // Switch values go into the shared profile options, and the join form's audio and video
        // switches follow the same callActive split used when they were added.
        for (SettingItem item : items) {
            if (item.type != ItemType.Switch)
                continue;
            switch (item.key) {
                case "videoOn":
                    profile.videoOn = item.checked;
                    break;
                case "pmi":
                    profile.usePmi = item.checked;
                    break;
                case "dontAudio":
                    if (MainActivity.callActive) profile.callAudio = item.checked;
                    else profile.userAudio = item.checked;
                    break;
                case "turnOffVideo":
                    if (MainActivity.callActive) profile.callVideo = item.checked;
                    else profile.userVideo = item.checked;
                    break;
            }
        }
        // Only the schedule and edit forms copy typed text and switches into meetingInfo. Start
        // time, duration, recurrence and participants are never read here, because the pickers set
        // them directly.
        if (meetingInfo != null && ("schedule".equals(settingType) || "edit".equals(settingType))) {
            meetingInfo.title = itemValue("meetingTitle");
            meetingInfo.description = itemValue("description");
            meetingInfo.password = itemValue("password");
            meetingInfo.allowJoin = itemChecked("allowJoin");
            meetingInfo.lectureMode = itemChecked("lectureMode");
            meetingInfo.recordMeeting = itemChecked("recordMeeting");
            meetingInfo.dialIn = itemChecked("dialIn");
            meetingInfo.addToCalendar = itemChecked("addToCalender");
        }
    }

    /** A chosen profile picture goes to the server (CallNotifier.setPicture) and shows here. */
    public void setPhoto(String path) {
        // A null path is ignored, and the profile and login user take the new path only when
        // CallNotifier.setPicture reports success.
        if (path != null && CallNotifier.setPicture(Screen.SettingsItem, null, path)) {
            profile.photoUrl = MainActivity.loginUser.profilePicture = path;
            refreshItem("profilePhoto");
        }
    }

    public void saveProfile() {
        // Stores the profile options in a file named after the user's mobile number followed by
        // "_pref.dat".
        Prefs.saveObject(MainActivity.loginUser.mobileNo + "_pref.dat", profile);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Ignores taps on positions past the end of items.
        if (position >= items.size())
            return;
        String key = items.get(position).key;
        switch (key) {
            case "startTime":
                // Collects the form first, because onTimeSet rebuilds the rows and would otherwise
                // lose typed text; the date picker opens at the current start date.
                collectFields();
                pickedTime.setTimeInMillis(meetingInfo.startTime);
                new DatePickerDialog(MainActivity.instance, this, pickedTime.get(Calendar.YEAR),
                        pickedTime.get(Calendar.MONTH), pickedTime.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case "duration":
                // Labels are listed in durations order, so the index passed to onClick maps
                // straight back to an ExpiryOption.
                String[] labels = new String[durations.length];
                for (int i = 0; i < durations.length; i++)
                    labels[i] = durations[i].label;
                showChoice(key, "Duration", labels);
                break;
            case "recurrence":
                String[] kinds = new String[Recurrence.values().length];
                for (int i = 0; i < kinds.length; i++)
                    kinds[i] = Recurrence.values()[i].kind;
                showChoice(key, "Recurrence", kinds);
                break;
            case "participant":
            case "infoParticipant":
                collectFields();
                HashMap<String, String> map = new HashMap<>();
                // The participant list is told which form opened it; the info row opens it as
                // "meetingInfo", and its result is not copied back on resume.
                map.put("MEETING_TYPE", key.equals("participant") ? settingType : "meetingInfo");
                map.put("SETTING_PARTICIPANT", TextUtils.join(",", meetingInfo.participants));
                map.put("MEETING_ID", meetingInfo.id);
                pickingParticipants = key.equals("participant");
                MainActivity.instance.navigateTo(Screen.ParticipantList, map);
                break;
            case "profilePhoto":
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                builder.setTitle("Profile Photo");
                // onClick checks this key to treat the two list entries as remove (0) or choose
                // (1).
                choiceKey = key;
                builder.setItems(new String[]{"Remove Photo", "Choose Photo"}, this);
                builder.setNegativeButton("Close", new CloseDialogListener(this));
                photoDialog = builder.create();
                photoDialog.show();
                break;
            case "policy":
                // The login screen under this one shows the privacy page in its web view; a signed-in
                // user has none below, so one opens with the page in this screen's place.
                LoginFragment login = (LoginFragment) getFragmentManager().findFragmentByTag(Screen.Login.name());
                if (login != null) {
                    login.showPrivacy = true;
                    MainActivity.instance.handleBack();
                } else {
                    MainActivity.instance.handleBack();
                    MainActivity.instance.navigateTo(Screen.Login, true);
                }
                break;
            case "cancelMeeting":
            case "deleteMeeting":
                // Both rows open the same confirmation, and the delete flag decides the titles and
                // what MeetingCancelListener does.
                boolean delete = key.equals("deleteMeeting");
                new AlertDialog.Builder(MainActivity.instance)
                        .setTitle(delete ? "Delete Meeting" : "Cancel Meeting")
                        .setMessage(delete ? "Delete this meeting?" : "Cancel this meeting?")
                        .setPositiveButton("Yes", new MeetingCancelListener(this, delete))
                        .setNegativeButton("No", new CancelDialogListener(this))
                        .show();
                break;
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    public void showChoice(String key, String title, String[] labels) {
        // Collects first because the choice callback rebuilds the rows, and records the key that
        // onClick dispatches on.
        collectFields();
        choiceKey = key;
        new AlertDialog.Builder(MainActivity.instance).setTitle(title).setItems(labels, this).show();
    }

    /** A choice from the duration, recurrence or photo list. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index in the list shown by showChoice: durations order for duration,
        // Recurrence.values() order for recurrence.
        if ("duration".equals(choiceKey)) {
            meetingInfo.duration = durations[which];
        } else if ("recurrence".equals(choiceKey)) {
            meetingInfo.recurrence = Recurrence.values()[which];
        } else if ("profilePhoto".equals(choiceKey)) {
            // Index 1 is "Choose Photo"; index 0, "Remove Photo", asks for confirmation. Both
            // photo paths return without a rebuild.
            if (which == 1) {
                // The system picker hands the picture to MainActivity under 1104 (setPhoto).
                MainActivity.instance.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), 1104);
                return;
            }
            new AlertDialog.Builder(MainActivity.instance)
                    .setMessage("Remove your profile photo?")
                    .setPositiveButton("Remove", new ClearPhotoConfirm(this))
                    .setNegativeButton("Cancel", new CancelDialogListener(this))
                    .show();
            return;
        }
        // Rebuilds so the row shows the chosen duration or recurrence.
        loadItems();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Both DatePicker and Calendar count months from zero, so the month passes through
        // unchanged.
        pickedTime.set(year, month, day);
        // The time picker opens at the previous hour and minute, in 12-hour display because of the
        // false argument.
        new TimePickerDialog(MainActivity.instance, this, pickedTime.get(Calendar.HOUR_OF_DAY),
                pickedTime.get(Calendar.MINUTE), false).show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        pickedTime.set(Calendar.HOUR_OF_DAY, hour);
        pickedTime.set(Calendar.MINUTE, minute);
        // The start time changes only here; if the time picker is dismissed, startTime keeps its
        // old value, and the next tap re-seeds pickedTime from it.
        meetingInfo.startTime = pickedTime.getTimeInMillis();
        loadItems();
    }

    /** The action bar's right text: Done sends the meeting, Edit opens it for editing, Save keeps the id. */
    public void onRightAction() {
        // Schedule and edit save the meeting, info switches to edit, and editPMI stores the id;
        // other types do nothing.
        switch (settingType) {
            case "schedule":
            case "edit":
                saveMeeting();
                break;
            case "info":
                // Only an info view whose right text is Edit and whose meeting has loaded can
                // switch to editing.
                if (!"Edit".equals(settingRight) || meetingInfo == null)
                    break;
                HashMap<String, String> args = new HashMap<>();
                args.put("SETTING_TYPE", "edit");
                args.put("SETTING_TITLE", "Edit Meeting");
                args.put("SETTING_LEFT", "Cancel");
                args.put("SETTING_RIGHT", "Done");
                // The same meeting id goes to the edit form, and applyArguments keeps the
                // meetingInfo that addInfoItems built.
                args.put("MEETING_INFO", meetingId);
                applyArguments(args, true);
                break;
            case "editPMI":
                savePersonalMeetingId();
                break;
        }
    }

    /** Sends the scheduled or edited meeting; a refused field keeps the form open with a toast. */
    public void saveMeeting() {
        collectFields();
        MeetingInfo info = meetingInfo;
        // Checks run in order: title, then participants, then password. The first failure shows a
        // toast and leaves the form open.
        if (TextUtils.isEmpty(info.title)) {
            ToastUtils.showToast("Please enter meeting title");
            return;
        }
        if (info.participants.isEmpty()) {
            ToastUtils.showToast("Please add participants");
            return;
        }
        // An empty password is allowed; otherwise it must be exactly 4 characters, so "123" and
        // "12345" are both refused.
        if (!TextUtils.isEmpty(info.password) && info.password.length() != 4) {
            ToastUtils.showToast("Meeting password should be 4 characters.");
            return;
        }
        boolean create = "schedule".equals(settingType);
        // Only a new meeting gets an id; an edit keeps the id it was loaded with.
        if (create)
            info.id = newMeetingId();
        MOCA_SCHEDULE_MEETING request = info.toRequest();
        // A status other than OK stops here with a toast, leaving nothing stored locally.
        if (Moca.instance().updateMeeting(create ? "create" : "update", request) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            ToastUtils.showToast("Unable to process");
            return;
        }
        ScheduledMeeting meeting = new ScheduledMeeting(request, false);
        ChatManager.getInstance().addContact(meeting);
        // The calendar choice is remembered even when the permission check below fails.
        Prefs.currentInstance.putBoolean("ADDCALENDER", info.addToCalendar);
        if (info.addToCalendar && PermissionHelper.hasPermission(Permission.WRITE_CALENDAR, true)) {
            // A reminder ten minutes before and one at the start; CallNotifier cancels both on join.
            CalendarSync calendar = new CalendarSync(MainActivity.instance);
            // 600,000 ms is ten minutes: a meeting at 15:00 gets alarms at 14:50 and 15:00.
            calendar.scheduleAlarm(meeting, meeting.startTime - 600000L);
            calendar.scheduleAlarm(meeting, meeting.startTime);
        }
        // Leaves the form only after a successful save.
        MainActivity.instance.onBackPressed();
    }

    /** Makes the typed id the user's personal meeting, created on the server like the one made at login. */
    public void savePersonalMeetingId() {
        collectFields();
        String id = itemValue("personalMeetingId");
        // Refuses an empty id and any id with a non-digit, so "12a4" is rejected.
        if (TextUtils.isEmpty(id) || !TextUtils.isDigitsOnly(id)) {
            ToastUtils.showToast("Please enter a valid meeting id");
            return;
        }
        // Re-entering the current id skips the server call and just goes back.
        if (!id.equals(profile.personalMeetingId)) {
            MOCA_SCHEDULE_MEETING request = personalMeeting(id);
            if (Moca.instance().updateMeeting("create", request) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastUtils.showToast("Unable to process");
                return;
            }
            Prefs.currentInstance.putString("PERSONAL_MEETING_ID", id);
            ChatManager.getInstance().addContact(new ScheduledMeeting(request, false));
        }
        // Returns to the screen that opened the PMI editor and rebuilds it.
        applyArguments(previousArguments, true);
    }

    /** The user's personal meeting: a 12 hour, yearly recurring meeting with no lobby wait. */
    public static MOCA_SCHEDULE_MEETING personalMeeting(String id) {
        MOCA_SCHEDULE_MEETING request = new MOCA_SCHEDULE_MEETING();
        // The id doubles as the title; the host is also the only participant and the only guest
        // participant.
        request.id = request.title = id;
        request.host = MainActivity.loginUser.mobileNo;
        request.participants.add(request.host);
        request.guestParticipants.add(request.host);
        request.startTime = System.currentTimeMillis();
        request.durationType = "12 hour";
        request.recurrenceType = "Every Year";
        return request;
    }

    public static String newMeetingId() {
        Random random = new Random();
        String id;
        do {
            // nextInt(900000000) gives 0 to 899,999,999, so ids run from 100000000 to 999999999
            // and always have nine digits.
            id = String.valueOf(100000000 + random.nextInt(900000000));
        } while (ChatManager.getInstance().findMeeting(id) != null);
        return id;
    }

    /** The form's button: join by id and name, or start a meeting. */
    public void joinMeeting() {
        // Collects first, so the id, name and switches read below are what is on screen.
        collectFields();
        if ("start".equals(settingType)) {
            startMeeting();
            return;
        }
        String id = itemValue("MEETING_ID");
        String name = itemValue("MEETING_DNAME");
        // Id is checked before name; either one empty stops with a toast.
        if (TextUtils.isEmpty(id)) {
            ToastUtils.showToast("Please enter meeting id");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast("Please enter your name");
            return;
        }
        // The id and name are stored so the join form pre-fills them next time.
        Preferences.instance.put("MEETING_ID", id);
        Preferences.instance.put("MEETING_DNAME", name);
        profile.meetingId = id;
        // The turnOffVideo switch is inverted into the profile's videoOn.
        profile.videoOn = !itemChecked("turnOffVideo");
        saveProfile();
        // Set before either path, because openMeeting proceeds only while a join is in progress.
        joining = true;
        if (ChatManager.getInstance().findMeeting(id) != null) {
            openMeeting(id, true);
            return;
        }
        // A signed-in user looks the meeting up; a guest signs in to it.
        MOCA_STATUS_CODE status = MainActivity.loginUser.guest.isByUser ? Moca.instance().getMeetingInfo(id)
                : Moca.instance().joinMeetingNirvana(name, id, MeetingUtils.getDeviceName());
        // An OK status only means the request was sent; the progress stays up until openMeeting or
        // resetJoinState ends it.
        if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
            showJoinStatus(true, false);
        } else {
            joining = false;
            ToastUtils.showToast("Unable to process");
        }
    }

    /** Starts a meeting: the personal meeting when the switch says so, else a new one made now. */
    public void startMeeting() {
        // The personal id is used only when the switch is on and an id is stored; otherwise a new
        // nine-digit id is drawn.
        String id = profile.usePmi && !TextUtils.isEmpty(profile.personalMeetingId) ? profile.personalMeetingId : newMeetingId();
        ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(id);
        if (meeting == null) {
            // A meeting not yet in the local store is created on the server first, from the
            // personal-meeting template or from a blank form's defaults, with id, title and start
            // time overridden.
            MOCA_SCHEDULE_MEETING request = id.equals(profile.personalMeetingId) ? personalMeeting(id) : new MeetingInfo().toRequest();
            request.id = request.title = id;
            request.startTime = System.currentTimeMillis();
            // A request with no participants gets the host as its only participant.
            if (request.participants.isEmpty())
                request.participants.add(request.host);
            if (Moca.instance().updateMeeting("create", request) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                ToastUtils.showToast("Unable to process");
                return;
            }
            meeting = new ScheduledMeeting(request, false);
            ChatManager.getInstance().addContact(meeting);
        }
        // The started id is saved in the profile before handing the meeting to CallNotifier.
        profile.meetingId = id;
        saveProfile();
        CallNotifier.handleMeetingJoin(meeting, true);
    }

    /**
     * The server's answer about a meeting: an info screen shows it, a join in progress joins it.
     */
    public void openMeeting(String id, boolean newEntry) {
        // On an info screen any answer just reloads the rows, whether or not a join is in
        // progress.
        if ("info".equals(settingType) || "meetingInfo".equals(settingType)) {
            loadItems();
            return;
        }
        if (!joining)
            return;
        // Hides the progress, then joins when the meeting is now stored, or shows the failure
        // otherwise.
        showJoinStatus(false, false);
        ScheduledMeeting meeting = ChatManager.getInstance().findMeeting(id);
        if (meeting == null)
            MeetingUtils.showJoinFailed();
        else
            CallNotifier.handleMeetingJoin(meeting, newEntry);
    }

    /** Shows or hides the join progress; failed also tells the user the join failed. */
    public void showJoinStatus(boolean inProgress, boolean failed) {
        // joining always mirrors inProgress, so hiding the progress also ends the join.
        joining = inProgress;
        if (inProgress)
            MeetingUtils.uiHandler.post(MeetingUtils.joinProgressRunnable);
        else
            MeetingUtils.dismissJoinProgress();
        if (failed)
            MeetingUtils.showJoinFailed();
    }

    public void resetJoinState() {
        // joining is read before showJoinStatus clears it, so the failure message appears only
        // when a join was still in progress.
        showJoinStatus(false, joining);
    }

    /** The connection changed: the rows are rebuilt, so the join button follows it. */
    public void rebuildAfterJoin() {
        // Collects first so typed text survives the rebuild.
        collectFields();
        loadItems();
    }

    /** The update notice changed. */
    public void processJoinSetting() {
        refreshItem("update");
    }

    public void refreshJoinedList() {
        refreshItem("joinedMeetings");
    }

    public void refreshItem(String key) {
        // Notifies every row whose key matches case-insensitively; when no row has the key,
        // nothing changes.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).key.equalsIgnoreCase(key))
                adapter.notifyItemChanged(i);
    }
}
