/*
 * Holds the application's UI look: fonts, fixed colours, and per-theme form colours, banner images
 * and accent colours. initialiseColours reads the theme name and the password-strength colours
 * from root-locale messages. getFormColors then builds one FormColors on the given display and
 * lets the helper for the active theme write its header and toolbar colours into it; that helper
 * also sets the four accent colours that the plain getters and setColors return. The banner
 * getters pick an image path and owning class by theme. All state is static and shared, so
 * getCustomColors and getPasswordStrengthColour need initialiseColours to have run first.
 */
package de.bellero.adept2.ui.util;

import de.bellero.adept2.Activator;
import de.bellero.adept2.ui.images.Apps;
import de.bellero.adept2.ui.images.AppsCustom;
import de.bellero.adept2.ui.images.AppsIPoint;
import de.bellero.adept2.util.i18n.Messages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.GlobalMessagesLoader;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;

@SuppressWarnings("nls")
public final class UIConstants {

	/**
	 * Active theme, read by getFormColors and the banner getters; only initialiseColours replaces
	 * it, and only when UI.Theme is present.
	 */
	private static Theme THEME = Theme.BELLERO;
	/**
	 * Message source for theme and colour keys, set by initialiseColours; getColour reads it, so
	 * it must be set before any custom colour lookup.
	 */
	private static Messages uiConstants;

	public static final Font SUBHEADER_FONT = new Font(null, "Arial", 10, SWT.BOLD);

	public static final Font FORM_HEADER_FONT = new Font(null, "Arial", 18, SWT.BOLD);

	private static final Color LIGHT_GREY_COLOR = new Color(null, 229, 229, 229); // e5e5e5
	private static final Color NEW_GREY_COLOR = new Color(null, 68, 68, 68); // 444444
	public static final Color WHITE_COLOR = new Color(null, 255, 255, 255);
	public static final Color BLACK_COLOR = new Color(null, 0, 0, 0);
	private static final Color DARK_GREY_COLOR = new Color(null, 102, 102, 102); // 666666
	public static final Color GREY_COLOR = new Color(null, 170, 170, 170); // aaaaaa

	private static final Color ORANGE_COLOR = new Color(null, 255, 207, 123); // ffcf7b
	private static final Color RED_COLOR = new Color(null, 255, 0, 0);
	private static final Color GREEN_COLOR = new Color(null, 0, 128, 0);
	private static final Color BLUE_COLOR = new Color(null, 0, 0, 128); // 000080
	private static final Color NEW_BLUE_COLOR = new Color(null, 231, 239, 245); // e7eff5
	private static final Color LIGHT_BLUE_COLOR = new Color(null, 0, 127, 255); // 007FFF
	private static final Color YELLOW_COLOR = new Color(null, 255, 205, 52);

	/**
	 * The single FormColors instance, built lazily by getFormColors. The theme helpers write into
	 * it, and each of the caches below ends up pointing at this same object.
	 */
	private static FormColors formColors;
	private static FormColors belleRoColors;
	private static FormColors iPointColors;
	private static FormColors customColors;

	/**
	 * The accent colours start at the IPOINT values and are overwritten when a theme helper runs
	 * for the first time; ECLIPSE_STANDARD leaves them unchanged.
	 */
	private static Color foregroundColor = BLUE_COLOR;
	private static Color hoverColor = LIGHT_BLUE_COLOR;
	private static Color backgroundColor = LIGHT_GREY_COLOR;
	private static Color highlightColor = ORANGE_COLOR;

	/**
	 * Maps a password-strength score to a colour: Integer.MIN_VALUE for unknown, 0 to 4 from weak
	 * to very strong. It stays null until initialiseColours runs.
	 */
	private static Map<Integer, Color> PSE_COLOURS;

