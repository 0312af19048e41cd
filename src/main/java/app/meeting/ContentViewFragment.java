/*
 * Shows one shared chat file, taken from the static currentFile, which must be set before the
 * fragment starts. onStart fills in the title and a size, sender and time line. It then shows an
 * image inline, or any other file as a document card with a type icon. Clicks close the screen,
 * open the options popup, or view the file: videos go to the picture-in-picture activity and other
 * files to MeetingUtils.openFile. The popup lives in static fields, so showOptions can close it
 * from onPause as well as from its own callback.
 */
package app.meeting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.PicInPicActivity;
import com.pelvino.nirvana.R;

import app.chat.media.DensityUtils;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.chat.media.PopupMenu2;
import app.meeting.util.PopupStyles;
import app.chat.media.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentViewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so at most one options popup exists at a time. showOptions dismisses and drops the
     * previous one before building another.
     */
    public static PopupMenu2 popupMenu = null;
    /**
     * Must be set before this screen starts. If it is null, onStart backs out at once, before
     * touching any view.
     */
    public static MeetingModels.ChatMessage currentFile = null;
    public static List<PopupMenu2.PopupItem> menuItems = new ArrayList<>();
    public TextView titleView = null;
    public TextView timeView = null;
    public TextView closeView = null;
    public TextView viewButton = null;
    public TextView shareView = null;
    public TextView moreView = null;
    public ImageView docIcon = null;
    public LinearLayout docLayout = null;
    public ImageView imageView = null;
    public VideoView videoView = null;

    public ContentViewFragment() {
        // Set here so that BaseFragment reports ContentView when the fragment is attached.
        this.screenType = MeetingModels.Screen.ContentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_content_view, container, false);
        RelativeLayout filesLayout = (RelativeLayout) root.findViewById(R.id.ctvfRlFiles);
        this.docLayout = (LinearLayout) root.findViewById(R.id.ctvfLlDoc);
        this.titleView = (TextView) root.findViewById(R.id.ctvfTvTitle);
        this.timeView = (TextView) root.findViewById(R.id.ctvfTvTime);
        this.closeView = (TextView) root.findViewById(R.id.ctvfTvClose);
        this.viewButton = (TextView) root.findViewById(R.id.ctvfTvView);
        this.shareView = (TextView) root.findViewById(R.id.ctvfTvShare);
        this.moreView = (TextView) root.findViewById(R.id.ctvfTvMore);
        this.docIcon = (ImageView) root.findViewById(R.id.ctvfIvDoc);
        this.imageView = (ImageView) root.findViewById(R.id.ctvfIvImage);
        this.videoView = (VideoView) root.findViewById(R.id.ctvfVvVideo);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (currentFile == null) {
            MainActivity.instance.onBackPressed();
            return;
        }
        this.titleView.setText(currentFile.sharedFile.fileName);
        currentFile.refreshTimeText();
        TextView textView = this.timeView;
        StringBuilder sb = new StringBuilder();
        sb.append(MediaFiles.formatFileSize(currentFile.sharedFile.fileSize));
        sb.append(" | ");
        // Outgoing files show "You" in place of the sender's name. The result reads "<size> |
        // You,<time>", with no space after the comma.
        sb.append(currentFile.outgoing ? "You" : currentFile.senderName);
        sb.append(",");
        sb.append(MeetingUtils.formatDateTime(currentFile.timestamp));
        textView.setText(sb.toString());
        this.shareView.setText(currentFile.shareText);
        // The video view stays hidden for every file type.
        this.videoView.setVisibility(View.GONE);
        this.moreView.setOnClickListener(this);
        this.closeView.setOnClickListener(this);
        if (currentFile.fileType == MeetingModels.FileType.FtImage) {
            this.imageView.setVisibility(View.VISIBLE);
            this.docLayout.setVisibility(View.GONE);
            // Images get only the image view, filled through the session state with the image icon
            // resource passed along. The method returns before the View button gets its click
            // handler, so that button does nothing for images.
            MainActivity.sessionState.displayFile(this.imageView, currentFile.sharedFile.path, R.drawable.filepicker_image_icon);
            return;
        }
        this.viewButton.setOnClickListener(this);
        this.imageView.setVisibility(View.GONE);
        this.docLayout.setVisibility(View.VISIBLE);
        // Chosen by enum ordinal: 4 gets the audio icon, 5 the video icon and any other value the
        // generic file icon. Reordering FileType changes this mapping.
        switch (currentFile.fileType.ordinal()) {
            case 4:
                this.docIcon.setImageResource(R.drawable.filepicker_audio_icon);
                return;
            case 5:
                this.docIcon.setImageResource(R.drawable.filepicker_video_icon);
                return;
            default:
                this.docIcon.setImageResource(R.drawable.filepicker_file_icon);
                return;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ctvfTvClose:
                MainActivity.instance.onBackPressed();
                return;
            case R.id.ctvfTvMore:
                ToastUtils.showToast("More option");
                showOptions(true);
                return;
            case R.id.ctvfTvView:
                // A video plays in the picture-in-picture player, which takes its URI as "buddy_intent".
                if (currentFile.fileType == MeetingModels.FileType.FtVideo) {
                    MainActivity.instance.startActivity(new Intent(MainActivity.instance, PicInPicActivity.class)
                            .putExtra("buddy_intent", Uri.fromFile(new File(currentFile.sharedFile.path)).toString()));
                    return;
                }
                // Non-video files are handed to MeetingUtils.openFile with the activity and the
                // file's path.
                MeetingUtils.openFile(MainActivity.instance, currentFile.sharedFile.path);
                ToastUtils.showToast("View File");
                return;
            default:
                return;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any open options popup when the screen pauses, so it does not stay up over
        // whatever is shown next.
        showOptions(false);
    }

    /**
     * Always dismisses and clears the current popup first. With false it stops there. With true it
     * rebuilds the item list for currentFile and shows a new cancelable popup 320 dp wide;
     * currentFile must then be non-null.
     */
    public static void showOptions(boolean visible) {
        if (popupMenu != null) {
            if (popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
            popupMenu = null;
        }
        if (!visible) {
            return;
        }
        // menuItems is static and reused, so it is cleared before each rebuild to avoid duplicate
        // entries.
        menuItems.clear();
        int defaultStyle = PopupStyles.defaultStyle;
        menuItems.add(new PopupMenu2.PopupItem("share", -1, "Share"));
        // Images get Share, Save Image and Save as emoji. Other files get Share, plus Delete only
        // when outgoing, so a received document shows just Share.
        if (currentFile.fileType == MeetingModels.FileType.FtImage) {
            menuItems.add(new PopupMenu2.PopupItem("save image", -1, "Save Image"));
            menuItems.add(new PopupMenu2.PopupItem("save as emoji", -1, "Save as emoji"));
        } else if (currentFile.outgoing) {
            menuItems.add(new PopupMenu2.PopupItem("delete", -1, "Delete"));
        }
        MainActivity mainActivity = MainActivity.instance;
        popupMenu = new PopupMenu2(mainActivity, -1, null, null);
        popupMenu.setItems(menuItems, new PopupMenu2.PopupCallback() {
            @Override
            public void onItemSelected(int position, boolean selected, PopupMenu2.PopupItem item) {
                if (selected) {
                    // the options have no action of their own; the menu is just closed
                    switch (item.key) {
                        case "delete":
                        case "save image":
                        case "save as emoji":
                        case "share":
                        default:
                            break;
                    }
                }
                // Every callback, selected or not, closes the popup through showOptions(false),
                // which also nulls the static reference.
                showOptions(false);
            }
        });
        popupMenu.width = DensityUtils.dpToPx(320);
        popupMenu.cancelable = true;
        popupMenu.show();
    }
}
