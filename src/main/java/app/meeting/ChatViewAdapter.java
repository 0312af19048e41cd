/*
 * Shows a list of chat messages in a RecyclerView, with every row built from one shared layout;
 * onBindViewHolder decides per message which parts of it are visible: text, reply box, media
 * preview, four-image grid, audio controls, footer and status icons. Callers fill two parallel
 * lists through bindMessageTime and addImageRequest: the messages, and one image request per
 * message at the same index, which onBindViewHolder later reads by position. Selection is kept as
 * a list of message ids and redrawn through notifyDataSetChanged. Taps go through
 * MessageClickListener, which forwards to AppController and drives one shared AudioPlayer field.
 * Rows are recycled, so each bind has to reset every view a previous message may have changed.
 */
package app.meeting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.colorpicker.ColorTheme;
import app.chat.media.AudioPlayer;
import app.chat.media.AudioRouteUtil;
import app.chat.media.BitmapUtils;
import app.chat.media.DensityUtils;
import app.chat.media.ImageLoader.ImageRequest;
import app.chat.media.MeetingUtils;
import app.chat.media.MessageHighlighter;
import app.chat.media.MediaFiles;
import app.chat.media.ToastUtils;
import app.meeting.MeetingModels.ChatMessage;
import app.meeting.MeetingModels.FileType;
import app.meeting.MeetingModels.MessageStatus;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.apputils.GifImageView;
import com.pelvino.tritonsdk.Moca;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Uses the raw RecyclerView.Adapter type, so every holder it receives is cast back to
 * MessageViewHolder inside onBindViewHolder.
 */
public class ChatViewAdapter extends RecyclerView.Adapter {

    public static final String TAG = "x";

    public Context context;
    /**
     * Rows in display order, where an index here is the adapter position. Besides real messages it
     * also holds the date header rows that bindMessageTime inserts.
     */
    public final List<ChatMessage> messages = new ArrayList<>();
    public final List<ChatMessage> messageBuffer = new ArrayList<>();
    /**
     * Ids of messages that get the unread marker; onBindViewHolder checks this list with contains
     * for each bound row.
     */
    public final List<String> unreadMessageIds = new ArrayList<>();
    /**
     * Ids of currently selected messages. updateSelection checks before adding, so no id appears
     * twice.
     */
    public final List<String> selectedMessageIds = new ArrayList<>();
    /**
     * Parallel to messages: the request at index i belongs to the row at index i. addImageRequest
     * only ever appends, so it must be called exactly once per row, in row order, or every later
     * row shows another row's media. getImageRequest returns null for positions past the end.
     */
    public final List<ImageRequest> imageRequests = new ArrayList<>();

    /**
     * Edge length in pixels of a square media preview, read once from resources. It sets the
     * decode size of every image request and the side of the clubbed grid.
     */
    public final float imageSize;

    /**
     * Pixel cap applied to text bubbles and to the reply box width. It stays -1 until a caller
     * sets it, and -1 equals LayoutParams.MATCH_PARENT when it is used as a layout width.
     */
    public int maxTextWidth = -1;

    /**
     * Bound to the looper of the thread that builds the adapter. Its only use is the 50 ms delayed
     * restart of audio playback when the user switches clips.
     */
    public final Handler handler = new Handler();

    /**
     * Created lazily on the first play tap and shared by all rows. matches(path, id) tells which
     * message it is currently bound to.
     */
    public AudioPlayer audioPlayer;
    /**
     * Saved on each updateSelection call; while true, selected rows hide their selection icon and
     * keep only the tinted background.
     */
    public boolean selectionMode = false;
    public boolean showDateHeaders = false;
    /**
     * When true, every normal row shows the sender name, outgoing rows included.
     */
    public boolean isGroupChat = false;

    /**
     * Static, so all adapter instances share it. It holds the day of the last message passed to
     * bindMessageTime, which decides whether a new date header row is needed. It starts at the
     * time the class loaded, so when the first message falls on that same day it gets no header.
     */
    public static final Calendar lastDateCalendar = Calendar.getInstance();
    /**
     * Reusable calendar that bindMessageTime overwrites with each message's timestamp before
     * comparing days. Being static, it is shared in the same way as lastDateCalendar.
     */
    public static final Calendar scratchCalendar = Calendar.getInstance();

