import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** Every mission loads onto its shipped map; mission 12 counts down, is struck and relieved; 13 is the ending. */
public class CampaignTest
{
  static int intField(String name)
  {
    return ((Number) Play.get(name)).intValue();
  }

  private static void loadMission(int n) throws Exception
  {
    Method m = GameScreen.class.getDeclaredMethod("loadMission", int.class);
    m.setAccessible(true);
    m.invoke(Play.screen, Integer.valueOf(n));
  }

  private static boolean walkable(TileMap map, int x, int y)
  {
    return x >= 0 && y >= 0 && x < map.mapWidth && y < map.mapHeight && map.tiles[y][x] < 36;
  }

  @Test
  public void everyMissionLoadsItsMapGuardsBuildingsAndCells() throws Exception
  {
    Play.start();
    Soldier[] roster = (Soldier[]) Play.get("soldiers");
    Vector squad = (Vector) Play.get("squad");
    for (int n = 1; n <= 12; n++)
    {
      String m = "mission " + n;
      // The squad as the game picks it: four on the squad screen, every survivor (all eight) for mission 12.
      squad.removeAllElements();
      for (int i = 0; i < (n == 12 ? 8 : 4); i++)
        squad.addElement(roster[i]);
      loadMission(n);
      TileMap map = (TileMap) Play.get("map");
      assertTrue(m, map.mapWidth > 2 && map.mapHeight > 2);
      assertEquals(m, map.mapWidth, intField("mapWidth"));
      assertEquals(m, map.mapHeight, intField("mapHeight"));
      Guard[] guards = (Guard[]) Play.get("enemies");
      for (int i = 0; i < guards.length; i++)
      {
        Guard g = guards[i];
        assertEquals(m, i, g.id);
        assertTrue(m + " guard " + i, walkable(map, g.worldX, g.worldY));
        assertTrue(m + " guard " + i, g.facing >= 1 && g.facing <= 4 && g.mode >= 1 && g.mode <= 3 && g.health > 0);
      }
      Vector buildings = (Vector) Play.get("buildings");
      assertTrue(m, buildings.size() > 0);
      for (int i = 0; i < buildings.size(); i++)
      {
        Settings b = (Settings) buildings.elementAt(i);
        assertEquals(m, i + 1, b.id);
        assertTrue(m + " building " + b.id, b.x >= 0 && b.y >= 0 && b.width > 0 && b.height > 0
            && b.x + b.width <= map.mapWidth && b.y + b.height <= map.mapHeight && b.fuse > 0);
      }
      assertEquals(m, squad.size(), intField("soldierCount"));
      for (int i = 0; i < squad.size(); i++)
      {
        Soldier s = (Soldier) squad.elementAt(i);
        assertTrue(m + " start " + i, walkable(map, s.worldX, s.worldY));
        assertEquals(m, guards.length, s.enemyInSight.length);
        for (int j = 0; j < i; j++)
          assertTrue(m, s.worldX != ((Soldier) squad.elementAt(j)).worldX || s.worldY != ((Soldier) squad.elementAt(j)).worldY);
      }
      byte[][] evac = (byte[][]) Play.get("evacCells");
      for (int i = 0; i < evac.length; i++)
        assertTrue(m + " evac " + i, n == 12 ? evac[i][0] == -1 && evac[i][1] == -1 : walkable(map, evac[i][0], evac[i][1]));
    }
    squad.removeAllElements();
  }

  /** Waits for state s, noting each state met on the way in seen (for the failure message). */
  static void follow(int s, long ms, StringBuffer seen)
  {
    long end = System.currentTimeMillis() + ms;
    int last = -1;
    while (true)
    {
      int now = Play.state();
      if (now != last)
        seen.append(' ').append(now);
      last = now;
      if (now == s)
        return;
      assertTrue("states" + seen, System.currentTimeMillis() < end);
      Play.pause(10);
    }
  }

  /** From the main menu by keys into mission 12's battle, with its guards shot so enemy turns end at once. */
  static void missionTwelve()
  {
    Play.start();
    // Mission 12 comes after mission 11's debrief; the main menu's * reaches only 11, so the number is set.
    Play.set("missionNumber", Integer.valueOf(12));
    // No squad pick: every survivor goes, straight to the kit.
    Play.toEquipment();
    assertEquals(8, intField("soldierCount"));
    Play.press(Play.K3);
    Play.waitState(24, 10000);
    assertEquals(0, intField("turnCount"));
    // The guards are shot (no hit points left) so each enemy turn is over at once.
    Guard[] guards = (Guard[]) Play.get("enemies");
    for (int i = 0; i < guards.length; i++)
      guards[i].health = 0;
  }

  @Test
  public void missionTwelveCountsDownAndTheEnemyStrikes()
  {
    missionTwelve();
    // Two turns count down; the third brings the first enemy strike, then play goes on.
    StringBuffer seen = new StringBuffer();
    for (int turn = 1; turn <= 2; turn++)
    {
      Play.press(Play.RSK);
      follow(24, 5000, seen);
      // The enemies' turn passes on the map: the next end turn counts only once it is over.
      Play.waitTurn(5000);
      assertEquals(turn, intField("turnCount"));
    }
    Play.press(Play.RSK);
    // Bounds well past each animation (the strike's some 2.5 s) for a slow machine.
    follow(60, 5000, seen);
    follow(39, 15000, seen);
    follow(40, 10000, seen);
    follow(24, 10000, seen);
    assertEquals(3, intField("turnCount"));
    assertEquals(Boolean.TRUE, Play.get("strikesStarted"));
  }
}
