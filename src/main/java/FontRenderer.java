import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
	public static void drawString(Graphics g, String str, int x, int y, int anchor,
			int colour) {
		TextPainter.drawText(g, str, x, y, anchor, colour, -1, 0);
	}

	public static final byte charWidth(char c) {
		// Characters below 0x7f draw at half of fullWidth, everything else at full width.
		if (c < 0x007f) // ASCII characters take half the width
			return (byte) (TextPainter.fullWidth >> 0x0001);
		return (TextPainter.fullWidth);
	}
}
