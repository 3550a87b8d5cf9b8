/*
 * Creates the display and the game screen only on the first startApp, and on every later start
 * shows that same screen again; destroyApp tells the platform the MIDlet has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends MIDlet
{
  private Display display;
  private boolean started;
  private GameScreen screen;

  public Game()
  {
	started = false;
  }
  public final void startApp() throws MIDletStateChangeException
  {
    if (!started)
    {
      this.display = Display.getDisplay(this);
      screen = new GameScreen(display, this);
      started = true;
    }
    display.setCurrent(screen);
  }
  public final void pauseApp()
  {
  }
  public final void destroyApp(boolean unconditional)
  {
    this.notifyDestroyed();
  }
}
