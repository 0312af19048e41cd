/*
 * Preview-and-send screen for the media items held in ChatManager's favorites list. A pager shows
 * one ImagePreviewFragment per item, each given its index. A horizontal thumbnail strip, rebuilt
 * by refreshList, mirrors the same list and highlights the page at currentPosition. One click
 * handler serves the toolbar. It deletes the current item, opens cropping or a file picker, and
 * toggles a drawing session through ScribbleController. On send, it checks each file's size and
 * video duration, then queues ContactInfo records into MediaFiles.pendingItems and starts the
 * cleanup task. readArguments must fill requestCode, whom and the two flags before onCreateView
 * runs, because onCreateView reads them to decide caption visibility and the header profile.
 */
package app.meeting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.chat.media.BitmapUtils;
import app.chat.media.ImageLoader;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.ToastUtils;
import app.chat.media.VideoPlayer;
import app.colorpicker.ColorTheme;
import app.text.StringUtils;
import app.draw.ScribbleView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.apputils.CustomViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ImagePreviewFragment2 extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public RecyclerView slidesRecycler;
    public PreviewAdapter slidesAdapter;
    public CustomViewPager pager;
    public PreviewPagerAdapter pagerAdapter;
    public EditText captionEdit;
    /**
     * Index of the page on screen. onPageSelected sets it, and send, crop, scribble, delete and
     * stopScribble all use it to choose their item.
     */
    public int currentPosition = 0;
    public List<MeetingModels.MessageGroup> items = new ArrayList<>();
    /**
     * Stays -1 until readArguments parses "requestcode"; the caption field can only become visible
     * when it is 0.
     */
    public int requestCode = -1;
    /**
     * In picker mode this is a comma-separated list in which each element starts with a
     * one-character prefix followed by an id; otherwise it is used directly as the id to preview.
     */
    public String whom;
    public static ImagePreviewFragment2 instance = null;
    public boolean isPicker = false;
    public boolean isMyStatusSelected = false;
    /**
     * Created when scribbling starts on an item and set back to null by stopScribble.
     */
    public ScribbleController scribbleSession = null;
    public ImageView attachButton;
    public TextView fileInfoView;
    public ImageView sendButton, undoButton, backButton, deleteButton, cropButton, emojisButton, scribbleTextButton, scribbleButton;
    public ImageView profileImage;
    public TextView profileChar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike AppOutOfDateFragment, the static instance is assigned after the superclass call.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflating with a null parent means the root's layout parameters are not resolved against
        // the container.
        View rootView = layoutInflater.inflate(R.layout.image_preview_view_pager_fragment, null, false);
        MainActivity.instance.updateNavigation(false);

        // items is replaced by the favorites list every time the view is built, so any earlier
        // contents of the field are dropped.
        items = ChatManager.getInstance().getFavorites();

        pager = (CustomViewPager) rootView.findViewById(R.id.ipvpfVpPager);

        // The pager adapter survives view recreation and is built on the activity's fragment
        // manager rather than a child manager.
        if (pagerAdapter == null) {
            pagerAdapter = new PreviewPagerAdapter(MainActivity.instance.getFragmentManager());
        }
        pager.setAdapter(pagerAdapter);
        // register this fragment as a page change listener of the pager
        ViewPager viewPager = pager;
        viewPager.addOnPageChangeListener(this);

        slidesRecycler = (RecyclerView) rootView.findViewById(R.id.ipvpfRvSlidesPreview);
        attachButton = (ImageView) rootView.findViewById(R.id.ipvpfIvFileAttachment);
        attachButton.setVisibility(View.GONE);

        RelativeLayout headerBar = (RelativeLayout) rootView.findViewById(R.id.ipvpfRlHeader);
        RelativeLayout footerBar = (RelativeLayout) rootView.findViewById(R.id.ipvpfRlFooter);
        fileInfoView = (TextView) rootView.findViewById(R.id.ipvpfTvFileInfo);

        captionEdit = (EditText) rootView.findViewById(R.id.ipvpfEtCaptionMsg);
        // The caption field is visible only when requestCode is 0, isMyStatusSelected is true and
        // whom is empty. Every other case uses INVISIBLE, which keeps the field's space in the
        // layout.
        boolean showCaption = requestCode == 0 && isMyStatusSelected;
        if (showCaption) {
            boolean IsItBody = TextUtils.isEmpty(whom);
            captionEdit.setVisibility(IsItBody ? View.VISIBLE : View.INVISIBLE);
        } else {
            captionEdit.setVisibility(View.INVISIBLE);
        }
        String queryHint = "Add Caption..";
        captionEdit.setHint(queryHint);

        sendButton = (ImageView) rootView.findViewById(R.id.ipvpfIvSend);
        backButton = (ImageView) rootView.findViewById(R.id.ipvpfIvBack);
        profileImage = (ImageView) rootView.findViewById(R.id.ipvpfIvProfileImage);
        profileChar = (TextView) rootView.findViewById(R.id.ipvpfTvProfileChar);
        undoButton = (ImageView) rootView.findViewById(R.id.ipvpfIvUndo);
        deleteButton = (ImageView) rootView.findViewById(R.id.ipvpfIvDelete);
        cropButton = (ImageView) rootView.findViewById(R.id.ipvpfIvCrop);
        emojisButton = (ImageView) rootView.findViewById(R.id.ipvpfIvEmojis);
        scribbleTextButton = (ImageView) rootView.findViewById(R.id.ipvpfIvScribbleText);
        scribbleButton = (ImageView) rootView.findViewById(R.id.ipvpfIvScribble);

        // Clips the scribble button's drawing to the outline of its background.
        scribbleButton.setClipToOutline(true);

        // If items is empty, refreshList either hides the thumbnail strip or, when the strip is
        // already hidden, leaves the screen through onBackPressed.
        refreshList();

        attachButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        emojisButton.setOnClickListener(this);
        scribbleTextButton.setOnClickListener(this);
        scribbleButton.setOnClickListener(this);

        updateControls();

        int appThemeColor = MainActivity.getSplashTintColor();
        int whiteColor = getResources().getColor(R.color.white);
        int statusBlack;
        // The send button's round background is black on the white theme and the splash tint
        // otherwise. The unnumbered cast below assumes that background is a GradientDrawable.
        if (ColorTheme.isWhiteTheme()) {
            statusBlack = getResources().getColor(R.color.black);
        } else {
            statusBlack = appThemeColor;
        }

        ((GradientDrawable) sendButton.getBackground()).setColor(statusBlack);

        emojisButton.setColorFilter(whiteColor);
        cropButton.setColorFilter(whiteColor);
        undoButton.setColorFilter(whiteColor);
        deleteButton.setColorFilter(whiteColor);
        scribbleTextButton.setColorFilter(whiteColor);
        scribbleButton.setColorFilter(whiteColor);
        attachButton.setColorFilter(whiteColor);
        sendButton.setColorFilter(whiteColor, PorterDuff.Mode.SRC_ATOP);
        profileImage.setClipToOutline(true);
        // An alpha of 88 out of 255 makes the footer background about one-third opaque.
        footerBar.getBackground().setAlpha(88);

        // Header profile rules. Outside picker mode, whom is passed to showPreview as it is. In
        // picker mode, only a single comma-separated element is previewed: a leading 'c' means the
        // rest of the element is used unchanged, and any other first character means the rest is
        // passed through ChatManager.toGroupId. Several elements, or an empty whom, hide the
        // profile image.
        if (!TextUtils.isEmpty(whom)) {
            if (!isPicker) {
                showPreview(whom);
            } else {
                ArrayList<String> elementList = new ArrayList<>(Arrays.asList(whom.split(",")));
                if (elementList.size() == 1) {
                    for (String element : elementList) {
                        // Example: "cabc" previews "abc", while "gxyz" previews toGroupId("xyz").
                        boolean groupStatus = element.charAt(0) != 'c';
                        String username = element.substring(1);
                        if (groupStatus) {
                            username = ChatManager.toGroupId(username);
                        }
                        showPreview(username);
                    }

                } else {
                    profileImage.setVisibility(View.GONE);
                }
            }
        } else {
            profileImage.setVisibility(View.GONE);
        }

        // updateControls has already hidden the undo button; it is hidden again here after the
        // profile handling.
        undoButton.setVisibility(View.GONE);
        captionEdit.setSingleLine(false);

        return rootView;
    }

    /**
     * Looks up the id with findGroup; when nothing is found, the header is left untouched.
     * Otherwise the request's caption is set to the contact name's initials, and
     * sessionState.display receives the profile image view, the initials text view (size 20) and
     * the request.
     */
    public final void showPreview(String from) {
        MeetingModels.ContactUser contactInfo = ChatManager.getInstance().findGroup(from);
        if (contactInfo != null) {
            ImageLoader.ImageRequest imageRequest = new ImageLoader.ImageRequest("preview", 0, R.drawable.profile_icon);
            String fileName;
            if (BitmapUtils.isValidImage("")) {
                fileName = "";
            } else {
                fileName = null;
            }
            imageRequest.setPath(fileName, null);
            String key = contactInfo.name;
            imageRequest.caption = MeetingModels.initials(key);
            profileChar.setTextSize(20);
            MainActivity.sessionState.display(profileImage, this.profileChar, imageRequest);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clears the main activity's hasPickedFiles flag whenever this screen stops.
        MainActivity.instance.hasPickedFiles = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onClick(final View view) {
        final MeetingModels.FileType fileType = MeetingModels.FileType.FtImage;
        MeetingModels.MessageGroup item2;
        int viewId = view.getId();
        switch (viewId) {
            case R.id.ipvpfIvBack:
                MainActivity.instance.onBackPressed();
                break;
            case R.id.ipvpfIvDelete:
            case R.id.ipvpfIvUndo:
                // Delete and undo both remove the item at currentPosition from items; the list
                // throws if that index is out of range.
                MeetingModels.MessageGroup item = items.remove(currentPosition);
                Objects.requireNonNull(item);
                String temp = null;
                MediaFiles.deleteFile(temp);
                // The open ImagePreviewFragment and the pager are refreshed only when the item was
                // also found in and removed from the favorites list. refreshList runs either way
                // and may close the screen once the list is empty.
                if (ChatManager.getInstance().favorites.remove(item)) {
                    if (instance != null ? instance.isSelected() : false) {
                        ImagePreviewFragment.current.showCurrentItem();
                    }
                    pagerAdapter.notifyDataSetChanged();
                }
                refreshList();
                break;
            case R.id.ipvpfIvSend:
                // The caption being typed is saved into the current item before the upload list is
                // built. If there is no current item, the break ends the whole send, without
                // clearing the lists or leaving the screen.
                if (currentPosition != -1) {
                    String cap = captionEdit.getText().toString();
                    item2 = currentItem();
                    if (item2 == null) {
                        break;
                    }
                    item2.caption = cap;
                }
                ArrayList<MeetingModels.ContactInfo> infos = new ArrayList<>();
                // For every item: stop and release any video playing in the current
                // ImagePreviewFragment, finish an active scribble (which may swap the item's path
                // for a screenshot), then validate the file and queue it.
                for (int i = 0; i < items.size(); i++) {
                    item2 = items.get(i);
                    if (ImagePreviewFragment.current != null) {
                        if (ImagePreviewFragment.current.player != null && ImagePreviewFragment.current.player.isPlaying()) {
                            if (ImagePreviewFragment.current.player != null) {
                                VideoPlayer player = ImagePreviewFragment.current.player;
                                MediaPlayer mediaPlayer = player.player;
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    player.player.release();
                                    player.player = null;
                                }
                                ImagePreviewFragment.current.player = null;
                            }
                        }
                    }
                    // stopScribble already clears the scribbling flag, so the second check below
                    // only changes nothing.
                    if (item2.scribbling) {
                        stopScribble(item2);
                    }
                    if (item2.scribbling) {
                        item2.scribbling = false;
                    }
                    if(!TextUtils.isEmpty(item2.path)) {
                        long size = new File(item2.path).length();
                        String error;
                        // Limits: a length of 0 is rejected, and File.length also returns 0 for a
                        // file that does not exist. 15728640 bytes is 15 × 1024 × 1024, so a
                        // 20,000,000-byte file gets "higher than limits". A video whose duration
                        // is 0 or less is also rejected. A rejected item only shows a toast and
                        // the loop goes on to the next item.
                        if(size == 0) {
                            error = "File size is lower than limits";
                        }
                        // 15 MB
                        else if(size > 15728640) {
                            error = "File size is higher than limits";
                        }
                        else if(item2.type == MeetingModels.FileType.FtVideo && MediaFiles.getVideoDuration(item2.path) <= 0) {
                            error = "Video duration is lower than limits";
                        }
                        else {
                            error = null;
                        }

                        if(!TextUtils.isEmpty(error)) {
                            ToastUtils.showToast(error);
                        }
                        else if (!TextUtils.isEmpty(item2.path)) {
                            // While AppController.isSending() is true, items that pass the checks
                            // are skipped without a message.
                            if (!AppController.isSending()) {
                                MeetingModels.ContactInfo fileInfo = new MeetingModels.ContactInfo();
                                fileInfo.sourcePath = item2.path;
                                fileInfo.image = (item2.type == MeetingModels.FileType.FtImage);
                                // Images keep their own path as the target path; every other type
                                // gets the literal string "getpath".
                                fileInfo.targetPath = item2.type == MeetingModels.FileType.FtImage ? fileInfo.sourcePath : "getpath";
                                fileInfo.fileType = item2.type;
                                // last is set by index in items, so it is true only for the record
                                // built from the final item of the list.
                                fileInfo.last =i == items.size()-1;
                                infos.add(fileInfo);
                            }
                        }
                    }

                }
                // queue the files and start the upload task unless one is already running
                if (infos.size() != 0) {
                    // Only image records are marked as needing processing before they are added to
                    // the shared pending queue.
                    for (MeetingModels.ContactInfo info : infos) {
                        if (info.image) {
                            info.needsProcessing = true;
                        }
                    }
                    MediaFiles.pendingItems.addAll(infos);
                    MediaFiles.MediaCleanupTask uploadTask = MediaFiles.cleanupTask;
                    // A new cleanup task is created and executed only when none exists or the
                    // existing one reports that it is not running.
                    if (uploadTask == null || !uploadTask.running) {
                        MediaFiles.cleanupTask = new MediaFiles.MediaCleanupTask();
                        MediaFiles.cleanupTask.execute(new MeetingModels.ContactInfo[0]);
                    }
                }
                // Both lists are emptied and the screen is left after every send that reaches this
                // point, however many records were queued.
                items.clear();
                ChatManager.getInstance().favorites.clear();
                MainActivity.instance.onBackPressed();
                break;
            case R.id.ipvpfIvFileAttachment:
                // Builds an open-document request for local, openable images and videos with
                // multiple selection. EXTRA_MIME_TYPES carries the two types separately because
                // setType accepts only one value.
                Intent anyFileIntent = new Intent();

                anyFileIntent.setType("image/*, video/*");
                anyFileIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                anyFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                anyFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                anyFileIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                anyFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

                ((androidx.fragment.app.FragmentActivity) MainActivity.instance).startActivityForResult(
                        Intent.createChooser(anyFileIntent, "Select file"), 1101
                );
            // The chooser is started on the main activity with request code 1101, so the result
            // goes to the activity rather than to this fragment.
            break;
            case R.id.ipvpfIvCrop:

                // Cropping needs a current item with a non-empty path; otherwise the click does
                // nothing.
                item2 = currentItem();
                if (item2 == null || TextUtils.isEmpty(item2.path)) {
                    return;
                }
                // The destination file name is derived by MediaFiles from the image file type and
                // the source path.
                Uri dstUri = Uri.fromFile(new File(MediaFiles.getNewFileName(fileType, item2.path)));
                Uri.fromFile(new File(item2.path));

                HashMap<String, String> cropArguments = new HashMap<>();

                // Passes this screen's request code, whom and both flags as strings under the same
                // keys readArguments parses, together with the source and destination file URIs,
                // in the map given to navigateTo for the Crop screen.
                cropArguments.put("requestcode", String.valueOf(requestCode));
                cropArguments.put("whom", whom);
                cropArguments.put("ispicker", String.valueOf(isPicker));
                cropArguments.put("ismystatusselected", String.valueOf(isMyStatusSelected));
                cropArguments.put("srcuri", String.valueOf(Uri.fromFile(new File(item2.path))));
                cropArguments.put("desturi", String.valueOf(dstUri));
                MainActivity.instance.navigateTo(MeetingModels.Screen.Crop, cropArguments);
                break;
            case R.id.ipvpfIvScribble:
                // Unlike currentItem, this index read is not bounds-checked.
                item2 = items.get(currentPosition);

                if(item2 == null) {
                    break;
                }
                // Toggles the session. Starting sets the flag, creates the controller if needed,
                // turns on edit mode for currentPosition and clears any existing drawing. Stopping
                // goes through stopScribble.
                boolean isScribbling = !item2.scribbling;
                if(isScribbling) {
                    // start scribble session
                    item2.scribbling = true;
                    if (scribbleSession == null) {
                        scribbleSession = new ScribbleController();
                    }
                    scribbleSession.setEditMode(true, currentPosition);
                    ScribbleView drawingView = scribbleSession.drawingView;
                    if(drawingView != null) {
                        drawingView.clear(false);
                    }
                }
                else {
                    // stop scribble session
                    stopScribble(item2);
                }

                // Swiping is turned off while a scribble is active, but only when there is more
                // than one page; the button's look follows the new state.
                if(items.size() > 1) {
                    pager.setPagingEnabled(!isScribbling);
                }
                setScribbleActive(isScribbling);

            default:
                break;

        }
    }

        /**
         * Clears the item's flag even when there is no session. When the drawing view has content
         * (getSize not 0), it is captured to "scribble.jpg", the listener is told the save
         * succeeded, and a non-empty result path replaces the item's path. The controller then
         * leaves edit mode, is dropped, and its scribbleViews entry is removed. Those last steps
         * use currentPosition, not the index of the item that was passed in.
         */
        public final void stopScribble(MeetingModels.MessageGroup item) {
            item.scribbling = false;
            if (scribbleSession == null) {
                return;
            }

            String path = null;
            if (scribbleSession.drawingView.getSize() != 0) {
                String filename = "scribble.jpg";
                path = MeetingUtils.captureScreenshot(scribbleSession.drawingView, filename);
                if (scribbleSession.listener != null) {
                    ((AppController.ScribbleCallback) scribbleSession.listener).onScribbleSaved(true, path);
                }
            }
            if (!TextUtils.isEmpty(path)) {
                item.path = path;
            }
            scribbleSession.setEditMode(false, currentPosition);
            scribbleSession = null;
            if (ScribbleController.scribbleViews.containsKey(currentPosition)) {
                ScribbleController.scribbleViews.remove(currentPosition);
            }
        }

    /**
     * Only a HashMap is read; any other argument leaves the defaults. Integer.parseInt throws
     * NumberFormatException when "requestcode" is missing, while a missing flag parses as false.
     */
    public void readArguments(Object args) {
        if (args instanceof HashMap) {
            HashMap<String, String> params = (HashMap) args;
            requestCode = Integer.parseInt(params.get("requestcode"));
            whom = params.get("whom");
            String groupId = params.get("privateuser");
            String contacts = params.get("blastcontacts");
            isPicker = Boolean.parseBoolean(params.get("ispicker"));
            isMyStatusSelected = Boolean.parseBoolean(params.get("ismystatusselected"));
        }
    }

    /**
     * Returns null for an empty list or when currentPosition is past the end.
     */
    public MeetingModels.MessageGroup currentItem() {
        if (items.size() == 0) {
            return null;
        } else if (currentPosition < items.size()) {
            return items.get(currentPosition);
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the thumbnail strip from items. It builds the adapter on first use, refills the
     * adapter's own copies of the items and their image requests, then attaches a new horizontal
     * layout manager and the adapter again on every call.
     */
    public final void refreshList() {
        PreviewAdapter adapter;
        // With fewer than two items and the strip visible, the strip is hidden and nothing is
        // rebuilt. With the strip already hidden, an empty list leaves the screen, while a single
        // item falls through to the rebuild. So a list that becomes empty while the strip is
        // visible only hides the strip on that call.
        if (items.size() < 2) {
            if (slidesRecycler.getVisibility() == View.VISIBLE) {
                slidesRecycler.setVisibility(View.GONE);
                return;
            } else if (items.size() == 0) {
                MainActivity.instance.onBackPressed();
                return;
            }
        }
        if (slidesAdapter == null) {
            Activity context = getActivity();
            adapter = new PreviewAdapter(context);
            slidesAdapter = adapter;
            slidesRecycler.setAdapter(slidesAdapter);
        }

        List<MeetingModels.MessageGroup> list = items;
        adapter = slidesAdapter;
        // Each thumbnail request is keyed by its index as a string and sized to a square of
        // iconSize, with the file-picker icon as placeholder.
        adapter.items.clear();
        adapter.itemViews.clear();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                adapter.items.add(list.get(i));
                String loadId = StringUtils.concatInt("", i);
                ImageLoader.ImageRequest imageRequest = new ImageLoader.ImageRequest(loadId, i, -1);
                String path = list.get(i).path;
                float dimension = adapter.iconSize;
                imageRequest.setSize(dimension, dimension);
                imageRequest.setPath(path, null);
                imageRequest.placeholderRes = R.drawable.filepicker_image_icon;
                adapter.itemViews.add(imageRequest);
            }
        }


        MainActivity context = MainActivity.instance;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        slidesRecycler.setLayoutManager(layoutManager);

        slidesRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        slidesRecycler.setAdapter(slidesAdapter);

    }

    /**
     * Applies the current item's state to the toolbar and caption field; it runs after the view is
     * built and after each page change.
     */
    public final void updateControls() {
        boolean updateScribble;
        MeetingModels.MessageGroup item = currentItem();
        // Delete is offered only when at least two items remain, so the last item cannot be
        // removed from here.
        boolean deleteVisible = items.size() > 1;
        undoButton.setVisibility(View.GONE);
        deleteButton.setVisibility(deleteVisible ? View.VISIBLE : View.GONE);

        // Crop is shown only for image items whose path is non-null and does not end in ".gif";
        // for example "a.gif" hides it. The emoji, text, scribble and file-info controls are
        // always hidden here.
        boolean showPopupMenu = item != null && item.type == MeetingModels.FileType.FtImage;
        if (showPopupMenu) {
            updateScribble = item.path != null && !item.path.endsWith(".gif");
        } else {
            updateScribble = false;
        }

        cropButton.setVisibility(updateScribble ? View.VISIBLE : View.GONE);
        emojisButton.setVisibility(View.GONE);
        scribbleTextButton.setVisibility(View.GONE);
        scribbleButton.setVisibility(View.GONE);
        setScribbleActive(item != null && item.scribbling);
        fileInfoView.setVisibility(View.GONE);

        // The caption field is loaded from the item, or emptied, so a caption never carries over
        // from one page to the next.
        if (item != null && !TextUtils.isEmpty(item.caption)) {
            captionEdit.setText(item.caption);
        } else {
            captionEdit.setText("");
        }
    }

    /**
     * The button background is white while a session is active and transparent otherwise; the icon
     * is tinted with the splash color in both cases.
     */
    public final void setScribbleActive(boolean active) {
        ((GradientDrawable) scribbleButton.getBackground()).setColor(active ? Color.WHITE : Color.TRANSPARENT);
        scribbleButton.setColorFilter(MainActivity.getSplashTintColor());
    }

    @Override
    public void onPageSelected(int position) {
        // After storing the new index, the strip scrolls to it and rebinds every thumbnail so the
        // highlight moves.
        currentPosition = position;
        slidesRecycler.scrollToPosition(position);
        slidesAdapter.notifyDataSetChanged();
        updateControls();
    }

    @Override
    public void onPageScrollStateChanged(int position) {
        // Receives a scroll state despite the parameter name. A swipe reports dragging before
        // onPageSelected changes currentPosition, so the typed caption is stored on the page being
        // left before updateControls loads the next one.
        MeetingModels.MessageGroup item = currentItem();
        if (item != null) {
            item.caption = captionEdit.getText().toString();
        }
    }

    public class PreviewPagerAdapter extends androidx.legacy.app.FragmentStatePagerAdapter {

        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // always recreate the pages when the data set changes
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new ImagePreviewFragment that receives its index under
            // "ITEM_POSITION".
            Fragment fragment = new ImagePreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("ITEM_POSITION", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Page count follows the fragment's items, so the adapter must be notified after that
            // list changes.
            return items.size();
        }
    }

    /**
     * Holds the adapter position it was bound with. A click removes that item only when the
     * clicked view's id is ipvpfIvDelete and the position is still inside items, then rebuilds the
     * strip.
     */
    public class DeleteClickListener implements View.OnClickListener {

        public final int position;

        public DeleteClickListener(int position, PreviewAdapter.PreviewViewHolder holder) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.ipvpfIvDelete) {
                if (items.size() == 0) {
                    return;
                }
                if (position >= items.size()) {
                    return;
                }

                MeetingModels.MessageGroup messageItem = items.get(position);
                items.remove(messageItem);
                refreshList();

            }
        }
    }

    /**
     * Thumbnail strip adapter. getItemCount uses this adapter's copy of the list, while
     * onBindViewHolder reads the fragment's items by position, so the two must have the same
     * length between refreshList calls.
     */
    public class PreviewAdapter extends RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder> {

        public final ImagePreviewFragment2 fragment = ImagePreviewFragment2.this;
        public final List<MeetingModels.MessageGroup> items = new ArrayList<>();
        public final List<ImageLoader.ImageRequest> itemViews = new ArrayList<>();
        public final float iconSize;

        public PreviewAdapter(Context context) {
            super();
            // Thumbnail edge length in pixels, taken from the buddy_profile_icon_size dimension.
            iconSize = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = StringUtils.inflateView(parent, R.layout.image_preview_list_item, parent, false);
            return new PreviewViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PreviewViewHolder holder, final int position) {
            // The thumbnail at currentPosition gets 5 pixels of padding over a red holder, which
            // shows as a red frame; every other thumbnail has no padding and a transparent holder.
            boolean isHighlighted = false;
            if (currentPosition == position) {
                isHighlighted = true;
            }

            if (isHighlighted) {
                holder.slideImage.setPaddingRelative(5, 5, 5, 5);
                holder.imageHolder.setBackgroundColor(0xffff0000);
            } else {
                holder.slideImage.setPaddingRelative(0, 0, 0, 0);
                holder.imageHolder.setBackgroundColor(Color.TRANSPARENT);
            }

            MeetingModels.MessageGroup messageItem = ImagePreviewFragment2.this.items.get(position);
            // The type icon appears only on video items.
            holder.typeIcon.setVisibility(messageItem.type == MeetingModels.FileType.FtVideo ? View.VISIBLE : View.GONE);
            MainActivity.sessionState.display(holder.slideImage, null, this.itemViews.get(position));
            holder.slideImage.setOnClickListener(new NameSaveClickListener(this, holder));
            holder.slideImage.setOnLongClickListener(new NoOpLongClickListener(this));
            holder.deleteImage.setOnClickListener(new DeleteClickListener(position, holder));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class PreviewViewHolder extends RecyclerView.ViewHolder {

            public final RelativeLayout imageHolder;
            public final ImageView slideImage, deleteImage, typeIcon;

            public PreviewViewHolder(View view) {
                super(view);
                imageHolder = (RelativeLayout) view.findViewById(R.id.ipliRlImageHolder);
                slideImage = (ImageView) view.findViewById(R.id.ipliIvSlide);
                deleteImage = (ImageView) view.findViewById(R.id.ipliIvDelete);
                // Each thumbnail's delete icon is hidden when the holder is created, and the type
                // icon is tinted white.
                deleteImage.setVisibility(View.GONE);
                typeIcon = (ImageView) view.findViewById(R.id.ipliIvTypeIcon);
                typeIcon.setColorFilter(Color.WHITE);
            }
        }

    }

}
