package com.pelvino.nirvana;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.drawerlayout.widget.DrawerLayout;

import app.chat.media.AlertManager;
import app.chat.media.BitmapUtils;
import app.chat.media.DensityUtils;
import app.chat.media.ImageLoader;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.PermissionHelper;
import app.chat.media.Prefs;
import app.chat.media.ToastUtils;
import app.colorpicker.ColorTheme;
import app.draw.LabelOverlay;
import app.meeting.ActivityReconnectRunnable;
import app.meeting.AppController;
import app.meeting.AppOutOfDateFragment;
import app.meeting.BaseFragment;
import app.meeting.BreakoutFragment;
import app.meeting.BreakoutsFragment;
import app.meeting.CallBannerController;
import app.meeting.CallController;
import app.meeting.CallFragment;
import app.meeting.CallNotifier;
import app.meeting.ChatManager;
import app.meeting.ContactsPickerFragment;
import app.meeting.ContentFragment;
import app.meeting.ContentViewFragment;
import app.meeting.CropFragment;
import app.meeting.ImagePreviewFragment2;
import app.meeting.LoginFragment;
import app.meeting.MediaViewerFragment;
import app.meeting.MeetingDialog;
import app.meeting.MeetingFragment;
import app.meeting.MeetingModels;
import app.meeting.MeetingModels.ChatGroup;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.MeetingState;
import app.meeting.MeetingModels.MessageTarget;
import app.meeting.MeetingModels.Screen;
import app.meeting.MeetingUrls;
import app.meeting.MocaListener;
import app.meeting.NavDrawerController;
import app.meeting.Preferences;
import app.meeting.ParticipantFragment;
import app.meeting.ParticipantListFragment;
import app.meeting.RecordingListFragment;
import app.meeting.ScreenShareFragment;
import app.meeting.SessionResumeRunnable;
import app.meeting.SettingsFragment;
import app.meeting.ShareFragment;
import app.meeting.SignInController;
import app.meeting.SystemEventReceiver;
import app.meeting.TabsFragment;
import app.ui.dialog.InviteDialog;
import app.ui.dialog.WhiteboardFragment;

