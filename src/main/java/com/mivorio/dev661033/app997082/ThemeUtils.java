package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups. The players colour their controls with
 * {@code getControlColor(getTextColor(ctx, getThemeResId(ctx, R.attr.toolbar_theme)))} and
 * {@code getSecondaryColor(textColor, primary)}.
 */
public final class ThemeUtils {
    /** Colour used when a style gives no text colour: 87 % white. */
    static final int DEFAULT_CONTROL_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The style or other resource a theme attribute points to; 0 when the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The primary text colour ({@code android:textColorPrimary}) a style sets; 0 when it sets none. */
    public static int getTextColor(Context context, int style) {
        TypedArray values = context.obtainStyledAttributes(style, new int[] { android.R.attr.textColorPrimary });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The colour controls take for a toolbar text colour; a colour of 0 (none) gives 87 % white. */
    public static int getControlColor(int textColor) {
        return textColor != 0 ? textColor : DEFAULT_CONTROL_COLOR;
    }

    /**
     * The inactive colour next to primary controls: the text colour (or the primary colour when
     * the text colour is 0) at 54 % opacity.
     */
    public static int getSecondaryColor(int textColor, int primaryColor) {
        int base = textColor != 0 ? textColor : primaryColor;
        return (base & 0x00FFFFFF) | 0x8A000000;
    }

    /** The colour a theme attribute resolves to (a colour value or a colour resource); 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getResources().getColor(value.resourceId);
    }

    /** Whether grids may add columns to fit wide screens. */
    public static boolean useFlexibleColumns(Context context) {
        return context.getResources().getBoolean(R.bool.base_flexible_columns);
    }

    /** The width, in pixels, that a grid's requested columns share when flexible columns are on. */
    public static int getGridReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_grid_reference_width);
    }
}
