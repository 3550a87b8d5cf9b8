import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The main menu by key presses: the logo skipped with FIRE, the menu with its music and cursor, ABOUT US,
 * HELP and OPTIONS, each back with 5; then the cursor wrap, the option bounds and the screens they return to.
 * Every test starts and ends on the main menu with the cursor on NEW GAME and the options as they were.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest
{
  static final int BACKGROUND = 0x141414, FONT = 0xE6E6E6, BROWN = 0x6E5A3C;

  /** Starts the game once, skipping the logo with FIRE (Play.start uses 5), and waits for the main menu. */
  static synchronized void menu()
  {
    if (Play.screen != null)
      return;
    Play.launch();
    Play.press(Play.FIRE);
    Play.waitState(1, 3000);
  }

  /** The headless device's screen, as the player sees it. */
  static BufferedImage shown()
  {
    try
    {
      Field f = Common.class.getDeclaredField("emulatorContext");
      f.setAccessible(true);
      EmulatorContext c = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
      return (BufferedImage) ((J2SEMutableImage) c.getDisplayComponent().getDisplayImage()).getImage();
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  /** Waits up to 2 s until some pixel of the box [x0,x1) x [y0,y1) has the colour rgb (seen) or none has (!seen). */
  static void waitColour(String what, boolean seen, int rgb, int x0, int y0, int x1, int y1)
  {
    for (long end = System.currentTimeMillis() + 2000; ; Play.pause(20))
    {
      BufferedImage img = shown();
      boolean found = false;
      for (int y = y0; y < y1 && !found; y++)
        for (int x = x0; x < x1 && !found; x++)
          found = (img.getRGB(x, y) & 0xFFFFFF) == rgb;
      if (found == seen)
        return;
      if (System.currentTimeMillis() > end)
        throw new AssertionError(what + (seen ? ": not drawn" : ": still drawn") + " in gameState " + Play.state());
    }
  }

  /** The menu cursor image stands on row i (rows 12 px apart from y 88) and on no other row. */
  static void cursorOn(int row)
  {
    assertEquals(row, ((Number) Play.get("menuIndex")).intValue());
    for (int i = 0; i < 6; i++)
      waitColour("menu cursor on row " + i, i == row, BROWN, 70, 94 + 12 * i, 71, 95 + 12 * i);
  }

  static Player music()
  {
    Player p = null;
    for (int i = 0; i < 100 && (p = (Player) Play.get("menuMusic")) == null; i++)
      Play.pause(50);
    return p;
  }

  static void waitMusic(boolean playing)
  {
    for (int i = 0; i < 40 && (music().getState() == Player.STARTED) != playing; i++)
      Play.pause(50);
    assertEquals("menu music playing", playing, music().getState() == Player.STARTED);
  }

  /** Presses 5 on the main-menu row (cursor on NEW GAME before) and waits for the screen it opens. */
  static void open(int row, int state)
  {
    Play.press(Play.DOWN, row);
    Play.press(Play.K5);
    Play.waitState(state, 2000);
  }

  static int option(String name)
  {
    Object v = Play.get(name);
    return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
  }

  @Test
  public void j1StartShowsMainMenuWithMusicAndMovingCursor()
  {
    menu();
    assertEquals(1, Play.state());
    waitColour("splash", true, BROWN, 88, 40, 89, 41);
    waitMusic(true);
    cursorOn(0);
    Play.press(Play.DOWN);
    cursorOn(1);
    Play.press(Play.DOWN);
    cursorOn(2);
    Play.press(Play.UP);
    Play.press(Play.UP);
    cursorOn(0);
    assertEquals(1, Play.state());
  }

  @Test
  public void j2AboutUsShowsCreditsAnd5Returns()
  {
    menu();
    open(4, 3);
    waitColour("credits title", true, FONT, 0, 8, 176, 22);
    waitMusic(false);
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    waitColour("splash", true, BROWN, 88, 40, 89, 41);
    waitMusic(true);
    cursorOn(0);
  }

  @Test
  public void j3HelpShowsControlKeysAnd5Returns()
  {
    menu();
    open(3, 53);
    assertEquals(1, option("nextScreen"));
    waitColour("control keys title", true, FONT, 0, 15, 176, 29);
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    waitColour("splash", true, BROWN, 88, 40, 89, 41);
    cursorOn(0);
  }

  @Test
  public void j4OptionsChangeAndAreKeptOn5()
  {
    menu();
    open(2, 28);
    waitColour("options title", true, FONT, 0, 10, 176, 24);
    int difficulty = option("difficultyLevel"), speed = option("animDelayMs");
    assertEquals(1, difficulty);
    assertEquals(100, speed);
    assertTrue(option("soundEnabled") == 1);
    assertEquals(0, option("optionRow"));
    waitColour("arrows on DIFFICULTY", true, BROWN, 30, 75, 31, 76);
    Play.press(Play.RIGHT); // MEDIUM -> HARD
    Play.press(Play.DOWN);
    waitColour("arrows on SOUND", true, BROWN, 30, 107, 31, 108);
    Play.press(Play.RIGHT); // ON -> OFF
    Play.press(Play.DOWN);
    waitColour("arrows on ENEMY MOVEMENT", true, BROWN, 30, 139, 31, 140);
    Play.press(Play.LEFT); // FAST -> MEDIUM
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    assertEquals(2, option("difficultyLevel"));
    assertEquals(0, option("soundEnabled"));
    assertEquals(200, option("animDelayMs"));
    // back in: the values stay; put them back as they were
    open(2, 28);
    assertEquals(2, option("difficultyLevel"));
    Play.press(Play.RIGHT); // ENEMY MOVEMENT row: MEDIUM -> FAST
    Play.press(Play.UP);
    Play.press(Play.LEFT); // OFF -> ON
    Play.press(Play.UP);
    Play.press(Play.LEFT); // HARD -> MEDIUM
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    assertEquals(1, option("difficultyLevel"));
    assertEquals(1, option("soundEnabled"));
    assertEquals(100, option("animDelayMs"));
    cursorOn(0);
  }

  @Test
  public void r1MenuCursorWrapsBothWaysAndLeftSoftKeyMovesUp()
  {
    menu();
    cursorOn(0);
    Play.press(Play.UP);
    cursorOn(5);
    Play.press(Play.DOWN);
    cursorOn(0);
    Play.press(Play.LSK);
    cursorOn(5);
    Play.press(Play.DOWN);
    cursorOn(0);
    assertEquals(1, Play.state());
  }

  @Test
  public void r2OptionsWrapAtTheirBoundsAndRowsWrap()
  {
    menu();
    open(2, 28);
    Play.press(Play.UP);
    assertEquals(2, option("optionRow"));
    waitColour("arrows on ENEMY MOVEMENT", true, BROWN, 30, 139, 31, 140);
    Play.press(Play.DOWN);
    assertEquals(0, option("optionRow"));
    int[] difficulty = new int[5];
    int[] keys = {Play.RIGHT, Play.RIGHT, Play.LEFT, Play.LEFT, Play.LEFT};
    for (int i = 0; i < keys.length; i++)
    {
      Play.press(keys[i]);
      difficulty[i] = option("difficultyLevel");
    }
    // from MEDIUM: HARD, past HARD to EASY, back to HARD, MEDIUM, EASY
    assertEquals("[2, 0, 2, 1, 0]", java.util.Arrays.toString(difficulty));
    Play.press(Play.RIGHT);
    Play.press(Play.DOWN, 2);
    int[] speed = new int[5];
    for (int i = 0; i < keys.length; i++)
    {
      Play.press(keys[i]);
      speed[i] = option("animDelayMs");
    }
    // from FAST (100 ms): Right slows to SLOW past FAST, MEDIUM; Left back to SLOW, past SLOW to FAST, MEDIUM
    assertEquals("[300, 200, 300, 100, 200]", java.util.Arrays.toString(speed));
    Play.press(Play.RIGHT);
    assertEquals(100, option("animDelayMs"));
    Play.press(Play.DOWN);
    assertEquals(0, option("optionRow"));
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    assertEquals(1, option("difficultyLevel"));
  }

  @Test
  public void r3SoundOffKeepsTheMenuMusicStopped()
  {
    menu();
    waitMusic(true);
    open(2, 28);
    waitMusic(false);
    assertEquals(0, option("optionRow"));
    Play.press(Play.DOWN);
    Play.press(Play.LEFT);
    Play.press(Play.UP);
    assertFalse(((Boolean) Play.get("soundEnabled")).booleanValue());
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    Play.pause(300);
    waitMusic(false);
    open(2, 28);
    Play.press(Play.DOWN);
    Play.press(Play.RIGHT);
    Play.press(Play.UP);
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    waitMusic(true);
  }

  /** The large font (titles such as the credits'): each letter is cut from its strip and the next one starts right after it. */
  @Test
  public void r4LargeFontLettersStandSideBySide() throws Exception
  {
    menu();
    Image img = Image.createImage(176, 208);
    SupportCommandTest.call("drawLargeText", new Class[] {String.class, int.class, int.class, Graphics.class},
        new Object[] {"AB", Integer.valueOf(10), Integer.valueOf(10), img.getGraphics()});
    int[] row = new int[176];
    img.getRGB(row, 0, 176, 0, 12, 176, 1);
    // A is 9 pixels wide and B 8 (steps of the font's offset table): 17 columns from x 10, no gap, no overlap.
    for (int x = 0; x < 176; x++)
      assertEquals("column " + x, x >= 10 && x < 27, (row[x] & 0xFFFFFF) == FONT);
  }
}
