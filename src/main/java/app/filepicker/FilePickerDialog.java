/*
 * Shows a full-screen dialog for browsing device storage and choosing one file, one folder or
 * several files, and reports the choice through OnSelectionListener. setSelectionFilter sets mode,
 * filter and start folder, and show() loads the shared settings, wires every view to this object
 * and calls reloadFiles(). Each reload cancels the running FileScanTask and starts a new one. That
 * task fills listItems with the current folder and menuItems with its sibling folders off the UI
 * thread, then rebuilds the breadcrumb bar and the list or grid adapter. Clicks, long clicks, the
 * back key and the settings dialog change currentDir or the settings and reload again. release()
 * stops the scan, dismisses the dialog and reports a cancelled result unless the finished flag or
 * a cleared callback shows a result was already sent.
 */
package app.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.chat.media.MediaFiles;
import app.filepicker.FileComparator.SortOrder;
import app.filepicker.FileListAdapter.PickerHost;
import app.filepicker.FileMenuHandler.FileMenuHost;
import app.filepicker.FileHashUtil.FileType;
import app.filepicker.SettingsDialog.SettingsHost;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.filepicker.ui.HorizontalListView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePickerDialog implements OnItemLongClickListener,
		OnItemClickListener, OnClickListener, OnItemSelectedListener, PickerHost, OnKeyListener, FileMenuHost, SettingsHost {

	/**
	 * Supplies resources, inflaters and the context for the dialog and every adapter.
	 */
	public Activity activity;
	/**
	 * Null until show() runs and again after release().
	 */
	public Dialog dialog = null;
	public LinearLayout headerLayout;
	public FileMenuHandler popupHandler = null;
	public OnSelectionListener callback = null;
	/**
	 * Decides what a selection means: a tapped file returns at once in File_Select, a long-pressed
	 * folder returns in Folder_Select, and tapped files toggle into selectedPaths in Multi_Select.
	 */
	public SelectionMode selectionMode;
	/**
	 * Null hides the filter spinner. Otherwise its ordinal is the spinner position, and
	 * onItemSelected maps a position back through FilterType.values().
	 */
	public FilterType filterType = null;
	public FileSettingsStore prefs;
	public ViewType viewType = ViewType.GridView;
	public FileComparator.SortOrder sortType = FileComparator.SortOrder.Name;
	/**
	 * Computed once when the class loads, and used by resolveStartDir when neither initialPath nor
	 * the remembered folder is usable.
	 */
	public static final String defaultRootDir = MediaFiles.getStorageDir().getAbsolutePath();

	/**
	 * The extension arrays below are handed to ExtensionFilter by FileScanTask, and the switch
	 * there decides which array each FilterType uses.
	 */
	public static final String[] imageExtensions = { ".jpeg", ".giff", ".jpg", ".png" };

	public static final String[] docExtensions = { ".doc", ".docx", ".ppt",
			".pptx", ".xls", ".xlsx", ".pdf" };

	public static final String[] docExtensionsPlus = { ".doc", ".docx",
			".ppt", ".pptx", ".xls", ".xlsx", ".pdf", ".txt", ".log" };

	public static final String[] videoExtensions = { ".mpg", ".3gp", ".wav",
			".h264", ".h263p" };

	public static final String[] tiffExtensions = { ".tiff", ".tif" };

	public static final String[] audioExtensions = { ".mp3", ".wav" };

	public static final String[] mp4Extensions = { ".mp4", ".3gp", ".mkv", ".3gpp" };
	
	/**
	 * Takes priority over the remembered last folder when it names an existing directory.
	 */
	public String initialPath = null;

	public ListView fileListView, menuListView;
	public GridView gridView;
	public RelativeLayout menuHolder, optionsLayout;
	public Button recentFolderButton, copyHereButton, filterButton;
	public Spinner filterSpinner;
	public FileListAdapter listAdapter, menuAdapter;
	public FilePickerAdapter gridAdapter;
	public RootPathAdapter rootPathAdapter;
	/**
	 * Filled by FileScanTask on a background thread and read on the UI thread by the adapters and
	 * the click handlers, which look items up by adapter position.
	 */
	public ArrayList<FileItem> listItems, menuItems;
	/**
	 * pathStack keeps the newest entry at index 0, and its entries are either bare folder names or
	 * "name|firstVisible|top" scroll records.
	 */
	public ArrayList<String> pathStack, recentPaths, filterLabels;
	public TextView emptyView, itemCountView, cancelOptionsButton, optionsButton;
	public ImageButton multiSelectButton;
	public ImageView settingButton, closeButton;
	public FileScanTask scanTask = null;
	public SettingsDialog settingsDialog;
	public File currentDir;
	public boolean showHidden, restoreScroll, filterEnabled, showThumbnails;
	public boolean sortAscending = true;
	public boolean coloredHeader = false;
	/**
	 * One debounce clock shared by item clicks, long clicks and spinner selections: an event less
	 * than 500 ms after the last accepted one is dropped.
	 */
	public long lastClickTime = -1L;
	public LinearLayout fileOptionsLayout = null;
	public HorizontalListView rootPathBar;
	/**
	 * Static, so the settings are read from preferences only once and later pickers reuse and
	 * update the same object.
	 */
	public static FileSettings sSettings;
	public static FilePickerDialog sInstance;
	public ProgressBar progressBar;
	/**
	 * Set by release(). It stops collectFiles mid-loop, suppresses onPostExecute and makes the
	 * click handlers return early.
	 */
	public boolean cancelled = false;
	/**
	 * Set once a result has been reported, so that the cancel paths do not report a second one.
	 */
	public boolean finished = false;
	/**
	 * Absolute paths chosen in multi-select. The list is never recreated, so a selection made on
	 * this instance survives folder changes and a later show().
	 */
	public ArrayList<String> selectedPaths = new ArrayList<>();

	public ArrayList<RootPathItem> rootPathItems;

	public SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm");

	/**
	 * A single file or folder arrives in selectedPath with multiPath null, and a multi-select
	 * confirmation arrives in multiPath with selectedPath null.
	 */
	public interface OnSelectionListener {
		// isCopy is false when the picker was closed without a selection
		void onSelectionResult(boolean isCopy, String selectedPath,
				ArrayList<String> multiPath);
	}

	public enum SelectionMode {
		File_Select, Folder_Select, Multi_Select
	}

	/**
	 * The order must match the labels added to filterLabels in show(), because spinner positions
	 * and ordinals are used interchangeably.
	 */
	public enum FilterType {
		All, FtImage, FtAudio, FtVideo, Docs, DocShare, Streaming, Fax
	}

	public enum ViewType {
		ListView, GridView
	}

	/**
	 * Only stores the activity, and nothing is built until show().
	 */
	public FilePickerDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * What show() lists and returns: a later mode, when given, takes the place of the first; a
	 * null filter hides the filter spinner; the listing starts at initialPath when it is a folder.
	 */
	public void setSelectionFilter(SelectionMode mode, FilterType filter, OnSelectionListener listener,
			String initialPath, SelectionMode resultMode) {
		// For example, setSelectionFilter(File_Select, All, listener, path, Multi_Select) leaves
		// selectionMode at Multi_Select.
		selectionMode = resultMode != null ? resultMode : mode;
		filterType = filter;
		callback = listener;
		this.initialPath = initialPath;
	}
	
	/**
	 * Tries initialPath, then lastDir, then defaultRootDir, and skips any candidate that is
	 * missing or is a plain file. For example, an initialPath naming a .jpg falls through to
	 * lastDir when lastDir is an existing folder.
	 */
	public final String resolveStartDir(String lastDir){
		if (!TextUtils.isEmpty(initialPath)) {
			File fp = new File(initialPath);
			if (fp.exists() && fp.isDirectory()) {
				return fp.getAbsolutePath();
			}
		}
		if (!TextUtils.isEmpty(lastDir)) {
			// Get the last browsed directory
			File fp = new File(lastDir);
			if (fp.exists() && fp.isDirectory()) {
				return fp.getAbsolutePath();
			}
		}
		
		return defaultRootDir;
	}

	public void show() {
		// Reset so that an instance released earlier accepts clicks again when shown a second
		// time.
		cancelled = false;
		if (recentPaths == null) {
			recentPaths = new ArrayList<String>();
		}

		prefs = new FileSettingsStore(activity);

		// The stored session is parsed only when no picker has loaded it yet in this process.
		if (sSettings == null) {
			sSettings = new FileSettings();
			// Fall back to defaults when the stored session can't be restored
			if (!sSettings.getSettings(prefs.prefs.getString("session", ""))) {
				// With a null argument this yields initialPath when it is a folder, or else
				// defaultRootDir.
				sSettings.lastPath = resolveStartDir(null);
				sSettings.colorTheme = true;
				sSettings.viewMode = ViewType.ListView;
				sSettings.sortKey = SortOrder.Name;
				sSettings.showHidden = false;
				sSettings.sortAscending = true;
				sSettings.renderEnabled = true;
				prefs.saveSettings(sSettings);
			}
		}
		
		if (filterLabels == null) {
			filterLabels = new ArrayList<String>();
		}

		// initialPath still wins over the remembered lastPath here.
		String lastDir = resolveStartDir(sSettings.lastPath);

		currentDir = new File(lastDir);

		// Made before the filter spinner is set up: selecting its filter can rescan at once.
		listItems = new ArrayList<FileItem>();
		menuItems = new ArrayList<FileItem>();

		pathStack = new ArrayList<String>();

		// recentPaths now refers to the settings object's own list, so additions in onFileClicked
		// change sSettings directly before saveSettings writes it.
		recentPaths = sSettings.filePaths;
		showHidden = sSettings.showHidden;
		showThumbnails = sSettings.renderEnabled;
		viewType = sSettings.viewMode;
		sortAscending = sSettings.sortAscending;
		if (sSettings.sortKey != null) {
			sortType = sSettings.sortKey;
		}
		coloredHeader = sSettings.colorTheme;

		// Translucent and title-less, so the layout supplies the entire visible window.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.xml_file_picker_empty_view);

		headerLayout = (LinearLayout) dialog.findViewById(R.id.xfpevLlHeader);
		fileListView = (ListView) dialog.findViewById(R.id.xfpevLvFileList);
		gridView = (GridView) dialog.findViewById(R.id.xfpevGvFileList);
		menuListView = (ListView) dialog
				.findViewById(R.id.xfpevRlListMenu);
		rootPathBar = (HorizontalListView) dialog
				.findViewById(R.id.xfpevhlvRootPath);
		recentFolderButton = (Button) dialog
				.findViewById(R.id.xfpevRlBtnRecentFolder);
		optionsLayout = (RelativeLayout) dialog
				.findViewById(R.id.xfpevRlFilePickerOptions);
		filterButton = (Button) dialog.findViewById(R.id.xfpevBtnFilter);
		copyHereButton = (Button) dialog.findViewById(R.id.xfpevBtnCopyHere);
		filterSpinner = (Spinner) dialog
				.findViewById(R.id.xfpevSpFilterOption);
		emptyView = (TextView) dialog.findViewById(R.id.xfpevTvEmptyList);
		cancelOptionsButton = (TextView) dialog
				.findViewById(R.id.xfpevTvFileOptionsCancel);
		optionsButton = (TextView) dialog.findViewById(R.id.xfpevTvFileOptions);

		multiSelectButton = (ImageButton) dialog
				.findViewById(R.id.xfpevIBtnMultiSelect);
		settingButton = (ImageView) dialog.findViewById(R.id.xfpevIvSetting);
		closeButton = (ImageView) dialog.findViewById(R.id.xfpevIvClose);
		itemCountView = (TextView) dialog.findViewById(R.id.xfpevTvItemCount);
		menuHolder = (RelativeLayout) dialog
				.findViewById(R.id.xfpevRlMenuHolder);

		fileOptionsLayout = (LinearLayout) dialog
				.findViewById(R.id.xfpevRlFileOptions);
		progressBar = (ProgressBar) dialog
				.findViewById(R.id.xfpevRlPbListLoading);

		// One listener object serves every view, and each handler tells the sources apart by view
		// id.
		fileListView.setOnItemClickListener(this);
		gridView.setOnItemClickListener(this);
		menuListView.setOnItemClickListener(this);
		rootPathBar.setOnItemClickListener(this);
		recentFolderButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		copyHereButton.setOnClickListener(this);
		cancelOptionsButton.setOnClickListener(this);
		optionsButton.setOnClickListener(this);
		multiSelectButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		filterSpinner.setOnItemSelectedListener(this);
		
		closeButton.setColorFilter(MainActivity.getSplashColor());
		settingButton.setColorFilter(MainActivity.getSplashColor());

		fileListView.setEmptyView(emptyView);
		fileListView.setOnItemLongClickListener(this);
		fileListView.setBackgroundColor(activity.getResources().getColor(R.color.file_picker_list_bg));
		gridView.setBackgroundColor(activity.getResources().getColor(R.color.file_picker_list_bg));
		gridView.setEmptyView(emptyView);
		gridView.setOnItemLongClickListener(this);

		fileOptionsLayout.setVisibility(View.GONE);
		// Folder mode offers "copy here", which returns currentDir itself, and hides the options
		// area and the settings button.
		if (selectionMode == SelectionMode.Folder_Select) {

			copyHereButton.setVisibility(View.VISIBLE);
			optionsLayout.setVisibility(View.GONE);
			settingButton.setVisibility(View.GONE);

		} else {
			filterSpinner.setVisibility(View.VISIBLE);
			copyHereButton.setVisibility(View.GONE);
			
			// Filled only once per instance, in the same order as the FilterType constants.
			if (filterLabels.isEmpty()) {
				filterLabels.add("All");
				filterLabels.add("Images");
				filterLabels.add("Audio");
				filterLabels.add("Videos");
				filterLabels.add("Documents");
				filterLabels.add("Document Sharing");
				filterLabels.add("Media Stream");
				filterLabels.add("Fax");
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item,
					filterLabels);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			filterSpinner.setAdapter(dataAdapter);

			if (filterType != null) {
				filterEnabled = true;
			}

			if (filterType != null) {
				// Selecting the ordinal lets onItemSelected map the position back to the same
				// FilterType and rescan, subject to the 500 ms debounce.
				filterSpinner.setSelection(filterType.ordinal());
			}
			filterButton.setText("Filter ON");
			filterButton.setVisibility(View.GONE);
			// The user may change the filter only when it starts at All. Any specific filter locks
			// the spinner, and a null filter hides it below.
			if (filterType == FilterType.All) {
				filterSpinner.setEnabled(true);
			} else {
				filterSpinner.setEnabled(false);
			}
			if (filterType == null) {
				filterSpinner.setVisibility(View.GONE);
			}

		}

		// The threshold of two matches the check in onClick, so the popup is never opened for
		// fewer than two folders.
		if (recentPaths != null && recentPaths.size() >= 2) {

			recentFolderButton.setVisibility(View.VISIBLE);
		} else {

			recentFolderButton.setVisibility(View.GONE);
		}

		// The sibling-folder menu is shown only in landscape on large screens, as decided by
		// isTablet.
		switch (activity.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (isTablet(activity)) {
				menuHolder.setVisibility(View.VISIBLE);
			} else {
				menuHolder.setVisibility(View.GONE);
			}
			break;

		case Configuration.ORIENTATION_PORTRAIT:

			menuHolder.setVisibility(View.GONE);
			break;
		}

		// Restores the counter for a selection carried over from an earlier show() of this
		// instance.
		if (!selectedPaths.isEmpty()) {
			itemCountView.setVisibility(View.VISIBLE);
			itemCountView.setText(selectedPaths.size() + " item(s)");
			multiSelectButton.setVisibility(View.VISIBLE);
		} else {
			itemCountView.setVisibility(View.GONE);
			multiSelectButton.setVisibility(View.GONE);
		}

		// Only the adapter for the active view type is built here, and onPostExecute creates the
		// other lazily after a view switch.
		if (viewType == ViewType.ListView) {
			gridView.setVisibility(View.GONE);
			listAdapter = new FileListAdapter(activity, this, false, false,showThumbnails);
			fileListView.setAdapter(listAdapter);
		} else if (viewType == ViewType.GridView) {
			fileListView.setVisibility(View.GONE);
			gridAdapter = new FilePickerAdapter(activity,showThumbnails);
			gridView.setAdapter(gridAdapter);
		}
		menuAdapter = new FileListAdapter(activity, this, false, true,showThumbnails);
		// The scan finishes asynchronously, so menuAdapter is attached before onPostExecute first
		// fills it.
		reloadFiles();
		menuListView.setAdapter(menuAdapter);
		dialog.setOnKeyListener(this);
		// Sends a "no selection" result when the dialog is cancelled, unless a result already went
		// out.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!finished) {
					finished = true;
					callback.onSelectionResult(false, null, null);
				}
			}
		});
		updateHeaderColor();
		sInstance = this;
		dialog.show();

	}

	/**
	 * A colored header uses the app's splash color, otherwise the theme's primary color.
	 */
	public final void updateHeaderColor() {
		if (coloredHeader) {
			headerLayout.setBackgroundColor(MainActivity.getSplashColor());
		} else {
			headerLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
		}

	}

	/**
	 * Hides the active view and shows the spinner until the new scan's onPostExecute reveals the
	 * results.
	 */
	public final void reloadFiles() {
		menuItems.clear();
		// In landscape on a small screen the menu visibility is left as it already was.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			menuHolder.setVisibility(View.GONE);
		} else if (isTablet(activity)) {
			menuHolder.setVisibility(View.VISIBLE);
		}

		if (viewType == ViewType.ListView) {
			fileListView.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.GONE);
		}
		progressBar.setVisibility(View.VISIBLE);
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest scan
		// updates the views.
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}
		scanTask = new FileScanTask();
		scanTask.execute();
	}

	/**
	 * doInBackground fills the shared lists, and onPostExecute then runs on the UI thread to
	 * rebuild the breadcrumb, the adapters and the menu.
	 */
	public class FileScanTask extends AsyncTask<Void, Void, Void> {

		/**
		 * True when currentDir has no parent, which makes the breadcrumb a single "/" and skips
		 * the sibling menu.
		 */
		public boolean isRootLevel;
		public final FilePickerDialog outer = FilePickerDialog.this;

		@Override
		public Void doInBackground(Void... Void) {
			try {
				// Both lists are emptied first because each scan rebuilds them from scratch.
				listItems.clear();
				menuItems.clear();
				if (currentDir != null) {
					// In folder mode both the main list and the menu show only the subfolders of
					// the current folder.
					if (selectionMode == SelectionMode.Folder_Select) {
						File[] files = currentDir.listFiles();

						collectFiles(files, listItems, sortAscending, true);
						collectFiles(files, menuItems, sortAscending, true);

					} else {
						File[] files = null;
						// With filtering off, or with the All filter, every entry is listed, and
						// otherwise only names matching the chosen extension array.
						if (!filterEnabled
								|| filterType == FilterType.All) {

							files = currentDir.listFiles();
						} else {
							String[] exts = null;
							switch (filterType) {

							case FtImage:
								exts = imageExtensions;
								break;
							case FtAudio:
								exts = audioExtensions;
								break;
							case FtVideo:
								exts = mp4Extensions;
								break;
							case Docs:
								exts = docExtensionsPlus;
								break;
							case DocShare:
								exts = docExtensions;
								break;
							case Streaming:
								exts = videoExtensions;
								break;
							case Fax:
								exts = tiffExtensions;
								break;
							default:
								break;
							}

							ExtensionFilter filter = new ExtensionFilter(exts);

							files = currentDir.listFiles(filter);
						}
						// Files are collected into listItems, while the menu gets only the folders
						// of the parent directory, that is, the siblings of currentDir.
						collectFiles(files, listItems, sortAscending, false);

						File parentFolder = null;
						if (currentDir.getParent() == null) {

							isRootLevel = true;

						} else {

							// The side menu lists the folders next to the current one
							parentFolder = new File(currentDir.getParent());
							files = parentFolder.listFiles();

							collectFiles(files, menuItems, sortAscending, true);
						}

					}
				}
			} catch (Exception ex) {
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			// Skips all UI work when this task was cancelled or the picker was released.
			if (!isCancelled() && !cancelled && currentDir != null) {
				String path = currentDir.toString();
				boolean showRootBar = isRootLevel;
				String pathTokens = null;
				String tempDir = null;

				if (rootPathItems == null) {
					rootPathItems = new ArrayList<RootPathItem>();
				}
				if (!rootPathItems.isEmpty()) {
					rootPathItems.clear();
				}

				if (showRootBar) {
					rootPathItems.add(new RootPathItem(
							R.drawable.filepicker_rootpath_arrow, "/"));
				} else {

					// The leading "/" is dropped before splitting, so "/storage/emulated/0"
					// becomes the crumbs storage, emulated and 0.
					pathTokens = path.substring(1, path.length());

					for (String str : pathTokens.split("/")) {
						rootPathItems.add(new RootPathItem(
								R.drawable.filepicker_rootpath_arrow, str));
					}
				}
				// A fresh adapter is built for every scan, and setItems copies the crumb list into
				// it.
				rootPathAdapter = new RootPathAdapter(activity);
				rootPathBar.setAdapter(rootPathAdapter);
				rootPathAdapter.setItems(rootPathItems);
				rootPathAdapter.notifyDataSetChanged();

				// This seeds pathStack only when it is empty. Pushing each token to the front
				// reverses them, for example [0, emulated, storage], and removing index 0 drops
				// the current folder, leaving its ancestors nearest first.
				if (pathStack.isEmpty() && pathTokens != null) {
					for (String str : pathTokens.split("/")) {
						pathStack.add(0, str);
					}
					pathStack.remove(0);
				}
				rootPathAdapter.notifyDataSetChanged();

				if (viewType == ViewType.ListView) {
					if (listAdapter == null) {
						listAdapter = new FileListAdapter(activity,
								FilePickerDialog.this, false, false, showThumbnails);
						
					}
					listAdapter.setItems(listItems);
					fileListView.setAdapter(listAdapter);
					listAdapter.showThumbnails = showThumbnails;
					listAdapter.notifyDataSetChanged();
					fileListView.setVisibility(View.VISIBLE);
					// This pops the newest stack entry and scrolls only when it has all three
					// fields and its folder name matches the folder now shown. restoreScroll is
					// then cleared either way.
					if (restoreScroll && !isRootLevel
							&& pathStack.size() != 0) {
						// Entries are "folderName|firstVisiblePosition|top"
						tempDir = pathStack.remove(0);
						String[] lastVisible = tempDir.split("\\|");
						if (lastVisible.length > 2) {
							if (lastVisible[0].equals(currentDir.getName())) {
								fileListView.post(new ListScrollRunnable(this, lastVisible));
							}
						}
						restoreScroll = false;
					}
				} else if (viewType == ViewType.GridView) {
					if (gridAdapter == null) {
						gridAdapter = new FilePickerAdapter(activity, showThumbnails);
					}
					gridAdapter.setItems(listItems);
					gridView.setAdapter(gridAdapter);
					gridAdapter.showThumbnails = showThumbnails;
					gridAdapter.notifyDataSetChanged();
					gridView.setVisibility(View.VISIBLE);
				}
				// An empty menu hides the side panel for this folder.
				if (!menuItems.isEmpty()) {
					menuAdapter.setItems(menuItems);
					menuAdapter.notifyDataSetChanged();
				} else {
					menuHolder.setVisibility(View.GONE);
				}

				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Works in two passes. The first drops hidden entries (unless showHidden is set) and, when
	 * folderOnly is set, plain files. The second sorts with FileComparator, reverses for
	 * descending order, and appends one FileItem per entry. A release part-way through returns
	 * early and leaves showList partly filled.
	 */
	private void collectFiles(File[] files, ArrayList<FileItem> showList,
			boolean showInAscendingOrder, boolean folderOnly) {

		ArrayList<File> fileList = new ArrayList<File>();
		boolean exists = false, thumbnailable;
		String size, lastModifiedDate;

		if (files == null || files.length <= 0) {
			return;
		}
		for (File file : files) {
			if (cancelled) {
				return;
			}
			if (file.isHidden() && !showHidden) {
				continue;
			}
			if (folderOnly && !file.isDirectory()) {
				continue;
			}
			fileList.add(file);
		}

		if (!cancelled) {
			SortOrder sortKey = sortType;

			Collections.sort(fileList, new FileComparator(sortKey));
			if (!showInAscendingOrder) {
				Collections.reverse(fileList);
			}
		}
		FileType fileType = null;
		String fileMineType = null;
		int iconResId;
		for (File file : fileList) {
			if (cancelled) {
				return;
			}
			// exists marks items whose absolute path is already selected, so checkboxes come back
			// checked after a reload.
			if (!selectedPaths.isEmpty()) {
				exists = selectedPaths.contains(file.getAbsolutePath());
				if (exists) {
					selectedPaths.remove(file.getName());
				}

			}
			fileType = null;
			if (file.isFile()) {
				String absolutePath = file.getAbsolutePath();
				String mineType = getMimeType(absolutePath);
				if (!mineType.isEmpty()) {
					fileMineType = mineType.substring(0,
							mineType.indexOf("/"));
					try {
						fileType = FileType.valueOf(fileMineType);
					} catch (Exception ex) {
						fileType = FileType.file;
					}
					if (fileType == FileType.application
							&& !file.getAbsolutePath().endsWith(".apk")) {
						fileType = FileType.file;
					}
				} else {
					fileType = FileType.file;
				}
			} else {
				// Directories keep a null type, which selects the folder icon below.
				fileType = null;
			}

			// Images, videos and .apk files are the entries flagged for thumbnail rendering.
			thumbnailable = (fileType == FileType.image
					|| fileType == FileType.video || fileType == FileType.application);

			size = getReadableFileSize(file);
			lastModifiedDate = dateFormat.format(file.lastModified());
			if (fileType != null) {
				switch (fileType) {

				case image:
					iconResId = R.drawable.filepicker_image_icon;

					break;

				case audio:
					iconResId =  R.drawable.filepicker_audio_icon;
					break;

				case video:
					iconResId = R.drawable.filepicker_video_icon;
					break;

				default:
					iconResId = R.drawable.filepicker_file_icon;
					break;
				}

			} else {
				iconResId = R.drawable.filepicker_folder_icon;
			}
			showList.add(new FileItem(file, size, lastModifiedDate, fileType,
					iconResId, thumbnailable, exists));
		}
	}

	/**
	 * Files report a size scaled by powers of 1024. For example, 1536 bytes gives floor(log10 1536
	 * / log10 1024) = 1, then 1536 / 1024 = 1.5, which prints "1.5 KB", while 500 bytes prints
	 * "500 Bytes". Folders report their child count, hidden entries included, or "No items" when
	 * listing returns null.
	 */
	private String getReadableFileSize(File file) {
		String readableSize;
		long size;
		String[] units;
		int digitGroups;

		if (file.isFile()) {
			size = file.length();
			if (size <= 0)
				return "0 KB";
			units = new String[] { "Bytes", "KB", "MB", "GB", "TB" };
			digitGroups = (int) (Math.log10((double) size) / Math
					.log10((double) 1024));
			readableSize = new DecimalFormat("#,##0.#").format(size
					/ Math.pow(1024, (double) digitGroups))
					+ " "
					+ units[digitGroups];

		} else {
			readableSize = (file.listFiles() != null) ? file.listFiles().length
					+ " items" : "No items";

		}
		return readableSize;
	}

	private String getMimeType(String fileUrl) {

		String extension;
		String type = "";

		if (fileUrl != null) {

			fileUrl = fileUrl.toLowerCase();
			extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
			// When the URL-based parser yields no extension, MediaFiles.getExtension is tried on
			// the same path.
			if (TextUtils.isEmpty(extension)) {
				extension = MediaFiles.getExtension(fileUrl);
			}
			if (!TextUtils.isEmpty(extension))
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
						extension);

			if (type == null)
				type = "*/*";

			type.toLowerCase();
		}

		return type;
	}

	/**
	 * Called for taps in either the list or the grid, and pos indexes listItems.
	 */
	public final void onFileClicked(View view, final int pos) {
		File itemFile = listItems.get(pos).file;
		// A tapped file in single-file mode is the result. The folder is remembered, settings are
		// saved with it as lastPath, and callback is cleared so release() does not report a cancel
		// afterwards.
		if (itemFile.isFile() && selectionMode == SelectionMode.File_Select) {
			// Remember up to five recently used folders
			if (!recentPaths.contains(currentDir.getAbsolutePath())) {
				// The oldest entry is dropped at five, so [a,b,c,d,e] plus f becomes [b,c,d,e,f].
				if (recentPaths.size() == 5)
					recentPaths.remove(0);
				recentPaths.add(currentDir.getAbsolutePath());
			}
			saveSettings(true);
			callback.onSelectionResult(true, itemFile.getAbsolutePath(), null);
			callback = null;
			release();
		} else {
			if (itemFile.isDirectory()) {
				// While a selection exists, tapping a folder goes to toggleSelection, which never
				// selects folders, so the user stays in the current folder.
				if (!selectedPaths.isEmpty()) {
					toggleSelection(pos, view);
				} else {
					currentDir = itemFile;
					reloadFiles();
				}
			} else if (selectionMode == SelectionMode.Multi_Select) {
				toggleSelection(pos, view);
			}

		}

	}

	/**
	 * Copies the picker's current options into the shared sSettings and persists them. Passing
	 * false keeps the stored lastPath, as applySettings does.
	 */
	public final void saveSettings(boolean updateCurrentPath){
		if (updateCurrentPath) {
			sSettings.lastPath = currentDir.getAbsolutePath();
		}
		sSettings.showHidden = showHidden;
		sSettings.renderEnabled = showThumbnails;
		sSettings.viewMode = viewType;
		sSettings.sortKey = sortType;
		sSettings.filePaths = recentPaths;
		sSettings.colorTheme = coloredHeader;
		sSettings.sortAscending = sortAscending;
		prefs.saveSettings(sSettings);
	}
	
	/**
	 * Folders can never be added to the selection, and the count label and confirm button are
	 * shown only while selectedPaths is non-empty.
	 */
	public final void toggleSelection(int pos, View view) {
		if (!listItems.get(pos).selected) {
			if (!listItems.get(pos).file.isDirectory()) {
				listItems.get(pos).selected = true;
				selectedPaths.add(listItems.get(pos).file.getAbsolutePath());
			}
		} else {
			listItems.get(pos).selected = false;
			selectedPaths.remove(listItems.get(pos).file.getAbsolutePath());
		}
		// Grid items have no checkbox.
		CheckBox cb = (CheckBox) view
				.findViewById(R.id.xfpitRlCbSelect);
		if (cb != null)
			cb.setChecked(listItems.get(pos).selected);

		if (!selectedPaths.isEmpty()) {
			itemCountView.setVisibility(View.VISIBLE);
			itemCountView.setText(selectedPaths.size() + " item(s)");
			multiSelectButton.setVisibility(View.VISIBLE);
		} else {
			itemCountView.setVisibility(View.GONE);
			multiSelectButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {

		try {
			if (!cancelled) {
				if (lastClickTime == -1
						|| System.currentTimeMillis() - lastClickTime >= 500) {
					lastClickTime = System.currentTimeMillis();

					// Only the file list, the grid, the breadcrumb bar and the side menu register
					// this handler, and the spinner uses onItemSelected instead.
					switch (arg0.getId()) {

						case R.id.xfpevLvFileList:
							// Remember the scroll position to restore it when coming back
							pathStack.add(
									0,
									currentDir.getName()
											+ "|"
											+ fileListView
											.getFirstVisiblePosition()
											+ "|"
											+ fileListView.getChildAt(0)
											.getTop());
						// The list case above falls through on purpose, so list taps record their
						// scroll position and are then handled exactly like grid taps.
						case R.id.xfpevGvFileList:
							onFileClicked(view, pos);
							break;

						case R.id.xfpevhlvRootPath:

							String path = null, tempPath = null;
							// This trims the stack down to the ancestors of the tapped crumb and
							// asks the next scan to restore scroll.
							if (pathStack.size() > pos) {
								int end = pathStack.size() - pos - 1;
								pathStack.subList(0, end).clear();
								restoreScroll = true;
							}
							// For example, when currentDir is "/storage/emulated/0" and the tapped
							// crumb is "emulated", tempPath is cut at the end of the first
							// "emulated", giving "/storage/emulated".
							path = rootPathItems.get(pos).label;

							MediaFiles.getStorageDir().getParent()
									.contains(path);

							tempPath = currentDir.toString();

							tempPath = tempPath.substring(0,
									tempPath.indexOf(path) + path.length());

							// While a scan is still running, tapping the folder already being
							// loaded is ignored instead of restarting the scan.
							if (scanTask == null
									|| scanTask.getStatus() == Status.FINISHED) {
								currentDir = new File(tempPath);
								reloadFiles();
							} else {
								if (!currentDir.toString().equals(tempPath)) {
									scanTask.cancel(true);
									scanTask = null;
									currentDir = new File(tempPath);
									reloadFiles();
								}
							}
							break;

						// A side-menu tap jumps straight to that sibling folder, with the same
						// rule against restarting an identical scan.
						case R.id.xfpevRlListMenu:
							if (menuItems.isEmpty()) {
								return;
							}
							File newPath = menuItems.get(pos).file;
							// check if file scanning is running
							if (scanTask == null
									|| scanTask.getStatus() == Status.FINISHED) {
								currentDir = newPath;
								reloadFiles();
							} else {
								// if same file path is calling then ignore this
								// call
								if (!currentDir.toString().equals(newPath.toString())) {
									scanTask.cancel(true);
									scanTask = null;
									currentDir = newPath;
									reloadFiles();
								}
							}
							break;

						default:
							break;
					}
				}

			}
		}catch(Exception ex){
		}
	}

	/**
	 * True when the screen-size bits equal 4 or SCREENLAYOUT_SIZE_LARGE, and this controls whether
	 * the side menu appears in landscape.
	 */
	public final boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	@Override
	public void onClick(View arg0) {
		if (cancelled) {
			return;
		}
		switch (arg0.getId()) {

		// Returns the folder currently shown as the chosen folder.
		case R.id.xfpevBtnCopyHere:
			finished = true;
			callback.onSelectionResult(true, currentDir.getAbsolutePath(), null);
			callback = null;
			release();
			break;

		// Opens a popup of recent folders, which then returns through the FileMenuHost methods.
		case R.id.xfpevRlBtnRecentFolder:
			if (recentPaths.size() < 2) {
				return;
			}
			if (popupHandler == null) {
				popupHandler = new FileMenuHandler();
			}
			popupHandler.show(activity, this,
					recentFolderButton, recentPaths);
			break;

		case R.id.xfpevBtnFilter:
			// Toggles filterEnabled and rescans. With filtering off, FileScanTask lists every
			// entry whatever filterType holds.
			if (filterEnabled) {
				filterEnabled = false;
				filterType = (FilterType) filterSpinner.getSelectedItem();
				reloadFiles();
				filterButton.setText("Filter ON");
			} else {
				filterEnabled = true;
				reloadFiles();
				filterButton.setText("Filter OFF");
			}
			break;

		// Confirms the multi-selection and hands over the selectedPaths list itself. An empty
		// selection only hides the button.
		case R.id.xfpevIBtnMultiSelect:
			multiSelectButton.setVisibility(View.GONE);
			if (selectedPaths.isEmpty()) {
				return;
			}

			if (!finished) {
				finished = true;
				callback.onSelectionResult(true, null, selectedPaths);
			}
			release();
			break;

		case R.id.xfpevTvFileOptionsCancel:
		case R.id.xfpevTvFileOptions:
			fileOptionsLayout.setVisibility(View.GONE);
			break;

		// The dialog receives the view type to switch to, which is the opposite of the current
		// one, along with the sort order as an ordinal.
		case R.id.xfpevIvSetting:
			if (settingsDialog == null) {
				settingsDialog = new SettingsDialog();
			}
			settingsDialog.colorThemeOn = coloredHeader;
			ViewType viewsType;
			if (viewType == ViewType.ListView) {
				viewsType = ViewType.GridView;
			} else {
				viewsType = ViewType.ListView;
			}

			settingsDialog.showDialog(activity, this,
							showHidden, showThumbnails, sortAscending, viewsType,
							sortType.ordinal());

			break;

		// Closing goes through release(), which reports "no selection" if nothing was chosen.
		case R.id.xfpevIvClose:
			release();
			break;

		default:
			break;
		}

	}

	/**
	 * The order matters. cancelled is set first so that collectFiles and the handlers stop, then
	 * the scan and adapters are emptied and the dialog dismissed, and last a cancel result goes
	 * out if no result was sent and a callback remains.
	 */
	public void release() {
		cancelled = true;
		if (scanTask != null) {
			scanTask.cancel(true);
			scanTask = null;
		}

		if (listAdapter != null) {
			// The flag is set on the adapter before its items are cleared, and the adapter
			// reference is dropped afterwards.
			listAdapter.emptyOnUpdate = true;
			if (listAdapter.items != null) {
				listAdapter.items.clear();
				listAdapter.notifyDataSetChanged();
			}
			listAdapter = null;
		}

		if (gridAdapter != null) {
			gridAdapter.pauseOnUpdate = true;
			if (gridAdapter.items != null) {
				gridAdapter.items.clear();
				gridAdapter.notifyDataSetChanged();
			}
			gridAdapter = null;
		}


		if (settingsDialog != null) {
			settingsDialog.dismissDialog();
			settingsDialog = null;
		}
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}

		if (!finished) {
			if (callback != null) {
				finished = true;
				callback.onSelectionResult(false, null, null);
			}
		}

	}

	/**
	 * Always returns true, which consumes the press so that no ordinary click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos,
			long arg3) {
		if (cancelled) {
			return true;
		}
		if (lastClickTime == -1
				|| System.currentTimeMillis() - lastClickTime >= 500) {
			lastClickTime = System.currentTimeMillis();
			if (listItems.isEmpty()) {
				return true;
			}
			File itemFile = listItems.get(pos).file;
			// In folder mode a long press on a folder returns that folder and saves it as
			// lastPath.
			if (itemFile.isDirectory()
					&& selectionMode == SelectionMode.Folder_Select) {
				if (!finished) {
					finished = true;
					callback.onSelectionResult(true, itemFile.getAbsolutePath(),
							null);
				}
				saveSettings(true);
				release();

			} else if (selectionMode == SelectionMode.Multi_Select) {
				toggleSelection(pos, view);
			}
		}

		return true;
	}

	/**
	 * The spinner position is taken as a FilterType ordinal. Because the debounce is shared, a
	 * selection within 500 ms of a tap is ignored.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id) {
		if (cancelled) {
			return;
		}
		if (lastClickTime == -1
				|| System.currentTimeMillis() - lastClickTime >= 500) {
			lastClickTime = System.currentTimeMillis();
			filterType = FilterType.values()[pos];
			reloadFiles();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		// Back discards any multi-selection and moves up one folder, or closes the picker at the
		// filesystem root. Returning true keeps the dialog from being cancelled by the key.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			currentDir.toString().equals(MediaFiles.getStorageDir().getAbsolutePath());
			selectedPaths.clear();
			multiSelectButton.setVisibility(View.GONE);
			itemCountView.setVisibility(View.GONE);
			// Back navigates up one folder, or closes the picker at the top
			if (currentDir.getParentFile() != null) {
				restoreScroll = true;
				currentDir = currentDir.getParentFile();
				reloadFiles();
			} else {
				release();
			}
			return true;
		}
		return false;
	}

	/**
	 * Leaves the current filter unchanged.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	/**
	 * Has two modes: a non-null sort type changes only the sort order and direction, while null
	 * applies the display options instead. Both modes save without touching lastPath and then
	 * rescan.
	 */
	@Override
	public void applySettings(FileComparator.SortOrder newSortType,
			boolean sortAscending, boolean showHidden,
			boolean showThumbnails, boolean viewTypeChanged, boolean isColorTheme) {

		if (newSortType != null) {
			this.sortAscending = sortAscending;
			sortType = newSortType;
		} else {
			this.showHidden = showHidden;
			this.showThumbnails = showThumbnails;
			if (viewTypeChanged) {
				// Only the visibility and viewType change here, and the adapter for the newly
				// chosen view is created in onPostExecute.
				if (viewType == ViewType.ListView) {
					fileListView.setVisibility(View.GONE);
					viewType = ViewType.GridView;
					gridView.setVisibility(View.VISIBLE);
				} else {
					gridView.setVisibility(View.GONE);
					viewType = ViewType.ListView;
					fileListView.setVisibility(View.VISIBLE);
				}
			}
			coloredHeader = isColorTheme;
			updateHeaderColor();
		}

		saveSettings(false);
		reloadFiles();
	}

	/**
	 * One breadcrumb segment: the folder name shown and the arrow drawable after it.
	 */
	public class RootPathItem {
		public String label;
		public int iconRes;

		public RootPathItem(int iconRes, String label) {
			this.iconRes = iconRes;
			this.label = label;
		}

	}

	/**
	 * Feeds the horizontal breadcrumb bar, and onInItemClick later uses each position to rebuild a
	 * path prefix from currentDir.
	 */
	public class RootPathAdapter extends BaseAdapter {

		public List<RootPathItem> items;
		public LayoutInflater inflater;

		public RootPathAdapter(Context context) {

			inflater = LayoutInflater.from(context);
			if (items == null) {
				items = new ArrayList<RootPathItem>();
			}

		}

		/**
		 * Copies the given items into this adapter's own list, so clearing rootPathItems later
		 * does not empty the adapter.
		 */
		public void setItems(List<RootPathItem> items) {
			if (this.items.size() != 0) {
				this.items.clear();
			}
			this.items.addAll(items);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) items.get(position).iconRes;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RootPathViewHolder holder;
			// Views are inflated once and then reused through the holder kept in the view tag.
			if (view == null) {
				holder = new RootPathViewHolder();
				view = inflater.inflate(R.layout.xml_file_picker_rootpath_item, parent, false);
				holder.nameView = (TextView) view
						.findViewById(R.id.xfpriTvRootPath);
				holder.iconView = (ImageView) view
						.findViewById(R.id.xfpritIvArrow);
				holder.iconView.setColorFilter(MainActivity.getSplashColor());
				view.setTag(holder);
			} else {
				holder = (RootPathViewHolder) view.getTag();
			}

			RootPathItem file = items.get(position);
			holder.nameView.setText(file.label);

			// No arrow after the last path segment
			if (items.get(position) == items.get(items.size() - 1)) {
				holder.iconView.setVisibility(View.GONE);
			}
			holder.iconView.setImageResource(file.iconRes);
			return view;
		}

		/**
		 * Caches the label and arrow views of one crumb row.
		 */
		public class RootPathViewHolder {
			public TextView nameView;
			public ImageView iconView;
		}
	}
}
