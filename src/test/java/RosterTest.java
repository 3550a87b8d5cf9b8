import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NEW GAME opens the roster (27); Left/Right choose the shown soldier's class with its bonus preview, CYCLE,
 * MENU (options and back) and BRIEF, which adds the class bonuses once and opens the briefing (32).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RosterTest
{
  static final int BLUE = 0x0000FF;

  static Soldier[] soldiers()
  {
    return (Soldier[]) Play.get("soldiers");
  }

  static int num(String field)
  {
    return ((Number) Play.get(field)).intValue();
  }

  /** Waits up to 2 s until the pixel (x, y) has (seen) or lacks (!seen) the colour rgb. */
  static void waitColour(String what, boolean seen, int rgb, int x, int y)
  {
    StartMenuTest.waitColour(what, seen, rgb, x, y, x + 1, y + 1);
  }

  /** {leadership, tactics, small arms, first aid, vision, exposure} of a soldier. */
  static int[] stats(Soldier s)
  {
    return new int[] {s.leadership[0], s.tactics[0], s.smallArms[0], s.firstAid[0], s.visionRange[0], s.searchCost[0]};
  }

  /** What BRIEF must make of stats once: the class bonus on the four stats, vision/exposure scaled by tactics band. */
  static int[] briefed(int[] before, int vocation)
  {
    int[] b = GameScreen.classBonuses[vocation];
    int tactics = before[1] + b[1];
    int band = tactics < 20 ? 0 : tactics < 40 ? 1 : tactics < 60 ? 2 : 3;
    return new int[] {before[0] + b[0], tactics, before[2] + b[2], before[3] + b[3],
        before[4] * (110 + 10 * band) / 100, before[5] * (90 - 10 * band) / 100};
  }

  static void assertBriefedOnce(int[][] before)
  {
    for (int i = 0; i < 8; i++)
    {
      Soldier s = soldiers()[i];
      assertEquals("soldier " + i + " as " + GameScreen.classNames[s.vocation],
          java.util.Arrays.toString(briefed(before[i], s.vocation)), java.util.Arrays.toString(stats(s)));
    }
  }

  @Test
  public void j5NewGameRosterClassCycleMenuAndBriefOpenTheBriefing()
  {
    Play.start();
    Play.press(Play.K5);
    Play.waitState(27, 2000);
    assertEquals(0, num("rosterIndex"));
    assertEquals("EDWARD BRUCE", soldiers()[0].firstName + " " + soldiers()[0].lastName);
    // Right: PIONEER, whose preview is 10 blue pixels after SMALL ARMS and none after TACTICS
    Play.press(Play.RIGHT);
    assertEquals(1, soldiers()[0].vocation);
    waitColour("PIONEER small arms preview", true, BLUE, 128 + (soldiers()[0].smallArms[0] >> 1) + 9, 0x5c);
    waitColour("PIONEER tactics preview", false, BLUE, 128 + (soldiers()[0].tactics[0] >> 1) + 1, 0x50);
    // Down to CYCLE: the next soldier
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    assertEquals(1, num("rosterIndex"));
    // MENU: the options, and 5 comes back to the roster
    Play.press(Play.RIGHT);
    Play.press(Play.K5);
    Play.waitState(28, 2000);
    Play.press(Play.K5);
    Play.waitState(27, 2000);
    // BRIEF
    int[][] before = new int[8][];
    for (int i = 0; i < 8; i++)
      before[i] = stats(soldiers()[i]);
    Play.press(Play.RIGHT);
    Play.press(Play.K5);
    Play.waitState(32, 2000);
    assertEquals(1, num("missionNumber"));
    assertBriefedOnce(before);
  }

  @Test
  public void k5ArrowsStepFromTheShownSoldiersOwnClass()
  {
    // back to the main menu the way the game does after the ending text (mission 13)
    Play.set("missionNumber", Integer.valueOf(13));
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    Play.press(Play.K5);
    Play.waitState(27, 2000);
    Play.press(Play.UP);
    assertEquals("class row", 0, num("menuRow"));
    int r = num("rosterIndex");
    Soldier s = soldiers()[r];
    Play.press(Play.RIGHT, 2);
    int mine = s.vocation;
    // CYCLE to the next soldier, whose class is another one
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    Soldier next = soldiers()[(r + 1) % 8];
    assertEquals(next, soldiers()[num("rosterIndex")]);
    Play.press(Play.UP);
    int his = next.vocation;
    Play.press(Play.RIGHT);
    assertEquals("Right after " + GameScreen.classNames[his], (his + 1) % 6, next.vocation);
    Play.press(Play.LEFT, 2);
    assertEquals("Left twice", (his + 5) % 6, next.vocation);
    assertEquals("the other soldier keeps his class", mine, s.vocation);
  }

  @Test
  public void l5ANewCampaignGetsItsBonusesOnceAndVisionFromTheStart()
  {
    // the roster of a second campaign: BRIEF adds each class bonus once, and vision and exposure are
    // scaled from the soldier's starting 10 and 20, not from the last campaign's scaled values
    Play.waitState(27, 2000);
    int[][] before = new int[8][];
    for (int i = 0; i < 8; i++)
    {
      before[i] = stats(soldiers()[i]);
      before[i][4] = 10;
      before[i][5] = 20;
    }
    Play.press(Play.DOWN);
    Play.press(Play.RIGHT, 2);
    Play.press(Play.K5);
    Play.waitState(32, 2000);
    assertBriefedOnce(before);
  }
}
