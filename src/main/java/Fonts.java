import javax.microedition.lcdui.Font;

/**
 * Shared system fonts and text metrics, fixed once at class load.
 */
public final class Fonts {

	public static final Font smallFont, boldFont, largeFont;

	private static int lineSpan;

	private static final int baseline;

	public static final int textTop;

	static {
		int s[] = { 0, 0, 0, 240, 320 };
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		lineSpan = smallFont.getHeight() - 1;
		baseline = smallFont.getBaselinePosition();
		// textTop is the baseline minus half the line span. For example, baseline 12 and height 15
		// give 12-7=5.
		textTop = baseline - (lineSpan >> 1);
	}
}
