/*
 * Holds three fixed int arrays named for tab, picker and spinner use; nothing here reads or
 * changes them.
 */
package app.meeting;

public final class StyleAttrs {
    public static final int[] tabAttrs = new int[]{2130968975, 2130969284, 2130969287, 2130969291};
    public static final int[] pickerAttrs = new int[]{2130968877, 2130968878, 2130968879, 2130968880, 2130968881};
    public static final int[] spinnerAttrs = new int[]{2130968959, 2130969222};
}
