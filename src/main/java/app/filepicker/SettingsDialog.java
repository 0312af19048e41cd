package app.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat.media.BitmapUtils;
import app.chat.media.DensityUtils;
import app.chat.media.ToastUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

import java.io.File;

/**
 * Settings popup; OK and the sort choice are both handed to the host FilePickerDialog through
 * applySettings.
 */
public class SettingsDialog implements View.OnClickListener, SortDialog.SortHost {
    public Dialog dialog = null;
    public SettingsHost host;

    public CheckedTextView showHiddenCheck;
    public CheckedTextView renderCheck;
    public CheckedTextView viewTypeCheck;
    public CheckedTextView colorThemeCheck;
    public ImageButton closeButton;
    public TextView sortByText;
    public TextView cacheText;
    public TextView okText;

    public int sortKeyIndex;
    public Activity activity;
    public boolean colorThemeOn;
    public FilePickerDialog.ViewType viewMode;
    public SortDialog sortDialog;
    public FileCacheHelper cacheDirectory;

    public void showDialog(Activity activity, SettingsHost host, boolean isHiddenVisible, boolean isRendered, boolean sortAscen,
                           FilePickerDialog.ViewType viewModee, int sortKeyyIndex) {
        this.activity = activity;
        this.host = host;
        this.viewMode = viewModee;
        this.sortKeyIndex = sortKeyyIndex;

        // A new Dialog and new views are built on every call, so the fields always point at the
        // dialog shown most recently.
        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xml_file_picker_setting_option);
        showHiddenCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvShowHiddenFiles);
        renderCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvRender);
        viewTypeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvViewType);
        colorThemeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvColorTheme);
        sortByText = (TextView) dialog.findViewById(R.id.xfpoTvSortBy);
        cacheText = (TextView) dialog.findViewById(R.id.xfpoTvCache);
        okText = (TextView) dialog.findViewById(R.id.xfpoLlTvOk);
        TextView title = (TextView) dialog.findViewById(R.id.xfpoLlTvTitle);
        closeButton = (ImageButton) dialog.findViewById(R.id.xfpoLlIBtnClose);

        Bitmap bmp = ((BitmapDrawable) BitmapUtils.getTintedDrawable(R.drawable.filepicker_close, -1,
                MainActivity.getSplashColor())).getBitmap();
        // The tinted close icon is scaled to an 18dp square with filtering turned off.
        bmp = Bitmap.createScaledBitmap(bmp, DensityUtils.dpToPx(18), DensityUtils.dpToPx(18), false);
        BitmapDrawable drawable = new BitmapDrawable(BitmapUtils.appContext.getResources(), bmp);

        closeButton.setBackgroundColor(MainActivity.getSplashColor());
        closeButton.setImageDrawable(drawable);
        closeButton.setOnClickListener(this);
        sortByText.setOnClickListener(this);
        cacheText.setOnClickListener(this);
        okText.setOnClickListener(this);

        showHiddenCheck.setOnClickListener(this);
        renderCheck.setOnClickListener(this);
        viewTypeCheck.setOnClickListener(this);
        colorThemeCheck.setOnClickListener(this);
        String sortOrder = (sortAscen) ? " Ascending" : " Descending";

        // The index must be within the range of SortOrder values, or this line throws.
        String sortBy = "Sort By - " + FileComparator.SortOrder.values()[sortKeyyIndex] + sortOrder;

        sortByText.setText(sortBy);
        showHiddenCheck.setChecked(isHiddenVisible);
        renderCheck.setChecked(isRendered);
        viewTypeCheck.setText((viewMode == FilePickerDialog.ViewType.ListView) ? "List View" : "Grid View");
        // The view type and show-hidden rows stay hidden, but their checked state is still passed
        // to the host when OK is pressed.
        viewTypeCheck.setVisibility(View.GONE);
        // colorThemeOn is never set in this class, so it starts false unless something outside
        // sets it.
        colorThemeCheck.setChecked(colorThemeOn);

        colorThemeCheck.setVisibility(View.VISIBLE);
        showHiddenCheck.setVisibility(View.GONE);

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.xfpoLlHeaderHolder);
        linearLayout.setBackgroundColor(
                FilePickerDialog.sInstance.coloredHeader ? MainActivity.getSplashColor() : activity.getResources().getColor(R.color.colorPrimary));

        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xfpsdRlCtvShowHiddenFiles:
                showHiddenCheck.setChecked(!showHiddenCheck.isChecked());
                break;

            case R.id.xfpsdRlCtvRender:
                renderCheck.setChecked(!renderCheck.isChecked());

                break;
            case R.id.xfpsdRlCtvViewType:
                viewTypeCheck.setChecked(!viewTypeCheck.isChecked());

                break;

            case R.id.xfpsdRlCtvColorTheme:
                colorThemeCheck.setChecked(!colorThemeCheck.isChecked());
                break;

            case R.id.xfpoLlIBtnClose:
                dismissDialog();

                break;

            case R.id.xfpoLlTvOk:
                // Apply Changes
                boolean isColorChange = colorThemeCheck.isChecked();
                ((FilePickerDialog) host).applySettings(null,
                        false,
                        showHiddenCheck.isChecked(),
                        renderCheck.isChecked(),
                        viewTypeCheck.isChecked(),
                        isColorChange);

                dismissDialog();

                break;

            case R.id.xfpoTvSortBy:
                if (sortDialog == null) sortDialog = new SortDialog();
                sortDialog.showSortDialog(this.activity, this, sortKeyIndex);

                break;
            case R.id.xfpoTvCache:
                // Only the files directly inside the temp directory are deleted. The toast is
                // shown whenever the listing succeeds, even if a delete fails.
                if (cacheDirectory == null) cacheDirectory = new FileCacheHelper(activity);

                File path = cacheDirectory.tempDir;
                File[] files = path.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                    ToastUtils.showToast("Cache cleared successfully.");
                }

                // The in-memory thumbnail caches of both adapters are cleared as well, so no
                // removed thumbnail is shown again.
                FileListAdapter fileListAdapter = ((FilePickerDialog) host).listAdapter;
                if (fileListAdapter != null) {
                    fileListAdapter.thumbnailLoader.clearTempCache();
                }

                FilePickerAdapter gridAdapter = ((FilePickerDialog) host).gridAdapter;
                if (gridAdapter != null) {
                    gridAdapter.thumbnailLoader.clearTempCache();
                }

                break;

            default:
                break;
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // The sort dialog is closed together with this one, but only while this one is still
            // showing.
            if (sortDialog != null) sortDialog.dismiss();
            dialog.dismiss();
        }
    }

    public void applySort(FileComparator.SortOrder sortKey, boolean ascending) {
        ((FilePickerDialog) host).applySettings(sortKey, ascending,
                false, false, false, false);
        dismissDialog();
    }

    public interface SettingsHost {
    }
}
