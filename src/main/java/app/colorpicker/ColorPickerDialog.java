/*
 * Builds an AlertDialog-based theme picker: a black custom title with a white tick, and an
 * inflated body holding a ColorPickerPalette of swatches, a shade seek bar with its percentage
 * text, a day/night switch, a dismiss button and a hidden hex field. Callers set the public
 * configuration fields before the fragment creates its dialog, because onCreateDialog reads them
 * only once. Swatch clicks come back through onColorSelected, which records the theme, forwards it
 * to a target fragment, and repaints the palette, shade preview and thumb. The tick reports the
 * recorded choice to colorListener and dismisses; every dismissal then runs onDismiss, which
 * stores the hex field's value in MainActivity.processId and reports again with no theme.
 */
package app.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.chat.media.DensityUtils;
import app.chat.media.ToastUtils;

import com.pelvino.nirvana.MainActivity;
import com.pelvino.nirvana.R;
import com.pelvino.nirvana.theme.ColorPickerPalette;

/**
 * A dialog which shows a palette of theme colors and a shade seek bar, allowing the user to
 * select a specific color swatch, which invokes a listener.
 */
public class ColorPickerDialog extends DialogFragment implements ColorSwatchView.OnColorSelectedListener {

    /**
     * Called twice after a tick: first with the recorded choice, then from onDismiss with
     * themeChosen false and a null theme. Any other dismissal gives only the second call.
     */
    public ColorSwatchView.OnColorSelectedListener colorListener;

    public String titleText = "Select a Theme";

    /**
     * Holds a color value, not an index: onColorSelected compares it with ThemeOption.primaryColor
     * and sets it from that field.
     */
    public int selectedSwatch;
    /**
     * Passed to the palette as its column count. Like swatchMode, it is read only in
     * onCreateDialog, so set it before the dialog is built.
     */
    public int columns;
    public int swatchMode;

    public ColorPickerPalette colorPalette;
    public ProgressBar progressBar;

    public LinearLayout seekBarContainer, dayNightContainer;
    public SeekBar brightnessSeekBar;
    public TextView percentageText;
    public SwitchCompat dayNightSwitch;
    public EditText hexInput;
    public Button dismissButton;
    public AlertDialog dialog;

    public boolean dayNightEnabled;

    /**
     * Seek bar progress, which is also the number shown as the percentage; the seek bar listener
     * keeps it in sync.
     */
    public int shade = 0;

    /**
     * The last swatch choice. It is reported to colorListener only when the tick is pressed, and
     * stays false and null if no swatch was clicked.
     */
    public boolean themeChosen = false;

    public ColorTheme.ThemeOption selectedTheme = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        View view = inflater.inflate(R.layout.color_picker_dialog, null);

        dayNightContainer = (LinearLayout) view.findViewById(R.id.cpdLlDayNightMode);
        seekBarContainer = (LinearLayout) view.findViewById(R.id.cpdLlSeekBarParent);
        progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        colorPalette = (ColorPickerPalette) view.findViewById(R.id.color_picker);
        dayNightSwitch = (SwitchCompat) view.findViewById(R.id.cpdScBtnDayNightMode);
        brightnessSeekBar = (SeekBar) view.findViewById(R.id.cpdSbColorSeekBar);
        dismissButton = (Button) view.findViewById(R.id.cpdBtnDismiss);
        percentageText = (TextView) view.findViewById(R.id.cpdTvPercentage);
        hexInput = (EditText) view.findViewById(R.id.cpdEtArgbColor);

        // The hex field is hidden and emptied on every creation, so onDismiss normally finds it
        // empty and stores -2.
        hexInput.setVisibility(View.GONE);
        hexInput.setText("");

        dayNightContainer.setVisibility(View.GONE);
        // The progress is set before the seek bar listener is attached, so it fires no callback;
        // the three calls below paint the initial state by hand. updateShadeDisplay and
        // updateThumb read ColorTheme.currentTheme and throw NullPointerException if it is still
        // null.
        brightnessSeekBar.setProgress(shade);

        updateVisibility();
        updateShadeDisplay();
        updateThumb();

