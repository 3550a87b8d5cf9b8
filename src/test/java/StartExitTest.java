import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * With no key the logo gives way to the main menu after 7 s; from the in-game menu HELP and OPTIONS go back to
 * where they came from (the roster, the in-game menu) and lock the difficulty there; ESCAPE ends the MIDlet. The
 * three tests run in this order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest
{
  static final int WHITE = 0xFFFFFF, LOGO = 0x141414;

  static void go(int key, int state)
  {
    Play.press(key);
    Play.waitState(state, 3000);
  }

  @Test
  public void aJ1LogoGivesWayToTheMainMenuAfter7s()
  {
    long started = System.currentTimeMillis();
    Play.launch();
    StartMenuTest.waitColour("logo", true, LOGO, 88, 104, 89, 105);
    StartMenuTest.waitColour("white around the logo", true, WHITE, 4, 4, 5, 5);
    Play.waitState(1, 9000);
    assertTrue("logo shown 7 s", System.currentTimeMillis() - started >= 7000);
    StartMenuTest.waitColour("splash", true, StartMenuTest.BROWN, 88, 40, 89, 41);
    StartMenuTest.waitMusic(true);
  }

  @Test
  public void bHelpAndOptionsReturnToTheRosterAndTheInGameMenu()
  {
    assertEquals(1, Play.state());
    // OPTIONS from the roster's MENU go back to the roster
    go(Play.K5, 27);
    Play.press(Play.DOWN);
    Play.press(Play.RIGHT);
    go(Play.K5, 28);
    assertEquals(27, StartMenuTest.option("nextScreen"));
    go(Play.K5, 27);
    // BRIEF, pick four soldiers, equip, into battle, then the in-game menu
    Play.press(Play.RIGHT);
    go(Play.K5, 32);
    go(Play.K5, 20);
    Play.press(Play.K5);
    for (int i = 0; i < 3; i++)
    {
      Play.press(Play.RIGHT);
      Play.press(Play.K5);
    }
    go(Play.STAR, 29);
    go(Play.K3, 55);
    Play.waitState(24, 5000);
    go(Play.STAR, 52);
    // HELP goes back to the in-game menu
    Play.press(Play.DOWN, 3);
    go(Play.K5, 53);
    StartMenuTest.waitColour("control keys title", true, StartMenuTest.FONT, 0, 15, 176, 29);
    go(Play.K5, 52);
    // OPTIONS too, with the difficulty locked while a mission runs
    Play.press(Play.UP);
    go(Play.K5, 28);
    int difficulty = StartMenuTest.option("difficultyLevel");
    Play.press(Play.RIGHT);
    Play.press(Play.LEFT);
    Play.press(Play.LEFT);
    assertEquals(difficulty, StartMenuTest.option("difficultyLevel"));
    go(Play.K5, 52);
    // EXIT TO MAIN
    Play.press(Play.UP);
    go(Play.K5, 1);
  }

  @Test
  public void cJ18EscapeEndsTheMidlet()
  {
    assertEquals(1, Play.state());
    assertEquals(Play.game, MIDletBridge.getCurrentMIDlet());
    assertNotNull(MIDletBridge.getMIDletContext(Play.game));
    Play.press(Play.UP, 1 + ((Number) Play.get("menuIndex")).intValue());
    assertEquals(5, ((Number) Play.get("menuIndex")).intValue());
    Play.press(Play.K5);
    for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(Play.game) != null; i++)
      Play.pause(50);
    assertNull("the MIDlet's context is destroyed", MIDletBridge.getMIDletContext(Play.game));
    assertNotSame(Play.game, MIDletBridge.getCurrentMIDlet());
    assertTrue(StartMenuTest.music().getState() != Player.STARTED);
  }
}
