import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Plays the real Game on MicroEmulator's headless device: starts it, presses keys, reads and waits on its state. */
final class Play
{
  static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static final int K1 = 49, K3 = 51, K5 = 53, STAR = 42, POUND = 35;
  static Game game;
  static GameScreen screen;

  private Play() {}

  /** Starts the MIDlet and skips the logo with 5: the main menu is showing when this returns. */
  static synchronized GameScreen start()
  {
    if (screen == null)
    {
      game = (Game) Emulator.start("Game");
      for (int i = 0; i < 200 && !(Display.getDisplay(game).getCurrent() instanceof GameScreen); i++)
        pause(50);
      screen = (GameScreen) Display.getDisplay(game).getCurrent();
      waitState(2, 10000);
      press(K5);
      waitState(1, 5000);
      pause(500);
    }
    return screen;
  }

  /** Presses and releases one key, giving the game loop time to act on each. */
  static void press(int key)
  {
    screen.keyPressed(key);
    pause(120);
    screen.keyReleased(key);
    pause(120);
  }

  static void press(int key, int times)
  {
    for (int i = 0; i < times; i++)
      press(key);
  }

  static int state()
  {
    return ((Number) get("gameState")).intValue();
  }

  /** Waits until gameState is s; fails if it does not come within ms. */
  static void waitState(int s, long ms)
  {
    long end = System.currentTimeMillis() + ms;
    while (state() != s)
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("gameState " + state() + ", expected " + s);
      pause(20);
    }
  }

  static Object get(String name)
  {
    try
    {
      return field(name).get(screen);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  static void set(String name, Object value)
  {
    try
    {
      field(name).set(screen, value);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  private static Field field(String name)
  {
    try
    {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    }
    catch (NoSuchFieldException e)
    {
      throw new AssertionError(e);
    }
  }

  static void pause(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
