package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;

/**
 * Colours the screens take from their theme: the toolbar theme's text colours tint the music
 * controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A theme made of the app's resources with the given style applied. */
    public static Resources.Theme getTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, a dimmed form of its primary one; base without it. */
    public static int getSecondaryColor(Resources.Theme theme, int base) {
        return color(theme, android.R.attr.textColorSecondary, base);
    }

    /** The colour a theme attribute of the context names, or black when it names none. */
    public static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0xff000000);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ResourcesCompat.getColor(theme.getResources(), value.resourceId, theme);
        }
        return fallback;
    }
}
