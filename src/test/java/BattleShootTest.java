/*
 * Checks aiming and firing on the battle map: # steps the target through the enemies the selected
 * soldier can see, and 5 fires. shoot follows the shot and hit screens back to the map. The tests
 * run in name order on one battle and reuse BattleMoveTest's helpers. Each test sets the soldier's
 * tile, facing and AP and moves one guard before acting, and the kill in the second test carries
 * over to the third.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** # targets the enemies in sight, 5 shoots: shot (41), hit result (42), back to the map (24). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleShootTest
{
  @BeforeClass
  public static void battle()
  {
    Play.toBattle();
  }

  static Guard[] enemies()
  {
    return (Guard[]) Play.get("enemies");
  }

  /** 5 in targeting mode: the shot screen, the hit result, the map again; returns the banner shown. */
  static String shoot()
  {
    Play.press(Play.K5);
    Play.waitState(41, 1000);
    Play.waitState(42, 5000);
    // The banner is read while state 42 shows it, before the map returns.
    String banner = (String) Play.get("hitText");
    Play.waitState(24, 5000);
    return banner;
  }

  /** Presses # until enemy i is the target; fails if targeting ends first. */
  static void target(int i)
  {
    // Each # moves to a later enemy in sight or ends targeting; 14 presses bound the search, so an
    // enemy that is never offered fails the test instead of looping forever.
    for (int n = 0; n < 14; n++)
    {
      Play.press(Play.POUND);
      if (BattleMoveTest.num("targetingMode") == 1 && BattleMoveTest.num("enemyListIndex") == i)
        return;
    }
    throw new AssertionError("enemy " + i + " never targeted");
  }

  @Test
  public void a_poundTargetsAnEnemyInSightAndFiveShootsIt()
  {
    Soldier s = BattleMoveTest.selected();
    Play.press(Play.UP);
    // The slot holds item 1, the STG44 whose 12 AP cost the shot is checked against.
    assertEquals(1, s.inventory[s.selectedSlot]);
    Play.press(Play.POUND);
    assertEquals("targeting", 1, BattleMoveTest.num("targetingMode"));
    int i = BattleMoveTest.num("enemyListIndex");
    Guard e = enemies()[i];
    assertTrue(s.enemyInSight[i]);
    BattleMoveTest.assertCameraOn(e.worldX, e.worldY);
    Play.press(Play.POUND);
    int j = BattleMoveTest.num("enemyListIndex");
    assertTrue("# cycles on to a later enemy in sight or ends targeting", j > i && s.enemyInSight[j] || BattleMoveTest.num("targetingMode") == 0);
    target(i);

    int hp = e.health, ap = s.actionPoints;
    String banner = shoot();
    assertEquals("STG44 costs 12 AP", ap - 12, s.actionPoints);
    if (banner.equals("MISS"))
      assertEquals(hp, e.health);
    else
      assertEquals(banner, hp + Integer.parseInt(banner), e.health);
    assertEquals(0, BattleMoveTest.num("targetingMode"));
    BattleMoveTest.assertCameraOn(s.worldX, s.worldY);
  }

  @Test
  public void b_aKillShowsTheEnemyDyingGivesXpAndItIsNoLongerATarget()
  {
    Soldier s = BattleMoveTest.selected();
    // The soldier stands at (5,22) facing up, with enemy 7 two tiles ahead at (5,20) and 1 health,
    // so any hit kills.
    s.setPosition(5, 22);
    s.rotation = 4;
    Guard e = enemies()[7];
    e.worldX = 5;
    e.worldY = 20;
    e.health = 1;
    int xp = s.experience;
    // Up to 10 shots, with AP refilled to 30 before each so the 12 AP shot is always allowed.
    for (int n = 0; n < 10 && e.health > 0; n++)
    {
      s.actionPoints = 30;
      target(7);
      if (!shoot().equals("MISS"))
      {
        assertEquals(8, e.pose);
      }
    }
    assertEquals(0, e.health);
    assertEquals(8, e.pose);
    assertEquals("a kill gives 2 XP", xp + 2, s.experience);
    // The dead enemy stays marked in sight, yet the loop below checks that # never selects it.
    assertTrue(s.enemyInSight[7]);
    for (int n = 0; n < 14; n++)
    {
      Play.press(Play.POUND);
      assertFalse("a dead enemy is no target", BattleMoveTest.num("targetingMode") == 1 && BattleMoveTest.num("enemyListIndex") == 7);
    }
  }

  @Test
  public void c_sightNeedsAClearLineInFrontWithinVisionAndAShotItsAp()
  {
    // Ends any targeting left over from the previous test.
    while (BattleMoveTest.num("targetingMode") == 1)
      Play.press(Play.POUND);
    Soldier s = BattleMoveTest.selected();
    s.setPosition(5, 22);
    s.rotation = 4;
    Guard e = enemies()[6];
    e.worldX = 5;
    e.worldY = 18;
    e.health = 6;
    Play.frames();
    assertTrue("clear line", s.enemyInSight[6]);
    byte[][] tiles = ((TileMap) Play.get("map")).tiles;
    // tiles is indexed [y][x], so this puts tile 36 on (5,20), between soldier and enemy;
    // CampaignTest's walkable treats tiles from 36 up as not walkable.
    tiles[20][5] = 36;
    Play.frames();
    assertFalse("a wall tile between", s.enemyInSight[6]);
    tiles[20][5] = 1;
    // Rotation 2 turns the soldier so the enemy is behind it.
    s.rotation = 2;
    Play.frames();
    assertFalse("behind the soldier", s.enemyInSight[6]);
    s.rotation = 4;
    // With range r from visionRange[1], row 22 - r is the farthest row seen; for example, r = 6
    // keeps row 16 in sight and puts row 15 out.
    e.worldY = (byte) (22 - s.visionRange[1] - 1);
    Play.frames();
    assertFalse("beyond vision", s.enemyInSight[6]);
    e.worldY = (byte) (22 - s.visionRange[1]);
    Play.frames();
    assertTrue("at the edge of vision", s.enemyInSight[6]);

    target(6);
    s.actionPoints = 11;
    Play.press(Play.K5);
    // The pause gives the game time to start a shot if it allowed one, so state 24 afterwards
    // means the shot was refused.
    Play.pause(200);
    assertEquals("no shot below the weapon's 12 AP", 24, Play.state());
    assertEquals(11, s.actionPoints);
    assertEquals(6, e.health);
  }
}