	/**
	 * Reads from the root locale, so theme and colour keys do not vary by language. A missing
	 * UI.Theme keeps the current THEME, and an unknown name falls back to BELLERO. The password
	 * colours are built only on the first call; later calls only re-read the theme.
	 */
	public static synchronized void initialiseColours() {
		uiConstants = GlobalMessagesLoader.forLocale(Locale.ROOT);

		// Theme.valueOf needs the exact enum name, so "bellero" or " BELLERO" throws and falls
		// back to BELLERO.
		String themeString = uiConstants.getString("UI.Theme");
		if (themeString != null) {
			Theme theme;
			try {
				theme = Theme.valueOf(themeString);
			} catch (IllegalArgumentException e) {
				theme = Theme.BELLERO;
			}
			THEME = theme;
		}

		if (PSE_COLOURS == null) {
			PSE_COLOURS = new HashMap<>(5);
			// Each entry falls back to BLACK_COLOR when its R, G or B value does not parse, so
			// such entries share that one Color object.
			PSE_COLOURS.put(Integer.MIN_VALUE,
					getColour("PSE.Colour.Password.Unknown.R", "PSE.Colour.Password.Unknown.G",
							"PSE.Colour.Password.Unknown.B", BLACK_COLOR));
			PSE_COLOURS.put(0,
					getColour("PSE.Colour.Password.Weak.R", "PSE.Colour.Password.Weak.G", "PSE.Colour.Password.Weak.B",
							BLACK_COLOR));
			PSE_COLOURS.put(1,
					getColour("PSE.Colour.Password.Fair.R", "PSE.Colour.Password.Fair.G", "PSE.Colour.Password.Fair.B",
							BLACK_COLOR));
			PSE_COLOURS.put(2,
					getColour("PSE.Colour.Password.Good.R", "PSE.Colour.Password.Good.G", "PSE.Colour.Password.Good.B",
							BLACK_COLOR));
			PSE_COLOURS.put(3,
					getColour("PSE.Colour.Password.Strong.R", "PSE.Colour.Password.Strong.G",
							"PSE.Colour.Password.Strong.B", BLACK_COLOR));
			PSE_COLOURS.put(4,
					getColour("PSE.Colour.Password.VeryStrong.R", "PSE.Colour.Password.VeryStrong.G",
							"PSE.Colour.Password.VeryStrong.B", BLACK_COLOR));
		}
	}

	/**
	 * Returns the shared FormColors coloured for THEME. The display is used only while formColors
	 * is still null, so later calls with another display get the first one. The accent getters and
	 * setColors reflect a theme only after this has run for it.
	 */
	public static FormColors getFormColors(Display display) {
		if (formColors == null)
			formColors = new FormColors(display);

		switch (THEME) {
			// ECLIPSE_STANDARD keeps the FormColors defaults and the initial accent colours.
			case ECLIPSE_STANDARD:
				break;
			case BELLERO:
				formColors = getBelleRoColors();
				break;
			// BELLERO_SLIM applies the same colours as BELLERO and shares the belleRoColors cache,
			// so whichever of the two runs first does the setup.
			case BELLERO_SLIM:
				formColors = getBelleRoSlimColors();
				break;
			case IPOINT:
				formColors = getIPointColors();
				break;
			case CUSTOM:
				formColors = getCustomColors();
				break;
		}
		return formColors;
	}

	/**
	 * Chooses the banner image by THEME. clazz is passed with the path to Activator.getImage; it
	 * stays Apps for ECLIPSE_STANDARD and both BelleRo themes, and becomes AppsIPoint or
	 * AppsCustom for the customer themes.
	 */
	public static Image getBannerImage() {
		Image image = null;
		
		String imageString = THEME + "_Banner";
		
		Class<?> clazz = Apps.class;
		String path = null;

		switch (THEME) {
			// ECLIPSE_STANDARD shares the BelleRo images.
			case ECLIPSE_STANDARD:
			case BELLERO:
				// BelleRo logo
				path = "/images/apps/bellero/bellero-logo.png";
				break;
			case BELLERO_SLIM:
				// BelleRo logo right slim
				path = "/images/apps/bellero/arflow-right-slim.png";
				break;
			case IPOINT:
				// customer logo
				clazz = AppsIPoint.class;
				path = "/images/apps/customer/key-and-logo.png";
				break;
			case CUSTOM:
				// customer logo
				clazz = AppsCustom.class;
				path = "/images/apps/customer/custom-bannerright.png";
				break;
		}

		if (path != null)
			image = Activator.getDefault().getImage(clazz, path);

		return image;
	}

