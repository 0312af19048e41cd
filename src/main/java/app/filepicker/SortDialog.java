package app.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;

/**
 * Lets the user pick a sort key, 0 to 3 in the order name, last modified, size, type. These
 * indexes are used directly as SortOrder ordinals.
 */
public class SortDialog implements View.OnClickListener {
    public Dialog dialog = null;
    public SortHost host;
    public Activity activity;
    public CheckedTextView nameCheck;
    public CheckedTextView lastModCheck;
    public CheckedTextView sizeCheck;
    public CheckedTextView typeCheck;
    public Button ascendingButton;
    public Button descendingButton;
    public ImageButton closeButton;

    public int sortKey;

    public void showSortDialog(Activity activity, SortHost host, int sortKey) {
        this.activity = activity;
        this.host = host;
        this.sortKey = sortKey;

        dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.xml_file_picker_sort_dialog);
        nameCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvName);
        lastModCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvLastMod);
        sizeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvSize);
        typeCheck = (CheckedTextView) dialog.findViewById(R.id.xfpsdRlCtvType);
        ascendingButton = (Button) dialog.findViewById(R.id.xfpspwAscenBtn);
        descendingButton = (Button) dialog.findViewById(R.id.xfpspwDesBtn);
        closeButton = (ImageButton) dialog.findViewById(R.id.xfpspwLlIBtnClose);

        nameCheck.setOnClickListener(this);
        lastModCheck.setOnClickListener(this);
        sizeCheck.setOnClickListener(this);
        typeCheck.setOnClickListener(this);
        ascendingButton.setOnClickListener(this);
        descendingButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // A key outside 0 to 3 leaves every option unchecked.
        switch (sortKey) {
            case 0:
                nameCheck.setChecked(true);
                break;

            case 1:
                lastModCheck.setChecked(true);
                break;

            case 2:
                sizeCheck.setChecked(true);
                break;

            case 3:
                typeCheck.setChecked(true);
                break;
        }

        LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.xfpspwLlHeaderHolder);
        int headerColor;
        if (FilePickerDialog.sInstance.coloredHeader) {
            // themeName is read but not used; the header is gray whenever the theme colour is in
            // use.
            String themeName = MainActivity.themeName;
            headerColor = Color.GRAY;
        } else {
            headerColor = activity.getResources().getColor(R.color.colorPrimary);
        }
        linearLayout.setBackgroundColor(headerColor);

        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xfpsdRlCtvName:
                sortKey = 0;
                selectOption(view);
                break;

            case R.id.xfpsdRlCtvLastMod:
                sortKey = 1;
                selectOption(view);
                break;

            case R.id.xfpsdRlCtvSize:
                sortKey = 2;
                selectOption(view);
                break;

            case R.id.xfpsdRlCtvType:
                sortKey = 3;
                selectOption(view);
                break;

            case R.id.xfpspwLlIBtnClose:
                dismiss();
                break;

            case R.id.xfpspwAscenBtn:
                ((SettingsDialog) host).applySort(FileComparator.SortOrder.values()[sortKey], true);
                dismiss();
                break;

            case R.id.xfpspwDesBtn:
                ((SettingsDialog) host).applySort(FileComparator.SortOrder.values()[sortKey], false);
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Gives radio-button behaviour: every option is cleared first, then only the tapped one is
     * checked.
     */
    public void selectOption(View view) {
        CheckedTextView checkedView = (CheckedTextView) view;
        nameCheck.setChecked(false);
        lastModCheck.setChecked(false);
        sizeCheck.setChecked(false);
        typeCheck.setChecked(false);
        switch (view.getId()) {
            case R.id.xfpsdRlCtvLastMod:
            case R.id.xfpsdRlCtvName:
            case R.id.xfpsdRlCtvSize:
            case R.id.xfpsdRlCtvType:
                checkedView.setChecked(true);
                break;
            default:
                break;
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    public interface SortHost {
    }
}
