import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The briefing (32) of mission n scrolls its text within its bounds with Down/Up; 5 goes on to the squad pick
 * (20), for mission 12 straight to the equipment (29) with every survivor, and after mission 13's ending text to the
 * main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BriefingTest
{
  static int scrollY()
  {
    return RosterTest.num("scrollY");
  }

  /** Shows the briefing of mission n as the game does when a debrief or promotion ends (briefing cursor at the top). */
  static void briefing(int n)
  {
    Play.set("missionNumber", Integer.valueOf(n));
    Play.set("gameState", Integer.valueOf(32));
  }

  @Test
  public void j6BriefingScrollsWithinItsTextAndFiveGoesToTheSquadPick()
  {
    Play.toBriefing();
    assertEquals(1, RosterTest.num("missionNumber"));
    assertEquals(0, scrollY());
    Play.press(Play.UP);
    assertEquals("never above the first line", 0, scrollY());
    Play.press(Play.DOWN, 2);
    assertEquals(-24, scrollY());
    Play.press(Play.DOWN, 13);
    assertEquals("mission 1 stops at its last line", -166, scrollY());
    Play.press(Play.LSK);
    assertEquals(-154, scrollY());
    Play.press(Play.K5);
    Play.waitState(20, 2000);
    assertEquals("the next briefing opens at the top", 0, scrollY());
    assertEquals(4, RosterTest.num("squadSize"));
  }

  @Test
  public void k6SquadSizeAndMissionTwelvesPoolFollowTheSurvivors()
  {
    Soldier[] s = RosterTest.soldiers();
    for (int i = 0; i < 5; i++)
      s[i * 7 % 8].health = 0;
    briefing(12);
    Play.press(Play.K5);
    Play.waitState(29, 2000);
    assertEquals("more than four KIA: the survivors", 3, RosterTest.num("squadSize"));
    Vector pool = (Vector) Play.get("squad");
    assertEquals(3, pool.size());
    assertEquals(3, RosterTest.num("soldierCount"));
    for (int i = 0; i < 3; i++)
    {
      Soldier p = (Soldier) pool.elementAt(i);
      assertEquals(true, p.health > 0);
      assertEquals(1, p.inSquad);
    }
    assertEquals("mission 12 is loaded", 10, ((Guard[]) Play.get("enemies")).length);
  }

  @Test
  public void l6MissionThirteenIsTheEndingAndGoesBackToTheMainMenu()
  {
    briefing(13);
    Play.press(Play.DOWN, 2);
    assertEquals(-24, scrollY());
    Play.set("scrollY", Integer.valueOf(-180));
    Play.press(Play.DOWN, 2);
    assertEquals("mission 13 stops at THE END", -190, scrollY());
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    assertEquals(1, RosterTest.num("missionNumber"));
  }
}
