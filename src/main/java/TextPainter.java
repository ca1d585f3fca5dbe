import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the shared fonts, optionally outlined, placing it by a Graphics anchor.
 */
public final class TextPainter {
    /**
     * Width of one full-width glyph of the small font.
     */
    public static byte fullWidth = (byte) Fonts.smallFont.charWidth('\u4e2d');

    /**
     * The anchor is applied here, so any combination works, VCENTER included. An outline of -1
     * draws none. Style 1 is the bold font, 2 the large font, anything else the small font.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int colour,
            int outline, int style) {
        // A null string draws nothing and leaves g unchanged.
        if (text == null) {
            return;
        }
        Font font = style == 1 ? Fonts.boldFont : style == 2 ? Fonts.largeFont : Fonts.smallFont;
        g.setFont(font);
        // HCENTER is tested before RIGHT, so centring wins if both are set. LEFT needs no shift.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }
        // Done here because MIDP's drawString rejects VCENTER. The text is then drawn from its
        // top-left corner.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        // -1 means no outline, so 0xFFFFFFFF cannot be an outline colour.
        if (outline != -1) {
            g.setColor(outline);
            // Four one-pixel shifts, drawn before the text so the text sits on top.
            g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // g keeps this font and colour after the call.
        g.setColor(colour);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
