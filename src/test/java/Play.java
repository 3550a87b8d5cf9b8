import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Plays the real Game on MicroEmulator's headless device: starts it, presses keys, reads and waits on its state. */
final class Play
{
  static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static final int K1 = 49, K3 = 51, K5 = 53, STAR = 42, POUND = 35;
  /** Each key above and the keyPressed flag it sets. */
  private static final int[] KEY = {K1, 0, LSK, 1, K3, 2, RSK, 3, K5, 4, UP, 8, LEFT, 9, RIGHT, 10, DOWN, 11, POUND, 12,
      STAR, 13, FIRE, 14};
  static Game game;
  static GameScreen screen;

  private Play() {}

  /** Starts the MIDlet and waits for its logo (2). */
  static void launch()
  {
    game = (Game) Emulator.start("Game");
    for (int i = 0; i < 200 && !(Display.getDisplay(game).getCurrent() instanceof GameScreen); i++)
      pause(50);
    screen = (GameScreen) Display.getDisplay(game).getCurrent();
    waitState(2, 10000);
  }

  /**
   * Starts the game once, skips the logo with 5 and waits for the main menu's first frame (the logo sets state 1
   * before it loads the images): the main menu is ready for keys when this returns.
   */
  static synchronized GameScreen start()
  {
    if (screen == null)
    {
      launch();
      press(K5);
      waitState(1, 5000);
      for (int i = 0; i < 500 && ((Number) get("introFrame")).intValue() == 0; i++)
        pause(20);
    }
    return screen;
  }

  /**
   * Presses a key, holds it until the game has taken its flag (a press released before a slow frame has run is lost),
   * at most 1 s, and releases it at once.
   */
  static void press(int key)
  {
    int flag = 0;
    for (int i = 0; i < KEY.length; i += 2)
      if (KEY[i] == key)
        flag = KEY[i + 1];
    boolean[] flags = (boolean[]) get("keyPressed");
    screen.keyPressed(key);
    for (long end = System.currentTimeMillis() + 1000; flags[flag] && System.currentTimeMillis() < end; )
      pause(5);
    screen.keyReleased(key);
    pause(50);
  }

  static void press(int key, int times)
  {
    for (int i = 0; i < times; i++)
      press(key);
  }

  /** From the main menu by keys: Up to NEW GAME, 5 (27), Down and Right twice to BRIEF, 5: the briefing (32). */
  static void toBriefing()
  {
    start();
    for (int i = 0; i < 6 && ((Number) get("menuIndex")).intValue() != 0; i++)
      press(UP);
    press(K5);
    waitState(27, 3000);
    press(DOWN);
    press(RIGHT, 2);
    press(K5);
    waitState(32, 3000);
  }

  /**
   * Then 5: the squad pick (20), where 5 and Right pick the first four, and *: the equipment (29). Mission 12 has no
   * squad pick: its 5 goes straight there.
   */
  static void toEquipment()
  {
    toBriefing();
    press(K5);
    if (state() == 20)
    {
      press(K5);
      for (int i = 0; i < 3; i++)
      {
        press(RIGHT);
        press(K5);
      }
      press(STAR);
    }
    waitState(29, 5000);
  }

  /** Then the keys given on the equipment screen and 3: the opening line (55), the battle map (24) and its frames. */
  static void toBattle(int... equipKeys)
  {
    toEquipment();
    for (int i = 0; i < equipKeys.length; i++)
      press(equipKeys[i]);
    press(K3);
    waitState(24, 10000);
    pause(300);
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

  /** Waits for the player's turn: the battle map (24) with whoseTurn 1 (0 while the enemies act); fails after ms. */
  static void waitTurn(long ms)
  {
    long end = System.currentTimeMillis() + ms;
    while (state() != 24 || ((Number) get("whoseTurn")).intValue() != 1)
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("gameState " + state() + ", whoseTurn " + get("whoseTurn") + ": no player's turn");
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

  /** The item ids of two three-slot holders (soldier or building), sorted: equal before and after a swap when nothing is lost or made. */
  static byte[] pooled(byte[] a, byte[] b)
  {
    byte[] all = new byte[6];
    System.arraycopy(a, 0, all, 0, 3);
    System.arraycopy(b, 0, all, 3, 3);
    java.util.Arrays.sort(all);
    return all;
  }

  /** Waits until the game loop has begun two more frames, so that what a test changed has been painted once (at most 3 s). */
  static void frames()
  {
    long last = ((Long) get("frameStartTime")).longValue();
    for (int seen = 0, n = 0; seen < 2 && n < 600; n++)
    {
      pause(5);
      long t = ((Long) get("frameStartTime")).longValue();
      if (t != last)
      {
        seen++;
        last = t;
      }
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
