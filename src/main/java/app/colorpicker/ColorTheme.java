/*
 * Defines the app's 15 color themes and holds the current one in a static field. Each ThemeOption
 * resolves its style and color resources through the static appContext when the enum class is
 * first initialized. appContext must therefore be set before any code touches ThemeOption, or the
 * constructors throw NullPointerException. The resolved colors stay fixed for the process from
 * then on. Other classes read currentTheme directly for its primary-dark and accent colors.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.Color;

import com.pelvino.nirvana.R;

public class ColorTheme {
    /**
     * Null until assigned. isWhiteTheme returns false while it is null, and any code that reads
     * its colors needs it set.
     */
    public static ColorTheme.ThemeOption currentTheme = null;
    public static ColorTheme instance = new ColorTheme();
    /**
     * Must be non-null before ThemeOption initializes; its resources supply every color below.
     */
    public static Context appContext;

    public enum ThemeOption {

        Indigo(R.style.IndigoTheme, R.color.indigo, R.color.colorPrimaryDarkIndigo, R.color.colorMediumIndigo, R.color.colorLightIndigo, R.color.colorBgLightIndigo, R.color.colorAccentIndigo),
        Red(R.style.RedTheme, R.color.colorPrimaryRed, R.color.colorPrimaryDarkRed, R.color.colorMediumRed, R.color.colorLightRed, R.color.colorBgLightRed, R.color.colorAccentRed),
        Pink(R.style.PinkTheme, R.color.colorPrimaryPink, R.color.colorPrimaryDarkPink, R.color.colorMediumPink, R.color.colorLightPink, R.color.colorBgLightPink, R.color.colorAccentPink),
        Purple(R.style.PurpleTheme, R.color.colorPrimaryPurple, R.color.colorPrimaryDarkPurple, R.color.colorMediumPurple, R.color.colorLightPurple, R.color.colorBgLightPurple, R.color.colorAccentPurple),
        Blue(R.style.BlueTheme, R.color.colorPrimaryBlue, R.color.colorPrimaryDarkBlue, R.color.colorMediumBlue, R.color.colorLightBlue, R.color.colorBgLightBlue, R.color.colorAccentBlue),
        Cyan(R.style.CyanTheme, R.color.colorPrimaryCyan, R.color.colorPrimaryDarkCyan, R.color.colorMediumCyan, R.color.colorLightCyan, R.color.colorBgLightCyan, R.color.colorAccentCyan),
        Teal(R.style.TealTheme, R.color.colorPrimaryTeal, R.color.colorPrimaryDarkTeal, R.color.colorMediumTeal, R.color.colorLightTeal, R.color.colorBgLightTeal, R.color.colorAccentTeal),
        Green(R.style.GreenTheme, R.color.colorPrimaryGreen, R.color.colorPrimaryDarkGreen, R.color.colorMediumGreen, R.color.colorLightGreen, R.color.colorBgLightGreen, R.color.colorAccentGreen),
        Lime(R.style.LimeTheme, R.color.colorPrimaryLime, R.color.colorPrimaryDarkLime, R.color.colorMediumLime, R.color.colorLightLime, R.color.colorBgLightLime, R.color.colorAccentLime),
        Yellow(R.style.YellowTheme, R.color.colorPrimaryYellow, R.color.colorPrimaryDarkYellow, R.color.colorMediumYellow, R.color.colorLightYellow, R.color.colorBgLightYellow, R.color.colorAccentYellow),
        Amber(R.style.AmberTheme, R.color.colorPrimaryAmber, R.color.colorPrimaryDarkAmber, R.color.colorMediumAmber, R.color.colorLightAmber, R.color.colorBgLightAmber, R.color.colorAccentAmber),
        Orange(R.style.OrangeTheme, R.color.colorPrimaryOrange, R.color.colorPrimaryDarkOrange, R.color.colorMediumOrange, R.color.colorLightOrange, R.color.colorBgLightOrange, R.color.colorAccentOrange),
        Brown(R.style.BrownTheme, R.color.colorPrimaryBrown, R.color.colorPrimaryDarkBrown, R.color.colorMediumBrown, R.color.colorLightBrown, R.color.colorBgLightBrown, R.color.colorAccentBrown),
        Grey(R.style.GreyTheme, R.color.colorPrimaryGrey, R.color.colorPrimaryDarkGrey, R.color.colorMediumGrey, R.color.colorLightGrey, R.color.colorBgLightGrey, R.color.colorAccentGrey),
        White(R.style.WhiteTheme, R.color.colorPrimaryWhite, R.color.colorPrimaryDarkWhite, R.color.colorMediumWhite, R.color.colorLightWhite, R.color.colorBgLightWhite, R.color.colorAccentWhite);

        public int styleRes;
        /**
         * primaryColor doubles as the key swatch clicks use to find their theme, so two themes
         * sharing a primary color would resolve to the earlier one.
         */
        public int primaryColor, tintColor;
        public int primaryDarkColor;
        public int accentColor;

        /**
         * The arguments are resource IDs, turned into ARGB values once, here.
         */
        ThemeOption(int style, int primary, int primaryDark, int medium, int light, int bgLight, int accent) {
            styleRes = style;
            primaryColor = appContext.getResources().getColor(primary);
            primaryDarkColor = appContext.getResources().getColor(primaryDark);
            // The medium and bgLight colors are looked up, but their values are not kept.
            appContext.getResources().getColor(medium);
            appContext.getResources().getColor(bgLight);
            int lightColor = appContext.getResources().getColor(light);
            accentColor = appContext.getResources().getColor(accent);
            // tintColor is the light color's RGB at alpha 68 of 255, about 27% opacity; the light
            // color's own alpha is discarded.
            tintColor = Color.argb(68, Color.red(lightColor), Color.green(lightColor), Color.blue(lightColor));
        }
    }

    public static boolean isWhiteTheme() {
        // An identity comparison is enough because enum constants are singletons.
        return ColorTheme.currentTheme == ColorTheme.ThemeOption.White;
    }
}
