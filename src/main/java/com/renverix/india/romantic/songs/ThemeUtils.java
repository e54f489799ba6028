package com.renverix.india.romantic.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

	/** The resource a theme attribute names (a style, for toolbar_theme), or 0 when it is missing. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The colour a theme attribute names, or 0 when it is missing. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The bar colour (colorPrimary) of a theme such as toolbar_theme, laid over the context's own. */
	public static int getThemeColor(Context context, int themeRes) {
		return getAttrColor(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/** Black on a light colour, white on a dark one. */
	public static int getContrastColor(int color) {
		return Color.luminance(color) > 0.5f ? Color.BLACK : Color.WHITE;
	}

	/** Halfway between the primary colour and the toolbar colour: a dimmer tone of the primary. */
	public static int getSecondaryColor(int toolbarColor, int primaryColor) {
		return Color.rgb((Color.red(toolbarColor) + Color.red(primaryColor)) / 2,
				(Color.green(toolbarColor) + Color.green(primaryColor)) / 2,
				(Color.blue(toolbarColor) + Color.blue(primaryColor)) / 2);
	}
}
