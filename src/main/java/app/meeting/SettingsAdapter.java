package app.meeting;

import app.meeting.MeetingModels.ItemType;
import app.meeting.MeetingModels.JoinedMeeting;
import app.meeting.MeetingModels.MeetingOptions;
import app.meeting.MeetingModels.SettingItem;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.media.ImageLoadTask;
import app.chat.media.MeetingUtils;
import app.chat.media.Prefs;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Binds a flat list of SettingItem rows into one shared layout, settings_item; every bind shows
 * the sub-views for the item's type and hides the rest, so a recycled holder never keeps another
 * row's look.
 */
public class SettingsAdapter extends RecyclerView.Adapter {
	public final ArrayList<SettingItem> items;
	public final RecyclerView recyclerView;
	public ImageLoadTask imageTask;
	public Preferences store;
	public JoinedMeetingAdapter joinedAdapter;
	public final ArrayList<JoinedMeeting> joinedMeetings;
	public MeetingOptions settings;

	public SettingsAdapter(RecyclerView recyclerView) {
		this.items = new ArrayList<>();
		this.joinedMeetings = new ArrayList<>();
		this.recyclerView = recyclerView;
		this.imageTask = null;
		this.store = Preferences.instance;
	}

	public static class SettingsViewHolder extends RecyclerView.ViewHolder {

		public RelativeLayout root;
		public RelativeLayout contentHolder;
		public RelativeLayout upcomingHolder;
		public RelativeLayout profileHolder;
		public RelativeLayout aboutHolder;
		public RelativeLayout joinedMeetingHolder;
		public RelativeLayout infoHolder;

		public TextView title;
		public TextView subTitle;
		public TextView moreText;
		public TextView infoTitle;
		public TextView infoSubTitle;

		public Switch switchView;
		public Button button;

		public EditText editText;
		public RecyclerView joinedMeetingList;

		public TextView startAction;
		public TextView idText;
		public TextView sendAction;
		public TextView editAction;
		public ImageView rightIcon;

		public ImageView profileImage;
		public TextView profileText;
		public TextView leftIconText;
		public ImageView leftIcon;
		public TextView errorText;

		public RelativeLayout updateHolder;
		public ImageView updateIcon;
		public TextView updateText;
		public ImageView updateClose;

		public View separator;
		public View line;

		public SettingsViewHolder(View v) {
			super(v);

			this.root = v.findViewById(R.id.siRlRoot);
			this.contentHolder = v.findViewById(R.id.siRlHolder);
			this.upcomingHolder = v.findViewById(R.id.siRlUpcoming);
			this.profileHolder = v.findViewById(R.id.siRlProfile);
			this.aboutHolder = v.findViewById(R.id.siRlAbout);
			this.joinedMeetingHolder = v.findViewById(R.id.siRlJoinedMeetingHolder);
			this.infoHolder = v.findViewById(R.id.siRlInfoHolder);

			this.title = v.findViewById(R.id.siTvTitle);
			this.subTitle = v.findViewById(R.id.siTvSubTitle);
			this.moreText = v.findViewById(R.id.siTvMoreText);
			this.infoTitle = v.findViewById(R.id.siTvInfoTitle);
			this.infoSubTitle = v.findViewById(R.id.siTvInfoSubTitle);

			this.separator = v.findViewById(R.id.siVSeparator);
			this.line = v.findViewById(R.id.siLine);

			this.switchView = v.findViewById(R.id.siSwSwitch);
			this.button = v.findViewById(R.id.siBtnTitle);
			this.editText = v.findViewById(R.id.siEtTitle);
			this.joinedMeetingList = v.findViewById(R.id.siRvJoinedMeeting);
			this.moreText.setSingleLine(true);

			// UPCOMING...
			TextView idHeader = v.findViewById(R.id.siTvMeeting);
			this.idText = v.findViewById(R.id.siTvId);
			this.sendAction = v.findViewById(R.id.siTvSend);
			this.startAction = v.findViewById(R.id.siTvStart);
			this.editAction = v.findViewById(R.id.siTvEdit);
			this.rightIcon = v.findViewById(R.id.siIvRightIcon);
			this.profileImage = v.findViewById(R.id.siIvProfile);
			this.profileText = v.findViewById(R.id.siTvProfile);
			this.leftIconText = v.findViewById(R.id.siTvLeftIcon);
			this.leftIcon = v.findViewById(R.id.siIvLeftIcon);
			this.errorText = v.findViewById(R.id.siTvError);

			// UPDATE BANNER...
			this.updateHolder = v.findViewById(R.id.siRlUpdateAvailHolder);
			this.updateText = v.findViewById(R.id.siTvUpdateAvail);
			this.updateIcon = v.findViewById(R.id.siIvUpdateAvail);
			this.updateClose = v.findViewById(R.id.siIvCloseUpdateAvail);
			this.updateIcon.setColorFilter(MainActivity.getSplashColor());
		}
	}