import com.pelvino.tritonsdk.Moca;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The launcher and the only activity of the app: it starts the SDK with MocaListener, sets the
 * static state the other classes read, hosts every screen (platform fragments in mainFlContainer),
 * and builds the app's notifications.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentSelectedListener, SystemEventReceiver.ReceiverCallback {

    public static final String TAG = "MainActivity";
    public static MainActivity instance;

    // region Identity and session state

    public static MeetingModels.AppUser loginUser = new MeetingModels.AppUser();
    public static String appName = "Nirvana";
    /** The app's name variants; [1] is the client name the SDK prefixes its special messages with. */
    public static String[] appStrings = {"Nirvana", "nirvana"};
    public static String screenShareLabel = "Screen share";
    public static String wbTitle = "Whiteboard";
    /** The name of the colour theme (a ColorTheme.ThemeOption). */
    public static String currentTheme = "Indigo";
    public static String themeColor = "#1565C0";
    /** The last colour picked in the colour picker (ColorPickerDialog). */
    public static int processId = -2;
    public static String lastLifecycleEvent = "";
    /** Loads the chat and preview images. */
    public static ImageLoader sessionState;

    /** Set when the sign-in request went out (SignInController), cleared on logout. */
    public static boolean callActive;
    public static boolean loggedIn;
    /** Set when the user signed in by name; a reconnect then signs in again. */
    public static boolean needsLogin;
    public static boolean networkOk = true;
    /** The SDK is connected (MocaListener.onSDKConnected). */
    public static boolean hasSettingsPending;
    public static boolean waitForConnection;
    /** The screen on top; currentTab is the landing tab shown (applyViewState). */
    public static Screen currentView = Screen.None;
    public static Screen currentTab = Screen.Meeting;

    public boolean hasPickedFiles;
    public String userName;
    public String password;
    public int recordingTab;

    // endregion

    // region Views and plumbing

    public final Handler handler = new Handler();
    public NotificationManager notificationManager;
    /** Messages of each message notification (by notification id), shown stacked. */
    public final Map<Integer, ArrayList<ChatMessage>> notifyMessages = new HashMap<>();
    /** The pending whiteboard invitations (WhiteboardFragment.activeSessionIds). */
    public InviteDialog progressDialog;
    public SystemEventReceiver receiver;
    public NavDrawerController navDrawer;
    public DrawerLayout drawer;
    public Toolbar toolbar;
    public TextView leftText, titleText, subtitleText, rightText;
    public TextView statusBar;
    public LinearLayout infoBar;
    public TextView infoText;
    public TextView infoButton;
    public final Runnable hideInfoBarTask = new Runnable() {
        @Override
        public void run() {
            hideInfoBar();
        }
    };
    public final Runnable hideStatusTask = new Runnable() {
        @Override
        public void run() {
            statusBar.setVisibility(View.GONE);
        }
    };

    public static final String CHANNEL_ID = "nirvana";

    // endregion

    // region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initStatics, because the static helpers such as color() read instance.
        instance = this;
        lastLifecycleEvent = "onCreate";
        initStatics();
        setContentView(R.layout.activity_main);
        bindViews();

        // The SDK is made here and nowhere else; the listener records itself as MocaListener.instance.
        Moca.create(getApplicationContext(), appStrings[1], "");
        Moca.instance().initialize(new MocaListener());
        try {
            // The sign-in carries the app's version, which the server checks against its minimum.
            android.content.pm.PackageInfo app = getPackageManager().getPackageInfo(getPackageName(), 0);
            Moca.instance().setClientVersion(app.versionCode, app.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always there.
        }

        registerSystemEvents();
        // Tells when the user swipes the app away (NotificationHandleService.onTaskRemoved).
        startService(new Intent(this, NotificationHandleService.class));
        loadCredentials();
        navigateTo(Screen.Login, null);

        // The launch intent is kept for the SDK listener to handle once the user is active.
        ChatManager.pendingIntent = getIntent();
        // This runs one second after start. onDestroy removes it if the activity goes first.
        handler.postDelayed(new SessionResumeRunnable(this), 1000);
    }

    /** Static state that classes read before anything else touches them. */
    private void initStatics() {
        final Context context = getApplicationContext();
        DensityUtils.activity = this;
        DensityUtils.refreshZoom();
        // 600dp as the smallest width marks a tablet.
        DensityUtils.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        ToastUtils.init(this);
        BitmapUtils.appContext = context;
        ColorTheme.appContext = context;
        // valueOf throws IllegalArgumentException if currentTheme is not a ThemeOption name.
        ColorTheme.currentTheme = ColorTheme.ThemeOption.valueOf(currentTheme);
        // Prefs.prefs must be set before setPrefix and Preferences.load read it.
        Prefs.prefs = getSharedPreferences(appStrings[1], MODE_PRIVATE);
        Prefs.setPrefix("guestuser");
        Preferences.load();
        MediaFiles.initDirectories(appName);
        sessionState = new ImageLoader();
        LabelOverlay.labels = new ArrayList<>();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Earlier versions ignore CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= 26)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH));
    }

    private void bindViews() {
        drawer = findViewById(R.id.mainDrawer);
        toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        leftText = findViewById(R.id.mainTvLeft);
        titleText = findViewById(R.id.mainTvTitle);
        subtitleText = findViewById(R.id.mainTvSubtitle);
        rightText = findViewById(R.id.mainTvRight);
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightAction(rightText.getText().toString());
            }
        });
        statusBar = findViewById(R.id.mainTvStatus);
        infoBar = findViewById(R.id.mainLlInfoBar);
        infoText = findViewById(R.id.mainTvInfo);
        infoButton = findViewById(R.id.mainTvInfoAction);

        CallController.rootFrame = findViewById(R.id.cmFlRoot);
        CallController.previewRoot = findViewById(R.id.cmRlSingleActiveSession);
        CallController.pipContainer = findViewById(R.id.cmRlPipContainer);
        CallController.remoteContainer = findViewById(R.id.cmLlRemoteVideo);
        CallController.localContainer = findViewById(R.id.cmLlLocalVideo);
        CallController.infoOverlay = findViewById(R.id.cmRlInfoOverlay);
        CallController.nameView = findViewById(R.id.cmTvName);

        CallBannerController banner = new CallBannerController();
        banner.multiSessionHolder = findViewById(R.id.cmLlMultiSession);
        banner.singleSessionHolder = findViewById(R.id.cmRlActiveSessionHolder);
        banner.statusText = findViewById(R.id.cmTvStatus);
        findViewById(R.id.cmRlReturnToCall).setOnClickListener(banner);
        findViewById(R.id.cmRlReturnToCall2).setOnClickListener(banner);
        banner.singleSessionHolder.setOnClickListener(banner);
        CallBannerController.instance = banner;

        navDrawer = new NavDrawerController(drawer);
        updateDrawerLock();
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment top = getFragmentManager().findFragmentById(R.id.mainFlContainer);
                if (top instanceof BaseFragment)
                    onScreenChanged(((BaseFragment) top).screenType);
            }
        });
    }

    private void registerSystemEvents() {
        receiver = new SystemEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AVCALLACCEPT", "AVCALLREJECT", "NOTIFICATIONDISMISS", "MARKASREAD", "CHATMSGREPLY", "CALLBACK",
                AudioManager.ACTION_HEADSET_PLUG, AudioManager.ACTION_AUDIO_BECOMING_NOISY, ConnectivityManager.CONNECTIVITY_ACTION,
                Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_SCREEN_ON, LocationManager.PROVIDERS_CHANGED_ACTION})
            filter.addAction(action);
        // From API 33 the receiver must state its export. Not exported, it still gets the system
        // broadcasts and the app's own package-targeted actions from broadcast().
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ChatManager.pendingIntent = intent;
        // Before sign-in the intent only waits in ChatManager.pendingIntent.
        if (loginUser.IsActive)
            MocaListener.instance.handler.post(MocaListener.instance.handleIntentTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lastLifecycleEvent = "onStart";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This resets instance and the density helper's activity each time the activity comes back
        // to the front.
        instance = this;
        lastLifecycleEvent = "onResume";
        DensityUtils.activity = this;
    }

    @Override
    protected void onPause() {
        lastLifecycleEvent = "onPause";
        super.onPause();
    }

    @Override
    protected void onStop() {
        lastLifecycleEvent = "onStop";
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lastLifecycleEvent = "onDestroy";
        // This drops the pending hide tasks and the delayed session resume, so none of them runs
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null)
            unregisterReceiver(receiver);
        // ToneGenerator holds a native audio resource until released.
        if (tone != null)
            tone.release();
        super.onDestroy();
    }

    public boolean isAppInBackground() {
        // Paused does not count as background; only onStop or onDestroy as the last event do.
        return "onStop".equals(lastLifecycleEvent) || "onDestroy".equals(lastLifecycleEvent);
    }

    /** Fills userName and password from the credentials SignInController saved (under "guestuser", as the sign-in screen keeps them). */
    public void loadCredentials() {
        // setPrefix switches Prefs.currentInstance. The previous one is put back so the caller's
        // prefs stay current.
        Prefs current = Prefs.currentInstance;
        Prefs.setPrefix("guestuser");
        userName = Prefs.currentInstance.getString("USERNAME", "");
        password = Prefs.currentInstance.getString("PASSWORD", "");
        Prefs.currentInstance = current;
    }

    // endregion

    // region Screens

    @Override
    public void onScreenChanged(Screen screen) {
        // The landing tabs' pages report themselves as the pager makes them; they are tabs
        // (applyViewState), not screens.
        if (screen == Screen.Meeting || screen == Screen.Recording || screen == Screen.Settings)
            return;
        currentView = screen;
        // The login and out-of-date screens are full screen.
        updateNavigation(screen != Screen.Login && screen != Screen.AppOutOfDate);
        invalidateOptionsMenu();
        if (CallBannerController.instance != null)
            CallBannerController.instance.updateBanner(false);
    }

    /** Shows a screen; the argument is what the screen's fragment reads (see each case). */
    public void navigateTo(Screen screen, Object arg) {
        showScreen(screen, arg);
    }

    public void navigateToView(Screen screen) {
        navigateTo(screen, null);
    }

    @SuppressWarnings("unchecked")
    public void showScreen(Screen screen, Object arg) {
        if (isFinishing())
            return;
        Fragment fragment;
        boolean root = false;
        switch (screen) {
            case Login: {
                LoginFragment login = new LoginFragment();
                // true: only the privacy page, over the screen that asked for it (MeetingDialog's "policy").
                login.showPrivacy = Boolean.TRUE.equals(arg);
                // The privacy page is stacked over the current screen. The plain login clears the
                // stack.
                root = !login.showPrivacy;
                fragment = login;
                break;
            }
            case SignIn: {
                SignInController signIn = new SignInController();
                if (arg instanceof Boolean)
                    signIn.signInMode = (Boolean) arg;
                fragment = signIn;
                break;
            }
            case AppOutOfDate:
                fragment = new AppOutOfDateFragment();
                root = true;
                break;
            case Landing:
            case Meeting:
            case Recording:
            case Settings:
                // Landing keeps whichever tab was current. The other three select their tab first.
                if (screen != Screen.Landing)
                    applyViewState(screen);
                fragment = new TabsFragment();
                root = true;
                break;
            case SettingsItem: {
                MeetingDialog dialog = new MeetingDialog();
                // arg must be a HashMap<String, String>; any other type throws ClassCastException
                // here.
                dialog.applyArguments((HashMap<String, String>) arg, false);
                fragment = dialog;
                break;
            }
            case CallView:
                if (arg instanceof String)
                    CallFragment.callId = (String) arg;
                fragment = new CallFragment();
                break;
            case ScreenShare:
                // A null arg passes the cast and clears callId.
                ScreenShareFragment.callId = (String) arg;
                fragment = new ScreenShareFragment();
                break;
            case Participant: {
                ParticipantFragment participants = new ParticipantFragment();
                participants.meeting = (MeetingState) arg;
                fragment = participants;
                break;
            }
            case ParticipantList: {
                ParticipantListFragment list = new ParticipantListFragment();
                list.loadSettings(arg);
                fragment = list;
                break;
            }
            case BreakoutSession: {
                BreakoutFragment breakout = new BreakoutFragment();
                breakout.loadBreakout(arg);
                fragment = breakout;
                break;
            }
            case BreakoutSessions: {
                BreakoutsFragment breakouts = new BreakoutsFragment();
                // arg is either a MeetingState or a topic String; any other type throws
                // ClassCastException.
                breakouts.meeting = arg instanceof MeetingState ? (MeetingState) arg : ChatManager.getInstance().findCall((String) arg, null);
                fragment = breakouts;
                break;
            }
            case ContactsPicker: {
                ContactsPickerFragment picker = new ContactsPickerFragment();
                picker.applyArguments(arg);
                fragment = picker;
                break;
            }
            case Content: {
                ContentFragment content = new ContentFragment();
                // Only the last entry of the map is kept, so a single entry is expected.
                if (arg instanceof HashMap)
                    for (Map.Entry<MeetingModels.ContactUser, ChatMessage> entry : ((HashMap<MeetingModels.ContactUser, ChatMessage>) arg).entrySet()) {
                        content.recipient = entry.getKey();
                        content.selectedItem = entry.getValue();
                    }
                fragment = content;
                break;
            }
            case ContentView:
                ContentViewFragment.currentFile = (ChatMessage) arg;
                fragment = new ContentViewFragment();
                break;
            case Share: {
                ShareFragment share = new ShareFragment();
                if (arg instanceof ChatMessage) {
                    share.mode = ShareFragment.ShareMode.ChatForward;
                    share.message = (ChatMessage) arg;
                }
                fragment = share;
                break;
            }
            case Crop: {
                CropFragment crop = new CropFragment();
                crop.setData(arg);
                fragment = crop;
                break;
            }
            case ImagePreview: {
                ImagePreviewFragment2 preview = new ImagePreviewFragment2();
                preview.readArguments(arg);
                fragment = preview;
                break;
            }
            case DocShare: {
                MediaViewerFragment viewer = new MediaViewerFragment();
                viewer.mediaInfo = (MeetingModels.ContentItem) arg;
                fragment = viewer;
                break;
            }
            case Whiteboard: {
                WhiteboardFragment board = new WhiteboardFragment();
                board.loadSession(arg);
                fragment = board;
                break;
            }
            default:
                return;
        }
        FragmentManager manager = getFragmentManager();
        if (root)
            // A screen still pending lands first: one replaced before it is made stays behind under its tag.
            manager.executePendingTransactions();
        // POP_BACK_STACK_INCLUSIVE with a null name empties the whole back stack, so a root screen
        // always sits alone.
        if (root && manager.getBackStackEntryCount() > 0)
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        else if (!root && manager.findFragmentByTag(screen.name()) != null)
            // A screen already open below is returned to, with the new arguments, not stacked again.
            manager.popBackStackImmediate(screen.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Every screen is tagged with its name, which isScreenOpen and the pop above rely on.
        android.app.FragmentTransaction transaction = manager.beginTransaction().replace(R.id.mainFlContainer, fragment, screen.name());
        if (!root)
            transaction.addToBackStack(screen.name());
        // The transaction may run after the state was saved. It is then not restored with the
        // activity.
        transaction.commitAllowingStateLoss();
    }

    /** The landing tab now shown (TabsFragment): the bar shows its title and button. */
    public void applyViewState(Screen screen) {
        currentTab = screen;
        if (screen != Screen.Recording)
            setActionBarTexts(null, screen == Screen.Meeting ? "Meetings" : "Settings", null, screen == Screen.Meeting ? "Refresh" : null);
        else if (RecordingListFragment.instance != null)
            RecordingListFragment.instance.updateActionBar();
        if (currentView == Screen.Landing)
            invalidateOptionsMenu();
    }

    /** Back as the screens ask for it: the top screen closes; a root screen stays. */
    public void handleBack() {
        FragmentManager manager = getFragmentManager();
        // At a root screen the stack is empty and nothing happens.
        if (manager.getBackStackEntryCount() > 0)
            manager.popBackStack();
    }

    @Override
    public void onBackPressed() {
        // The order is open drawer, then recording player, then back stack, then privacy page.
        // Only after all of these does the activity finish.
        if (drawer != null && drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawers();
            return;
        }
        // The recording player goes back to the recordings list.
        if (isCurrentScreen(Screen.Recording) && RecordingListFragment.instance != null && RecordingListFragment.instance.showingPlayer) {
            RecordingListFragment.instance.showingPlayer = false;
            // Loading a blank page stops the playing recording.
            RecordingListFragment.instance.playRecording("about:blank");
            return;
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return;
        }
        Fragment top = getFragmentManager().findFragmentById(R.id.mainFlContainer);
        if (top instanceof LoginFragment && ((LoginFragment) top).showPrivacy) {
            // The login screen's privacy page goes back to the login screen.
            navigateTo(Screen.Login, null);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Back to the landing tabs when a signed-in user is somewhere else (an alert came in); an open
     * call screen stays, as the sign-in's own step to the landing tabs leaves it.
     */
    public void resumeLanding() {
        // An open call view is left in place; it is not replaced by the landing tabs.
        if (loginUser.IsActive && !isScreenOpen(Screen.Landing) && !isScreenOpen(Screen.CallView))
            navigateTo(Screen.Landing, null);
    }

    /** Opens again what a session left open: the call view of a live call, a pending invite. */
    public void refreshSession() {
        handler.post(new SessionResumeRunnable(this));
    }

    public static boolean isCurrentView(Screen screen) {
        return currentView == screen;
    }

    /** The screen on top, or the landing tab that shows. */
    public static boolean isCurrentScreen(Screen screen) {
        // && binds tighter than ||: either screen is on top, or the landing tabs are on top with
        // screen as their tab.
        return currentView == screen || currentView == Screen.Landing && currentTab == screen;
    }

    /** The screen on top, anywhere in the back stack or the root under it (each is tagged with its screen's name). */
    public static boolean isScreenOpen(Screen screen) {
        if (isCurrentScreen(screen))
            return true;
        // Before onCreate, or with no activity, only currentView is checked.
        return instance != null && instance.getFragmentManager().findFragmentByTag(screen.name()) != null;
    }

    /** The action bar: a left button (back), the title and subtitle, a right button; null hides a text. */
    public void setActionBarTexts(String left, String title, String subtitle, String right) {
        setText(leftText, left);
        setText(titleText, title);
        setText(subtitleText, subtitle);
        setText(rightText, right);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null or "" hides the view, so a bar button vanishes rather than showing empty.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The right button of the action bar acts for the screen that set it. */
    public void onRightAction(String text) {
        // The settings item is checked first, since it may sit over the Meeting tab, where
        // isCurrentScreen(Meeting) would also be true.
        if (isCurrentView(Screen.SettingsItem) && MeetingDialog.instance != null) {
            MeetingDialog.instance.onRightAction();
        } else if (isCurrentScreen(Screen.Meeting) && MeetingFragment.instance != null) {
            Moca.instance().getMeetings();
            MeetingFragment.instance.loadMeetings();
        } else if (isCurrentScreen(Screen.Recording)) {
            Moca.instance().getRecordings();
        } else if (isCurrentView(Screen.ParticipantList) && ParticipantListFragment.instance != null) {
            // Done: the names picked in a meeting are added to it; the form takes its list on return.
            ParticipantListFragment list = ParticipantListFragment.instance;
            // Participants are sent only for a meeting that is live. The screen closes either way.
            if (ChatManager.getInstance().findCall(null, list.meetingId) != null)
                Moca.instance().conferenceAddParticipants(list.meetingId, list.participants);
            handleBack();
        }
    }

    /** Full-screen screens hide the toolbar, the drawer and the call banner. */
    public void updateNavigation(boolean show) {
        // The toolbar's visibility must be set first, since updateDrawerLock reads it.
        setToolbarVisible(show);
        updateDrawerLock();
    }

    /** The drawer opens only while a call is on. */
    public void updateDrawerLock() {
        if (drawer == null)
            return;
        // The drawer unlocks only with a call on and the toolbar showing.
        boolean open = ChatManager.getInstance().hasOngoingCall() && toolbar.getVisibility() == View.VISIBLE;
        drawer.setDrawerLockMode(open ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (open && navDrawer != null)
            navDrawer.refresh();
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOrientation(int orientation) {
        setRequestedOrientation(orientation);
    }

    /** The list of whiteboard invitations still loading: shown while there are count of them. */
    public void toggleProgressDialog(int count, boolean show) {
        // A count of 0 hides the dialog even when show is true.
        if (show && count > 0) {
            if (progressDialog == null)
                progressDialog = new InviteDialog(this);
            progressDialog.adapter.notifyDataSetChanged();
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** The status line under the action bar: a message for durationMs, or until the next one (-1). */
    public void showNetworkMessage(String message, int durationMs) {
        // An earlier timer is removed so it cannot hide the new message early.
        handler.removeCallbacks(hideStatusTask);
        statusBar.setText(message);
        statusBar.setVisibility(View.VISIBLE);
        // A duration of 0 or below keeps the message until the next one.
        if (durationMs > 0)
            handler.postDelayed(hideStatusTask, durationMs);
    }

    public void hideInfoBar() {
        handler.removeCallbacks(hideInfoBarTask);
        infoBar.setVisibility(View.GONE);
    }

    /** Clears the status line and the info bar. */
    public void hideMessages() {
        handler.removeCallbacks(hideStatusTask);
        statusBar.setVisibility(View.GONE);
        hideInfoBar();
    }

    /** The info bar tells of a move between breakout rooms for 5 seconds. */
    public void showBreakoutMessage(String action, String room, boolean show) {
        if (!show)
            return;
        String text;
        switch (action) {
            case "moveTo":
                text = TextUtils.isEmpty(room) ? "Moved to a breakout session" : String.format("Moved to %s", room);
                break;
            case "moveFrom":
                text = "Moved back to the main session";
                break;
            case "end":
                text = "The breakout session has ended";
                break;
            case "leave":
                text = "You left the breakout session";
                break;
            default:
                // Unknown actions show nothing.
                return;
        }
        infoText.setText(text);
        infoText.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.GONE);
        statusBar.setVisibility(View.GONE);
        infoBar.setVisibility(View.VISIBLE);
        // A new message restarts the 5 second timer.
        handler.removeCallbacks(hideInfoBarTask);
        handler.postDelayed(hideInfoBarTask, 5000);
    }

    // endregion

    // region Meeting and chat routing

    /** The chat of a meeting or contact: target says which part, to whom ("Everyone" for all). */
    public void moveToChat(MessageTarget target, String conversationId, String to, boolean fromCall) {
        AppController chat = new AppController();
        chat.openChat(target, conversationId, to, fromCall, null);
        // Each chat is pushed onto the back stack directly. An open chat is not popped first, as
        // showScreen does.
        showFragment(chat, "Chat");
    }

    /** The chat of a breakout room of the meeting. */
    public void moveBreakoutToChat(MessageTarget target, String meetingId, MeetingModels.MeetingSession session, boolean fromCall) {
        AppController chat = new AppController();
        chat.openChat(target, meetingId, "Everyone", fromCall, session);
        showFragment(chat, "Chat");
    }

    private void showFragment(Fragment fragment, String name) {
        getFragmentManager().beginTransaction().replace(R.id.mainFlContainer, fragment, name).addToBackStack(name).commitAllowingStateLoss();
    }

    /** The breakout list of the meeting whose topic is given, or (create) the form for a new one. */
    public void openBreakout(boolean create, String topic) {
        final MeetingState meeting = ChatManager.getInstance().findCall(topic, null);
        if (meeting == null)
            return;
        if (create) {
            HashMap<String, String> args = new HashMap<>();
            args.put("MainConfId", meeting.meetingId);
            navigateTo(Screen.BreakoutSession, args);
        } else {
            navigateTo(Screen.BreakoutSessions, meeting);
        }
    }

    public void openParticipant(MeetingState meeting) {
        navigateTo(Screen.Participant, meeting);
    }

    /** The meeting's whiteboard: its open session, else a new group session under the meeting's topic. */
    public void openWhiteboard(MeetingState meeting) {
        MeetingModels.ChatStyle session = WhiteboardFragment.findSession(meeting.topic);
        if (session == null) {
            session = new MeetingModels.ChatStyle();
            session.sessionId = session.groupId = meeting.topic;
            session.sessionName = meeting.displayName;
            session.isGroup = true;
            WhiteboardFragment.sessions.add(session);
        }
        navigateTo(Screen.Whiteboard, session);
    }

    /** Sends the invite link of the personal meeting (mode 1) or of the meeting given. */
    public void shareMeeting(int mode, Object meeting) {
        // Anything that is not a ScheduledMeeting uses the personal meeting id. With no id,
        // nothing is shared.
        String meetingId = meeting instanceof MeetingModels.ScheduledMeeting ? ((MeetingModels.ScheduledMeeting) meeting).meetingId
                : Prefs.currentInstance.getString("PERSONAL_MEETING_ID", "");
        if (TextUtils.isEmpty(meetingId))
            return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, String.format("%s meeting", appName));
        // The id is appended directly, so getMeetingUrl must end where the id begins.
        send.putExtra(Intent.EXTRA_TEXT, String.format("%s invites you to a meeting: %s%s", loginUser.displayName, MeetingUrls.getMeetingUrl(this), meetingId));
        startActivity(Intent.createChooser(send, "Share meeting"));
    }

    /** A call came up: the menus that share into it are shown again. */
    public void handleShareAction(String action) {
        invalidateOptionsMenu();
    }

    /** The breakout room the user is in on the active call, or null. */
    public String getActiveCallKey() {
        MeetingState call = ChatManager.getInstance().getActiveCall();
        return call != null && !TextUtils.isEmpty(call.activeBreakoutId) ? call.activeBreakoutId : null;
    }

    /** A private audio talk changed: the call and participant screens show it. */
    public void updatePrivateAudio(String userId, String callId, MeetingModels.SignalType type, boolean self) {
        if (CallFragment.isCallActive(callId))
            CallFragment.instance.updateParticipants();
        if (ParticipantFragment.isCurrentMeeting(callId))
            ParticipantFragment.instance.refreshParticipants();
    }

    /** Plays the join and leave tones; made at the first one, released with the activity. */
    private ToneGenerator tone;

    /** A short tone when someone joins or leaves the call. */
    public void playJoinLeaveSound(String callId, boolean joined) {
        if (tone == null)
            tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60);
        tone.startTone(joined ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_BEEP2, 150);
    }

    /** "reset" gives the audio back to normal use after a call. */
    public void setAudioMode(String mode) {
        if ("reset".equals(mode)) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            audio.setMode(AudioManager.MODE_NORMAL);
            audio.setSpeakerphoneOn(false);
        }
    }

    /** The speaker for alert sounds; a call keeps its own setting. */
    public void setSpeakerMode(boolean on) {
        // During a call the speaker is left as the call set it.
        if (!ChatManager.getInstance().hasOngoingCall())
            Moca.instance().setSpeakerphoneOn(on);
    }

    // endregion

    // region Notifications

    /** The notification id of a session (sid), its type and group. */
    public static int notificationId(String sid, String type, String group) {
        // The mask clears the sign bit so the id is never negative; a hash of -5 becomes
        // 2147483643. A null sid or type becomes the text "null". Different keys can share an id,
        // and the later notification then replaces the earlier one.
        return (String.valueOf(sid) + "|" + type + "|" + group).hashCode() & 0x7fffffff;
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public void addNotifyMessage(int id, ChatMessage message) {
        ArrayList<ChatMessage> messages = notifyMessages.get(id);
        if (messages == null)
            notifyMessages.put(id, messages = new ArrayList<>());
        messages.add(message);
    }

    public void clearNotifyMessages(int id) {
        notifyMessages.remove(id);
    }

    /**
     * An alert for a session: a ringing call (accept, reject), a missed call (call back), a message
     * (mark as read, reply), a file, a screen share or a whiteboard invite. sid is the session (call
     * topic, message id, whiteboard session), user the peer, group the group or meeting.
     */
    public void showCallAlert(String sid, String type, String user, String group, boolean alert) {
        showCallNotification(sid, type, user, group, alert, false);
    }

    public void showCallNotification(String sid, String type, String user, String group, boolean alert, boolean isPrivate) {
        final boolean isGroup = !TextUtils.isEmpty(group);
        // A group alert with no user is named after the group.
        final String peer = MeetingUtils.getDisplayName(isGroup && TextUtils.isEmpty(user) ? group : user);
        int id;
        String title;
        String text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.contact_icon)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        switch (type) {
            case "call":
            case "video":
            case "audio conference":
            case "video conference": {
                MeetingState call = ChatManager.getInstance().findCall(sid, sid);
                // "call" maps to "call", "video" to "video", "video conference" to "groupvideo",
                // and "audio conference" to "groupaudio".
                String callType = type.equals("call") ? "call" : type.equals("video") ? "video" : type.startsWith("video") ? "groupvideo" : "groupaudio";
                id = notificationId(sid, type, group);
                String name = call != null && call.channel != null && !TextUtils.isEmpty(call.channel.callerName) ? call.channel.callerName : peer;
                // Every state other than Incoming, including a call not found, is shown as a
                // missed call with a call-back action.
                if (call != null && call.callStatus == MeetingModels.CallStatus.Incoming) {
                    title = type.contains("video") ? "Incoming video call" : "Incoming call";
                    text = name;
                    // Ongoing keeps the ringing notification from being swiped away until it is
                    // answered or cancelled.
                    builder.setCategory(NotificationCompat.CATEGORY_CALL).setOngoing(true)
                            .addAction(0, "Accept", broadcast("AVCALLACCEPT", id, callType, user, sid, group, isGroup))
                            .addAction(0, "Reject", broadcast("AVCALLREJECT", id, callType, user, sid, group, isGroup));
                } else {
                    title = "Missed call";
                    text = name;
                    builder.addAction(0, "Call back", broadcast("CALLBACK", id, callType, user, sid, group, isGroup));
                }
                builder.setContentIntent(open(id, callType, user, sid, group, isGroup));
                break;
            }
            case "im":
            case "gim":
            case "ft":
            case "gft": {
                final boolean group2 = type.startsWith("g");
                String key = group2 ? group : user;
                // The id is keyed by the conversation, not the message, so new messages stack in
                // one notification. Files ("ft", "gft") share the id of the chat ("im", "gim").
                id = notificationId(group2 ? group : user, group2 ? "gim" : "im", group);
                ChatGroup conversation = ChatManager.getInstance().findConversation(group2 ? ChatManager.toGroupId(group) : user);
                // A reply's redraw (no alert) comes with the reply already stacked by its sender.
                if (alert && conversation != null && !conversation.messages.isEmpty())
                    addNotifyMessage(id, conversation.messages.get(conversation.messages.size() - 1));
                title = group2 ? MeetingUtils.getDisplayName(group) : peer;
                ArrayList<ChatMessage> messages = notifyMessages.get(id);
                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                text = type.contains("ft") ? "Sent a file" : "New message";
                if (messages != null)
                    for (ChatMessage message : messages)
                        inbox.addLine(text = TextUtils.isEmpty(message.displayText) ? text : message.displayText);
                builder.setStyle(inbox)
                        .setDeleteIntent(broadcast("NOTIFICATIONDISMISS", id, type, user, key, group, group2))
                        .addAction(0, "Mark as read", broadcast("MARKASREAD", id, type, user, key, group, group2))
                        .addAction(new NotificationCompat.Action.Builder(0, "Reply", broadcast("CHATMSGREPLY", id, type, group2 && !isPrivate ? "Everyone" : user, key, group, group2))
                                .addRemoteInput(new RemoteInput.Builder("CHATMSGREPLY").setLabel("Reply").build()).build())
                        .setContentIntent(open(id, group2 ? "gim" : "im", group2 && !isPrivate ? "Everyone" : user, key, group, group2));
                break;
            }
            case "ss":
                id = notificationId(sid, type, group);
                title = "Screen share";
                text = "Screen sharing started";
                builder.setContentIntent(open(id, type, user, sid, group, isGroup));
                break;
            case "wbim":
            case "groupwbim":
                // Every whiteboard invite uses the same id, so a new invite replaces the previous
                // notification.
                id = notificationId("wb", null, null);
                title = wbTitle;
                text = String.format("Whiteboard invite from %s", peer);
                builder.setContentIntent(open(id, type, user, sid, group, isGroup));
                toggleProgressDialog(WhiteboardFragment.activeSessionIds.size(), true);
                break;
            default:
                // An unknown type posts nothing.
                return;
        }
        builder.setContentTitle(title).setContentText(text);
        // A redraw without alert stays silent and does not ring again.
        if (alert)
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        else
            builder.setOnlyAlertOnce(true).setSilent(true);
        notificationManager.notify(id, builder.build());
    }

    /** The stacked message notification again, after a reply was added (not ringing); a reply to one participant of a meeting keeps it private. */
    public void showMessageAlert(String messageId, String type, String user, String group, boolean alert) {
        // The message is private only for a group type ("g…") addressed to someone other than
        // "Everyone".
        showCallNotification(messageId, type, user, group, alert, type.startsWith("g") && !"Everyone".equals(user));
    }

    private Intent extras(Intent intent, int id, String type, String user, String sid, String group, boolean isGroup) {
        return intent.putExtra("NTY_ID", id).putExtra("NTY_STYPE", type).putExtra("NTY_USER", user).putExtra("NTY_SID", sid)
                .putExtra("NTY_GROUP_ID", group).putExtra("NTY_IS_GROUP", isGroup).putExtra("NTY_TIME", System.currentTimeMillis())
                .putExtra("NOTIFY", true);
    }

    /**
     * Each PendingIntent gets its own request code. Otherwise FLAG_UPDATE_CURRENT would rewrite
     * the extras of an earlier action with the same intent action.
     */
    private int requestCode = 0;

    /** A broadcast to SystemEventReceiver; the reply action's intent must stay mutable for its text. */
    private PendingIntent broadcast(String action, int id, String type, String user, String sid, String group, boolean isGroup) {
        Intent intent = extras(new Intent(action).setPackage(getPackageName()), id, type, user, sid, group, isGroup);
        // From API 31 a mutability flag is required. Only the reply needs FLAG_MUTABLE, because
        // the system writes the RemoteInput text into it.
        int mutability = Build.VERSION.SDK_INT >= 31 ? action.equals("CHATMSGREPLY") ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getBroadcast(this, ++requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutability);
    }

    /** A tap opens the screen of the session through PendingIntentNotification. */
    private PendingIntent open(int id, String type, String user, String sid, String group, boolean isGroup) {
        Intent intent = extras(new Intent(this, PendingIntentNotification.class), id, type, user, sid, group, isGroup);
        // FLAG_IMMUTABLE exists only from API 23, so earlier versions pass no extra flag.
        return PendingIntent.getActivity(this, ++requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /** Marks the received messages read, at the server and here, and updates the unread count. */
    public static void markChatsAsRead(MainActivity activity, ArrayList<ChatMessage> messages, boolean isGroup, String groupId, String recipient, ChatGroup group) {
        ArrayList<String> ids = new ArrayList<>();
        for (ChatMessage message : messages)
            if (!message.read && !message.outgoing) {
                ids.add(message.id);
                message.markRead(true);
            }
        // With nothing new, no request is sent and the count is not touched.
        if (ids.isEmpty())
            return;
        if (isGroup)
            Moca.instance().markGroupIMsAsRead(true, groupId, ids);
        else
            Moca.instance().markIMsAsRead(false, recipient, ids);
        Prefs.currentInstance.putLong2("UNREAD_CHAT_COUNT", ChatManager.getInstance().countUnreadForUser("markChatsAsRead"));
    }

    // endregion

    // region Identity

    /** The id is the signed-in user's (case does not matter). */
    public static boolean isSelf(String id) {
        // Only id is trimmed; mobileNo is compared as stored.
        return !TextUtils.isEmpty(id) && id.trim().equalsIgnoreCase(loginUser.mobileNo);
    }

    /** The user's personal meeting id. */
    public static boolean isPersonalMeeting(String meetingId) {
        // A non-empty id never equals the null default, so with no personal id saved this is
        // false.
        return !TextUtils.isEmpty(meetingId) && Prefs.currentInstance != null
                && meetingId.equals(Prefs.currentInstance.getString("PERSONAL_MEETING_ID", null));
    }

    // endregion

    // region Theme colours

    public static int getSplashColor() {
        return color(R.color.colorSplash);
    }

    /** The tint of icons drawn on the app's background. */
    public static int getSplashTintColor() {
        return color(R.color.colorPrimary);
    }

    public static int getAppBgColor() {
        return color(R.color.colorAppBg);
    }

    public static int getThemeColor() {
        return color(R.color.colorPrimary);
    }

    public static int getIconColor() {
        return color(android.R.color.white);
    }

    public static int getIconTint() {
        return color(R.color.colorPrimaryDark);
    }

    private static int color(int res) {
        // instance must be set; these helpers fail before onCreate.
        return instance.getResources().getColor(res);
    }

    // endregion

    // region Intents

    /** The meeting a link names (…meetingid=ID, as MeetingUrls builds them), or null. */
    public static MeetingModels.ScheduledMeeting parseInvite(Intent intent) {
        String link = intent.getStringExtra("customAppUri");
        // The customAppUri extra wins over the intent's data.
        Uri uri = !TextUtils.isEmpty(link) ? Uri.parse(link) : intent.getData();
        // getQueryParameter throws on opaque URIs such as mailto:, so those are rejected first.
        if (uri == null || uri.isOpaque())
            return null;
        String meetingId = uri.getQueryParameter("meetingid");
        if (TextUtils.isEmpty(meetingId))
            return null;
        MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting();
        meeting.meetingId = meeting.topic = meetingId.trim();
        meeting.joinable = true;
        return meeting;
    }

    /** The meeting a reminder (AlarmNotifyReceiver, CalendarSync's SM_* extras) is about, or null. */
    public static MeetingModels.ScheduledMeeting getSessionFromIntent(Intent intent) {
        String meetingId = intent.getStringExtra("SM_ID");
        if (TextUtils.isEmpty(meetingId))
            return null;
        MeetingModels.ScheduledMeeting meeting = new MeetingModels.ScheduledMeeting();
        meeting.meetingId = meeting.topic = meetingId;
        return meeting;
    }

    // endregion

    // region Menu and permissions

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * A picture picked for the profile photo (request 1104) goes to the profile screen.
     * The files picked for sending (request 1101 images, 1102 audio, 1103 video): each is listed in
     * ChatManager's favorites, a content Uri copied into MediaFiles' temp folder first, and the
     * pre-send preview opens (or, when it is the one that asked, shows them).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pickedPath may return null, and setPhoto then receives null.
        if (requestCode == 1104 && resultCode == RESULT_OK && data != null && data.getData() != null && MeetingDialog.instance != null) {
            MeetingDialog.instance.setPhoto(pickedPath(data.getData()));
            return;
        }
        if (resultCode != RESULT_OK || data == null || requestCode < 1101 || requestCode > 1103)
            return;
        ArrayList<Uri> uris = new ArrayList<>();
        // A multi-select comes as ClipData, a single pick as data.
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null)
            uris.add(data.getData());
        for (Uri uri : uris) {
            String path = pickedPath(uri);
            // Files that could not be copied are skipped.
            if (path == null)
                continue;
            MeetingModels.MessageGroup item = new MeetingModels.MessageGroup();
            item.key = item.path = path;
            String mime = getContentResolver().getType(uri);
            // The request code decides first, then the MIME type, else image. A video picked under
            // 1101 becomes FtVideo; an audio file under 1103 becomes FtAudio.
            item.type = requestCode == 1102 || mime != null && mime.startsWith("audio") ? MeetingModels.FileType.FtAudio
                    : requestCode == 1103 || mime != null && mime.startsWith("video") ? MeetingModels.FileType.FtVideo
                    : MeetingModels.FileType.FtImage;
            ChatManager.getInstance().favorites.add(item);
        }
        hasPickedFiles = true;
        if (ImagePreviewFragment2.instance != null && isCurrentView(Screen.ImagePreview)) {
            ImagePreviewFragment2.instance.pagerAdapter.notifyDataSetChanged();
            ImagePreviewFragment2.instance.refreshList();
        } else {
            HashMap<String, String> args = new HashMap<>();
            args.put("requestcode", "0");
            args.put("whom", AppController.instance != null ? AppController.instance.conversationId : "");
            navigateTo(Screen.ImagePreview, args);
        }
    }

    /** A file Uri's path, or a content Uri's data copied into the temp folder under its name. */
    private String pickedPath(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
            cursor.close();
        }
        // getName keeps only the last segment, so the copy stays in the temp folder. A null name
        // becomes "null", and a file of the same name is overwritten.
        File target = new File(MediaFiles.getTempPath(), new File(String.valueOf(name)).getName());
        target.getParentFile().mkdirs();
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (Exception e) {
            // Any failure, including a null stream, gives null and the file is skipped.
            return null;
        }
        return target.getAbsolutePath();
    }

    /** The grants the code asked for: 2021 joins the meeting it held back, 2019 adds the video it held back. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results, as when the request is cancelled, count as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        // The SDK rechecks permissions for every request code.
        if (Moca.instance() != null)
            Moca.instance().updatePermissions();
        switch (requestCode) {
            case 2021:
                if (granted && PermissionHelper.pendingCall != null)
                    CallNotifier.joinMeeting(true, PermissionHelper.pendingCall);
                // The held meeting is dropped whether or not the grant came.
                PermissionHelper.pendingCall = null;
                break;
            case 2019:
                String action = PermissionHelper.pendingAction;
                PermissionHelper.pendingAction = null;
                // The text after the first "::" is the video's argument, so "video::abc" adds
                // "abc".
                if (granted && action != null && action.contains("::"))
                    MocaListener.instance.addVideo(action.substring(action.indexOf("::") + 2));
                break;
        }
    }

    // endregion
}