    /**
     * Reads the preview edge size from the context's resources; both fields holding list state
     * start empty.
     */
    public ChatViewAdapter(Context context) {
        new ArrayList<>();
        this.context = context;

        imageSize = context.getResources().getDimension(R.dimen.chat_view_image_size);
        float mIconSize = context.getResources().getDimension(R.dimen.chat_view_reply_image_size);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_view_list_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int pos) {
        MessageViewHolder holder = (MessageViewHolder) viewholder;
        ChatMessage msg = messages.get(pos);

        // Breakout/info rows skip the bubble altogether: the parent holder is hidden and only the
        // centered time line is shown, then the method returns early.
        if (msg.isBreakoutMessage()) {
            holder.parentHolder.setVisibility(View.GONE);

            holder.timeHolder.setVisibility(View.VISIBLE);

            // The side rule views appear only for Info rows whose timestamp is -1; any other
            // breakout row shows its text with no lines.
            if (msg.timestamp == -1 && msg.fileType == FileType.Info) {
                holder.leftView.setVisibility(View.VISIBLE);
                holder.rightView.setVisibility(View.VISIBLE);

            } else {
                holder.leftView.setVisibility(View.GONE);
                holder.rightView.setVisibility(View.GONE);
            }

            holder.messageText.setTextAppearance(context, R.style.FontSmall);
            holder.msgTime.setTextColor(Color.GRAY);
            // The row's text goes into msgTime through Html.fromHtml, so any markup in displayText
            // renders as styled text instead of showing as tags.
            holder.msgTime.setText(Html.fromHtml(msg.displayText));
            holder.selectionIcon.setVisibility(View.INVISIBLE);
            holder.unreadIcon.setVisibility(View.GONE);
            // Clearing the background here matters because the same holder may earlier have shown
            // an incoming or outgoing bubble.
            holder.messageBubble.setBackgroundResource(0);

            return;
        }
        // Restores the bubble and hides the time line that a previous breakout bind on this holder
        // may have swapped.
        holder.parentHolder.setVisibility(View.VISIBLE);
        holder.timeHolder.setVisibility(View.GONE);

        // These layout params are changed in place. Each branch removes the opposite rule before
        // adding its own, so a recycled row never ends up aligned to both the start and the end.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.messageBubble.getLayoutParams();

        if (msg.outgoing) {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }

        holder.messageBubble.setBackgroundResource(
                msg.outgoing ? R.drawable.bubble_outgoing : R.drawable.bubble_incoming);

        // Since && binds tighter than ||, this reads isGroupChat || (msg.isGroup &&
        // !msg.outgoing). For example, an outgoing message flagged isGroup in a non-group adapter
        // shows no name, while an incoming one does.
        if (isGroupChat || msg.isGroup && !msg.outgoing) {
            holder.displayName.setVisibility(View.VISIBLE);
            holder.displayName.setText(Html.fromHtml(msg.senderName));

        } else {
            holder.displayName.setVisibility(View.GONE);
        }

        holder.messageText.setTextAppearance(context, R.style.FontLarge);

        // Deleted or still-downloading messages show only gray placeholder text and the time;
        // quote, media, reply, star, unread and edited views are all hidden.
        if (msg.deleted || msg.isDownloading) {
            holder.messageText.setVisibility(View.VISIBLE);
            holder.messageText.setText(msg.displayText);
            holder.messageText.setTextColor(Color.GRAY);
            holder.footerTime.setText(msg.timeText);
            holder.quoteHolder.setVisibility(View.GONE);
            holder.mediaHolder.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);
            holder.starIcon.setVisibility(View.GONE);
            holder.replyHolder.setVisibility(View.GONE);
            holder.buddyHolder.setVisibility(View.GONE);
            holder.unreadIcon.setVisibility(View.GONE);
            holder.editedIcon.setVisibility(View.GONE);

        } else {
            holder.messageText.setTextColor(Color.BLACK);

            // Caps the text width only for text-like types, since media types size their own area.
            // Stickers also lose the bubble background so the image stands alone.
            switch (msg.fileType) {

                case FtImage:
                case FtVideo:
                case FtFile:
                case FtAudio:
                    break;
                case Sticker:
                    holder.messageBubble.setBackgroundResource(0);
                    break;
                default:
                    holder.messageText.setMaxWidth(maxTextWidth);
            }

            holder.reviewIcon.setVisibility(msg.isReviewSubmitted() ? View.VISIBLE : View.GONE);
            holder.editedIcon.setVisibility(msg.edited ? View.VISIBLE : View.GONE);
            // Each bind creates new listeners that capture this bind's position. If rows shift
            // without a rebind, taps resolve to whatever message now sits at that index.
            holder.messageHolder.setOnClickListener(new MessageClickListener(pos, holder));
            holder.displayName.setOnClickListener(new MessageClickListener(pos, holder));
            holder.unreadIcon.setVisibility(unreadMessageIds.contains(msg.id) ? View.VISIBLE : View.GONE);

            holder.footer.setVisibility(View.VISIBLE);
            holder.locationIcon.setVisibility(View.GONE);

            if (msg.quote == null)
                holder.replyHolder.setVisibility(View.GONE);
            holder.quoteHolder.setVisibility(View.GONE);
            holder.replyHolder.setVisibility(View.GONE);

            // Without a quote the text view is hidden here; for plain Msg rows the following
            // switch makes it visible again, and media types keep it hidden.
            if (msg.quote == null) {
                holder.separatorText.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.GONE);
            } else {
                holder.separatorText.setVisibility(View.VISIBLE);
                holder.separatorText.setText("----------");
            }

            holder.messageText.setTextAppearance(context, R.style.FontLarge);