	@Override
	public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);
		SettingsViewHolder vh = new SettingsViewHolder(v);
		return vh;
	}

	@Override
	public void onViewAttachedToWindow(final RecyclerView.ViewHolder vh) {
		saveField((SettingsViewHolder) vh);
	}

	@Override
	public void onViewDetachedFromWindow(final RecyclerView.ViewHolder vh) {
		saveField((SettingsViewHolder) vh);
	}

	@Override
	public void onViewRecycled(final RecyclerView.ViewHolder vh) {
		SettingsViewHolder h = (SettingsViewHolder) vh;
		if (h != null)
		{
			saveField(h);
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
		final SettingsViewHolder holder = (SettingsViewHolder) vh;
		SettingItem item = items.get(position);
		// Ids come from key hash codes, so getFieldValue and setFieldValue can check that a holder
		// found by position still shows the same key.
		holder.root.setId(item.key.hashCode());
		// The "edittext" prefix must match the string built in getFieldValue and setFieldValue, or
		// their id checks never match and both return or write nothing.
		holder.editText.setId(("edittext" + item.key).hashCode());
		boolean is_active = false;

		// Reset first; only the Text branch shows the profile row again, for "private", "public"
		// and "profile".
		holder.profileHolder.setVisibility(View.GONE);

		if (item.type == ItemType.Text) {
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setTextColor(Color.BLACK);
			holder.title.setText(item.title);

			if (item.showLeftIcon) {
				holder.leftIconText.setVisibility(View.VISIBLE);
			} else {
				holder.leftIconText.setVisibility(View.GONE);
			}

			if (item.key.equalsIgnoreCase("link")) {
				holder.title.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorBg));
				holder.title.setGravity(Gravity.CENTER);
				holder.title.setTextColor(MainActivity.instance.getResources().getColor(R.color.colorSplash));
			} else if (item.key.equalsIgnoreCase("title")) {
				holder.title.setGravity(Gravity.CENTER);
				holder.title.setTextColor(MainActivity.instance.getResources().getColor(R.color.black));
			} else {
				if (item.key.equalsIgnoreCase("profilePhoto")) {
					holder.profileImage.setVisibility(View.VISIBLE);
					holder.profileText.setVisibility(View.VISIBLE);
					loadProfilePhoto(false, holder.profileImage, holder.profileText);
				} else {
					holder.profileImage.setVisibility(View.GONE);
					holder.profileText.setVisibility(View.GONE);
				}
				holder.title.setGravity(Gravity.CENTER_VERTICAL);
			}

			// Profile row and left icon depend on the item key...
			if (item.key.equalsIgnoreCase("private") || item.key.equalsIgnoreCase("public")) {
				holder.profileHolder.setVisibility(View.VISIBLE);
				holder.leftIcon.setVisibility(View.GONE);
				holder.leftIconText.setVisibility(View.VISIBLE);
				holder.leftIconText.setBackground(MainActivity.instance.getResources().getDrawable(R.drawable.contact_icon));
				holder.leftIconText.setText("");
			} else if (item.key.equalsIgnoreCase("profile")) {
				holder.profileHolder.setVisibility(View.VISIBLE);
				holder.leftIcon.setVisibility(View.VISIBLE);
				holder.leftIconText.setVisibility(View.VISIBLE);
				loadProfilePhoto(false, holder.leftIcon, holder.leftIconText);
			} else {
				holder.profileHolder.setVisibility(View.GONE);
				holder.leftIcon.setVisibility(View.GONE);
				holder.leftIconText.setVisibility(View.GONE);
			}
		} else {
			holder.title.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(item.value)) {
			holder.subTitle.setVisibility(View.VISIBLE);

			// The first key is matched ignoring case but "infoMeetingUrl" is matched exactly, so
			// only that exact spelling gets underlined.
			if (item.key.equalsIgnoreCase("pmiProfileUrl") || item.key.equals("infoMeetingUrl")) {
				SpannableString ss1 = new SpannableString(item.value);
				ss1.setSpan(new UnderlineSpan(), 0, item.value.length(), 0);
				holder.subTitle.setText(ss1);
			} else {
				holder.subTitle.setText(item.value);
			}
		} else {
			holder.subTitle.setVisibility(View.GONE);
		}

		if (item.type == ItemType.Button) {
			holder.button.setVisibility(View.VISIBLE);
			holder.button.setText(item.title);
			holder.button.setOnClickListener(new ItemClickListener(holder, item));
			if (item.key.equalsIgnoreCase("joinMeeting")) {
				if (MainActivity.hasSettingsPending && MainActivity.networkOk) {
					holder.button.setEnabled(true);
					holder.button.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorSplash));
				} else {
					holder.button.setEnabled(false);
					holder.button.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.gray));
				}
			}
			holder.contentHolder.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorBg));
		} else {
			holder.button.setVisibility(View.GONE);
			holder.contentHolder.setBackgroundColor(0xffffffff);
		}

		if (item.type == ItemType.Info) {
			holder.infoHolder.setVisibility(View.VISIBLE);
			holder.infoTitle.setText(item.title);
			if (TextUtils.isEmpty(item.value)) {
				holder.infoSubTitle.setVisibility(View.GONE);
			} else {
				holder.infoSubTitle.setVisibility(View.VISIBLE);
				holder.infoSubTitle.setText(item.value);
			}
		} else {
			holder.infoHolder.setVisibility(View.GONE);
		}

		if (item.type == ItemType.Switch) {
			holder.switchView.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.title.setText(item.title);
			holder.title.setTextColor(Color.BLACK);
			// Cleared here and set again at the end of the bind, after its listener is removed.
			holder.switchView.setChecked(false);
		} else {
			holder.switchView.setVisibility(View.GONE);
		}

		if (item.type == ItemType.EditText) {
			holder.editText.setVisibility(View.VISIBLE);
			holder.editText.setHint(item.title);
			holder.editText.setText(!TextUtils.isEmpty(item.value) ? item.value : "");

		} else {
			holder.editText.setVisibility(View.GONE);
		}

		if (!item.hasMoreText) {
			holder.moreText.setVisibility(View.GONE);
		} else {
			holder.moreText.setVisibility(View.VISIBLE);
			holder.moreText.setText(item.moreText);
			// More text takes the switch's place, even on a Switch item.
			holder.switchView.setVisibility(View.GONE);
		}

		if (item.type == ItemType.Separator) {
			holder.contentHolder.setVisibility(View.GONE);
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.contentHolder.setVisibility(View.VISIBLE);
			holder.separator.setVisibility(View.GONE);
		}

		// Separator, Info and the join button draw no divider line under them.
		if (item.type == ItemType.Separator || item.type == ItemType.Info || item.key.equalsIgnoreCase("joinMeeting")) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}

		// Upcoming, Update, About, Error and List run after the generic blocks and hide
		// contentHolder again, so the later block wins.
		if (item.type == ItemType.Upcoming) {
			holder.upcomingHolder.setVisibility(View.VISIBLE);
			holder.contentHolder.setVisibility(View.GONE);
			holder.idText.setText(item.title);
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.upcomingHolder.setVisibility(View.GONE);
		}

		if (item.type == ItemType.Update) {
			holder.updateHolder.setVisibility(View.VISIBLE);
			holder.contentHolder.setVisibility(View.GONE);
			holder.aboutHolder.setVisibility(View.GONE);
			holder.upcomingHolder.setVisibility(View.GONE);
			showUpdateBanner(holder);
		} else {
			holder.updateHolder.setVisibility(View.GONE);
		}

		if (item.type == ItemType.About) {
			holder.contentHolder.setVisibility(View.GONE);
			holder.aboutHolder.setVisibility(View.VISIBLE);
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.aboutHolder.setVisibility(View.GONE);
		}

		if (item.type == ItemType.Error) {
			holder.errorText.setVisibility(View.VISIBLE);
			holder.errorText.setText(item.title);
			holder.contentHolder.setVisibility(View.GONE);
			holder.aboutHolder.setVisibility(View.GONE);
			holder.upcomingHolder.setVisibility(View.GONE);
		} else {
			holder.errorText.setVisibility(View.GONE);
		}

		if (item.type == ItemType.List) {
			RelativeLayout jmh = holder.joinedMeetingHolder;
			RecyclerView jml = holder.joinedMeetingList;
			// The shared joinedMeetings list is cleared and refilled on every List bind; only one
			// List row is expected.
			joinedMeetings.clear();
			ChatManager chatManager = ChatManager.getInstance();
			// Nothing cached yet: read the saved joined meetings
			if (chatManager.joinedMeetings.size() == 0) {
				Object saved = Prefs.loadObject(".jmeeting.dat");
				if (saved != null) {
					chatManager.joinedMeetings = (ArrayList) saved;
				}
			}
			joinedMeetings.addAll(chatManager.joinedMeetings);
			if (joinedMeetings.size() != 0) {
				// Sorted newest first by MeetingComparator before it is copied into the nested
				// adapter.
				Collections.sort(joinedMeetings, new MeetingComparator());
				jmh.setVisibility(View.VISIBLE);
				LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.instance);
				jml.setLayoutManager(layoutManager);

				androidx.recyclerview.widget.DefaultItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
				jml.setItemAnimator(itemAnimator);
				androidx.recyclerview.widget.DividerItemDecoration dividerItemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(jml.getContext(), 1);
				jml.addItemDecoration(dividerItemDecoration);

				// One nested adapter is reused across binds; its items are replaced each time
				// rather than a new adapter being built.
				if (joinedAdapter == null) {
					joinedAdapter = new JoinedMeetingAdapter(this);
				}
				List<JoinedMeeting> meetings = joinedMeetings;
				joinedAdapter.meetings.clear();
				if (meetings != null && meetings.size() != 0) {
					joinedAdapter.meetings.addAll(meetings);
				}
				joinedAdapter.notifyDataSetChanged();
				jml.setAdapter(joinedAdapter);
			} else {
				jmh.setVisibility(View.GONE);
			}
			holder.contentHolder.setVisibility(View.GONE);
			holder.aboutHolder.setVisibility(View.GONE);
			holder.upcomingHolder.setVisibility(View.GONE);
		} else {
			holder.joinedMeetingHolder.setVisibility(View.GONE);
		}

		// Show right forward icon...
		if (item.showRightIcon &&
				(!item.key.equals("infoMeetingUrl") &&
					!item.key.equals("participant") &&
					!item.key.equals("infoParticipant"))) {
			holder.rightIcon.setVisibility(View.VISIBLE);
		} else {
			holder.rightIcon.setVisibility(View.GONE);
		}

		// Show left icon...
		if (!item.showLeftIcon) {
			holder.leftIconText.setVisibility(View.GONE);
		}

		// Switch state comes either from the item or from the meeting settings
		if (settings != null)
		{
			switch (item.key)
			{
				case "hostVideo":
					is_active = item.checked;
					break ;
				case "videoOn":
					is_active = settings.videoOn;
					break ;
				case "allowJoin":
					is_active = item.checked;
					break ;
				case "lectureMode":
					is_active = item.checked;
					break ;
				case "recordMeeting":
					is_active = item.checked;
					break ;
				case "addToCalender":
					is_active = item.checked;
					break ;
				case "dialIn":
					is_active = item.checked;
					break ;
				case "userAudio":
					is_active = settings.userAudio;
					break ;
				case "userVideo":
					is_active = settings.userVideo;
					break ;
				case "dontAudio":
					// During a call the call settings win over the user defaults; the same holds
					// for turnOffVideo.
					is_active = MainActivity.callActive ? settings.callAudio : settings.userAudio;
					break ;
				case "parVideo":
					is_active = item.checked;
					break ;
				case "pmi":
					is_active = settings.usePmi;
					break ;
				case "turnOffVideo":
					is_active = MainActivity.callActive ? settings.callVideo : settings.userVideo;
					break ;
				case "selfAllowJoin":
					is_active = settings.selfAllowJoin;
					break ;
				case "selfRecord":
					is_active = settings.selfRecord;
					break ;
			}
		}

		boolean active = is_active;
		// The listener is removed before setChecked so the programmatic change does not count as a
		// user toggle.
		holder.switchView.setOnCheckedChangeListener(null);
		holder.switchView.setChecked(active);
		holder.editText.setOnFocusChangeListener(new InputTypeFocusListener(this, item, holder));
		holder.startAction.setOnClickListener(new PmiClickListener(this));
		holder.sendAction.setOnClickListener(new ActionClickListener(this));
		holder.editAction.setOnClickListener(new PersonalIdClickListener(this));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Settings are taken from the store when items are set, so switch state follows the store at
	 * that moment; a null or empty list leaves the adapter empty.
	 */
	public void setItems(List<SettingItem> items) {
		this.settings = Preferences.instance.profile;
		this.items.clear();
		if (items != null && items.size() != 0) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * Only one load is in flight: a new call cancels the previous task, so the text and image
	 * views of the earlier call may never be updated.
	 */
	public void loadProfilePhoto(boolean refresh, ImageView imageView, TextView textView) {
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}
		imageTask = new ImageLoadTask();
		final ImageLoadTask task = imageTask;
		ImageLoadTask.LoadCallback imageLoadCallback = new ImageLoadTask.LoadCallback() {
			@Override
			public void onLoadDone(Bitmap bmp) {
				if (bmp != null) {
					task.textView.setVisibility(View.GONE);
					task.imageView.setImageBitmap(bmp);
				} else {
					task.textView.setVisibility(View.VISIBLE);
					task.imageView.setImageBitmap(null);
				}
			}
		};

		task.source = null;
		task.imageView = imageView;
		task.textView = textView;
		task.callback = imageLoadCallback;
		task.refresh = refresh;
		task.execute();
	}

	/**
	 * Only the first key match, ignoring case, gets the new title; url is not used.
	 */
	public void updateItemValue(String key, String value, String url) {
		for (int i=0; i<items.size(); i++) {
			SettingItem item = items.get(i);
			if (item.key.equalsIgnoreCase(key)) {
				item.title = value;
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Returns the live edit-text contents when the row is on screen, otherwise the stored value;
	 * null when no key matches, when the holder's id does not match, or when anything throws.
	 */
	public String getFieldValue(String key)
	{
		try
		{
			String editText = "edittext" + key;
			int id = editText.hashCode();

			for (int i=0; i<items.size(); i++) {
				SettingItem item = items.get(i);
				if (item.key.equalsIgnoreCase(key)) {
					// No holder means the row is off screen, so the value comes from the store
					// instead.
					SettingsViewHolder holder = (SettingsViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
					if (holder == null)
					{
						if (store != null)
						{
							return store.getString(key);
						}
					} else
					{
						if (holder.editText != null && holder.editText.getId() == id)
						{
							return holder.editText.getText().toString();
						}
					}
				}
			}
			return null;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Writes only to a visible row whose edit-text id matches; off-screen rows and the store are
	 * left unchanged.
	 */
	public void setFieldValue(String key, String value)
	{
		try
		{
			String editText = "edittext" + key;
			int id = editText.hashCode();

			for (int i=0; i<items.size(); i++) {
				SettingItem item = items.get(i);
				if (item.key.equalsIgnoreCase(key)) {
					SettingsViewHolder holder = (SettingsViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
					if (holder != null)
					{
						if (holder.editText != null && holder.editText.getId() == id)
						{
							holder.editText.setText(value);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shown only while the flag is set and the update type is "warning" or "notify", and only
	 * after the minimum gap since the last dismissal.
	 */
	public void showUpdateBanner(final SettingsViewHolder holder) {
		boolean showUpdate = Prefs.currentInstance.getBoolean("KAPPUPDATE", false);
		String appUpdate = MainActivity.loginUser.updateType;

		if (showUpdate && ("warning".equals(appUpdate) || "notify".equals(appUpdate))) {
			long currTime = System.currentTimeMillis();
			// Defaults to 30 days ago
			long prevTime = Prefs.currentInstance.getLong("KAPPUPDATEAT", currTime - 2592000000L);
			long diff = currTime - prevTime;
			boolean enableBanner;
			if ("notify".equals(appUpdate)) {
				// 2 days
				enableBanner = (diff > 172800000L);
			} else {
				// 1 day
				enableBanner = (diff > 86400000L);
			}
			holder.updateHolder.setVisibility(enableBanner ? View.VISIBLE : View.GONE);

			if (enableBanner) {
				holder.updateText.setTextColor(Color.BLACK);
				if ("warning".equals(appUpdate)) {
					holder.updateText.setText(MainActivity.loginUser.updateMessage.toUpperCase());
					holder.updateText.setTypeface(null, Typeface.BOLD);
				} else {
					holder.updateText.setText(MainActivity.loginUser.updateMessage);
				}

				holder.updateHolder.setBackgroundColor(MainActivity.instance.getResources().getColor(R.color.colorNotifyBg));

				holder.updateHolder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MeetingUtils.openAppStore(MainActivity.instance);
						return ;
					}
				});

				holder.updateClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing stores the time and clears the flag, then redraws, which hides
						// the banner.
						Prefs.currentInstance.putLong2("KAPPUPDATEAT", System.currentTimeMillis());
						Prefs.currentInstance.putBoolean("KAPPUPDATE", false);
						showUpdateBanner(holder);
						return ;
					}
				});
			}
		} else {
			holder.updateHolder.setVisibility(View.GONE);
		}
	}

	public class ItemClickListener implements View.OnClickListener {
		public final SettingItem item;

		public ItemClickListener(SettingsViewHolder holder, SettingItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View view) {
			// The join button click does nothing here.
			if (item.key.equalsIgnoreCase("joinMeeting")) {
			}
		}
	}

	// Newest meeting first
	public static class MeetingComparator implements Comparator {
		/**
		 * Returns -1 when a is later, so larger times sort first; comparing keeps the result
		 * within -1..1, with no overflow from subtracting longs.
		 */
		public int compare(Object a, Object b) {
			long renta = ((JoinedMeeting) a).joinedTime;
			long rentb = ((JoinedMeeting) b).joinedTime;
			long diff = renta < rentb ? 1 : (renta > rentb ? -1 : 0);
			return ((int) diff);
		}
	}

	/**
	 * Copies the on-screen edit text or switch state back into the item and the store before the
	 * holder is reused. A holder with no position (negative) is skipped.
	 */
	public final void saveField(SettingsViewHolder vh) {
		int pos = vh.getAdapterPosition();
		if (pos < 0) {
			return;
		}
		SettingItem item = items.get(pos);
		if (store == null)
		{
			store = Preferences.instance;
		}
		if (item.type == ItemType.EditText) {
			item.value = vh.editText.getText().toString();
			// Edit text goes into store.values directly, while switches go through putBoolean.
			store.values.put(item.key, item.value);
		} else if (item.type == ItemType.Switch) {
			item.checked = vh.switchView.isChecked();
			store.putBoolean(item.key, item.checked);
		}
	}
}
