/*
 * Shows one entry of ChatManager's favourites list full screen, chosen by the ITEM_POSITION
 * argument. onCreateView binds the views, records the page as the static current instance and
 * calls showCurrentItem. showCurrentItem releases any earlier player and then shows the entry as
 * an audio icon with file details, a still or animated image, a video, or a document icon. Taps on
 * the play button or the video area toggle playback, and pausing the page or a visibility-hint
 * change pauses the video and shows the play button again.
 */
package app.meeting;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chat.media.ImageLoader;
import app.chat.media.MediaFiles;
import app.chat.media.ToastUtils;
import app.chat.media.VideoPlayer;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.apputils.GifImageView;
import com.pelvino.nirvana.apputils.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class ImagePreviewFragment extends BaseFragment implements VideoPlayer.PlaybackListener, View.OnClickListener {

	public TextView detailsText;
	public TouchImageView imageView;
	public GifImageView gifView;
	public SurfaceView videoSurface;
	/**
	 * Replaced on each showCurrentItem call that finds an entry, whatever its kind, though only
	 * the video case plays it; null before that.
	 */
	public VideoPlayer player = null;
	public RelativeLayout videoContainer;
	public ImageView playButton;
	/**
	 * Index into ChatManager's favourites list, set from the arguments in onCreateView.
	 */
	public int position = 0;
	public static ImagePreviewFragment current = null;

	/**
	 * Reads the favourites list afresh on every call, so a shorter list yields null instead of an
	 * index error, e.g. position 4 with 3 entries.
	 */
	public MeetingModels.MessageGroup getCurrentItem() {
		ArrayList<MeetingModels.MessageGroup> messages = ChatManager.getInstance().getFavorites();
		if (messages.size() != 0 && position < messages.size()) {
			return messages.get(position);
		}
		return null;
	}

	/**
	 * Gives two lines, the name and then the formatted size, or null when MediaFiles reports the
	 * path unreadable, so the details text then shows nothing.
	 */
	public final String formatDetails(String filename) {
		String details = null;
		if (MediaFiles.isReadableFile(filename)) {
			File file = new File(filename);
			details = file.getName() + "\n" + MediaFiles.formatFileSize(file.length());
		}
		return details;
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Whatever value the hint takes, a fragment that is visible at that moment pauses a shown
	 * video and brings back the play button.
	 */
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (isVisible()) {
			if (player != null && videoContainer.getVisibility() == View.VISIBLE) {
				playButton.setVisibility(View.VISIBLE);
				player.pause();
			}
		}
	}

	public void onPause() {
		super.onPause();
		// Only a shown video area matters; the play button comes back even when nothing was
		// playing, except when a playing video is paused and there is no current entry, which
		// returns early.
		if (videoContainer != null && videoContainer.getVisibility() == View.VISIBLE) {
			if (player != null && player.isPlaying()) {
				player.pause();
				if (getCurrentItem() == null) {
					return;
				}
			}
			playButton.setVisibility(View.VISIBLE);
		}
	}

	public void onStop() {
		super.onStop();
	}

	public void onDetach() {
		super.onDetach();
	}

	public void onAttach(Context context) {
		super.onAttach(context);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainActivity.instance.updateNavigation(false);
		View view = inflater.inflate(R.layout.image_view_preview_fragment, container, false);
		current = this;
		// Without arguments the page falls back to index 1, the second favourite.
		position = (getArguments() != null) ? getArguments().getInt("ITEM_POSITION") : 1;
		detailsText = (TextView) view.findViewById(R.id.ipfTvDocDetails);
		imageView = (TouchImageView) view.findViewById(R.id.ipfIvTouchImageView);
		videoSurface = (SurfaceView) view.findViewById(R.id.ipfSvVideoStatus);
		gifView = (GifImageView) view.findViewById(R.id.ipfGifIvImageStatus);
		videoContainer = (RelativeLayout) view.findViewById(R.id.ipfRlVideoStatusContainer);
		view.findViewById(R.id.ipfRlRoot);
		playButton = (ImageView) view.findViewById(R.id.ipfIvPlayVideo);
		playButton.setOnClickListener(this);
		videoContainer.setOnClickListener(this);
		view.setTag(Integer.valueOf(position));
		showCurrentItem();
		return view;
	}

	public void showCurrentItem() {
		// The old MediaPlayer is stopped and released before it is dropped, so switching entries
		// does not leave the previous player holding its resources.
		VideoPlayer videoPlayer = this.player;
		if (videoPlayer != null) {
			MediaPlayer mediaPlayer = videoPlayer.player;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				videoPlayer.player.release();
				videoPlayer.player = null;
			}
			this.player = null;
		}
		MeetingModels.MessageGroup group = getCurrentItem();
		if (group != null) {
			this.player = new VideoPlayer(videoSurface);
			this.player.listener = this;
			// Every view starts hidden, and each case below turns on only what its kind needs.
			imageView.setVisibility(View.GONE);
			gifView.setVisibility(View.GONE);
			detailsText.setVisibility(View.GONE);
			// Item kinds by ordinal: 3 image, 4 audio, 5 video, anything else a document
			switch (group.type.ordinal()) {
				case 4:
					gifView.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.filepicker_audio_icon);
					imageView.setVisibility(View.VISIBLE);
					detailsText.setText(formatDetails(group.path));
					detailsText.setVisibility(View.VISIBLE);
					break;
				case 3:
					// The .gif suffix alone decides between the animated view and the touch image
					// view.
					gifView.setVisibility(group.path != null && group.path.endsWith(".gif") ? View.VISIBLE : View.GONE);
					imageView.setVisibility(group.path != null && group.path.endsWith(".gif") ? View.GONE : View.VISIBLE);
					String key = group.key;
					String path = group.path;
					ImageView image = this.imageView;
					GifImageView gif = this.gifView;
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						// A missing file or an empty path loads nothing and leaves the visibility
						// set just above.
						if (file.exists()) {
							if (path.endsWith(".gif")) {
								try {
									gif.setGifImageAssets(new FileInputStream(file));
									gif.setFocusable(false);
									gif.setFocusableInTouchMode(false);
									image.setVisibility(View.GONE);
									gif.setVisibility(View.VISIBLE);
								} catch (Exception e) {
								}
							} else {
								if (gif != null) {
									gif.setVisibility(View.GONE);
								}
								image.setVisibility(View.VISIBLE);
								ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(key, -1, R.drawable.profile_icon);
								request.setPath(path, null);
								MainActivity.sessionState.display(image, null, request);
							}
						}
					}
					break;
				case 5:
					videoContainer.setVisibility(View.VISIBLE);
					player.play(group.path, false);
					break;
				default:
					imageView.setVisibility(View.VISIBLE);
					gifView.setVisibility(View.GONE);
					imageView.setImageResource(R.drawable.ic_default_doc);
					detailsText.setText(formatDetails(group.path));
					detailsText.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	/**
	 * Both the play button and the video area toggle playback. With no player a toast is shown.
	 * When it is not playing, the button hides and the underlying MediaPlayer is started if it
	 * exists and is idle. When it is playing, the button reappears and the player pauses.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ipfIvPlayVideo:
			case R.id.ipfRlVideoStatusContainer:
				ImageView imageView = this.playButton;
				if (this.player == null) {
					ToastUtils.showToast("Unable to play");
					return;
				} else if (!this.player.isPlaying()) {
					imageView.setVisibility(View.GONE);
					VideoPlayer videoPlayer = this.player;
					MediaPlayer mediaPlayer = videoPlayer.player;
					if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						mediaPlayer.start();
						return;
					}
					return;
				} else {
					imageView.setVisibility(View.VISIBLE);
					this.player.pause();
					return;
				}
			default:
				return;
		}
	}

	public ImagePreviewFragment() {
		this.screenType = MeetingModels.Screen.ImagePreview;
	}

}
