import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/** The rules at a mission's end: each mission's victory rule, a wiped-out squad, game over, promotion points. */
public class MissionRulesTest
{
  static Object call(String name, int... args) throws Exception
  {
    Class[] types = new Class[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++)
    {
      types[i] = int.class;
      values[i] = Integer.valueOf(args[i]);
    }
    Method m = GameScreen.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(Play.screen, values);
  }

  private static Soldier[] roster()
  {
    return (Soldier[]) Play.get("soldiers");
  }

  private static Vector squad()
  {
    return (Vector) Play.get("squad");
  }

  /** A fresh roster (as NEW GAME makes it), soldiers first..first+n-1 picked, mission m begun. */
  private static void mission(int m, int first, int n) throws Exception
  {
    Play.start();
    // First off the screen the last test left, onto a state that draws nothing: the squad pick (20), for one,
    // sets soldierCount to 0 on every frame, and a frame running after loadMission would leave the squad uncounted.
    Play.set("gameState", Integer.valueOf(99));
    Play.frames();
    call("initSoldiers");
    squad().removeAllElements();
    for (int i = first; i < first + n; i++)
    {
      roster()[i].inSquad = 1;
      squad().addElement(roster()[i]);
    }
    Play.set("missionNumber", Integer.valueOf(m));
    call("loadMission", m);
  }

  private static int victories() throws Exception
  {
    return ((Integer) call("evaluateMission")).intValue();
  }

  @Test
  public void eachMissionHasItsOwnVictoryRule() throws Exception
  {
    for (int m = 1; m <= 11; m++)
    {
      mission(m, 0, 4);
      assertEquals("mission " + m, 0, victories());
      Vector buildings = (Vector) Play.get("buildings");
      Guard[] guards = (Guard[]) Play.get("enemies");
      byte[][] evac = (byte[][]) Play.get("evacCells");
      if (m == 2)
      {
        // Every guard but the colonel (guard 4) down: not yet; the colonel down: won.
        for (int i = 0; i < guards.length; i++)
          guards[i].health = (byte) (i == 4 ? 12 : 0);
        assertEquals(0, victories());
        guards[4].health = 0;
      }
      else if (m == 3 || m == 11)
      {
        // Three on the evacuation cells and one short: not yet; he falls: the rest made it.
        for (int i = 0; i < 4; i++)
          ((Soldier) squad().elementAt(i)).setPosition(evac[i][0], evac[i][1]);
        ((Soldier) squad().elementAt(3)).worldY--;
        assertEquals("mission " + m, 0, victories());
        ((Soldier) squad().elementAt(3)).health = 0;
      }
      else
      {
        // Every building blown up but one marked one: not yet; that one too: won.
        Settings marked = null;
        for (int i = 0; i < buildings.size(); i++)
        {
          Settings b = (Settings) buildings.elementAt(i);
          b.fuse = 0;
          if (b.objective)
            marked = b;
        }
        marked.fuse = 2;
        assertEquals("mission " + m, 0, victories());
        marked.fuse = 0;
      }
      assertEquals("mission " + m, 1, victories());
      // Each later round counts on: only the first shows the victory line.
      assertEquals("mission " + m, 2, victories());
    }
    // Mission 12, loaded after a finished mission 12 (turn 13, strikes on), counts its turns anew.
    Play.set("turnCount", Integer.valueOf(13));
    Play.set("strikesStarted", Boolean.TRUE);
    mission(12, 0, 8);
    assertEquals(0, ((Number) Play.get("turnCount")).intValue());
    assertEquals(Boolean.FALSE, Play.get("strikesStarted"));
    Play.set("turnCount", Integer.valueOf(11));
    assertEquals(0, victories());
    Play.set("turnCount", Integer.valueOf(12));
    assertEquals(1, victories());
  }

