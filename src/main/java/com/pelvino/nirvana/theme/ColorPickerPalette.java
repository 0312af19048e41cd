/*
 * Builds a grid of color swatches, one for each ColorTheme.ThemeOption primary color, in snake
 * order so that odd rows run right to left. Callers set the public size, margin, column count,
 * format strings and listener, then call populate, which clears the table and rebuilds every row.
 * The swatch whose color equals the selected color is marked as selected, and each swatch gets a
 * content description that carries its visual position. A short last row is padded with blank
 * views so that every row has columnCount cells.
 */
package com.pelvino.nirvana.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.colorpicker.ColorSwatchView;
import app.colorpicker.ColorTheme;

import java.util.Objects;

public class ColorPickerPalette extends TableLayout
{
    public ColorPickerPalette(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ColorSwatchView.OnColorSelectedListener listener;
    public void populate(int selectedColor) {

        // Clearing first lets populate be called again without stacking old rows.
        removeAllViews();

        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Throws NullPointerException when ColorTheme.instance is null, and the table has already
        // been emptied by then.
        Objects.requireNonNull(ColorTheme.instance);
        final int[] themeColors = new int[ColorTheme.ThemeOption.values().length];
        for(int i=0; i<themeColors.length; i++){
            themeColors[i] = ColorTheme.ThemeOption.values()[i].primaryColor;
        }
        int[] size = themeColors;
        int count = themeColors.length;
        int tableElements = 0;
        int rowElements = 0;
        int rowNumber = 0;
        for (int i = 0; i < count; i++) {
            int color = size[i];
            tableElements++;

            // Selection is matched by color value, so if two options share a primary color, both
            // swatches are marked as selected.
            ColorSwatchView colorSwatch = new ColorSwatchView(getContext(), color, (color == selectedColor), listener);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
            lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
            colorSwatch.setLayoutParams(lp);
            boolean addedColorSelected = color == selectedColor;
            // Rows alternate direction: odd rows are filled from right to left.
            int pos = rowNumber % 2 == 0 ? tableElements : (rowNumber + 1) * columnCount - rowElements;
            // pos is the 1-based position when each row is read left to right. With columnCount 4,
            // the first swatch of the second row is inserted at index 0 and ends up rightmost, so
            // pos = 2*4 - 0 = 8, and the next swatch gets 7.
            colorSwatch.setContentDescription(addedColorSelected ?
                    String.format(selectedFormat, pos) :
                    String.format(unselectedFormat, pos));
            if (rowNumber % 2 == 0) {
                row.addView(colorSwatch);
            } else {
                row.addView(colorSwatch, 0);
            }
            rowElements++;
            // columnCount must be at least 1, because a row is only added to the table when
            // rowElements reaches it.
            if (rowElements == columnCount) {
                addView(row);
                row = new TableRow(getContext());
                row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowNumber++;
                rowElements = 0;
            }
        }
        if (rowElements > 0) {
            int rowSize = columnCount;
            // Pad the last row with empty views.
            while (rowElements != rowSize) {
                ImageView colorSwatch = new ImageView(getContext());
                TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
                lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
                colorSwatch.setLayoutParams(lp);
                // On odd rows the padding is also inserted at index 0, so the blanks sit to the
                // left of that row's colors.
                if (rowNumber % 2 == 0) {
                    row.addView(colorSwatch);
                } else {
                    row.addView(colorSwatch, 0);
                }
                rowElements++;
            }
            addView(row);
        }
    }

    public int swatchSize;
    public int swatchMargin;
    public int columnCount;

    public String selectedFormat;

    public String unselectedFormat;
}
