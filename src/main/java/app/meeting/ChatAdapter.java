/*
 * Binds a list of chat messages to a RecyclerView, showing Info-type messages as date header rows
 * and every other message as a file row. Each row's picture comes from mediaItems, a parallel list
 * of image requests. addMediaItem appends to it and getAttachment reads it by the same position as
 * messages, so both lists must be filled in the same order. selectionMode switches item rows
 * between a detailed file layout and a bare thumbnail layout. createDateHeader builds the Info
 * messages that act as day separators, and taps on a row go to other screens through MainActivity.
 */
package app.meeting;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.ImageLoader;
import app.chat.media.MediaFiles;
import app.chat.media.MeetingUtils;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.FileType;
import app.meeting.MeetingModels.Screen;
import app.text.StringUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, item rows show only the thumbnail layout and get no click listeners set; it is
     * read on every bind, so rows already on screen change only when they are bound again.
     */
    public boolean selectionMode = false;

    public Context _c;
    /**
     * Pixel size read once from the chat_view_image_size dimension, used as both width and height
     * of image requests.
     */
    public final float imageSize;
    /**
     * Rows in display order; entry n here pairs with entry n of mediaItems.
     */
    public ArrayList<MeetingModels.ChatMessage> messages = new ArrayList<>();
    /**
     * addMediaItem appends one request per call, so indices here follow the order of those calls,
     * not the position value stored inside each request.
     */
    public List<ImageLoader.ImageRequest> mediaItems = new ArrayList<>();
    public static final Calendar CALENDAR = Calendar.getInstance();
    public static final Calendar CALENDAR_TEMP = Calendar.getInstance();

    // /////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////

    public ChatAdapter(Context c) {
        _c = c;
        imageSize = c.getResources().getDimension(R.dimen.chat_view_image_size);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Overrides
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public int getItemViewType(int position) {
        // Info messages, such as those createDateHeader builds, become type 1 headers; all other
        // file types share type 2.
        boolean b = messages.get(position).fileType == FileType.Info;
        return b? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 gets the header layout; any other value falls to the list item layout, matching
        // the two values getItemViewType returns.
        if (viewType == 1) {
            View view = LayoutInflater.from(_c).inflate(R.layout.content_header, parent, false);
            return new HeaderViewHolder(view);

        } else {
            View view = LayoutInflater.from(_c).inflate(R.layout.content_list_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage item = messages.get(position);

        // Branches on the holder's own type, so the cast below matches what onCreateViewHolder
        // built for it.
        if (holder.getItemViewType() == 1) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerText.setText(item.displayText);
        } else {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (!selectionMode) {
                // A new listener carrying this bind's position goes on both views;
                // ItemClickListener tells them apart by view id.
                itemHolder.forwardButton.setOnClickListener(new ItemClickListener(position));
                itemHolder.rootLayout.setOnClickListener(new ItemClickListener(position));

                // Visibility is set on every bind because a recycled holder may last have shown a
                // selection-mode row.
                itemHolder.fileLayout.setVisibility(View.VISIBLE);
                itemHolder.imageLayout.setVisibility(View.GONE);

                // A message with no shared file stops here, after listeners and layout visibility
                // are set but before the icon and texts are set.
                if (item.sharedFile == null) {
                    return;
                }

                // File types without their own case share the generic file icon through the
                // default label placed with FtFile.
                switch (item.fileType) {
                    case FtFile:
                    default:
                        itemHolder.fileIcon.setImageResource(R.drawable.filepicker_file_icon);
                        break;
                    case FtAudio:
                        itemHolder.fileIcon.setImageResource(R.drawable.filepicker_audio_icon);
                        break;
                    case FtImage:
                        // The real picture is loaded only when the media request has a path: the
                        // local copy if it is a readable file, otherwise the URL, with the image
                        // icon as placeholder.
                        ImageLoader.ImageRequest media = getAttachment(position);
                        if (media != null && media.hasPath()) {
                            MainActivity.sessionState.displayFile(itemHolder.fileIcon,
                                    MediaFiles.isReadableFile(item.sharedFile.localPath) ? item.sharedFile.localPath : item.sharedFile.url,
                                    R.drawable.filepicker_image_icon);
                            // Clears a grey tint that a recycled holder may carry from a row that
                            // took the placeholder branch.
                            itemHolder.fileIcon.setColorFilter(null);
                        } else {
                            itemHolder.fileIcon.setImageResource(R.drawable.filepicker_image_icon);
                            // Grey tint marks an image whose media request has no path to load.
                            itemHolder.fileIcon.setColorFilter(Color.GRAY);
                        }
                        break;
                    case FtVideo:
                        itemHolder.fileIcon.setImageResource(R.drawable.filepicker_video_icon);
                        break;
                }

                itemHolder.fileNameView.setText(item.sharedFile.fileName);
                itemHolder.dateView.setText(item.timeText);
                itemHolder.sharedFromView.setText("Shared in " + item.sharedFrom);
            }
            else {
                // Selection mode shows only the thumbnail layout and sets no click listeners.
                itemHolder.fileLayout.setVisibility(View.GONE);
                itemHolder.imageLayout.setVisibility(View.VISIBLE);

                // Same local-then-URL choice as the FtImage case, but applied to every file type
                // and drawn into thumbnailView.
                ImageLoader.ImageRequest media = getAttachment(position);
                if (media != null && media.hasPath()) {
                    MainActivity.sessionState.displayFile(itemHolder.thumbnailView,
                            MediaFiles.isReadableFile(item.sharedFile.localPath) ? item.sharedFile.localPath : item.sharedFile.url,
                            R.drawable.filepicker_image_icon);
                    itemHolder.thumbnailView.setColorFilter(null);
                }
                else {
                    itemHolder.thumbnailView.setImageResource(R.drawable.filepicker_image_icon);
                    itemHolder.thumbnailView.setColorFilter(Color.GRAY);
                }
            }

        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // ViewHolder
    // /////////////////////////////////////////////////////////////////////////

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            RelativeLayout headerLayout = itemView.findViewById(R.id.cthrRlInfoHolder);
            headerText = itemView.findViewById(R.id.cthrTvInfo);
        }
    }

    /**
     * Holds both layouts of an item row; fileIcon belongs to the detailed file layout,
     * thumbnailView to the selection-mode image layout.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public RelativeLayout fileLayout;
        public RelativeLayout imageLayout;
        public ImageView thumbnailView;
        public ImageView fileIcon;
        public TextView fileNameView;
        public TextView dateView;
        public TextView sharedFromView;
        public TextView forwardButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.ctliRlRoot);
            fileLayout = itemView.findViewById(R.id.ctliRlFileHolder);
            imageLayout = itemView.findViewById(R.id.ctliRlImgHolder);
            thumbnailView = itemView.findViewById(R.id.ctliIvIcon);
            fileIcon = itemView.findViewById(R.id.ctliIvFile);
            fileNameView = itemView.findViewById(R.id.ctliTvFilename);
            dateView = itemView.findViewById(R.id.ctliTvFileWhen);
            sharedFromView = itemView.findViewById(R.id.ctliTvFileFrom);
            forwardButton = itemView.findViewById(R.id.ctliTvForward);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Listeners
    // /////////////////////////////////////////////////////////////////////////

    public class ItemClickListener implements View.OnClickListener {

        /**
         * Position captured when the row was bound; onClick reads messages at this index at tap
         * time.
         */
        public int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            ChatMessage chatMessage = messages.get(position);
            // One listener class serves both views: the forward button opens the Share screen, the
            // row itself opens ContentView, and any other id does nothing.
            switch (v.getId()) {
                case R.id.ctliTvForward:
                    MainActivity.instance.navigateTo(Screen.Share, chatMessage);
                    break;
                case R.id.ctliRlRoot:
                    MainActivity.instance.navigateTo(Screen.ContentView, chatMessage);
                    break;
                default:
                    break;
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Static methods
    // /////////////////////////////////////////////////////////////////////////

    public static ChatMessage createDateHeader(long timestamp, boolean todayLabel) {
        // Builds an Info message whose displayText labels the day of timestamp; todayLabel picks
        // between "Today" and the month-format date when the timestamp falls on the current day.
        ChatMessage result = new ChatMessage();

        // Writes the timestamp into the calendar and date objects shared through MeetingUtils, so
        // anything else holding those objects sees this timestamp afterwards.
        Calendar calendar = MeetingUtils.messageCalendar;
        calendar.setTimeInMillis(timestamp);

        Date date = MeetingUtils.messageDate;
        date.setTime(timestamp);

        MeetingUtils.refreshToday();
        Calendar today = MeetingUtils.todayCalendar;
        if (MeetingUtils.isSameDay(today, calendar)) {
            result.displayText = todayLabel ? "Today" : MeetingUtils.monthFormat.format(date);
        } else {
            if (MeetingUtils.isSameDay(MeetingUtils.yesterdayCalendar, calendar)) {
                result.displayText = "Yesterday";
            } else {
                // Compares day-of-year values only, ignoring the year: today on day 350 and a
                // message on day 20 give 330, past the limit, so the locale short date is used;
                // day 100 against day 40 gives 60 and the month format.
                int nDaysAgo = today.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR);
                if (nDaysAgo < 300) {
                    Date tempDate = new Date(timestamp);
                    result.displayText = MeetingUtils.monthFormat.format(tempDate);
                } else {
                    // Formats the shared date object set above with the device's locale date
                    // pattern, using MainActivity.instance as the context.
                    result.displayText = DateFormat.getDateFormat(MainActivity.instance).format(date);
                }
            }
        }

        // Marking the result Info makes getItemViewType render it as a header row.
        result.fileType = FileType.Info;

        return result;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Local methods
    // /////////////////////////////////////////////////////////////////////////

    public final ImageLoader.ImageRequest getAttachment(int position) {
        // A position past the end of mediaItems gives null, which onBindViewHolder treats like a
        // request without a path.
        if (position < mediaItems.size()) {
            return mediaItems.get(position);
        }
        return null;
    }

    /**
     * Appends one image request for item to mediaItems and, as a side effect, stores a resolved
     * local path in item.sharedFile.localPath. The request starts with the file icon placeholder.
     * It gets the local path when the URL is not a readable file; for images under the size limit,
     * a URL that is itself a readable file becomes the path instead.
     */
    public final void addMediaItem(int position, ChatMessage item)
    {
        ImageLoader.ImageRequest media = new ImageLoader.ImageRequest(item.id, position, R.drawable.filepicker_file_icon);

        if (item.sharedFile != null) {
            String localPath;
            // A readable original path is used directly; cached thumbnails are looked up only when
            // it is not readable.
            if (MediaFiles.isReadableFile(item.sharedFile.path)) {
                localPath = item.sharedFile.path;
            } else {
                // Fall back to a cached thumbnail, png first, then jpg
                String thumbBase;
                // Images and videos each have their own thumbnail folder; other file types get a
                // null base.
                if (item.fileType == FileType.FtImage) {
                    thumbBase = StringUtils.appendTwoAndReturn(new StringBuilder().append(MediaFiles.getImagesPath()), item.id, "_thumbnail.");
                } else if (item.fileType != FileType.FtVideo) {
                    thumbBase = null;
                } else {
                    thumbBase = StringUtils.appendTwoAndReturn(new StringBuilder().append(MediaFiles.getVideosPath()), item.id, "_thumbnail.");
                }
                // Example: for id 42 with no 42_thumbnail.png but a readable 42_thumbnail.jpg,
                // localPath ends in _thumbnail.jpg; with neither file it is null.
                localPath = MediaFiles.isReadableFile(thumbBase + "png") ? StringUtils.concatTwo(thumbBase, "png") :
                        (MediaFiles.isReadableFile(thumbBase + "jpg") ? StringUtils.concatTwo(thumbBase, "jpg") : null);
            }
            // The resolved path is written back into the message, where onBindViewHolder later
            // reads it.
            item.sharedFile.localPath = localPath;

            String thumb = item.sharedFile.url;

            // When the URL is not a readable local file, the request takes the local path, which
            // may be null.
            if (MediaFiles.isReadableFile(thumb)==false) {
                media.setPath(item.sharedFile.localPath,null);
            }
        }

        // The switch acts only on FtImage, so a ClubbedFt message passes this test but changes
        // nothing here.
        if ((item.sharedFile != null && !TextUtils.isEmpty(item.sharedFile.url)) || item.fileType == FileType.ClubbedFt) {
            switch (item.fileType) {
                case FtImage:
                    media.placeholderRes = R.drawable.filepicker_image_icon;
                    // Only images under 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) get a square
                    // imageSize request and a type; larger ones keep just the image placeholder.
                    if (item.sharedFile.fileSize < 10 * 1024 * 1024) {
                        media.setSize(imageSize, imageSize);
                        String thumb = item.sharedFile.url;

                        // Never sets a path when the earlier setPath did, since both test whether
                        // the URL is a readable file with opposite outcomes.
                        if (MediaFiles.isReadableFile(thumb)) {
                            media.setPath(item.sharedFile.url,null);
                        }
                        media.type = item.fileType;
                    }
                    break;

            }
        }

        // Appended even when no path was set, so mediaItems gains exactly one entry per call.
        mediaItems.add(media);
    }
}
