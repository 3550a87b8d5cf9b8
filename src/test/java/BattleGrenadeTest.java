/*
 * Drives the battle screen with key presses and shared game fields to check the grenade throw, the
 * bandage and cover against an enemy shot. The three tests run in name order on one battle set up
 * once, so each later test inherits the earlier tests' changes to the selected soldier, the
 * enemies and the map. throwAtCursor waits through the throw's game states in turn. Each test
 * places units, sets action points or seeds the game's Random directly, presses keys, then
 * compares health, inventory, action points and the camera tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 5 with a grenade (37 -> 38 -> 39 -> 40 -> 24) or with a BANDAGE; cover on the enemy's shot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleGrenadeTest
{
  /**
   * Item codes as they appear in a soldier's inventory slots.
   */
  private static final int MILLS = 7, BANDAGE = 9;

  @BeforeClass
  public static void battle()
  {
    // equipment screen: give slot 2's DYNAMITE back to storage and take a BANDAGE in its place
    Play.toBattle(Play.LEFT, Play.DOWN, Play.K5, Play.RIGHT, Play.UP, Play.K5);
  }

  /** 5 on the target cursor: throw (38), explosion (39, some 3 s), damage (40, some 2.5 s), map (24). */
  static void throwAtCursor()
  {
    Play.press(Play.K5);
    Play.waitState(38, 1000);
    // The pause checks that state 38 still shows after 300 ms, so the throw is animated rather
    // than skipped.
    Play.pause(300);
    assertEquals("the throw is shown frame by frame (some 0.9 s)", 38, Play.state());
    // Each bound is well above the animation's length, so a slow machine does not fail the wait.
    Play.waitState(39, 5000);
    Play.waitState(40, 10000);
    Play.waitState(24, 10000);
  }

  @Test
  public void a_fiveWithABandageHealsAndWithAGrenadeThrowsWithinRange()
  {
    Soldier s = BattleMoveTest.selected();
    assertEquals(BANDAGE, s.inventory[1]);
    s.health = 10;
    // A stat of 19 is in the 100 percent band; the game's Random seeded so that the roll (5..10) is 10.
    s.firstAid[1] = 19;
    long seed = 0;
    // The loop reproduces the game's roll on a fresh Random: the first seed whose first nextInt,
    // taken as absolute value mod 6 plus 5, equals 10 makes the shared Random's next roll 10 once
    // it takes that seed.
    while (Math.abs(new Random(seed).nextInt()) % 6 + 5 != 10)
      seed++;
    ((Random) Play.get("random")).setSeed(seed);
    // K3 moves the selection to slot 1, where the BANDAGE sits.
    Play.press(Play.K3);
    Play.press(Play.K5);
    assertEquals(24, Play.state());
    assertEquals("the bandage is used up", 0, s.inventory[1]);
    assertEquals("BANDAGE costs 5 AP", 20, s.actionPoints);
    // From 10 health, the bounds accept a heal of 5 to 10.
    assertTrue("healed " + s.health, s.health >= 15 && s.health <= 20);

    Play.press(Play.UP);
    int x = s.worldX, y = s.worldY;
    Play.press(Play.K3);
    assertEquals(MILLS, s.inventory[2]);
    Play.press(Play.K5);
    assertEquals("target cursor", 37, Play.state());
    assertEquals("MILLS GRENADE costs 8 AP", 12, s.actionPoints);
    // Eight presses leave the camera only six tiles up, so the cursor stops at that distance.
    Play.press(Play.UP, 8);
    BattleMoveTest.assertCameraOn(x, y - 6);
    Guard e = ((Guard[]) Play.get("enemies"))[7];
    // Enemy 7 must lie within one tile of the cursor, inside the 3x3 blast, for the damage check
    // after the throw.
    assertTrue(Math.abs(e.worldX - x) <= 1 && Math.abs(e.worldY - (y - 6)) <= 1);
    int hp = e.health;
    throwAtCursor();
    assertEquals("the grenade is used up", 0, s.inventory[2]);
    assertTrue("the enemy beside the blast is hurt", e.health < hp);
    // Once the throw ends, the camera is back on the thrower's tile.
    BattleMoveTest.assertCameraOn(x, y);
  }

  @Test
  public void b_theBlastHurtsTheThreeByThreeAreaHalfOffCentreAndNoCorpse()
  {
    Soldier s = BattleMoveTest.selected();
    Soldier mate = BattleMoveTest.soldier((BattleMoveTest.num("selectedSoldierIndex") + 1) % 4);
    Guard[] enemies = (Guard[]) Play.get("enemies");
    s.setPosition(10, 20);
    s.rotation = 4;
    s.actionPoints = 30;
    s.inventory[2] = MILLS;
    s.selectedSlot = 2;
    // prone: the throw's own frames run from 3
    s.pose = 3;
    // centre (10,15): enemy 0 on it, mate and enemy 1 beside it, enemy 2 just outside; enemy 3 a corpse far off
    mate.setPosition(11, 16);
    int mateHp = mate.health;
    // Rows are enemies 0 to 3: (10,15) the centre, (9,14) a diagonal neighbour, (10,13) two tiles
    // up and so outside, (20,3) far away.
    int[][] at = {{10, 15}, {9, 14}, {10, 13}, {20, 3}};
    for (int i = 0; i < at.length; i++)
    {
      enemies[i].worldX = (byte) at[i][0];
      enemies[i].worldY = (byte) at[i][1];
      enemies[i].health = 40;
    }
    enemies[3].health = 0;
    // Running frames lets the game act on the zero health, so the corpse already shows pose 8
    // before the throw.
    Play.frames();
    assertEquals(8, enemies[3].pose);
    int xp = s.experience;
    Play.press(Play.K5);
    assertEquals(37, Play.state());
    // Five presses up from row 20 put the cursor on the centre (10,15).
    Play.press(Play.UP, 5);
    throwAtCursor();
    int centre = 40 - enemies[0].health, beside = 40 - enemies[1].health;
    assertTrue("centre " + centre, centre >= 10 && centre <= 15);
    // A neighbour takes about half of the centre's damage: 5 to 7 against 10 to 15.
    assertTrue("beside " + beside, beside >= 5 && beside <= 7);
    assertTrue("mate " + (mateHp - mate.health), mateHp - mate.health >= 5 && mateHp - mate.health <= 7);
    assertEquals("outside", 40, enemies[2].health);
    assertEquals("the corpse stays dead", 8, enemies[3].pose);
    // With 40 health and at most 15 damage, nobody dies, so the thrower's experience stays the
    // same.
    assertEquals("no XP without a kill", xp, s.experience);
  }

  @Test
  public void c_coverHalvesTheEnemysShot()
  {
    Soldier s = BattleMoveTest.selected();
    s.setPosition(10, 20);
    s.pose = 1;
    ((TileMap) Play.get("map")).tiles[20][10] = 8;
    // a bunker guard (mode 3) in mission 11 rolls 6..10, so 3..5 in cover
    Guard e = ((Guard[]) Play.get("enemies"))[2];
    byte mode = e.mode;
    e.mode = 3;
    Play.set("missionNumber", Integer.valueOf(11));
    Play.set("currentEnemy", e);
    try
    {
      // Up to 20 shots are forced, because a miss leaves no damage to check.
      for (int n = 0; n < 20; n++)
      {
        s.health = 30;
        // Setting the action frame and state 56 starts the enemy's shot directly, without waiting
        // for an enemy turn.
        Play.set("actionFrame", Byte.valueOf((byte) 2));
        Play.set("gameState", Integer.valueOf(56));
        Play.waitState(57, 1000);
        String banner = (String) Play.get("hitText");
        Play.waitState(24, 10000);
        if (!banner.equals("MISS"))
        {
          int lost = 30 - s.health;
          // The banner shows the loss as a negative number; for example, 30 health down to 26
          // shows "-4".
          assertEquals(banner, -lost, Integer.parseInt(banner));
          assertTrue("halved in cover: " + lost, lost >= 3 && lost <= 5);
          return;
        }
      }
      throw new AssertionError("20 misses");
    }
    finally
    {
      // The finally block restores guard 2's mode and mission 1 even when an assertion fails, so
      // later tests see them.
      e.mode = mode;
      Play.set("missionNumber", Integer.valueOf(1));
    }
  }
}
