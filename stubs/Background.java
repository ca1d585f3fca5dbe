import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the operator's "more games" portal, which this machine cannot reach. It draws a
 * plain page and hands the portal address, the application property Portal-URL (unset by
 * default), to the phone's browser.
 */
public final class Background {
    public static void paint(Graphics g, int w, int h) {
        g.setColor(0x202840);
        g.fillRect(0, 0, w, h);
        TextPainter.drawText(g, "更多精彩游戏", w / 2, h / 2 - 20, 17, 0xffffff, -1, 0);
        TextPainter.drawText(g, "确定键打开，返回键退出", w / 2, h / 2 + 4, 17, 0xc0c0c0, -1, 0);
        TextPainter.drawText(g, "确定", 0, h, 36, 0xffffff, -1, 0);
        TextPainter.drawText(g, "退出", w, h, 40, 0xffffff, -1, 0);
    }

    /**
     * Does nothing when no portal address is set.
     */
    public static void open(boolean fromMenu) {
        String url = CMIDlet.midlet.getAppProperty("Portal-URL");
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            CMIDlet.midlet.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
