/*
 * Maps named dialog themes to style resources, choosing a Holo-based style on API level 11 and
 * above and a plain one below. The style ids are fixed once when the class loads and the enum
 * carries them, while getTheme makes the choice again case by case.
 */
package com.valdaza.dialogs;

import com.valdaza.apps.R;

public class DialogTheme {

	public static final int HONEYCOMB = 11;
	/**
	 * This must stay above the style constants. Static fields initialize in textual order, so
	 * otherwise isHoloThemeSupported would read 0 and every constant would take the non-Holo
	 * style.
	 */
	public static final int SDK_VERSION = android.os.Build.VERSION.SDK_INT;

	public static final boolean isHoloThemeSupported() {
		return SDK_VERSION >= HONEYCOMB;
	}

	public enum DialogThemes {
		Default_Theme(DEFAULT_THEME), 
		Base_Theme(BASE_THEME),
		Holo_Light(HOLO_LIGHT),
		ICS(ICS_THEME), 
		Custom_ICS(ICS_CUSTOM),
		Transparent(HOLO_TRANSPARENT);

		private int themeId;

		private DialogThemes(int themeId) {
			this.themeId = themeId;
		}

		public int getThemeId() {
			return this.themeId;
		}
	}

	public static final int DEFAULT_THEME = isHoloThemeSupported() ? 
			R.style.Dialog_Holo_ICS_Custom : R.style.Dialog_ICS_Custom;
	public static final int BASE_THEME = isHoloThemeSupported() ? 
			R.style.Dialog_Holo : R.style.Dialog;
	public static final int HOLO_LIGHT = R.style.Dialog_Holo_Light;
	public static final int ICS_THEME = isHoloThemeSupported() ? 
			R.style.Dialog_Holo_ICS : R.style.Dialog_ICS;
			public static final int ICS_CUSTOM = isHoloThemeSupported() ? 
					R.style.Dialog_Holo_ICS_Custom : R.style.Dialog_ICS_Custom;
					public static final int HOLO_TRANSPARENT = R.style.Dialog_Holo_Trans;

					/**
					 * Holo_Light and Transparent return only when Holo is supported. Otherwise
					 * they fall through, so on API 10 Holo_Light yields Dialog_ICS and Transparent
					 * yields DEFAULT_THEME.
					 */
					public static int getTheme(DialogThemes theme) {
						switch (theme) {
						case Default_Theme: return DEFAULT_THEME;
						case Base_Theme: return BASE_THEME;
						case Holo_Light: 
							if (isHoloThemeSupported())
								return HOLO_LIGHT;
						case ICS: return isHoloThemeSupported() ? 
								R.style.Dialog_Holo_ICS : R.style.Dialog_ICS;
						case Custom_ICS: return isHoloThemeSupported() ? 
								R.style.Dialog_Holo_ICS_Custom : R.style.Dialog_ICS_Custom;
						case Transparent:
							if (isHoloThemeSupported())
								return HOLO_TRANSPARENT;
						default: return DEFAULT_THEME;
						}
					}

}
