/*
 * Shows one meeting content item, mediaInfo, full screen. Image, gallery and doc-share items
 * appear as a swipeable pager with a caption. Audio and video play through a VideoPlayerView, with
 * an optional playlist. onCreateView calls showMedia, which inflates a sub-layout for the content
 * type, wires its listeners and puts it in mediaHolder; after onPause sets the static paused flag,
 * onStart rebuilds it with forceCheck true, so playback is not started on its own. Menu actions
 * resolve the current file through resolveCurrentPath to share it, copy it through a
 * FilePickerDialog, or open it in other apps, and delayed UI work runs on the shared uiHandler.
 */
package app.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.apputils.TouchImageView;
import app.chat.media.BitmapUtils;
import app.chat.media.MediaFiles;
import app.chat.media.ToastUtils;
import app.draw.ScribbleStore;
import app.filepicker.FilePickerDialog;
import app.ui.docshare.VideoItem;
import app.ui.docshare.VideoListAdapter;
import app.ui.docshare.VideoPlayerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaViewerFragment extends SettingsBaseFragment implements View.OnClickListener, VideoPlayerView.PlayerListener, FilePickerDialog.OnSelectionListener {
    /**
     * The item being shown. showMedia, onConfigurationChanged, the menu handlers and
     * resolveCurrentPath read it without a null check, so it must be assigned before the
     * fragment's view is created.
     */
    public MeetingModels.ContentItem mediaInfo = null;

    /**
     * Static reference to the most recently attached fragment, set in onAttach.
     */
    public static MediaViewerFragment instance = null;
    /**
     * Static flag shared by all instances. onPause sets it to true, and onCreateView and onStart
     * reset it to false; onStart uses it to decide whether the media view must be rebuilt.
     */
    private static boolean paused = false;
    private Context appContext;

    private LayoutInflater layoutInflater;
    private RelativeLayout mediaHolder;

    /**
     * Caption format used by showImageAt: day, short month name, then 12-hour time with an am/pm
     * marker.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM, hh:mm aa");



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This switch handles only Video; other content types get nothing beyond the super call on
        // a configuration change.
        switch (mediaInfo.contentType) {
            case Video:
                if (videoController != null) {
                    // Playback is paused before the player surface is resized for the new
                    // orientation.
                    videoController.pauseOnDetach();
                }
                setControlsVisible(true);

                // The screen size is read again because width and height swap on rotation, and
                // resizeVideoHolder sizes the player from these two fields.
                DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
                screenWidth = displayMetrics.widthPixels;
                screenHeight = displayMetrics.heightPixels;
                resizeVideoHolder();

                // The 100 ms delay gives the layout pass time to apply the new holder size before
                // the video transform is recomputed and any pending playback starts.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoController.updateVideoTransform();
                        videoController.startPendingPlayback();
                    }
                }, 100);
                break;

            case None:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.media_viewer_fragment, container, false);

        // showMedia uses this inflater to build the per-type sub-layouts with no parent.
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mediaHolder = rootView.findViewById(R.id.mvfRlMediaHolder);

        scribblePadHolder = rootView.findViewById(R.id.mvfRlScribblePadHolder);

        // The activity is kept as appContext for system services and resources in later calls.
        appContext = getActivity();
        // A freshly created view is built and auto-started by showMedia(false) below, so the flag
        // is cleared to keep onStart from rebuilding it a second time.
        paused = false;

        showMedia(false);


        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The flag is set first, so a failure while stopping playback still marks the fragment as
        // paused; any exception is swallowed.
        try {
            paused = true;
            if (videoController != null) {
                videoController.stopPlayback();
            }
            // Cancels the pending 5-second hide of the navigation, so it does not fire while the
            // fragment is paused.
            uiHandler.removeCallbacks(hideControlsRunnable);
        } catch (Exception e) {
        }
    }


    @Override
    public void onAttach(Activity activity) {
        instance = this;
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs only after an onPause. showMedia(true) rebuilds the layout but skips the
        // delayed playCurrent, so the user must press play again.
        if (paused) {
            showMedia(true);
            paused = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With no item, the menu is left unchanged.
        if (mediaInfo == null)
            return;
        MenuItem editMenuItem = menu.findItem(R.id.action_share);
        editMenuItem.setVisible(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String mediaPath = null;

        // Each handled action returns true; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_forward:
                // For a video that is playing, forward stores the current position, in
                // milliseconds, in the static VideoPlayerView.pendingSeek. Nothing else is done
                // here.
                mediaPath = resolveCurrentPath();
                if (!TextUtils.isEmpty(mediaPath)) {
                    if (mediaInfo.contentType == MeetingModels.ContentType.Video) {
                        if (videoController.isPlaying()) {
                            try {
                                VideoPlayerView.pendingSeek = videoController.mediaPlayer.getCurrentPosition();
                            } catch (Exception e) {

                            }
                        }
                    }

                }
                break;

            case R.id.action_share:
                mediaPath = resolveCurrentPath();
                try {
                    // An empty MIME type shows a toast and ends the action without sharing. Any
                    // exception in these steps, including from a null path, is swallowed, and the
                    // action still returns true.
                    String fileMimeType = MediaFiles.getMimeType(mediaPath, true);
                    if (TextUtils.isEmpty(fileMimeType)) {

                        ToastUtils.showToast("Unable to process. Try again later");

                        return true;
                    }
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType(fileMimeType);
                    File sendFile = new File(mediaPath);
                    // Builds a content URI through FileProvider with the authority formed from the
                    // package name plus ".provider". FileProvider throws if the file lies outside
                    // the paths it is configured for.
                    Uri fileUri = FileProvider.getUriForFile(MainActivity.instance, MainActivity.instance.getPackageName() + ".provider", sendFile);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(Intent.createChooser(sharingIntent, "Share file using"));


                } catch (Exception e) {

                }
                break;
            case R.id.action_edit:

                // A picker that is still showing is released, and the old reference is dropped, so
                // that at most one picker is held.
                if (fileSelectDialog != null) {
                    if (fileSelectDialog.dialog != null && fileSelectDialog.dialog.isShowing()) {
                        fileSelectDialog.release();
                    }
                    fileSelectDialog = null;
                }

                // The source file is stored in a field because onSelectionResult runs later and copies
                // from it.
                selectedPath = resolveCurrentPath();
                // With no resolvable path, no picker opens.
                if (TextUtils.isEmpty(selectedPath)) {
                    return true;
                }
                fileSelectDialog = new FilePickerDialog(getActivity());
                // Results come back to this fragment through onSelectionResult. The picker starts
                // at MediaFiles.rootPath and uses the All filter.
                fileSelectDialog.setSelectionFilter(FilePickerDialog.SelectionMode.File_Select, fileFilter, this, MediaFiles.rootPath, FilePickerDialog.SelectionMode.Folder_Select);
                fileSelectDialog.show();

                break;
            case R.id.action_clear_history:
                // Asks for a file manager to open the media root folder with the "resource/folder"
                // type. resolveActivityInfo returns null when no app can handle it, and then
                // nothing happens.
                Uri selectedUri = Uri.parse(MediaFiles.rootPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(selectedUri, "resource/folder");

                if (intent.resolveActivityInfo(MainActivity.instance.getPackageManager(), 0) != null) {
                    startActivity(intent);
                }

                break;

            case R.id.action_clear_callLogs:
                // Opens the item at currentIndex in an external image viewer. Items without a path
                // are skipped.
                if (mediaInfo.items != null && mediaInfo.items.size() != 0) {
                    MeetingModels.Recipient photoDetails = mediaInfo.items.get(currentIndex);
                    if ((photoDetails != null) && (photoDetails.path != null)) {
                        File imagePath = new File(photoDetails.path);

                        Intent picIntent = new Intent();
                        picIntent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(MainActivity.instance, MainActivity.instance.getPackageName() + ".provider", imagePath) : Uri.fromFile(imagePath);
                        picIntent.setDataAndType(uri, "image/*");
                        // Grants the receiving app read access to the content URI.
                        picIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(picIntent);
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }


        return true;
    }


    /**
     * Builds the view for mediaInfo.contentType. forceCheck is true only when re-shown from
     * onStart after a pause, and then playback is not started automatically.
     */
    private void showMedia(boolean forceCheck) {
        View child = null;
        switch (mediaInfo.contentType) {
            case Image:
            case Gallery:
            case DocShare:
                // The sub-layout is inflated without a parent; it gets its layout params when it
                // is added to mediaHolder at the end.
                child = layoutInflater.inflate(R.layout.image_view_dialog, null);
                viewPager = child.findViewById(R.id.ivdLlViewPager);
                titleView = child.findViewById(R.id.ivdRlTvTitle);
                favoriteButton = child.findViewById(R.id.ivdRlIvFav);
                infoHolder = child.findViewById(R.id.ivdRlInfoHolder);
                // The pager opens at mediaInfo.selectedIndex, and currentIndex tracks the page
                // from then on.
                currentIndex = mediaInfo.selectedIndex;
                // The adapter is kept in the currentPath field.
                currentPath = new ImagePagerAdapter();
                currentPath.updatePhotos(mediaInfo.items);
                viewPager.setAdapter(currentPath);
                viewPager.setCurrentItem(currentIndex);
                viewPager.setBackgroundColor(MainActivity.getAppBgColor());
                infoHolder.setBackgroundColor(Color.GRAY);
                // The page-change listener is only added below, so the caption for the first page
                // is set here directly.
                showImageAt(currentIndex);
                infoHolder.setVisibility(View.GONE);
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset,
                                               int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        // Each newly selected page updates currentIndex, the action bar counter
                        // and the caption.
                        showImageAt(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });


                favoriteButton.setVisibility(View.GONE);

                // Navigation is hidden while images are shown.
                MainActivity.instance.updateNavigation(false);

                break;

            // Audio falls through to Video. Both use the same player layout and differ only in the
            // isAudio flag passed to setupVideoPlayer.
            case Audio:

            case Video:
                child = layoutInflater.inflate(R.layout.videoplayer_popup, null);
                currentImageView = child.findViewById(R.id.vpRlTvTitle);
                startPlayback = child.findViewById(R.id.vpLlTitleHolder);
                videoPlayerParent = child.findViewById(R.id.vpRlParentHolder);
                preparePlayback = child.findViewById(R.id.vpLlVideoPlayerHolder);
                controlHolder = child.findViewById(R.id.vpLlControlHolder);
                playlistHolder = child.findViewById(R.id.vpLlPlaylistHolder);
                playButton = child.findViewById(R.id.vpRlIBtnPlay);
                stopButton = child.findViewById(R.id.vpRlIBtnStop);
                closeButton = child.findViewById(R.id.vpRlTvIBtnClose);
                playlistToggleView = child.findViewById(R.id.vpLlTvPlayList);
                playlistView = child.findViewById(R.id.vpLlVideoPlaylist);

                try {
                    // With no item list, the single mediaInfo.filePath is played and titled with
                    // the sender's display name. Otherwise a playlist is built from the items'
                    // paths, and its first entry becomes the current file.
                    ArrayList<MeetingModels.Recipient> list = mediaInfo.items;
                    if (list == null || list.isEmpty()) {
                        currentMediaPath = mediaInfo.filePath;
                        currentImageView.setText(CallNotifier.getDisplayName(mediaInfo.senderId));
                    } else {
                        ArrayList<String> paths = new ArrayList<String>();
                        for (int i = 0; i < list.size(); i++) {
                            paths.add(list.get(i).path);
                        }
                        loadPlaylist(paths);
                        currentMediaPath = playlistNames.get(0).path;
                    }

                    playlistHolder.setVisibility(View.GONE);

                    // The stream volume and its maximum are read from STREAM_MUSIC, and
                    // setupVideoPlayer passes them to the player's volume controls.
                    audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

                    if (audioManager != null) {
                        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }

                    DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
                    screenWidth = displayMetrics.widthPixels;
                    screenHeight = displayMetrics.heightPixels;

                    // Must run after the screen size and volume fields are set, because
                    // setupVideoPlayer and resizeVideoHolder read them.
                    setupVideoPlayer(mediaInfo.contentType == MeetingModels.ContentType.Audio);

                    startPlayback.setBackgroundColor(MainActivity.getAppBgColor());
                    controlHolder.setBackgroundColor(Color.GRAY);
                    preparePlayback.setBackgroundColor(appContext.getResources().getColor(R.color.file_picker_list_item_color));
                    startPlayback.setVisibility(View.GONE);
                } catch (Exception e) {
                }

                playButton.setOnClickListener(this);
                stopButton.setOnClickListener(this);
                closeButton.setOnClickListener(this);
                playlistToggleView.setOnClickListener(this);

                playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
                        // Tapping the entry at currentPosition does nothing. Since the field
                        // starts at -1, any first tap is accepted.
                        if (pos != currentPosition) {

                            String currentPath = playlistNames.get(pos).path;
                            // An unreadable file shows a toast and keeps the current media and
                            // counter.
                            if (!MediaFiles.isReadableFile(currentPath)) {

                                ToastUtils.showToast("Sorry, this media file doesn't exist on your internal storage.");

                                return;
                            }

                                // The counter is 1-based, e.g. tapping position 2 of 5 files shows
                                // "Play List(3/5)".
                                playlistToggleView.setText("Play List(" + (pos + 1) + "/" + playlistFileNames.size() + ")");
                            currentImageView.setText(playlistFileNames.get(pos));
                            currentMediaPath = currentPath;
                            playCurrent();
                        }
                    }
                });

                // Touching the player area shows the controls and restarts the 5-second hide
                // timer. Returning true consumes the event.
                videoPlayerParent.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        setControlsVisible(true);
                        return true;
                    }
                });

                preparePlayback.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        setControlsVisible(true);
                        return true;
                    }
                });

                playlistView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        setControlsVisible(true);
                        return true;
                    }
                });
                // The action bar title is "Audio" or "Video" according to the content type.
                String mediaPrefix = mediaInfo.contentType == MeetingModels.ContentType.Audio ? "Audio" : "Video";

                MainActivity.instance.setActionBarTexts("left", mediaPrefix, null, null);

                setControlsVisible(true);
                // Auto-start playback shortly after the layout is attached, unless re-shown after a pause
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!forceCheck) {
                            playCurrent();
                        }
                    }
                }, 250);

                // The volume bar starts hidden.
                videoController.toggleVolumeBar(View.GONE);
                break;

            case None:
            default:
                break;
        }

        // Runs for every content type; any earlier layout is removed, and with None, child is
        // null and nothing is added.
        mediaHolder.removeAllViews();
        if (child != null) {
            mediaHolder.addView(child);
        }
        // The cast needs mediaHolder's parent to be a RelativeLayout. CENTER_IN_PARENT centres the
        // holder in it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mediaHolder.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mediaHolder.setBackgroundColor(MainActivity.getAppBgColor());
    }

    int pendingProgress;
    int pendingDuration;
    int pendingBrightness;
    long pendingPosition;
    long pendingTimestamp;
    int pendingVolume;
    int pendingSeekMs;

    int lastIndex;
    /**
     * Playlist position compared against in the item-click handler; -1 means no entry yet.
     */
    int currentPosition = -1;

    private TextView titleView;

    private ImageView favoriteButton;




    public AudioManager audioManager;
    /**
     * Created once in setupVideoPlayer and reused when the view is rebuilt.
     */
    public VideoPlayerView videoController;
    /**
     * Title text of the player layout. It shows the sender's name or the current playlist file
     * name.
     */
    TextView currentImageView;

    private RelativeLayout videoPlayerParent, scribblePadHolder;
    /**
     * preparePlayback hosts the player and is sized by resizeVideoHolder.
     */
    LinearLayout startPlayback, preparePlayback, controlHolder, playlistHolder;
    private ImageButton playButton, stopButton, closeButton;
    private TextView playlistToggleView;
    private ListView playlistView;
    /**
     * Formats each playlist file's last-modified time for its VideoItem.
     */
    private SimpleDateFormat fileDateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm a");
    /**
     * These two lists run in parallel: index i of each describes the same file. loadPlaylist fills
     * both, and the item-click handler indexes both by list position.
     */
    ArrayList<VideoItem> playlistNames = new ArrayList<VideoItem>();
    ArrayList<String> playlistFileNames = new ArrayList<String>();
    private VideoListAdapter playlistAdapter;


    int currentVolume;

    int maxVolume;


    private int screenWidth;


    private int screenHeight;

    /**
     * The file that playCurrent loads. showMedia sets it, and so does a playlist tap.
     */
    String currentMediaPath;


    /**
     * Player callback. The play button shows the pause icon while playing and the play icon
     * otherwise. Finish and Stop also hide the stop button.
     */
    public void onPlaybackStateChanged(VideoPlayerView.PlaybackState playbackState) {

        switch (playbackState) {
            case Play:
                playButton.setBackgroundResource(R.drawable.video_player_pause);
                break;
            case Pause:
                playButton.setBackgroundResource(R.drawable.video_player_play);
                break;
            case Finish:
            case Stop:
                playButton.setBackgroundResource(R.drawable.video_player_play);
                stopButton.setVisibility(View.GONE);
                break;

        }

    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.vpRlIBtnPlay:
                playCurrent();
                break;
            case R.id.vpRlIBtnStop:
                try {
                    videoController.stopPlayback();
                } catch (Exception e) {

                }
                break;
            case R.id.vpLlTvPlayList:
                // The arrow is chosen from the visibility before the next line toggles it. A
                // visible list gets the down arrow because it is about to hide, so these two lines
                // must stay in this order.
                playlistToggleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, playlistView.getVisibility() == View.VISIBLE ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float, 0);
                playlistView.setVisibility(playlistView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * The controller is created only once but re-initialised with preparePlayback on every call.
     * Its texture view gets a VolumeTouchListener bound to this fragment.
     */
    private void setupVideoPlayer(boolean isAudio) {
        if (videoController == null) {
            videoController = new VideoPlayerView(this);
        }
        videoController.init(appContext, preparePlayback);
        videoController.textureView.setOnTouchListener(new VolumeTouchListener(this));
        if (!isAudio) {
            // Audio keeps the holder's layout size; only video is resized to the screen.
            resizeVideoHolder();
        }

        videoController.setAudioMode(isAudio);

        videoController.setVolumeControls(maxVolume, currentVolume);
    }


    /**
     * A double tap on the video holds it so the position can be kept for the next start.
     */
    void pauseForSeek() {
        try {
            if (videoController.isPlaying()) {
                videoController.togglePlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * togglePlayback is called only when not playing, so repeated calls never pause again.
     * Exceptions are ignored.
     */
    void resumePlayback() {
        try {
            if (!videoController.isPlaying()) {
                videoController.togglePlayback();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Package-visible wrapper around the private setControlsVisible.
     */
    void toggleControls(boolean visible) {
        setControlsVisible(visible);
    }

    /** Set while a vertical drag on the video changes the volume, and which way: up raises it. */
    boolean isFileSelectMode, isFolderSelectMode;

    /**
     * Unreadable files show a toast and stop here. Otherwise the source is loaded, and 120 ms
     * later prepareCurrentMedia sets the data source. Any exception along the way is swallowed.
     */
    void playCurrent() {
        try {

            if (!MediaFiles.isReadableFile(currentMediaPath)) {

                ToastUtils.showToast("Sorry, this media file doesn't exist on your internal storage.");
                return;
            }

            videoController.loadSource(currentMediaPath);

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepareCurrentMedia();
                }
            }, 120);
        } catch (Exception e) {

        }
    }

    /**
     * The holder takes the full screen width and the screen height minus the controls' height and
     * 5 px. For example, 1920 px tall with 200 px controls gives 1715 px. The controls report 0
     * height before they are laid out.
     */
    private void resizeVideoHolder() {
        preparePlayback.getLayoutParams().width = screenWidth;
        preparePlayback.getLayoutParams().height = screenHeight - videoController.controlsLayout.getHeight() - 5;
        preparePlayback.requestLayout();
        startPlayback.setVisibility(View.GONE);
    }

    private void prepareCurrentMedia() {
        try {
            videoController.setDataSource(currentMediaPath);
        } catch (Exception e) {

        }
    }

    /**
     * Rebuilds both playlist lists and the adapter from the given paths. The list must be
     * non-empty, because the first name becomes the title.
     */
    private void loadPlaylist(ArrayList<String> pList) {
        playlistNames.clear();
        playlistFileNames.clear();

        for (String fPath : pList) {
            File filex = new File(fPath);
            String fName = filex.getName();
            playlistFileNames.add(fName);
            // The extension is the text after the last dot and the title the text before it, e.g.
            // "clip.mp4" gives "mp4" and "clip". A name with no dot makes lastIndexOf return -1,
            // so the extension and the title both become the whole name.
            String fExt = fName.substring(fName.lastIndexOf(".") + 1, fName.length());
            String tName = fName.lastIndexOf(".") >= 0 ? fName.substring(0, fName.lastIndexOf(".")) : fName;
            // File.length and File.lastModified return 0 for a missing file, so such entries show
            // zero size and the epoch date.
            playlistNames.add(new VideoItem(tName, filex.getAbsolutePath(), fExt, MediaFiles.formatFileSize(filex.length()), filex.lastModified(), fileDateFormat.format(new Date(filex.lastModified()))));
        }

        // The adapter is created once and reused across rebuilds.
        if (playlistAdapter == null) {
            playlistAdapter = new VideoListAdapter(appContext);
        }
        playlistView.setAdapter(playlistAdapter);

        playlistAdapter.updateData(playlistNames);

        currentImageView.setText(playlistFileNames.get(0));
        playlistView.setVisibility(View.GONE);
        // Shows only the count, e.g. four files give "Play List(4)". A later playlist tap replaces
        // it with position and count.
        playlistToggleView.setText(String.format("Play List(%s)", "" + playlistFileNames.size()));
    }


    /**
     * Bound to the looper of the thread that constructs the fragment. All delayed UI runnables go
     * through it, and onPause removes hideControlsRunnable from it.
     */
    Handler uiHandler = new Handler();


    /**
     * Shows or hides the activity's navigation. Showing it restarts a 5-second timer, removing any
     * earlier one, whose runnable calls this method with false; hiding posts nothing.
     */
    private void setControlsVisible(boolean visible) {
        MainActivity.instance.updateNavigation(visible);

        if (visible) {
            uiHandler.removeCallbacks(hideControlsRunnable);
            uiHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }


    Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

    Runnable hideVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            videoController.toggleVolumeBar(View.GONE);
        }
    };

    private int lastPlayedIndex = -1;

    private int previousIndex = -1;
    /**
     * Pager index of the image shown. It stays -1 until showMedia sets it for the image content
     * types.
     */
    private int currentIndex = -1;

    private ImagePagerAdapter currentPath;
    public RelativeLayout infoHolder;

    /**
     * For example, index 2 of 10 items sets the action bar to "3 of 10" and the caption to the
     * item's name and formatted timestamp. The star icon follows isFavorite, and the scribble pad
     * is hidden.
     */
    private void showImageAt(int index) {
        currentIndex = index;

        MeetingModels.Recipient photoDetails = mediaInfo.items.get(index);

        String title = (currentIndex + 1) + " of " + mediaInfo.items.size();

        MainActivity.instance.setActionBarTexts("left", title, null, "");

        title = photoDetails.name + " | " + DATE_FORMAT.format(new Date(photoDetails.timestamp));
        titleView.setText(title);

        favoriteButton.setImageResource(photoDetails.isFavorite ? R.drawable.btn_star_big_on : R.drawable.btn_star_big_off);

        scribblePadHolder.setVisibility(View.GONE);
    }

    @Override
    public void onSelectionResult(boolean status, String selectedPath, ArrayList<String> files) {
        if (!status) {
            return;
        }

        // The copy and its toast are posted to uiHandler and run there, after this callback
        // returns.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                String message;
                String mFileName = MediaFiles.getFileNameFromPath(MediaViewerFragment.this.selectedPath);
                if (MediaFiles.copyFile(MediaViewerFragment.this.selectedPath, selectedPath + "/" + mFileName)) {
                    message = "Copied";
                } else {
                    message = "Unable to process. Try again later";
                }

                ToastUtils.showToast(message);
            }
        });
    }

    private String selectedPath = null;
    private FilePickerDialog fileSelectDialog;
    /**
     * The picker is always opened with the All filter.
     */
    private FilePickerDialog.FilterType fileFilter = FilePickerDialog.FilterType.All;

    /**
     * For the image types, returns the path of the item at currentIndex. For audio and video,
     * returns mediaInfo.filePath only if it is readable. Any other case, including None or an
     * empty list, gives null.
     */
    private String resolveCurrentPath() {
        switch (mediaInfo.contentType) {
            case Image:
            case Gallery:
            case DocShare:
                List<MeetingModels.Recipient> photoList = mediaInfo.items;
                if (photoList != null && photoList.size() != 0) {
                    MeetingModels.Recipient photoDetails = mediaInfo.items.get(currentIndex);
                    if (photoDetails != null) {
                        return photoDetails.path;
                    }
                }
                break;

            case Audio:
            case Video:
                if (MediaFiles.isReadableFile(mediaInfo.filePath)) {
                    return mediaInfo.filePath;
                }

                break;
        }

        return null;
    }


    /**
     * Pages are tagged with their boxed position in instantiateItem, so findViewWithTag with the
     * current item finds that page's view.
     */
    private TouchImageView findCurrentImage() {
        ViewPager viewPager = this.viewPager;
        View currentPage = viewPager.findViewWithTag(viewPager.getCurrentItem());
        TouchImageView touchImageView = currentPage.findViewById(R.id.ivciTouchImageView);
        return touchImageView;
    }

    /**
     * Builds one page view per item and tags it with its position. Swipes reported by
     * TouchImageView are routed to onSwipe.
     */
    class ImagePagerAdapter extends PagerAdapter implements TouchImageView.OnSwipeListener {
        private ArrayList<MeetingModels.Recipient> items = new ArrayList<MeetingModels.Recipient>();
        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Copies references into the adapter's own list and sets hasScribble on each shared item
         * from ScribbleStore. A null or empty list gives zero pages.
         */
        public void updatePhotos(List<MeetingModels.Recipient> photos) {
            items.clear();
            if (photos != null && photos.size() != 0) {
                for (int i = 0; i < photos.size(); i++) {
                    MeetingModels.Recipient photoDetails = photos.get(i);
                    photoDetails.hasScribble = ScribbleStore.getSession(photoDetails.id) != null;
                    items.add(photoDetails);
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) MediaViewerFragment.this.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.image_view_child_item, container, false);
            TouchImageView touchImageView = view.findViewById(R.id.ivciTouchImageView);
            // The listener is registered through a static method of TouchImageView, so every page
            // sets the same adapter as the listener.
            TouchImageView.setOnSwipeListener(this);
            MeetingModels.Recipient photoDetails = items.get(position);

            if (MediaFiles.isReadableFile(photoDetails.path)) {
                // Readable files are decoded through BitmapUtils.decodeSampledFile with 512 by 512
                // as the requested size. An unreadable file still gets a page, left empty, plus a
                // toast.
                touchImageView.setImageBitmap(BitmapUtils.decodeSampledFile(photoDetails.path, 512, 512));
            } else {

                ToastUtils.showToast("Sorry, this media file doesn't exist on your internal storage.");
            }
            container.addView(view);
            view.setTag(position);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the inflated page root to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        /**
         * "toleft" moves to the next index and "toright" to the previous one, clamped to 0 through
         * size minus 1. For example, index 0 of 3 with "toleft" becomes 1.
         */
        @Override
        public void onSwipe(String side) {
            if (side.equalsIgnoreCase("toleft")) {
                if (currentIndex < mediaInfo.items.size() - 1) {
                    currentIndex = currentIndex + 1;
                }

            } else if (side.equalsIgnoreCase("toright")) {
                if (currentIndex > 0) {
                    currentIndex = currentIndex - 1;
                }
            }

            // The pager is moved with a smooth scroll unless index 0 is also the last index, which
            // happens with a single item.
            if (currentIndex > 0 || currentIndex < mediaInfo.items.size() - 1) {

                viewPager.setCurrentItem(currentIndex, true);
            }

        }
    }

    /**
     * Set in showMedia for the image types, and used by findCurrentImage and onSwipe.
     */
    ViewPager viewPager;
}