            // Second pass: loads content into the row's views for each file type. Visibility and
            // size of the media area are set in the third pass further down.
            switch (msg.fileType) {
                case Msg:
                    holder.messageText.setVisibility(View.VISIBLE);
                    // A quoted reply swaps the plain text view for the reply box. The box has a
                    // rounded gray background, a red accent bar, the quoted sender and time, and
                    // the reply text under them.
                    if (msg.quote != null) {
                        holder.quoteHolder.setVisibility(View.GONE);
                        holder.messageText.setVisibility(View.GONE);
                        holder.replyHolder.setVisibility(View.VISIBLE);
                        Drawable replyDrawable =
                                BitmapUtils.createRoundedRect(context.getResources().getColor(R.color.colorLightGrey), 5);
                        holder.buddyHolder.setBackground(replyDrawable);

                        holder.separator.setVisibility(View.VISIBLE);
                        holder.separator.setBackground((BitmapUtils.createCornerDrawable(Color.RED, 5, 0)));

                        holder.buddyName.setVisibility(View.VISIBLE);
                        holder.buddyName.setText(msg.quote.senderName);
                        holder.buddyName.setTextColor(Color.RED);

                        holder.buddyType.setText(Html.fromHtml(msg.quote.quoteText));

                        holder.buddyPhoto.setVisibility(View.GONE);

                        holder.buddyTime.setVisibility(View.VISIBLE);
                        holder.buddyTime.setText(msg.quote.quoteTime);

                        holder.replyText.setTextAppearance(context, R.style.FontLarge);
                        holder.replyText.setTextColor(Color.BLACK);
                        // The reply text falls back to the message's own displayText when the
                        // quote has no body.
                        holder.replyText.setText(Html.fromHtml(TextUtils.isEmpty(msg.quote.quoteBody) ? msg.displayText : msg.quote.quoteBody));

                        RelativeLayout.LayoutParams layoutSeparator = new RelativeLayout.LayoutParams(0, 0);
                        layoutSeparator.width = DensityUtils.dpToPx(4);
                        // getHeight is 0 until the reply box has been laid out, so on a row's
                        // first bind the separator can get zero height.
                        layoutSeparator.height = holder.buddyHolder.getHeight();
                        holder.separator.setLayoutParams(layoutSeparator);

                        // A new params object replaces any rules the layout XML gave the reply
                        // box, with its width set to maxTextWidth.
                        RelativeLayout.LayoutParams layoutParamss = new RelativeLayout.LayoutParams(maxTextWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        holder.replyHolder.setLayoutParams(layoutParamss);

                        holder.replyHolder.setOnClickListener(new MessageClickListener(pos, holder));
                    }
                    // A highlightState of 1 hands rendering to MessageHighlighter with a fixed
                    // blue; any other value shows displayText as HTML.
                    if (msg.highlightState == 1) {
                        MessageHighlighter.highlightMessage(holder.messageText, msg, Color.parseColor("#138eca"));
                    } else {
                        holder.messageText.setText(Html.fromHtml(msg.displayText));
                        holder.messageText.setTextAppearance(context, R.style.FontLarge);
                    }
                    break;
                case FtFile:
                    holder.documentHolder.setVisibility(View.GONE);
                    // When the file can be opened, its request is shown through the image loader
                    // with no tint; otherwise a type icon (PPT, PDF, XLS or generic) is shown
                    // tinted with the splash color.
                    if (msg.canOpenFile(false)) {
                        MainActivity.sessionState.display(holder.image, null, getImageRequest(pos));
                        holder.image.setColorFilter(null);
                    } else {
                        holder.image.setImageResource(getFileIconRes(msg));
                        holder.image.setColorFilter(MainActivity.getSplashTintColor());
                    }
                    break;
                case FtImage:
                    ImageRequest imageRequest = getImageRequest(pos);
                    // With no request, or a request without a path, the generic image icon is
                    // shown tinted. Otherwise the local thumbnail is shown when readable, and the
                    // shared file path when not.
                    if (imageRequest == null || !imageRequest.hasPath()) {
                        holder.image.setImageResource(R.drawable.filepicker_image_icon);
                        holder.image.setColorFilter(MainActivity.getSplashTintColor());
                    } else {
                        MainActivity.sessionState.displayFile(holder.image,MediaFiles.isReadableFile(msg.sharedFile.localPath) ? msg.sharedFile.localPath : msg.sharedFile.path,R.drawable.filepicker_image_icon);
                        holder.image.setColorFilter(null);
                    }
                    break;
                case FtVideo:
                    // Videos pass true to canOpenFile, unlike files and doc shares, before loading
                    // their preview through the position's image request.
                    if (msg.canOpenFile(true)) {
                        MainActivity.sessionState.display(holder.image, null, getImageRequest(pos));
                        holder.image.setColorFilter(null);
                    } else {
                        holder.image.setImageResource(R.drawable.filepicker_video_icon);
                        holder.image.setColorFilter(MainActivity.getSplashTintColor());
                    }
                    break;
                case DocShare:
                    if (msg.canOpenFile(false)) {
                        MainActivity.sessionState.display(holder.image, null, getImageRequest(pos));
                        holder.image.setColorFilter(null);
                    } else {
                        holder.image.setImageResource(R.drawable.filepicker_file_icon);
                        holder.image.setColorFilter(MainActivity.getSplashTintColor());
                    }
                    break;
                case FtAudio:
                    holder.audioHolder.setVisibility(View.VISIBLE);
                    break;
                case ClubbedFt:
                    ImageRequest imageRequests = getImageRequest(pos);
                    // The grid fills four cells by reading items 0 to 3, so fewer than four items
                    // fall back to one tinted icon. A null request does the same.
                    if (imageRequests == null || imageRequests.items.size() < 4) {
                        holder.clubbedMoreText.setVisibility(View.GONE);
                        holder.image.setImageResource(R.drawable.filepicker_image_icon);
                        holder.image.setColorFilter(MainActivity.getSplashTintColor());
                        break;
                    }
                    ArrayList<ChatMessage> clubbedMesages = imageRequests.items;

                    // orientation holds the number of items beyond four (see addImageRequest). For
                    // example, 6 clubbed messages give 2 and the badge reads "+2".
                    if (imageRequests.orientation > 0) {
                        holder.clubbedMoreText.setVisibility(View.VISIBLE);
                        holder.clubbedMoreText.setText("+" + imageRequests.orientation);
                    } else holder.clubbedMoreText.setVisibility(View.GONE);
                    // The direction icon follows the first item. It is shown only while at least
                    // one item's file is not yet readable.
                    holder.videoThumbnail.setImageResource(clubbedMesages.get(0).outgoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download);
                    holder.videoThumbnail.setVisibility(hasUndownloadedItem(clubbedMesages) ? View.VISIBLE : View.GONE);
                    MainActivity.sessionState.display(holder.clubbedImageOne, null, buildImageRequest(clubbedMesages.get(0)));
                    MainActivity.sessionState.display(holder.clubbedImageTwo, null, buildImageRequest(clubbedMesages.get(1)));
                    MainActivity.sessionState.display(holder.clubbedImageThree, null, buildImageRequest(clubbedMesages.get(2)));
                    MainActivity.sessionState.display(holder.clubbedImageFour, null, buildImageRequest(clubbedMesages.get(3)));
                    holder.image.setColorFilter(null);
                    break;
            }


            // Third pass: sets the media area's size, scale type, size label and download or play
            // overlay for each file type.
            holder.msgSize.setVisibility(View.GONE);
            holder.image.setOnClickListener(new MessageClickListener(pos, holder));
            switch (msg.fileType) {
                case FtFile:
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    holder.messageText.setVisibility(View.GONE);
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    // FtFile always ends up with the small size, because setMediaLayoutSize picks
                    // the no-image dimension for FtFile whatever makeBig is.
                    setMediaLayoutSize(true, holder.mediaHolder, msg.fileType);

                    // The size label is hidden for a "0 KB" file and also when the file has no
                    // path yet, although its text is still set.
                    if (msg.sharedFile != null && !msg.sharedFile.sizeLabel.equals("0 KB")) {
                        if (TextUtils.isEmpty(msg.sharedFile.path)) {
                            holder.msgSize.setVisibility(View.GONE);
                        } else {
                            holder.msgSize.setVisibility(View.VISIBLE);
                        }
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                    } else {
                        holder.msgSize.setVisibility(View.GONE);
                    }

                    // While downloading, the progress holder gets new square params centered in
                    // the media area. The bar's max is the file size cast to int, so sizes above
                    // Integer.MAX_VALUE bytes wrap.
                    if (msg.sharedFile.downloading) {
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.progressHolder.setLayoutParams(new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size),
                                (int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size)
                        ));
                        ((RelativeLayout.LayoutParams) holder.progressHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                        holder.progressHolder.setVisibility(View.VISIBLE);

                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) msg.sharedFile.fileSize);
                        holder.progressBar.setProgress((int) msg.sharedFile.progress);
                        holder.progressText.setText(msg.sharedFile.progressText);
                        holder.msgSize.setVisibility(View.VISIBLE);
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);

                    } else if ((!msg.outgoing && !MediaFiles.isReadableFile(msg.sharedFile.path) && MediaFiles.isReadableFile(msg.sharedFile.localPath)) || (!msg.outgoing && !msg.sharedFile.isAvailable)) {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
                    } else {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                    }
                    break;
                case FtImage:
                case FtVideo:
                    // Media area is full size only when isMediaAvailable finds something to show;
                    // otherwise it shrinks to the no-image size.
                    setMediaLayoutSize(isMediaAvailable(msg), holder.mediaHolder, msg.fileType);



                    if (msg.sharedFile != null && !msg.sharedFile.sizeLabel.equals("0 KB")) {
                        if (TextUtils.isEmpty(msg.sharedFile.path)) {
                            holder.msgSize.setVisibility(View.GONE);
                        } else {
                            holder.msgSize.setVisibility(View.VISIBLE);
                        }
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                    } else {
                        holder.msgSize.setVisibility(View.GONE);
                    }



                    // For doc shares that are available with slides, the size label is replaced by
                    // a slide counter. With 12 slides it reads "  Slide : 1/12  ".
                    if (msg.isDocShare() && msg.sharedFile.isAvailable && msg.sharedFile.slideCount > 0) {
                        holder.msgSize.setVisibility(View.VISIBLE);
                        holder.msgSize.setText(String.format("  Slide : 1/%s  ", msg.sharedFile.slideCount + ""));
                    }
                    // Comparing with ^ true negates the test, so this is equivalent to !=
                    // DocShare: images and videos crop, and only doc shares stretch to fit.
                    holder.image.setScaleType(msg.fileType == FileType.DocShare ^ true ? ImageView.ScaleType.CENTER_CROP :ImageView.ScaleType.FIT_XY);

                    holder.messageText.setVisibility(View.GONE);
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    if (msg.sharedFile.downloading) {
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.progressHolder.setLayoutParams(new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size),
                                (int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size)
                        ));
                        ((RelativeLayout.LayoutParams) holder.progressHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                        holder.progressHolder.setVisibility(View.VISIBLE);

                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) msg.sharedFile.fileSize);
                        holder.progressBar.setProgress((int) msg.sharedFile.progress);
                        holder.progressText.setText(msg.sharedFile.progressText);
                        holder.msgSize.setVisibility(View.VISIBLE);
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                        // Alpha is reset in every branch, because a recycled holder may still be
                        // dimmed to 0.8 from a row that was waiting for download.
                        holder.image.setAlpha(1f);

                    } else if ((!msg.outgoing && !MediaFiles.isReadableFile(msg.sharedFile.path) && MediaFiles.isReadableFile(msg.sharedFile.localPath)) || (!msg.outgoing && !msg.sharedFile.isAvailable)) {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
                        holder.image.setAlpha(0.8f);
                    } else {
                        holder.image.setAlpha(1f);
                        // Only videos get the play overlay once available; images show no overlay.
                        if (msg.fileType == FileType.FtVideo) {
                            holder.progressHolder.setVisibility(View.GONE);
                            holder.videoThumbnail.setVisibility(View.VISIBLE);
                            holder.videoThumbnail.setImageResource(android.R.drawable.ic_media_play);
                        } else {
                            holder.progressHolder.setVisibility(View.GONE);
                            holder.videoThumbnail.setVisibility(View.GONE);
                        }
                    }
                    break;
                case DocShare:
                    // Doc shares follow the same steps as images and videos but stretch with
                    // FIT_XY, so the whole slide preview fits the square area.
                    setMediaLayoutSize(isMediaAvailable(msg), holder.mediaHolder, msg.fileType);

                    if (msg.sharedFile != null && !msg.sharedFile.sizeLabel.equals("0 KB")) {
                        if (TextUtils.isEmpty(msg.sharedFile.path)) {
                            holder.msgSize.setVisibility(View.GONE);
                        } else {
                            holder.msgSize.setVisibility(View.VISIBLE);
                        }
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                    } else {
                        holder.msgSize.setVisibility(View.GONE);
                    }

                    if (msg.isDocShare() && msg.sharedFile.isAvailable && msg.sharedFile.slideCount > 0) {
                        holder.msgSize.setVisibility(View.VISIBLE);
                        holder.msgSize.setText(String.format("  Slide : 1/%s  ", msg.sharedFile.slideCount + ""));
                    }
                    holder.image.setScaleType(msg.fileType == FileType.DocShare ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.CENTER_CROP);

                    holder.messageText.setVisibility(View.GONE);
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    if (msg.sharedFile.downloading) {
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.progressHolder.setLayoutParams(new RelativeLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size),
                                (int) context.getResources().getDimension(R.dimen.chat_view_progress_bar_size)
                        ));
                        ((RelativeLayout.LayoutParams) holder.progressHolder.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                        holder.progressHolder.setVisibility(View.VISIBLE);

                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) msg.sharedFile.fileSize);
                        holder.progressBar.setProgress((int) msg.sharedFile.progress);
                        holder.progressText.setText(msg.sharedFile.progressText);
                        holder.msgSize.setVisibility(View.VISIBLE);
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                        holder.image.setAlpha(1f);

                    } else if ((!msg.outgoing && !MediaFiles.isReadableFile(msg.sharedFile.path) && MediaFiles.isReadableFile(msg.sharedFile.localPath)) || (!msg.outgoing && !msg.sharedFile.isAvailable)) {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_download);
                        holder.image.setAlpha(0.8f);
                    } else {
                        holder.image.setAlpha(1f);
                        if (msg.fileType == FileType.FtVideo) {
                            holder.progressHolder.setVisibility(View.GONE);
                            holder.videoThumbnail.setVisibility(View.VISIBLE);
                            holder.videoThumbnail.setImageResource(android.R.drawable.ic_media_play);
                        } else {
                            holder.progressHolder.setVisibility(View.GONE);
                            holder.videoThumbnail.setVisibility(View.GONE);
                        }
                    }
                    break;
                // Audio rows hide the image and show the seek bar group inside a media area whose
                // height comes from the audio dimension.
                case FtAudio:
                    holder.messageText.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    holder.audioHolder.setVisibility(View.VISIBLE);
                    holder.playDurationText.setVisibility(View.GONE);
                    setMediaLayoutSize(true, holder.mediaHolder, msg.fileType);


                    if (msg.sharedFile != null && !msg.sharedFile.sizeLabel.equals("0 KB")) {
                        if (TextUtils.isEmpty(msg.sharedFile.path)) {
                            holder.msgSize.setVisibility(View.GONE);
                        } else {
                            holder.msgSize.setVisibility(View.VISIBLE);
                        }
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                    } else {
                        holder.msgSize.setVisibility(View.GONE);
                    }


                    // During download the seek bar is disabled and a spinner takes the play icon's
                    // place. INVISIBLE keeps the icon's space so the layout does not jump.
                    if (msg.sharedFile.downloading) {
                        holder.audioSeekBar.setEnabled(false);
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.playAudioIcon.setVisibility(View.INVISIBLE);
                        holder.playAudioProgress.setVisibility(View.VISIBLE);
                    } else if ((!msg.outgoing && !MediaFiles.isReadableFile(msg.sharedFile.path) && MediaFiles.isReadableFile(msg.sharedFile.localPath)) || (!msg.outgoing && !msg.sharedFile.isAvailable)) {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.audioSeekBar.setEnabled(false);
                        holder.playAudioIcon.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.playAudioIcon.setImageResource(android.R.drawable.stat_sys_download);
                        holder.playAudioProgress.setVisibility(View.GONE);
                    } else {
                        holder.progressHolder.setVisibility(View.GONE);
                        holder.videoThumbnail.setVisibility(View.GONE);
                        holder.audioSeekBar.setEnabled(true);
                        holder.playAudioIcon.setVisibility(View.VISIBLE);
                        holder.playAudioProgress.setVisibility(View.GONE);
                        holder.playAudioIcon.setImageResource(android.R.drawable.ic_media_play);
                        holder.playDurationText.setVisibility(View.VISIBLE);
                        // The duration text keeps whatever a previous bind set when this message
                        // has none.
                        if (!TextUtils.isEmpty(msg.sharedFile.durationText))
                            holder.playDurationText.setText(msg.sharedFile.durationText);
                        // If the shared player is already bound to this clip, it is rebound to
                        // this holder's views so its progress keeps updating after the row is
                        // recycled, and the button shows pause.
                        if (audioPlayer != null && audioPlayer.matches(msg.sharedFile.path, msg.id)) {
                            audioPlayer.bind(holder.playAudioIcon, holder.audioSeekBar, holder.playDurationText, msg.sharedFile.path, pos, msg.id);
                            holder.playAudioIcon.setImageResource(android.R.drawable.ic_media_pause);
                        }
                    }
                    break;
                case Sticker:
                    // Stickers use their own square size and drop the image background and tint,
                    // so the sticker keeps its own transparency.
                    setStickerLayoutSize(true, holder.mediaHolder);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.progressHolder.setVisibility(View.GONE);
                    holder.videoThumbnail.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.image.setBackground(null);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.image.setColorFilter(null);
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                    MainActivity.sessionState.display(holder.image, null, getImageRequest(pos));
                    holder.image.setVisibility(View.VISIBLE);
                    break;
                case GiF:
                    // A GIF without a path, or whose file is not a valid image, falls back to
                    // showing the message text.
                    if (TextUtils.isEmpty(getImageRequest(pos).path) || !BitmapUtils.isValidImage(getImageRequest(pos).path)) {
                        holder.messageText.setVisibility(View.VISIBLE);
                        holder.clubbedHolder.setVisibility(View.GONE);
                        holder.mediaHolder.setVisibility(View.GONE);
                    } else {
                        holder.messageText.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        holder.mediaHolder.setVisibility(View.VISIBLE);
                        holder.clubbedHolder.setVisibility(View.GONE);
                    }
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.audioHolder.setVisibility(View.GONE);
                    holder.progressHolder.setVisibility(View.GONE);
                    holder.videoThumbnail.setVisibility(View.GONE);
                    break;
                case ClubbedFt:
                    holder.documentHolder.setVisibility(View.GONE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.mediaHolder.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.VISIBLE);
                    holder.audioHolder.setVisibility(View.GONE);
                    // The clubbed grid occupies a square of the preview image size, whatever the
                    // clubbed file sizes are.
                    int w = (int) context.getResources().getDimension(R.dimen.chat_view_image_size);
                    int h = (int) context.getResources().getDimension(R.dimen.chat_view_image_size);
                    holder.mediaHolder.setLayoutParams(new RelativeLayout.LayoutParams(w, h));


                    if (msg.sharedFile != null && !msg.sharedFile.sizeLabel.equals("0 KB")) {
                        if (TextUtils.isEmpty(msg.sharedFile.path)) {
                            holder.msgSize.setVisibility(View.GONE);
                        } else {
                            holder.msgSize.setVisibility(View.VISIBLE);
                        }
                        holder.msgSize.setText(msg.sharedFile.sizeLabel);
                    } else {
                        holder.msgSize.setVisibility(View.GONE);
                    }
                    holder.progressHolder.setVisibility(View.GONE);
                    break;
                default:
                    // Text and other types hide the media area, grid and overlay left over from a
                    // recycled media row.
                    holder.mediaHolder.setVisibility(View.GONE);
                    holder.clubbedHolder.setVisibility(View.GONE);
                    holder.videoThumbnail.setVisibility(View.GONE);
                    break;
            }

            holder.starIcon.setVisibility(msg.isStarred ? View.VISIBLE : View.GONE);

            holder.footerTime.setText(msg.timeText);
            // For outgoing rows the footer time gives way to status text: "Retry" with an upload
            // badge when sending failed, or "Sending.." while pending ("Downloading.." for a doc
            // share still downloading).
            if (msg.outgoing) {
                switch (msg.status) {
                    case SendFailed:
                        holder.footerTime.setText("Retry");
                        holder.videoThumbnail.setVisibility(View.VISIBLE);
                        holder.videoThumbnail.setImageResource(android.R.drawable.stat_sys_upload);
                        break;


                    case SendPending:
                        if (msg.isDocShare() && msg.sharedFile != null && msg.sharedFile.downloading) {
                            holder.footerTime.setText("Downloading..");
                        } else {
                            holder.footerTime.setText("Sending..");
                        }

                        break;
                }


            } else if (msg.status == MessageStatus.ReceiveFailed) {
                holder.footerTime.setText("");
            }

            holder.editedIcon.setVisibility(msg.edited ? View.VISIBLE : View.GONE);

        }

        // The status icon is chosen in priority order: a download icon while downloading, a delete
        // icon for deleted messages, and delivery ticks only for other outgoing messages.
        if (msg.isDownloading) {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(android.R.drawable.stat_sys_download);
            holder.statusIcon.setColorFilter(Color.GRAY);

        } else if (!msg.deleted) {
            if (msg.outgoing) {
                // delivery state icon, keyed by the status ordinal
                switch (msg.status.ordinal()) {
                    case 1:
                    case 2:
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.tick_single);
                        holder.statusIcon.setColorFilter(null);
                        break;
                    case 3:
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        // Group messages stay at a single tick at this status; only one-to-one
                        // chats get the blue double tick.
                        if (msg.isGroup) {
                            holder.statusIcon.setImageResource(R.drawable.tick_single);
                        } else {
                            holder.statusIcon.setImageResource(R.drawable.tick_double);
                            holder.statusIcon.setColorFilter(Color.BLUE);
                        }
                        break;
                    case 7:
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.ic_clock);
                        holder.statusIcon.setColorFilter(null);
                        break;
                    default:
                        holder.statusIcon.setVisibility(View.GONE);
                }

            } else {
                holder.statusIcon.setVisibility(View.GONE);
            }

        } else {
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_delete);
            holder.statusIcon.setColorFilter(Color.GRAY);
        }

        // Selected rows get the theme tint. The check mark icon appears only outside
        // selectionMode, and unselected rows keep INVISIBLE so their width stays the same.
        if (selectedMessageIds.contains(msg.id)) {
            holder.parentHolder.setBackgroundColor(ColorTheme.currentTheme.tintColor);

            if (selectionMode) {
                holder.selectionIcon.setVisibility(View.GONE);
            } else {
                holder.selectionIcon.setVisibility(View.VISIBLE);
                holder.selectionIcon.setImageResource(R.drawable.ic_colorpicker_swatch_selected);
            }
        } else {
            holder.parentHolder.setBackgroundColor(Color.TRANSPARENT);
            holder.selectionIcon.setVisibility(View.INVISIBLE);
        }

        // The play button listener is attached on every non-breakout row, not only audio rows; its
        // click handling ignores messages without a shared file.
        holder.playAudioIcon.setOnClickListener(new MessageClickListener(pos, holder));
    }

    @Override
    public int getItemCount() {
        // Counts every row in messages, date headers included.
        return messages.size();
    }

    /**
     * Records the mode flag and adds or removes one id. With redraw set, every row is rebound,
     * because a change in selection mode affects the icons of all selected rows.
     */
    public void updateSelection(String msgID, boolean selected, boolean redraw, boolean selectionMode) {
        this.selectionMode = selectionMode;

        if (selected) {
            if (!selectedMessageIds.contains(msgID))
                selectedMessageIds.add(msgID);
        } else selectedMessageIds.remove(msgID);

        if (redraw) {
            notifyDataSetChanged();
        }
    }

    /**
     * Builds a stand-alone request for one clubbed grid cell. Its position is -1 because it is not
     * stored in imageRequests. It prefers the readable local thumbnail over the shared file path.
     */
    public final ImageRequest buildImageRequest(ChatMessage msg) {
        ImageRequest imgRequest = new ImageRequest(msg.id, -1, R.drawable.filepicker_file_icon);
        imgRequest.placeholderRes = R.drawable.filepicker_image_icon;
        imgRequest.setPath(MediaFiles.isReadableFile(msg.sharedFile.localPath) ? msg.sharedFile.localPath : msg.sharedFile.path, null);
        imgRequest.setSize(imageSize, imageSize);
        imgRequest.type = msg.fileType;
        return imgRequest;
    }

    /**
     * Appends the image request for the row at pos. It also writes msg.sharedFile.localPath:
     * outgoing messages get a thumbnail file name, and incoming ones a thumbnail path built from
     * the message.
     */
    public final void addImageRequest(int pos, ChatMessage msg) {
        ImageRequest imageRequest = new ImageRequest(msg.id, pos, getFileIconRes(msg));

        // set preview path based on message direction
        if (msg.sharedFile != null) {
            msg.sharedFile.localPath = msg.outgoing ? MediaFiles.getThumbnailFileName(msg.fileType, msg.id)
                    : MediaFiles.getThumbnailPath(msg);

            // The thumbnail serves as the path only while the full file is unreadable; the type
            // switch below replaces it with the full path once that file can be read.
            if (!MediaFiles.isReadableFile(msg.sharedFile.path))
                imageRequest.setPath(msg.sharedFile.localPath, null);
        }



        // Type-specific setup runs only for messages with a shared file path, or for clubbed
        // messages; other messages keep the basic request built above.
        if ((msg.sharedFile != null && !TextUtils.isEmpty(msg.sharedFile.path)) || msg.fileType == FileType.ClubbedFt) {
            switch (msg.fileType) {
                case FtImage:
                    // Images at or above MeetingUtils.maxFileSize get no decode size and no type,
                    // only the placeholder, so they are not decoded as full images.
                    if (msg.sharedFile.fileSize < MeetingUtils.maxFileSize) {
                        imageRequest.setSize(imageSize, imageSize);

                        if (MediaFiles.isReadableFile(msg.sharedFile.path)) {
                            imageRequest.setPath(msg.sharedFile.path, null);
                        }

                        imageRequest.type = msg.fileType;
                    }
                    imageRequest.placeholderRes = R.drawable.filepicker_image_icon;

                    break;
                case FtFile:
                    // The placeholder matches the document type; any other type gets the generic
                    // file icon.
                    switch (msg.sharedFile.docType) {
                        case PPT:
                            imageRequest.placeholderRes = R.drawable.filepicker_ppt_icon;
                            break;
                        case PDF:
                            imageRequest.placeholderRes = R.drawable.filepicker_pdf_icon;
                            break;
                        case XLS:
                            imageRequest.placeholderRes = R.drawable.filepicker_xls_icon;
                            break;
                        default:
                            imageRequest.placeholderRes = R.drawable.filepicker_file_icon;
                            break;
                    }
                    imageRequest.setSize(imageSize, imageSize);

                    if (MediaFiles.isReadableFile(msg.sharedFile.path)) {
                        imageRequest.setPath(msg.sharedFile.path, null);
                    }
                    imageRequest.type = msg.fileType;

                    break;
                case DocShare:
                    // Doc shares get a decode size and, when readable, their full file path, so
                    // the loader can render them.
                    imageRequest.setSize(imageSize, imageSize);

                    if (MediaFiles.isReadableFile(msg.sharedFile.path)) {
                        imageRequest.setPath(msg.sharedFile.path, null);
                    }
                    // shared documents are displayed through their image preview
                    imageRequest.type = FileType.FtImage;

                    break;


                case FtVideo:
                    // Videos set no decode size here, unlike images, files and audio.
                    imageRequest.placeholderRes = R.drawable.filepicker_video_icon;

                    if (MediaFiles.isReadableFile(msg.sharedFile.path)) {
                        imageRequest.setPath(msg.sharedFile.path, null);
                    }
                    imageRequest.type = msg.fileType;
                    break;

                case FtAudio:
                    imageRequest.placeholderRes = R.drawable.filepicker_audio_icon;
                    imageRequest.setSize(imageSize, imageSize);

                    if (MediaFiles.isReadableFile(msg.sharedFile.path)) {
                        imageRequest.setPath(msg.sharedFile.path, null);
                    }
                    imageRequest.type = msg.fileType;
                    break;
                case ClubbedFt:
                    imageRequest.placeholderRes = R.drawable.filepicker_image_icon;
                    imageRequest.setSize(imageSize, imageSize);
                    ArrayList<ChatMessage> clubbedMessages = msg.clubbedMessages;
                    // The request takes the message's own list, so later changes to
                    // clubbedMessages show up here too. orientation becomes the extra count: 6
                    // items give 2, while 3 give -1 and bind shows the fallback icon.
                    imageRequest.items.clear();
                    imageRequest.items = clubbedMessages;
                    imageRequest.orientation = clubbedMessages.size() - 4;
                    imageRequest.type = msg.fileType;
                    break;
            }

        } else if (msg.fileType == FileType.Sticker) {
            imageRequest = new ImageRequest(msg.id, pos, R.drawable.ic_sticker);  // sticker placeholder.
            imageRequest.setSize(imageSize, imageSize);
            imageRequest.type = msg.fileType;
        }

        // Always appended, exactly once per call, which keeps imageRequests aligned with messages.
        imageRequests.add(imageRequest);
    }

    /**
     * Formats the message's time and, when its day differs from the previous call's, appends a
     * date header row plus that row's image request. To keep the header above the message, call
     * this before appending the message and its own request.
     */
    public final void bindMessageTime(ChatMessage msg) {
        scratchCalendar.setTimeInMillis(msg.timestamp);

        // Compares only the day, so two messages on the same date share one header whatever their
        // times are.
        if (!MeetingUtils.isSameDay(lastDateCalendar, scratchCalendar)) {
            ChatMessage todayMsg = new ChatMessage();
            todayMsg.displayText = MeetingUtils.formatDate(msg.timestamp, true);
            todayMsg.fileType = FileType.Info;
            messages.add(todayMsg);

            // The header's request goes at the header's own index, keeping the one-to-one
            // alignment with messages.
            addImageRequest(messages.size() - 1, todayMsg);
        }

        lastDateCalendar.setTimeInMillis(msg.timestamp);
        // android.text.format.DateFormat.getTimeFormat follows the device's 12/24-hour setting, so
        // the footer time matches the user's clock style.
        msg.timeText = DateFormat.getTimeFormat(MainActivity.instance).format(new Date(msg.timestamp));
    }

    /**
     * Media area size. FtFile, or makeBig false, gives the no-image size; otherwise the full image
     * size. Audio keeps that width with its own height, and all other types are square.
     */
    public final void setMediaLayoutSize(boolean makeBig, RelativeLayout v, FileType type) {
        int w = (int) ((type == FileType.FtFile || !makeBig) ?
                context.getResources().getDimension(R.dimen.chat_view_no_image_size) :
                context.getResources().getDimension(R.dimen.chat_view_image_size));
        RelativeLayout.LayoutParams layoutParams;
        if (type == FileType.FtAudio) {
            int h = (int) context.getResources().getDimension(R.dimen.chat_view_audio_size);
            layoutParams = new RelativeLayout.LayoutParams(w, h);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(w, w);
        }

        v.setLayoutParams(layoutParams);
    }

    /**
     * Decides whether a row gets the full-size media area. Videos need a readable thumbnail, doc
     * shares need an available file with slides, and other types need either the thumbnail or the
     * full file to be readable.
     */
    public final boolean isMediaAvailable(ChatMessage msg) {
        switch (msg.fileType) {
            case FtVideo:
                if (MediaFiles.isReadableFile(msg.sharedFile.localPath))
                    return true;
                break;

            case DocShare:
                if (msg.sharedFile == null)
                    return false;

                if (msg.sharedFile.isAvailable && msg.sharedFile.slideCount > 0)
                    return true;
                break;

            default:
                if (MediaFiles.isReadableFile(msg.sharedFile.localPath))
                    return true;

                if (MediaFiles.isReadableFile(msg.sharedFile.path))
                    return true;
        }
        return false;
    }

    /**
     * Returns true at the first clubbed item whose full file cannot be read; an empty list gives
     * false.
     */
    public final boolean hasUndownloadedItem(ArrayList<ChatMessage> messages) {
        for (ChatMessage messageSuper : messages) {
            if (!MediaFiles.isReadableFile(messageSuper.sharedFile.path))
                return true;
        }
        return false;
    }

    /**
     * Icon for a document type; messages without a shared file, and types other than PPT, PDF and
     * XLS, get the generic file icon.
     */
    public final int getFileIconRes(ChatMessage msg) {
        if (msg.sharedFile != null) {
            switch (msg.sharedFile.docType) {
                case PPT:
                    return R.drawable.filepicker_ppt_icon;
                case PDF:
                    return R.drawable.filepicker_pdf_icon;
                case XLS:
                    return R.drawable.filepicker_xls_icon;
            }
        }
        return R.drawable.filepicker_file_icon;
    }

    /**
     * Square area for stickers: the sticker dimension when makeBig is true, otherwise the no-image
     * dimension.
     */
    public final void setStickerLayoutSize(boolean makeBig, RelativeLayout v) {
        int w = (int) (makeBig ?
                context.getResources().getDimension(R.dimen.chat_view_sticker_size) :
                context.getResources().getDimension(R.dimen.chat_view_no_image_size));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, w);
        v.setLayoutParams(layoutParams);
    }

    /**
     * Returns null past the end, for rows with no request yet; pos must not be negative, since get
     * would throw.
     */
    public final ImageRequest getImageRequest(int pos) {
        if (pos < imageRequests.size()) {
            return imageRequests.get(pos);
        }
        return null;
    }

    /**
     * Returns null past the end, so click handlers can detect rows removed after binding; pos must
     * not be negative.
     */
    public ChatMessage getMessage(int pos) {
        if (messages.size() > pos) {
            return messages.get(pos);
        }
        return null;
    }

    /**
     * Created in each bind with that bind's position and holder. It resolves the message at click
     * time and routes by the id of the view that was tapped.
     */
    public class MessageClickListener implements View.OnClickListener, GifImageView.PlayCompleteListener {
        public final int position;
        public final MessageViewHolder holder;
        public final ChatViewAdapter adapter = ChatViewAdapter.this;

        public MessageClickListener(int position, MessageViewHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View view) {
            // The list may have shrunk since the bind, so a missing message ends the click.
            ChatMessage msg = getMessage(position);
            if (msg == null)
                return;

            // An empty viewId at the end means no case handled selection itself, so the tap
            // selects the message.
            String viewId = "";

            switch (view.getId()) {
                // A tap on the bubble selects right away and then sets viewId, so the fallback
                // does not select a second time.
                case R.id.cviRlMsgHolder: {
                    if (AppController.isSessionReady()){
                        AppController.instance.selectMessage(position);
                    }
                    viewId = "msgholder";
                    break;
                }

                // A tap on the reply box scrolls to the quoted message when it has a reply id.
                // viewId stays empty, so the tap also selects this message.
                case R.id.cviRlReplyHolder: {
                    if (msg != null && msg.quote != null) {
                        if (!TextUtils.isEmpty(msg.quote.replyId) && AppController.isSessionReady()) {
                            AppController.instance.scrollToMessage(msg.quote.replyId);
                        }
                    }
                    break;
                }

                case R.id.cviIvPlayAudio: {
                    if (msg.sharedFile == null) {
                        return;
                    }
                    else {
                        viewId = "playaudio";
                        // If the clip's file cannot be read yet, the tap starts its download and
                        // does nothing else.
                        if (!MediaFiles.isReadableFile(msg.sharedFile.path)) {
                            Moca.instance().downloadFile(msg.id);

                            return;
                        }

                        // Playback is refused while a cellular call is active.
                        if (AudioRouteUtil.isGsmCallActive(false)) {
                            ToastUtils.showToast("Gsm call is Active");
                            return;
                        }

                        if (audioPlayer == null) {
                            audioPlayer = new AudioPlayer();
                        }

                        // When idle, the clip resumes if the player is already bound to it,
                        // otherwise the player binds to this row and starts. When playing, tapping
                        // the same clip pauses; any other clip stops the current one first.
                        if (!audioPlayer.isPlaying()) {
                            if (audioPlayer.matches(msg.sharedFile.path, msg.id)) {
                                audioPlayer.resume();
                            } else {
                                audioPlayer.bind(holder.playAudioIcon, holder.audioSeekBar, holder.playDurationText, msg.sharedFile.path, position, msg.id);
                                audioPlayer.play();
                            }
                        }
                        else {
                            if (audioPlayer.matches(msg.sharedFile.path, msg.id)) {
                                audioPlayer.pause();
                            } else {
                                // The old player is stopped and dropped. A new one is bound and
                                // started 50 ms later on the handler rather than right away.
                                audioPlayer.stop();
                                audioPlayer = null;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Creates a player only if none appeared during the delay,
                                        // then binds it to the holder captured at bind time.
                                        if (audioPlayer == null) {
                                            audioPlayer = new AudioPlayer();
                                        }
                                        audioPlayer.bind(holder.playAudioIcon, holder.audioSeekBar, holder.playDurationText, msg.sharedFile.path, position, msg.id);
                                        audioPlayer.play();
                                    }
                                }, 50);
                            }
                        }
                    }
                    break;
                }

                case R.id.cviTvDisplayName: {
                    // Tapping the sender name sets viewId, so it does not select the message.
                    viewId = "groupDisplayName";
                    break;
                }
            }

            if (TextUtils.isEmpty(viewId)) {
                if (AppController.isSessionReady()) {
                    AppController.instance.selectMessage(position);
                }
            }
        }


    }


    /**
     * Looks up every child view of the row layout once per inflated row, so binds only change
     * state and never search the view tree.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout parentHolder;
        public final RelativeLayout messageHolder;

        public final RelativeLayout replyHolder;
        public final RelativeLayout buddyHolder;
        public final TextView buddyName;
        public final TextView buddyType;
        public final TextView buddyTime;

        public final ImageView buddyPhoto;
        public final TextView replyText;
        public final View separator;

        public final LinearLayout messageBubble;
        public final LinearLayout quoteHolder;
        public final TextView separatorText;

        public final RelativeLayout timeHolder;
        public final RelativeLayout mediaHolder;
        public final ImageView videoThumbnail;
        public final LinearLayout footer;

        public final LinearLayout clubbedHolder;
        public final ImageView clubbedImageOne;
        public final ImageView clubbedImageTwo;
        public final ImageView clubbedImageThree;
        public final ImageView clubbedImageFour;
        public final TextView clubbedMoreText;

        public final ImageView image;
        public final ImageView locationIcon;
        public final TextView msgSize;

        public final RelativeLayout progressHolder;
        public final ProgressBar progressBar;
        public final TextView progressText;

        public final TextView displayName;
        public final TextView msgTime;
        public final View leftView;
        public final View rightView;

        public final TextView messageText;

        public final ImageView starIcon;
        public final ImageView reviewIcon;
        public final ImageView statusIcon;
        public final ImageView unreadIcon;
        public final ImageView editedIcon;
        public final TextView footerTime;

        public final ImageView selectionIcon;

        public final RelativeLayout audioHolder;
        public final ImageView inlineAudioIcon;
        public final ImageView playAudioIcon;
        public final ProgressBar playAudioProgress;
        public final SeekBar audioSeekBar;
        public final TextView playDurationText;

        public final RelativeLayout documentHolder;

        public MessageViewHolder(View view) {
            super(view);

            parentHolder = view.findViewById(R.id.cviRlParentHolder);
            messageHolder = view.findViewById(R.id.cviRlMsgHolder);

            quoteHolder = view.findViewById(R.id.cviLlQuoteHolder);
            messageBubble = view.findViewById(R.id.cviLlMsgHolderBg);

            timeHolder = view.findViewById(R.id.cviRlTimeHolder);

            mediaHolder = view.findViewById(R.id.cviRlMediaHolder);

            footer = view.findViewById(R.id.cviLlFooter);


            TextView quoteTextHeading = view.findViewById(R.id.cviTvQuote);
            separatorText = view.findViewById(R.id.cviTvLine);

            clubbedHolder = view.findViewById(R.id.cviLlClubbedHolder);
            clubbedImageOne = view.findViewById(R.id.cviIvClubbedImageOne);
            clubbedImageTwo = view.findViewById(R.id.cviIvClubbedImageTwo);
            clubbedImageThree = view.findViewById(R.id.cviIvClubbedImageThree);
            clubbedImageFour = view.findViewById(R.id.cviIvClubbedImageFour);
            clubbedMoreText = view.findViewById(R.id.cviTvClubbedMore);

            image = view.findViewById(R.id.cviIvImage);
            locationIcon = view.findViewById(R.id.cviIvLocation);
            videoThumbnail = view.findViewById(R.id.cviIvVideoThumbnail);
            msgSize = view.findViewById(R.id.cviTvMsgSize);

            progressHolder = view.findViewById(R.id.cviProgressHolder);
            progressBar = view.findViewById(R.id.cviProgressBar);
            progressText = view.findViewById(R.id.cviTvProgressbarText);
            // Progress text is made white once here; binds never change its color.
            progressText.setTextColor(Color.WHITE);

            displayName = view.findViewById(R.id.cviTvDisplayName);
            msgTime = view.findViewById(R.id.cviTvMsgTime);
            leftView = view.findViewById(R.id.cviLeftView);
            rightView = view.findViewById(R.id.cviRightView);

            messageText = view.findViewById(R.id.cviRlTvMsg);

            starIcon = view.findViewById(R.id.cviIvMsgStar);
            reviewIcon = view.findViewById(R.id.cviIvReview);
            statusIcon = view.findViewById(R.id.cviIvMsgStatus);
            unreadIcon = view.findViewById(R.id.cviIvUnreadMessage);
            editedIcon = view.findViewById(R.id.cviIvEditMessage);
            footerTime = view.findViewById(R.id.cviRlTvTime);

            selectionIcon = view.findViewById(R.id.cviIvSelection);

            audioHolder = view.findViewById(R.id.cviRlAudio);
            inlineAudioIcon = view.findViewById(R.id.cviIvInlineAudio);
            // Hidden once at creation; onBindViewHolder never shows it again.
            inlineAudioIcon.setVisibility(View.GONE);
            playAudioIcon = view.findViewById(R.id.cviIvPlayAudio);
            playAudioProgress = view.findViewById(R.id.cvipbPlayAudio);
            // The play button is tinted black once here. Binds change only its image and
            // visibility.
            playAudioIcon.setColorFilter(MainActivity.instance.getResources().getColor(R.color.black));


            audioSeekBar = view.findViewById(R.id.cviSbAudio);

            playDurationText = view.findViewById(R.id.cviTvPlayDuration);

            documentHolder = view.findViewById(R.id.cviRlDocumentHolder);
            ImageView docPreview = view.findViewById(R.id.cviIvDocPreview);
            LinearLayout docDetailsHolder = view.findViewById(R.id.civLlDocDetailsHolder);
            TextView docFormatText = view.findViewById(R.id.cviTvDocFormat);
            TextView docFileText = view.findViewById(R.id.cviTvDocFileName);

            replyHolder = view.findViewById(R.id.cviRlReplyHolder);
            buddyHolder = view.findViewById(R.id.cviRlBuddyHolder);
            buddyName = view.findViewById(R.id.cviTvBuddyName);
            buddyType = view.findViewById(R.id.cviTvBuddyType);
            buddyTime = view.findViewById(R.id.cviTvBuddyTime);
            buddyPhoto = view.findViewById(R.id.cviIvPhoto);

            replyText = view.findViewById(R.id.cviTvReply);

            separator = view.findViewById(R.id.cviVwSeparator);

        }
    }
}
