import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J9: the player's turn on the battle map (24): moving, cycling soldier and slot, the command menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMoveTest
{
  private static final int[] KEY = {49, -6, 51, -7, 53, -1, -3, -4, -2, 35, 42, -5};
  private static final int[] FLAG = {0, 1, 2, 3, 4, 8, 9, 10, 11, 12, 13, 14};

  /** Presses a key, holds it until the game has taken its flag (or 1 s), then releases it. */
  static void key(int k)
  {
    int flag = -1;
    for (int i = 0; i < KEY.length; i++)
      if (KEY[i] == k)
        flag = FLAG[i];
    boolean[] pressed = (boolean[]) Play.get("keyPressed");
    Play.screen.keyPressed(k);
    long end = System.currentTimeMillis() + 1000;
    while (pressed[flag] && System.currentTimeMillis() < end)
      Play.pause(5);
    Play.screen.keyReleased(k);
    Play.pause(40);
  }

  static void keys(int k, int times)
  {
    for (int i = 0; i < times; i++)
      key(k);
  }

  /**
   * From the main menu to the battle map of mission 1 by keys, as the README's user does: NEW GAME, BRIEF,
   * briefing, pick four, start, equipment, 3. With stepCost, # on the main menu first (the menu's hidden
   * key that sets every soldier's step cost to 3 AP).
   */
  static void reachBattle(boolean stepCost, int[] equipKeys)
  {
    Play.start();
    if (stepCost)
      key(Play.POUND);
    int[] path = {Play.K5, Play.DOWN, Play.RIGHT, Play.RIGHT, Play.K5, Play.K5, Play.K5, Play.RIGHT, Play.K5,
        Play.RIGHT, Play.K5, Play.RIGHT, Play.K5, Play.STAR};
    for (int i = 0; i < path.length; i++)
      key(path[i]);
    Play.waitState(29, 3000);
    for (int i = 0; i < equipKeys.length; i++)
      key(equipKeys[i]);
    key(Play.K3);
    Play.waitState(24, 5000);
    Play.pause(100);
  }

  static Soldier soldier(int i)
  {
    return (Soldier) ((Vector) Play.get("soldiers2")).elementAt(i);
  }

  static Soldier selected()
  {
    return soldier(((Number) Play.get("selectedIndex3")).intValue());
  }

  static int num(String field)
  {
    return ((Number) Play.get(field)).intValue();
  }

  static void assertCameraOn(int x, int y)
  {
    Play.pause(50);
    assertEquals("camera x", x, num("cameraX2"));
    assertEquals("camera y", y, num("cameraY2"));
  }

  @BeforeClass
  public static void battle()
  {
    reachBattle(true, new int[0]);
  }

  @Test
  public void arrowsMoveOneTileForTheStepCostAndTheCommandMenuWorks()
  {
    Soldier s = selected();
    assertEquals(3, s.moveCost);
    int x = s.worldX, y = s.worldY, ap = s.actionPoints;
    // the step shows its frames (1, 2, 3) on the old tile before the soldier stands on the new one
    String frames = "";
    Play.screen.keyPressed(Play.UP);
    for (long end = System.currentTimeMillis() + 1000; s.worldY == y && System.currentTimeMillis() < end; )
    {
      String frame = "" + s.stepCount;
      if (frames.indexOf(frame) < 0)
        frames += frame;
    }
    Play.screen.keyReleased(Play.UP);
    Play.pause(100);
    assertTrue("step frames " + frames, frames.matches("012?3?4?"));
    assertEquals(x, s.worldX);
    assertEquals(y - 1, s.worldY);
    assertEquals(ap - 3, s.actionPoints);
    assertEquals(4, s.rotation);
    assertEquals(0, s.stepCount);
    assertEquals(1, s.phase);
    assertCameraOn(x, y - 1);

    key(Play.K3);
    assertEquals(1, s.selectedSlot);
    int index = num("selectedIndex3");
    key(Play.K1);
    assertEquals((index + 1) % 4, num("selectedIndex3"));
    Soldier next = selected();
    assertSame(next, Play.get("selectedSoldier"));
    assertCameraOn(next.worldX, next.worldY);
    keys(Play.K1, 3);
    assertSame(s, selected());

    // command menu (26): cursor starts on TRADE; PRONE is bottom right
    key(Play.LSK);
    assertEquals(26, Play.state());
    key(Play.DOWN);
    keys(Play.RIGHT, 2);
    key(Play.K5);
    assertEquals(24, Play.state());
    assertEquals(3, s.phase);
    ap = s.actionPoints;
    key(Play.UP);
    assertEquals(y - 2, s.worldY);
    assertEquals("a prone step costs three times the step cost", ap - 9, s.actionPoints);
    key(Play.LSK);
    key(Play.K5);
    assertEquals(24, Play.state());
    assertEquals(1, s.phase);

    key(Play.LSK);
    key(Play.LEFT);
    key(Play.K5);
    assertEquals("MINIMAP", 25, Play.state());
    key(Play.STAR);
    assertEquals(24, Play.state());
    key(Play.LSK);
    key(Play.UP);
    key(Play.K5);
    assertEquals("ATTRIBUTES", 50, Play.state());
    key(Play.K5);
    assertEquals(24, Play.state());
    key(Play.LSK);
    key(Play.DOWN);
    key(Play.LEFT);
    key(Play.K5);
    assertEquals("CLOSE MENU", 24, Play.state());
    assertEquals(1, s.phase);
    assertEquals(y - 2, s.worldY);
  }

  @Test
  public void wallsSoldiersAndLivingEnemiesBlockAndApIsNeverOverspent()
  {
    Soldier s = selected();
    Guard[] enemies = (Guard[]) Play.get("enemies");
    Guard e = enemies[0];
    s.setPosition(1, 12);
    soldier((num("selectedIndex3") + 1) % 4).setPosition(1, 11);
    e.worldX = 2;
    e.worldY = 12;
    s.actionPoints = 30;
    int[] blocked = {Play.LEFT, Play.UP, Play.RIGHT};
    for (int i = 0; i < blocked.length; i++)
    {
      key(blocked[i]);
      assertEquals("key " + blocked[i], 1, s.worldX);
      assertEquals("key " + blocked[i], 12, s.worldY);
      assertEquals("key " + blocked[i], 30, s.actionPoints);
    }
    e.startY2 = 0;
    key(Play.RIGHT);
    assertEquals("a dead enemy does not block", 2, s.worldX);

    s.actionPoints = 2;
    key(Play.DOWN);
    assertEquals(12, s.worldY);
    assertEquals(2, s.actionPoints);
    s.actionPoints = 3;
    key(Play.DOWN);
    assertEquals(13, s.worldY);
    assertEquals(0, s.actionPoints);

    s.phase = 3;
    s.actionPoints = 8;
    key(Play.DOWN);
    assertEquals("a prone step needs 9 AP", 13, s.worldY);
    assertEquals(8, s.actionPoints);
    s.actionPoints = 9;
    key(Play.DOWN);
    assertEquals(14, s.worldY);
    assertEquals(0, s.actionPoints);
    s.phase = 1;
  }
}