	/**
	 * Same selection as getBannerImage, but for the left-hand side-bar image.
	 */
	public static Image getBannerSideBar() {
		Image image = null;

		String imageString = THEME + "_BannerSideBar";

		Class<?> clazz = Apps.class;
		String path = null;

		switch (THEME) {
			case ECLIPSE_STANDARD:
			case BELLERO:
				// BelleRo logo
				path = "/images/apps/bellero/bellero-bannerleft.png";
				break;
			case BELLERO_SLIM:
				// BelleRo logo left slim
				path = "/images/apps/bellero/arflow-left-slim.png";
				break;
			case IPOINT:
				// customer logo
				clazz = AppsIPoint.class;
				path = "/images/apps/customer/ipoint-bannerleft.png";
				break;
			case CUSTOM:
				// customer logo
				clazz = AppsCustom.class;
				path = "/images/apps/customer/custom-bannerleft.png";
				break;
		}

		if (path != null)
			image = Activator.getDefault().getImage(clazz, path);

		return image;
	}

	/**
	 * Fill image for the banner, chosen by theme in the same way as the other banner getters.
	 */
	public static Image getBannerFill() {
		Image image = null;

		Class<?> clazz = Apps.class;
		String path = null;

		switch (THEME) {
			case ECLIPSE_STANDARD:
			case BELLERO:
				// BelleRo fill
				path = "/images/apps/bellero/bellero-fill.png";
				break;
			case BELLERO_SLIM:
				// BelleRo fill slim
				path = "/images/apps/bellero/arflow-fill-slim.png";
				break;
			case IPOINT:
				// customer fill
				clazz = AppsIPoint.class;
				path = "/images/apps/customer/ipoint-fill.png";
				break;
			case CUSTOM:
				// customer fill
				clazz = AppsCustom.class;
				path = "/images/apps/customer/custom-fill.png";
				break;
		}

		if (path != null)
			image = Activator.getDefault().getImage(clazz, path);

		return image;
	}

	/**
	 * Applies the current foreground colour and the 18 pt bold header font, so the control shows
	 * the theme's colour only after getFormColors has run.
	 */
	public static void setColors(Control control) {
		control.setForeground(foregroundColor);
		control.setFont(FORM_HEADER_FONT);
	}

	public static Color getForegroundColor() {
		return foregroundColor;
	}

	public static Color getHoverColor() {
		return hoverColor;
	}

	public static Color getBackgroundColor() {
		return backgroundColor;
	}

	public static Color getHighlightColor() {
		return highlightColor;
	}

	/**
	 * Returns null for a score outside Integer.MIN_VALUE and 0 to 4, such as 5 or -1. It throws
	 * NullPointerException if initialiseColours has not run, since the map is still null.
	 */
	public static Color getPasswordStrengthColour(int score) {
		return PSE_COLOURS.get(score);
	}

	private static enum Theme {
		ECLIPSE_STANDARD, BELLERO, BELLERO_SLIM, IPOINT, CUSTOM
	}

