/*
 * Entry point: the constructor publishes the instance statically, startApp creates the single
 * GameWorld on first start and shows it, and destroyApp releases game resources and drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    public static GameWorld world;
    public static CMIDlet midlet;

    public CMIDlet()
    {
        midlet = this;
    }

    public void startApp()
    {
        if (world == null)
            world = new GameWorld();
        Display.getDisplay(midlet).setCurrent(world);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        GameWorld.release();
        world = null;
    }

}
