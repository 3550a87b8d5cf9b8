import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The squad pick (20) shows the 8 portraits with a red ring on the cursor soldier; arrows move the ring, 5 picks
 * or unpicks a living soldier up to the squad size, and * with a full squad loads the mission and opens the equipment
 * (29).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SquadSelectionTest
{
  static final int RED = 0xFF0000;

  static Vector squad()
  {
    return (Vector) Play.get("squad");
  }

  /** The ring is on portrait i (4 columns 42 px apart, 2 rows 30 px apart) and on no other. */
  static void ringOn(int i)
  {
    assertEquals(i, RosterTest.num("cursorIndex"));
    for (int k = 0; k < 8; k++)
      RosterTest.waitColour("ring on portrait " + k, k == i, RED, 9 + k % 4 * 42, 24 + k / 4 * 30);
  }

  /** From the main menu: NEW GAME, BRIEF, 5 to the squad pick. */
  static void toSquadPick()
  {
    Play.toBriefing();
    Play.press(Play.K5);
    Play.waitState(20, 2000);
  }

  @Test
  public void j7ArrowsMoveTheRingFivePicksAndStarLoadsTheMission()
  {
    toSquadPick();
    ringOn(0);
    Play.press(Play.K5);
    Play.press(Play.RIGHT);
    ringOn(1);
    Play.press(Play.K5);
    Play.press(Play.DOWN);
    ringOn(5);
    Play.press(Play.K5);
    Play.press(Play.LEFT, 2);
    ringOn(7);
    Play.press(Play.K5);
    Play.press(Play.UP);
    ringOn(3);
    Soldier[] s = RosterTest.soldiers();
    assertEquals(4, squad().size());
    int[] order = {0, 1, 5, 7};
    for (int i = 0; i < 4; i++)
      assertEquals(s[order[i]], squad().elementAt(i));
    Play.press(Play.STAR);
    Play.waitState(29, 2000);
    assertEquals(4, RosterTest.num("soldierCount"));
    assertEquals("mission 1's guards", 12, ((Guard[]) Play.get("enemies")).length);
    int[][] start = {{5, 23}, {6, 23}, {5, 24}, {6, 24}};
    for (int i = 0; i < 4; i++)
    {
      Soldier p = (Soldier) squad().elementAt(i);
      assertEquals("pick " + i + " x", start[i][0], p.worldX);
      assertEquals("pick " + i + " y", start[i][1], p.worldY);
    }
  }

  @Test
  public void k7OnlyLivingSoldiersUpToTheSquadSizeAndStarWaitsForAFullSquad()
  {
    // after a mission, as the debrief leaves it: squad disbanded, soldier 2 killed in action
    Soldier[] s = RosterTest.soldiers();
    squad().removeAllElements();
    for (int i = 0; i < 8; i++)
      s[i].inSquad = 0;
    s[2].health = 0;
    BriefingTest.briefing(2);
    Play.press(Play.K5);
    Play.waitState(20, 2000);
    Play.press(Play.RIGHT, 2);
    Play.press(Play.K5);
    assertEquals("KIA not picked", 0, squad().size());
    assertEquals(0, s[2].inSquad);
    Play.press(Play.RIGHT);
    Play.press(Play.K5);
    Play.press(Play.STAR);
    assertEquals("one of four: * does not start", 20, Play.state());
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    Play.press(Play.LEFT);
    Play.press(Play.K5);
    assertEquals(3, squad().size());
    assertEquals(1, s[6].inSquad);
    Play.press(Play.K5);
    assertEquals("5 again unpicks", 2, squad().size());
    assertEquals(0, s[6].inSquad);
    Play.press(Play.K5);
    Play.press(Play.LEFT);
    Play.press(Play.K5);
    assertEquals(4, squad().size());
    Play.press(Play.LEFT);
    Play.press(Play.K5);
    assertEquals("a full squad takes no fifth", 4, squad().size());
    assertEquals(0, s[4].inSquad);
    Play.press(Play.STAR);
    Play.waitState(29, 2000);
    assertEquals("mission 2's guards", 12, ((Guard[]) Play.get("enemies")).length);
  }
}