  @Test
  public void aSquadWipedOutOnTheEvacuationRuleGoesToTheDebrief() throws Exception
  {
    // Mission 3: the dead count as in position, so a wiped-out squad meets the rule; the round must
    // still end, in the debrief, with no one left to speak the victory line.
    mission(3, 4, 4);
    for (int i = 0; i < 4; i++)
      ((Soldier) squad().elementAt(i)).health = 0;
    Guard[] guards = (Guard[]) Play.get("enemies");
    Play.set("currentUnitIndex", Integer.valueOf(guards.length - 1));
    Thread round = new Thread()
    {
      public void run()
      {
        try
        {
          call("endEnemyTurn");
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    };
    round.setDaemon(true);
    round.start();
    round.join(3000);
    assertFalse("the last enemy's turn never ends", round.isAlive());
    assertEquals(33, Play.state());
    assertEquals(4, ((Number) Play.get("killedInAction")).intValue());
    // Others of the eight live: no XP, the same mission's briefing again.
    Play.press(Play.K5);
    Play.waitState(32, 2000);
    assertEquals(3, ((Number) Play.get("missionNumber")).intValue());
  }

  @Test
  public void reliefArrivingWhenTheLastStrikeKilledEveryoneEndsTheGame() throws Exception
  {
    // Mission 12's last turn ended (state 61, the relief) after its last strike killed all eight.
    mission(12, 0, 8);
    Play.set("turnCount", Integer.valueOf(13));
    for (int i = 0; i < 8; i++)
      roster()[i].health = 0;
    Play.set("gameState", Integer.valueOf(61));
    Play.waitState(33, 20000);
    Play.press(Play.K5);
    Play.waitState(1, 2000);
  }

  @Test
  public void gameOverReturnsToTheMainMenuAndANewGameStartsAfresh() throws Exception
  {
    mission(7, 0, 4);
    Soldier[] roster = roster();
    // A campaign's wear: a promoted soldier, XP on the way to the next rank; then all eight fall.
    roster[0].rank = 3;
    roster[0].experience = 25;
    roster[0].experienceNeeded = 40;
    for (int i = 0; i < 8; i++)
      roster[i].health = 0;
    call("countCasualties");
    Play.waitState(33, 1000);
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    assertEquals(1, ((Number) Play.get("missionNumber")).intValue());
    assertEquals(0, squad().size());
    // NEW GAME: fresh soldiers, and the squad screen takes the player's picks.
    Play.press(Play.K5);
    Play.waitState(27, 2000);
    assertEquals(1, roster[0].rank);
    assertEquals(0, roster[0].experience);
    assertEquals(20, roster[0].experienceNeeded);
    assertEquals(32, roster[0].health);
    int column = ((Number) Play.get("menuRow")).intValue();
    Play.press(Play.DOWN, column == 0 ? 1 : 2);
    Play.press(Play.RIGHT, 2);
    Play.press(Play.K5);
    Play.waitState(32, 2000);
    Play.press(Play.K5);
    Play.waitState(20, 2000);
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    assertEquals(1, squad().size());
    assertTrue(squad().elementAt(0) == roster[4]);
  }

  @Test
  public void promotionsSpendTenPointsOnFourStatsAndRaiseMaxHp() throws Exception
  {
    mission(1, 0, 4);
    Soldier a = roster()[0], b = roster()[1], c = roster()[2];
    a.tactics[0] = 78;
    int lead = a.leadership[0], hp = a.maxHealth;
    // Fifteen kills, one of four killed in action: 60 XP, 20 to each survivor, who all reach the 20 needed;
    // c is a COL, the top rank.
    Play.set("enemiesKilled", Integer.valueOf(15));
    c.rank = 12;
    roster()[3].health = 0;
    call("countCasualties");
    Play.waitState(33, 1000);
    Play.press(Play.K5);
    Play.waitState(54, 2000);
    assertEquals(2, a.rank);
    assertEquals(30, a.experienceNeeded);
    assertEquals(0, a.experience);
    while (((Number) Play.get("selectedStat")).intValue() != 0)
      Play.press(Play.DOWN);
    // 5 is refused while points are left; a refund goes no lower than what the soldier had.
    Play.press(Play.K5);
    Play.press(Play.LEFT);
    assertEquals(54, Play.state());
    assertEquals(10, ((Number) Play.get("statPointsRemaining")).intValue());
    assertEquals(lead, a.leadership[1]);
    Play.press(Play.RIGHT);
    Play.press(Play.LEFT);
    assertEquals(10, ((Number) Play.get("statPointsRemaining")).intValue());
    // Two points a step; tactics stops at 80 and takes no points past it.
    Play.press(Play.DOWN);
    Play.press(Play.RIGHT, 2);
    assertEquals(80, a.tactics[1]);
    assertEquals(8, ((Number) Play.get("statPointsRemaining")).intValue());
    Play.press(Play.UP);
    Play.press(Play.RIGHT, 5);
    assertEquals(lead + 8, a.leadership[1]);
    assertEquals(0, ((Number) Play.get("statPointsRemaining")).intValue());
    Play.press(Play.K5);
    // Committed; max HP up by 1 to 5, healed to it; the next soldier has his ten points.
    assertEquals(lead + 8, a.leadership[0]);
    assertEquals(80, a.tactics[0]);
    assertTrue(a.maxHealth > hp && a.maxHealth <= hp + 5);
    assertEquals(a.maxHealth, a.health);
    assertEquals(54, Play.state());
    assertEquals(10, ((Number) Play.get("statPointsRemaining")).intValue());
    assertEquals(2, b.rank);
    Play.press(Play.RIGHT, 5);
    Play.press(Play.K5);
    assertEquals(54, Play.state());
    assertEquals("a COL stays at the top rank", 12, c.rank);
    Play.press(Play.RIGHT, 5);
    Play.press(Play.K5);
    Play.waitState(32, 2000);
    assertEquals(2, ((Number) Play.get("missionNumber")).intValue());
  }

  @Test
  public void theHighestRankLeads() throws Exception
  {
    mission(1, 0, 4);
    roster()[2].rank = 12;
    call("chooseLeader");
    assertEquals("a COL leads", roster()[2].portrait, ((Number) Play.get("leaderId")).intValue());
  }

  @Test
  public void enemyStrikesLandOnTheMapBesideItsEdge() throws Exception
  {
    mission(12, 0, 8);
    TileMap map = (TileMap) Play.get("map");
    int w = map.mapWidth, h = map.mapHeight;
    for (int i = 0; i < 8; i++)
      roster()[i].setPosition(w - 2, h - 2);
    for (int n = 0; n < 40; n++)
    {
      int[] t = (int[]) call("pickStrikeTarget");
      assertTrue(t[0] + "," + t[1], t[0] >= w - 4 && t[0] < w && t[1] >= h - 4 && t[1] < h);
    }
  }

  @Test
  public void theMinimapFogCoversTheMapAndNothingBeyondIt() throws Exception
  {
    // Mission 4's map is 44 tiles wide: 3-pixel tiles, drawn from x 22 to 154.
    mission(4, 0, 4);
    Soldier s = roster()[0].vocation != 5 ? roster()[0] : roster()[1];
    Play.set("selectedSoldier", s);
    int[] px = BuildingBombTest.draw("paintTacticalMap");
    int inside = 0, beyond = 0;
    for (int y = 0; y < 190; y++)
      for (int x = 0; x < 176; x++)
        if (px[y * 176 + x] == 0xFF000000)
        {
          if (x < 154)
            inside++;
          else
            beyond++;
        }
    assertTrue("fog on the map", inside > 0);
    assertEquals("fog beyond the map", 0, beyond);
  }
}
