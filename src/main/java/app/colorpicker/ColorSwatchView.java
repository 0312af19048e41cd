/*
 * One clickable palette swatch: a layered drawable tinted with its color, plus a checkmark shown
 * when this swatch is the selected one. A click looks up the ThemeOption whose primary color
 * matches and reports it to the listener. The drawable darkens itself while pressed or focused.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvino.nirvana.R;

public class ColorSwatchView extends FrameLayout implements View.OnClickListener {
	public int color;
	public OnColorSelectedListener listener;
	public ImageView swatchImage;
	public ImageView checkmarkImage;

	public static interface OnColorSelectedListener {
		public void onColorSelected(boolean themeChosen, ColorTheme.ThemeOption selectedTheme, boolean isDayNightModeEnabled);
	}

	public ColorSwatchView(Context context, int color, boolean checked, OnColorSelectedListener listener) {
		super(context);

		this.color = color;
		this.listener = listener;

		LayoutInflater.from(context).inflate(
				R.layout.color_picker_swatch, this);

		swatchImage = (ImageView) findViewById(R.id.color_picker_swatch);
		checkmarkImage = (ImageView) findViewById(R.id.color_picker_checkmark);
		setColor(color);
		// setChecked is private, so the checkmark state can only be set here at construction.
		setChecked(checked);
		setOnClickListener(this);
	}

	/**
	 * Mark this theme color as the currently selected color.
	 */
	private void setChecked(boolean checked) {
		if (checked) {
			checkmarkImage.setVisibility(View.VISIBLE);
		} else {
			checkmarkImage.setVisibility(View.GONE);
		}
	}

	public void setColor(int color) {
		// Only repaints the drawable. The color field that onClick matches keeps the constructor's
		// value.
		Drawable colorDrawable = getContext().getResources().getDrawable(R.drawable.color_picker_swatch);
		Drawable[] layers = { colorDrawable };
		swatchImage.setImageDrawable(new SwatchDrawable(layers, color));
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The first theme in enum order whose primaryColor equals this color wins. A color
			// that matches no theme produces no callback, and the day/night flag sent is always
			// false.
			for (int i = 0; i < ColorTheme.ThemeOption.values().length; i++) {
				final ColorTheme.ThemeOption theme = ColorTheme.ThemeOption.values()[i];
				if (color == theme.primaryColor) {
					listener.onColorSelected(true, theme, false);
					break;
				}
			}
		}
	}

	public class SwatchDrawable extends LayerDrawable {
		public int color;

		public SwatchDrawable(Drawable[] layers, int color) {
			super(layers);
			this.color = color;
		}

		@Override
		public boolean isStateful() {
			return true;
		}

		@Override
		public boolean onStateChange(int[] stateSet) {
			// Darken the swatch color when pressed.
			boolean pressed = false;
			for (int i : stateSet) {
				if (i == android.R.attr.state_pressed ||
						i == android.R.attr.state_focused) {
					pressed = true;
					break;
				}
			}
			int currentColor = color;
			if (pressed) {
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				// Multiplies the HSV value by 0.7, so 1.0 becomes 0.7. SRC_ATOP then paints that
				// color over the layer's opaque pixels only.
				hsv[2] *= 0.7f;  // Value component
				currentColor = Color.HSVToColor(hsv);
			}
			setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);

			return super.onStateChange(stateSet);
		}
	}
}