	/**
	 * Writes the BelleRo header colours into the shared formColors once: a flat light-blue
	 * gradient (start and end equal), white keylines, a dark-grey title and a white toolbar
	 * background. It then sets the accent colours.
	 */
	private static FormColors getBelleRoColors() {
		if (belleRoColors == null) {
			formColors.createColor(IFormColors.H_GRADIENT_START, NEW_BLUE_COLOR.getRGB());
			formColors.createColor(IFormColors.H_GRADIENT_END, NEW_BLUE_COLOR.getRGB());

			formColors.createColor(IFormColors.H_BOTTOM_KEYLINE1, WHITE_COLOR.getRGB());
			formColors.createColor(IFormColors.H_BOTTOM_KEYLINE2, WHITE_COLOR.getRGB());

			formColors.createColor(IFormColors.TITLE, NEW_GREY_COLOR.getRGB());

			// Runs before TB_BG is written, so the white set on the next line is the last value
			// for that key.
			formColors.initializeSectionToolBarColors();
			formColors.createColor(IFormColors.TB_BG, WHITE_COLOR.getRGB());

			foregroundColor = NEW_GREY_COLOR;
			hoverColor = LIGHT_BLUE_COLOR;
			backgroundColor = WHITE_COLOR;
			highlightColor = NEW_BLUE_COLOR;

			belleRoColors = formColors;
		}

		return belleRoColors;
	}

	/**
	 * Uses the same values as getBelleRoColors and is guarded by the same belleRoColors field, so
	 * once either has run the other returns the cached object without rewriting anything.
	 */
	private static FormColors getBelleRoSlimColors() {
		if (belleRoColors == null) {
			formColors.createColor(IFormColors.H_GRADIENT_START, NEW_BLUE_COLOR.getRGB());
			formColors.createColor(IFormColors.H_GRADIENT_END, NEW_BLUE_COLOR.getRGB());

			formColors.createColor(IFormColors.H_BOTTOM_KEYLINE1, WHITE_COLOR.getRGB());
			formColors.createColor(IFormColors.H_BOTTOM_KEYLINE2, WHITE_COLOR.getRGB());

			formColors.createColor(IFormColors.TITLE, NEW_GREY_COLOR.getRGB());

			formColors.initializeSectionToolBarColors();
			formColors.createColor(IFormColors.TB_BG, WHITE_COLOR.getRGB());

			foregroundColor = NEW_GREY_COLOR;
			hoverColor = LIGHT_BLUE_COLOR;
			backgroundColor = WHITE_COLOR;
			highlightColor = NEW_BLUE_COLOR;

			belleRoColors = formColors;
		}

		return belleRoColors;
	}

	/**
	 * Sets the iPoint header: a white to light-grey gradient, plus a light-grey lower keyline and
	 * toolbar background. KEYLINE1 and TITLE keep whatever formColors already had, and the accent
	 * colours equal the initial field values.
	 */
	private static FormColors getIPointColors() {
		if (iPointColors == null) {
			formColors.createColor(IFormColors.H_GRADIENT_START, WHITE_COLOR.getRGB());
			formColors.createColor(IFormColors.H_GRADIENT_END, LIGHT_GREY_COLOR.getRGB());

			formColors.createColor(IFormColors.H_BOTTOM_KEYLINE2, LIGHT_GREY_COLOR.getRGB());

			formColors.initializeSectionToolBarColors();
			formColors.createColor(IFormColors.TB_BG, LIGHT_GREY_COLOR.getRGB());

			foregroundColor = BLUE_COLOR;
			hoverColor = LIGHT_BLUE_COLOR;
			backgroundColor = LIGHT_GREY_COLOR;
			highlightColor = ORANGE_COLOR;

			iPointColors = formColors;
		}

		return iPointColors;
	}

