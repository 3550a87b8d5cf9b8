import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The enemy turn's rules: who fires, what a shot and a step cost, chasing, blocked tiles, morale and panic. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTurnRulesTest
{
  static void battle()
  {
    if (Play.screen == null)
      Play.toBattle();
    Play.waitTurn(30000);
  }

  static int index()
  {
    return ((Number) Play.get("currentUnitIndex")).intValue();
  }

  /** Tile steps along the longer axis, as the game measures attack distance. */
  static int distance(Guard g, Soldier s)
  {
    return Math.max(Math.abs(g.worldX - s.worldX), Math.abs(g.worldY - s.worldY));
  }

  /**
   * Mission 1, first turn (enemies have 25 AP). Guards 4 and 6 are down, so guards 5 and 7 each come
   * right after a downed one. Soldier 3 stands 4 tiles behind guards 0 and 2 (facing north) and
   * guard 5 (facing east); guard 7 faces the squad 8 tiles away (attack distance 10); patrolling
   * guard 8 sees soldier 1 13 tiles away; patrolling guard 11 stands in a corner between the wall
   * and two standing guards.
   */
  @Test
  public void enemiesFireChaseAndPatrolByTheRules()
  {
    battle();
    Guard[] enemies = (Guard[]) Play.get("enemies");
    Guard e0 = enemies[0], e7 = enemies[7], e8 = enemies[8], e11 = enemies[11];
    Soldier[] s = new Soldier[4];
    for (int i = 0; i < 4; i++)
      s[i] = EnemyTurnTest.soldier(i);
    enemies[4].health = 0;
    enemies[6].health = 0;
    s[3].worldX = 3;
    s[3].worldY = 8;
    s[0].health = 1;
    enemies[9].worldX = 26;
    enemies[9].worldY = 1;
    enemies[10].worldX = 27;
    enemies[10].worldY = 2;
    e11.worldX = 27;
    e11.worldY = 1;
    int leader = ((Number) Play.get("leaderId")).intValue();
    int ap7 = e7.actionPoints, ap8 = e8.actionPoints, x8 = e8.worldX, y8 = e8.worldY;
    assertEquals(25, ap7);
    assertEquals(13, distance(e8, s[1]));
    // The game's own Random, seeded so that guard 7's first shot hits (d10 above 5).
    long seed = 0;
    while (Math.abs(new Random(seed).nextInt()) % 10 + 1 <= 5)
      seed++;
    ((Random) Play.get("random")).setSeed(seed);

    Play.press(Play.RSK);
    int shots = 0, steps = 0, last = 24;
    int[] hp = new int[4];
    long end = System.currentTimeMillis() + 30000;
    while (!(EnemyTurnTest.whoseTurn() == 1 && Play.state() == 24))
    {
      assertTrue("enemy turn did not end", System.currentTimeMillis() < end);
      int st = Play.state();
      if (st == 56 && last != 56)
      {
        assertEquals("only guard 7 sees a soldier within its attack distance", 7, index());
        for (int i = 0; i < 4; i++)
          hp[i] = s[i].health;
      }
      if (st == 57 && last != 57)
      {
        assertEquals("a shot costs 12 AP, hit or miss", ap7 - 12 * ++shots, e7.actionPoints);
        Soldier t = (Soldier) Play.get("selectedSoldier");
        int before = hp[t == s[0] ? 0 : t == s[1] ? 1 : t == s[2] ? 2 : 3];
        String banner = (String) Play.get("hitText");
        if (banner.equals("MISS"))
          assertEquals("a miss does no damage", before, t.health);
        else
        {
          int damage = -Integer.parseInt(banner);
          assertTrue("mission 1 damage is 2..6", damage >= 2 && damage <= 6);
          assertEquals("a hit takes its damage", Math.max(0, before - damage), t.health);
        }
      }
      if (e8.worldX != x8 || e8.worldY != y8)
      {
        assertEquals("one tile per step", 1, Math.abs(e8.worldX - x8) + Math.abs(e8.worldY - y8));
        assertTrue("the chaser closes in", distance(e8, s[1]) < Math.max(Math.abs(x8 - s[1].worldX), Math.abs(y8 - s[1].worldY)));
        assertEquals("a step costs 4 AP", ap8 - 4 * ++steps, e8.actionPoints);
        x8 = e8.worldX;
        y8 = e8.worldY;
      }
      assertTrue("a boxed-in patrol enters no blocked tile", e11.worldX == 27 && e11.worldY == 1);
      last = st;
      Play.pause(5);
    }

    assertEquals("guard 7, right after a downed guard, fires while it has 12 AP", 2, shots);
    assertEquals("soldier 0 at 0 HP dies", 0, s[0].health);
    assertEquals(8, s[0].pose);
    assertEquals("no guard fires at a soldier behind it", 32, s[3].health);
    assertEquals("the chaser walks while it has 4 AP", 6, steps);
    assertEquals(7, distance(e8, s[1]));
    // The fallen soldier costs morale (10 for the leader, 5 otherwise); panic costs all AP.
    int penalty = s[0].portrait == leader ? 10 : 5;
    for (int i = 1; i < 4; i++)
    {
      assertEquals("morale falls for the loss", s[i].morale[0] - penalty, s[i].morale[1]);
      assertEquals("a panicking soldier has no AP", s[i].panicking ? 0 : 30, s[i].actionPoints);
    }
  }

  /** The end of the enemy turn (endEnemyTurn after the last enemy): two fallen soldiers cost 10 morale; at 20 or less a soldier may panic. */
  @Test
  public void lossesLowerMoraleAndPanicCostsActionPoints() throws Exception
  {
    battle();
    Guard[] enemies = (Guard[]) Play.get("enemies");
    int n = EnemyTurnTest.soldierCount();
    int leader = ((Number) Play.get("leaderId")).intValue();
    int penalty = 0, living = 0;
    for (int i = 0; i < n; i++)
    {
      Soldier o = EnemyTurnTest.soldier(i);
      if (o.health > 0 && o.portrait != leader && penalty < 10)
      {
        o.health = 0;
        o.pose = 8;
      }
      if (o.health <= 0)
        penalty += 5;
      else
        living++;
    }
    assertTrue(penalty >= 10 && living > 0);
    Method endEnemyTurn = GameScreen.class.getDeclaredMethod("endEnemyTurn");
    endEnemyTurn.setAccessible(true);
    int panics = 0;
    for (int round = 0; round < 40 && panics == 0; round++)
    {
      Play.set("currentUnitIndex", Integer.valueOf(enemies.length - 1));
      endEnemyTurn.invoke(Play.screen);
      assertEquals(0, index());
      for (int i = 0; i < enemies.length; i++)
        assertEquals(20, enemies[i].actionPoints);
      for (int i = 0; i < n; i++)
      {
        Soldier o = EnemyTurnTest.soldier(i);
        assertEquals("morale falls 5 per fallen soldier", Math.max(0, o.morale[0] - penalty), o.morale[1]);
        if (o.health <= 0)
          assertFalse("the fallen do not panic", o.panicking);
        else if (o.panicking)
        {
          assertEquals("a panicking soldier loses his AP", 0, o.actionPoints);
          panics++;
        }
        else
          assertEquals(30, o.actionPoints);
      }
    }
    if (panics == 0)
      fail("no soldier panicked in 40 rounds at morale " + EnemyTurnTest.soldier(n - 1).morale[1]);
  }

  /** A patrol's random step from the map's last column or row (open there, as a mission map may be) stays on the map. */
  @Test
  public void patrolStepsFromTheMapEdgeStayOnTheMap() throws Exception
  {
    battle();
    TileMap map = (TileMap) Play.get("map");
    int w = map.mapWidth, h = map.mapHeight;
    map.tiles[5][w - 1] = 1;
    map.tiles[h - 1][5] = 1;
    for (int n = 0; n < 40; n++)
    {
      assertTrue("no step off the right edge", ((Byte) MissionRulesTest.call("chooseFreeDirection", w - 1, 5)).byteValue() != 1);
      assertTrue("no step off the bottom edge", ((Byte) MissionRulesTest.call("chooseFreeDirection", 5, h - 1)).byteValue() != 2);
    }
  }
}
