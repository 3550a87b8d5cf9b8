/*
 * Holds the helpers the other battle tests call to read the squad, the selected soldier, numeric
 * game fields and the camera tile, and checks the player's turn in mission 1's battle. The battle
 * is started once, with # pressed on the main menu so each step costs 3 AP. Both tests press keys
 * and read soldier fields. The first test's final position and pose stay with the soldier; the
 * second test places the units itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's turn on the battle map (24): moving, cycling soldier and slot, the command menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMoveTest
{
  static Soldier soldier(int i)
  {
    // The squad vector is indexed by the same number that selectedSoldierIndex holds.
    return (Soldier) ((Vector) Play.get("squad")).elementAt(i);
  }

  static Soldier selected()
  {
    return soldier(((Number) Play.get("selectedSoldierIndex")).intValue());
  }

  static int num(String field)
  {
    return ((Number) Play.get(field)).intValue();
  }

  static void assertCameraOn(int x, int y)
  {
    // Frames run first so the camera has followed the latest move before its tile is read.
    Play.frames();
    assertEquals("camera x", x, num("cameraTileX"));
    assertEquals("camera y", y, num("cameraTileY"));
  }

  /** Mission 1's battle, with # on the main menu first (its hidden key that sets every soldier's step cost to 3 AP). */
  @BeforeClass
  public static void battle()
  {
    Play.start();
    Play.press(Play.POUND);
    Play.toBattle();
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
    // The busy loop samples stepCount while UP is held. It records each value once, in the order
    // first seen, until the soldier reaches the new row or a second passes.
    for (long end = System.currentTimeMillis() + 1000; s.worldY == y && System.currentTimeMillis() < end; )
    {
      String frame = "" + s.stepCount;
      if (frames.indexOf(frame) < 0)
        frames += frame;
    }
    Play.screen.keyReleased(Play.UP);
    Play.pause(100);
    // The pattern needs 0 and then 1, and allows 2, 3 and 4 only in that order, for example
    // "0123"; sampling may miss a short frame.
    assertTrue("step frames " + frames, frames.matches("012?3?4?"));
    assertEquals(x, s.worldX);
    assertEquals(y - 1, s.worldY);
    assertEquals(ap - 3, s.actionPoints);
    // After UP the soldier faces up, which is rotation 4.
    assertEquals(4, s.rotation);
    assertEquals(0, s.stepCount);
    assertEquals(1, s.pose);
    assertCameraOn(x, y - 1);

    Play.press(Play.K3);
    assertEquals(1, s.selectedSlot);
    int index = num("selectedSoldierIndex");
    Play.press(Play.K1);
    // K1 moves the selection to the next of the four squad members and wraps around; three more
    // presses bring the selection back to s.
    assertEquals((index + 1) % 4, num("selectedSoldierIndex"));
    Soldier next = selected();
    // The selectedSoldier field must be the same object as the squad entry the index names.
    assertSame(next, Play.get("selectedSoldier"));
    assertCameraOn(next.worldX, next.worldY);
    Play.press(Play.K1, 3);
    assertSame(s, selected());

    // command menu (26): cursor starts on TRADE; PRONE is bottom right
    Play.press(Play.LSK);
    assertEquals(26, Play.state());
    Play.press(Play.DOWN);
    // From TRADE, down and then right twice reaches PRONE.
    Play.press(Play.RIGHT, 2);
    Play.press(Play.K5);
    assertEquals(24, Play.state());
    assertEquals(3, s.pose);
    ap = s.actionPoints;
    Play.press(Play.UP);
    assertEquals(y - 2, s.worldY);
    // The prone step costs 3 × 3 = 9.
    assertEquals("a prone step costs three times the step cost", ap - 9, s.actionPoints);
    Play.press(Play.LSK);
    Play.press(Play.K5);
    assertEquals(24, Play.state());
    assertEquals(1, s.pose);

    Play.press(Play.LSK);
    Play.press(Play.LEFT);
    Play.press(Play.K5);
    assertEquals("MINIMAP", 25, Play.state());
    Play.press(Play.STAR);
    assertEquals(24, Play.state());
    Play.press(Play.LSK);
    Play.press(Play.UP);
    Play.press(Play.K5);
    assertEquals("ATTRIBUTES", 50, Play.state());
    Play.press(Play.K5);
    assertEquals(24, Play.state());
    Play.press(Play.LSK);
    Play.press(Play.DOWN);
    Play.press(Play.LEFT);
    Play.press(Play.K5);
    // Closing the menu leaves the pose and position as they were.
    assertEquals("CLOSE MENU", 24, Play.state());
    assertEquals(1, s.pose);
    assertEquals(y - 2, s.worldY);
  }

  @Test
  public void wallsSoldiersAndLivingEnemiesBlockAndApIsNeverOverspent()
  {
    Soldier s = selected();
    Guard[] enemies = (Guard[]) Play.get("enemies");
    Guard e = enemies[0];
    s.setPosition(1, 12);
    // The mate stands above and enemy 0 to the right, and the loop checks that none of the three
    // keys moves the soldier.
    soldier((num("selectedSoldierIndex") + 1) % 4).setPosition(1, 11);
    e.worldX = 2;
    e.worldY = 12;
    s.actionPoints = 30;
    int[] blocked = {Play.LEFT, Play.UP, Play.RIGHT};
    for (int i = 0; i < blocked.length; i++)
    {
      Play.press(blocked[i]);
      assertEquals("key " + blocked[i], 1, s.worldX);
      assertEquals("key " + blocked[i], 12, s.worldY);
      // A refused step costs no AP.
      assertEquals("key " + blocked[i], 30, s.actionPoints);
    }
    e.health = 0;
    Play.press(Play.RIGHT);
    assertEquals("a dead enemy does not block", 2, s.worldX);

    // With 2 AP, below the step cost of 3, the step is refused; with exactly 3 it goes and leaves
    // 0, so AP never goes below zero.
    s.actionPoints = 2;
    Play.press(Play.DOWN);
    assertEquals(12, s.worldY);
    assertEquals(2, s.actionPoints);
    s.actionPoints = 3;
    Play.press(Play.DOWN);
    assertEquals(13, s.worldY);
    assertEquals(0, s.actionPoints);

    // Prone, a step costs 9: with 8 AP it fails, and with 9 it spends them all.
    s.pose = 3;
    s.actionPoints = 8;
    Play.press(Play.DOWN);
    assertEquals("a prone step needs 9 AP", 13, s.worldY);
    assertEquals(8, s.actionPoints);
    s.actionPoints = 9;
    Play.press(Play.DOWN);
    assertEquals(14, s.worldY);
    assertEquals(0, s.actionPoints);
    // The soldier stands again for whatever runs next.
    s.pose = 1;
  }
}