	/**
	 * Builds the custom theme from UI.Colour.* keys, each with a built-in default. It needs
	 * uiConstants to be set, since getColour reads it.
	 */
	private static FormColors getCustomColors() {
		if (customColors == null) {
			// only dispose colours created here, never the shared defaults
			Color col = getColour("UI.Colour.GradStart.R", "UI.Colour.GradStart.G", "UI.Colour.GradStart.B",
					WHITE_COLOR); //$NON-NLS-1$
			// createColor needs only the RGB, so it is copied before the temporary Color is
			// disposed.
			RGB gradStart = col.getRGB();
			if (col != WHITE_COLOR)
				col.dispose();
			col = getColour("UI.Colour.GradEnd.R", "UI.Colour.GradEnd.G", "UI.Colour.GradEnd.B", LIGHT_GREY_COLOR); //$NON-NLS-1$
			RGB gradEnd = col.getRGB();
			if (col != LIGHT_GREY_COLOR)
				col.dispose();
			col = getColour("UI.Colour.KeyLine.R", "UI.Colour.KeyLine.G", "UI.Colour.KeyLine.B", LIGHT_GREY_COLOR); //$NON-NLS-1$
			RGB keyLine = col.getRGB();
			if (col != LIGHT_GREY_COLOR)
				col.dispose();
			col = getColour("UI.Colour.Tbbg.R", "UI.Colour.Tbbg.G", "UI.Colour.Tbbg.B", LIGHT_GREY_COLOR); //$NON-NLS-1$
			RGB tbbg = col.getRGB();
			if (col != LIGHT_GREY_COLOR)
				col.dispose();
			col = getColour("UI.Colour.Font.R", "UI.Colour.Font.G", "UI.Colour.Font.B", BLACK_COLOR); //$NON-NLS-1$
			RGB font = col.getRGB();
			if (col != BLACK_COLOR)
				col.dispose();

			// These four Colors are kept as accent colours and so are not disposed; each is either
			// a new Color or one of the shared defaults.
			Color foreground = getColour("UI.Colour.Foreground.R", "UI.Colour.Foreground.G", "UI.Colour.Foreground.B", //$NON-NLS-1$
					BLUE_COLOR);
			Color hover = getColour("UI.Colour.Hover.R", "UI.Colour.Hover.G", "UI.Colour.Hover.B", LIGHT_BLUE_COLOR); //$NON-NLS-1$
			Color background = getColour("UI.Colour.Background.R", "UI.Colour.Background.G", "UI.Colour.Background.B", //$NON-NLS-1$
					LIGHT_GREY_COLOR);
			Color highlight = getColour("UI.Colour.Highlight.R", "UI.Colour.Highlight.G", "UI.Colour.Highlight.B", //$NON-NLS-1$
					ORANGE_COLOR);

			formColors.createColor(IFormColors.H_GRADIENT_START, gradStart);
			formColors.createColor(IFormColors.H_GRADIENT_END, gradEnd);

			formColors.createColor(IFormColors.H_BOTTOM_KEYLINE2, keyLine);

			formColors.initializeSectionToolBarColors();
			formColors.createColor(IFormColors.TB_BG, tbbg);

			// The configured font colour is used for the title and also for the toolbar foreground
			// and toggle, which only this theme sets.
			formColors.createColor(IFormColors.TITLE, font);

			formColors.createColor(IFormColors.TB_FG, font);
			formColors.createColor(IFormColors.TB_TOGGLE, font);

			foregroundColor = foreground;
			hoverColor = hover;
			backgroundColor = background;
			highlightColor = highlight;

			customColors = formColors;
		}

		return customColors;
	}

	/**
	 * Builds a new Color from three int values read by key, or returns defColour if any of them
	 * fails to parse; a null string also throws NumberFormatException in parseInt. For example,
	 * values 0, 128, 255 give a new Color(0, 128, 255), while 0, x, 255 gives defColour. The Color
	 * is built only after all three parse, so a partial set never yields a mixed colour. A new
	 * Color belongs to the caller, which is why getCustomColors checks identity before disposing.
	 */
	private static Color getColour(String redKey, String greenKey, String blueKey, Color defColour) {
		Color ret = defColour;
		try {
			int r = Integer.parseInt(uiConstants.getString(redKey));
			int g = Integer.parseInt(uiConstants.getString(greenKey));
			int b = Integer.parseInt(uiConstants.getString(blueKey));
			ret = new Color(null, r, g, b);
		} catch (NumberFormatException e) {
			// missing or invalid value, keep the default colour
		}

		return ret;
	}

}