        // The switch is checked before its listener is attached, so restoring the flag does not
        // run updateVisibility a second time.
        dayNightSwitch.setChecked(dayNightEnabled);

        dayNightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                dayNightEnabled = dayNightSwitch.isChecked();
                updateVisibility();
            }
        });

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                shade = progress;
                updateShadeDisplay();
                updateThumb();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned at the end of onCreateDialog, before any click can arrive.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        colorPalette.columnCount = columns;
        // Swatch mode 1 uses large swatches, any other value small ones
        float marginDp;
        if (swatchMode == 1) {
            colorPalette.swatchSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F, colorPalette.getResources().getDisplayMetrics());
            marginDp = 8.0F;
        } else {
            colorPalette.swatchSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, colorPalette.getResources().getDisplayMetrics());
            marginDp = 4.0F;
        }
        colorPalette.swatchMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDp, colorPalette.getResources().getDisplayMetrics());
        // Routes every swatch click to onColorSelected on this fragment.
        colorPalette.listener = this;
        // Both formats receive a swatch number as %1$d.
        colorPalette.unselectedFormat = "Color %1$d";
        colorPalette.selectedFormat = "Color %1$d selected";

        // Swaps the progress spinner for the palette, populated with selectedSwatch as the current
        // color.
        if (progressBar != null && colorPalette != null) {
            progressBar.setVisibility(View.GONE);
            colorPalette.populate(selectedSwatch);
            colorPalette.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        RelativeLayout relativeLayout = new RelativeLayout(requireContext());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams rightIconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(titleParams);
        relativeLayout.setLayoutParams(rightIconParams);

        TextView title = new TextView(requireContext());
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        // The title and the tick share the same 15dp padding on all sides.
        int padding = DensityUtils.dpToPx(15);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        title.setLayoutParams(titleParams);
        title.setPadding(padding, padding, padding, padding);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        relativeLayout.addView(title);

        ImageView rightIcon = new ImageView(requireContext());
        rightIcon.setImageResource(R.drawable.tick_single);
        rightIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightIcon.setLayoutParams(rightIconParams);
        rightIcon.setPadding(padding, padding, padding, padding);
        rightIcon.setColorFilter(Color.WHITE);
        relativeLayout.addView(rightIcon);

        builder.setCustomTitle(relativeLayout);
        builder.setView(view);

        // Reports the recorded choice with the dialog's own day/night flag, then dismisses. The
        // dismissal triggers onDismiss, which calls colorListener a second time with no theme.
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (colorListener != null) {
                    colorListener.onColorSelected(themeChosen, selectedTheme, dayNightEnabled);
                }
                if (ColorPickerDialog.this.dialog.isShowing()) {
                    ColorPickerDialog.this.dialog.dismiss();
                }
            }
        });

        relativeLayout.setBackgroundColor(Color.BLACK);
        // Light grey body under the black title bar.
        view.setBackgroundColor(Color.parseColor("#DDDDDD"));

        dialog = builder.create();
        return dialog;
    }

    public final void updateShadeDisplay() {
        // shade / 2 is integer division, done before scaling to a fraction. For example, shade 25
        // gives 12, so range is 0.12, and shade 1 gives 0. range is negative only when shade is
        // negative.
        float range = (float) (shade / 2 * 0.01);

        //Use user's chosen theme color to show lighter/darker color based on shade percentage
        int color = ColorTheme.currentTheme.primaryDarkColor;
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // A negative range scales each channel toward black: red 100 at shade -50 gives range
        // -0.25, so 100 - 25 = 75. Otherwise the channel blends toward white: red 100 at shade 50
        // gives 100 + 155 × 0.25 = 138.
        if (range < 0) {
            red = (int) (red + (red * range));
            green = (int) (green + (green * range));
            blue = (int) (blue + (blue * range));
        } else {
            red = (int) (red + ((255 - red) * range));
            green = (int) (green + ((255 - green) * range));
            blue = (int) (blue + ((255 - blue) * range));
        }

        // The clamps only take effect once |range| exceeds 1, that is, when |shade| is 202 or
        // more. For example, shade 300 gives range 1.5, and red 100 becomes 332, clamped to 255.
        if (red > 255) {
            red = 255;
        }

        if (green > 255) {
            green = 255;
        }

        if (blue > 255) {
            blue = 255;
        }

        if (red < 0) {
            red = 0;
        }

        if (green < 0) {
            green = 0;
        }

        if (blue < 0) {
            blue = 0;
        }

        // Color.rgb is opaque, so any alpha in primaryDarkColor is dropped. The result only tints
        // the seek bar container; the label shows the raw shade value.
        int selectedColor = Color.rgb(red, green, blue);
        seekBarContainer.setBackgroundColor(selectedColor);
        percentageText.setText("Percentage : " + shade + " %");
    }

    /*
    Callback from ColorSwatchView when a swatch is selected
    */
    @Override
    public void onColorSelected(boolean themeChosen, ColorTheme.ThemeOption selectedTheme, boolean isDayNightModeEnabled) {
        this.themeChosen = themeChosen;
        this.selectedTheme = selectedTheme;

        // Forwards the dialog's dayNightEnabled rather than the incoming flag, which swatch clicks
        // always pass as false.
        if (getTargetFragment() instanceof ColorSwatchView.OnColorSelectedListener) {
            //Pass the selected theme on to the host when it listens too
            ((ColorSwatchView.OnColorSelectedListener) getTargetFragment()).onColorSelected(themeChosen, selectedTheme, dayNightEnabled);
        }

        // selectedTheme must be non-null here. Repopulating only on change avoids rebuilding the
        // palette when the already-checked swatch is clicked again.
        if (selectedSwatch != selectedTheme.primaryColor) {
            // Redraw palette to show checkmark on newly selected color.
            selectedSwatch = selectedTheme.primaryColor;
            colorPalette.populate(selectedTheme.primaryColor);
        }

        //Update the intensity/shade percentage after theme is updated
        updateShadeDisplay();

        // Both this and updateShadeDisplay read ColorTheme.currentTheme, which this method does
        // not set. Their colors change only if the current theme was updated before this point.
        updateThumb();
    }

    public final void updateThumb() {
        // Builds a fresh 60×60 square on each call. Intrinsic sizes are in pixels, so its
        // on-screen size varies with screen density.
        ShapeDrawable shape = new ShapeDrawable(new RectShape());
        shape.getPaint().setColor(ColorTheme.currentTheme.accentColor); //Change the thumb color based on user's theme accent color
        shape.setIntrinsicHeight(60);
        shape.setIntrinsicWidth(60);
        brightnessSeekBar.setThumb(shape);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        String argbColor = hexInput.getText().toString();
        try {
            boolean isBlankOrNull = TextUtils.isEmpty(argbColor);
            // Empty text maps to -2. Otherwise a missing '#' is prepended, so "FF112233" becomes
            // "#FF112233", before Color.parseColor, which accepts #RRGGBB and #AARRGGBB; any parse
            // failure lands in the catch.
            int colorFinal = !isBlankOrNull ? Color.parseColor(!argbColor.startsWith("#") ? "#" + argbColor : argbColor) : -2;
            if (MainActivity.processId != colorFinal) {
                MainActivity.processId = colorFinal;
            }
        } catch (Exception ignored) {
            ToastUtils.showToast("Invalid color format. Please try as #AARRGGBB format");
            // A rejected value shows the toast and resets processId to -2.
            MainActivity.processId = -2;
        }

        if (colorListener != null) {
            // Runs on every dismissal, whether or not the tick was pressed, and passes no theme,
            // so listeners must accept a null theme.
            colorListener.onColorSelected(false, null, dayNightEnabled);
        }
        // super.onDismiss keeps DialogFragment's own dismissal handling.
        super.onDismiss(dialog);
    }

    public final void updateVisibility() {
        // The percentage text and the shade container are shown only while dayNightEnabled is
        // true.
        percentageText.setVisibility(dayNightEnabled ? View.VISIBLE : View.GONE);
        seekBarContainer.setVisibility(dayNightEnabled ? View.VISIBLE : View.GONE);
    }
}
