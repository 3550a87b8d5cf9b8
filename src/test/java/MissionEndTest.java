import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** A mission won, the victory line, the squad back on the evacuation cells, the debrief, promotions, next briefing. */
public class MissionEndTest
{
  /** Ends the turn with the right soft key and waits for the enemy turn to hand play back (or for state s). */
  private static void endTurn(int s)
  {
    Play.press(Play.RSK);
    if (s == 24)
      Play.waitTurn(10000);
    else
      Play.waitState(s, 10000);
  }

  @Test
  public void missionOneIsWonDebriefedAndItsSurvivorsPromoted()
  {
    // NEW GAME, BRIEF, squad of the first four, no change of kit, start.
    Play.toBattle();
    assertEquals(1, CampaignTest.intField("missionNumber"));

    // What a long fight would leave, set as the game itself sets it: the four marked buildings blown up
    // (level 0), every guard shot (no hit points left) and two of the squad killed in action.
    Vector buildings = (Vector) Play.get("buildings");
    for (int i = 0; i < buildings.size(); i++)
    {
      Settings b = (Settings) buildings.elementAt(i);
      if (b.objective)
        b.fuse = 0;
    }
    Guard[] guards = (Guard[]) Play.get("enemies");
    for (int i = 0; i < guards.length; i++)
      guards[i].health = 0;
    Vector squad = (Vector) Play.get("squad");
    Soldier bruce = (Soldier) squad.elementAt(0), duff = (Soldier) squad.elementAt(1);
    ((Soldier) squad.elementAt(2)).health = 0;
    ((Soldier) squad.elementAt(3)).health = 0;
    int bruceHp = bruce.maxHealth, bruceLead = bruce.leadership[0];

    // The turn ends, the rule is met: the victory line, then play goes on.
    endTurn(51);
    Play.waitState(24, 5000);
    // The selected soldier steps off his evacuation cell: no debrief yet; he steps back: debrief.
    Soldier selected = (Soldier) Play.get("selectedSoldier");
    int x = selected.worldX, y = selected.worldY;
    Play.press(Play.UP);
    Play.pause(300);
    assertEquals(y - 1, selected.worldY);
    endTurn(24);
    Play.press(Play.DOWN);
    Play.pause(300);
    assertEquals(x, selected.worldX);
    assertEquals(y, selected.worldY);
    endTurn(33);
    assertEquals(4, CampaignTest.intField("buildingsDestroyed"));
    assertEquals(12, CampaignTest.intField("enemiesKilled"));
    assertEquals(2, CampaignTest.intField("killedInAction"));

    // 12 kills give 48 XP, 24 to each survivor: both reach the 20 needed and are promoted.
    Play.press(Play.K5);
    Play.waitState(54, 2000);
    assertEquals(2, CampaignTest.intField("missionNumber"));
    assertEquals(10, CampaignTest.intField("statPointsRemaining"));
    assertEquals(2, bruce.rank);
    assertEquals(0, bruce.experience);
    assertEquals(30, bruce.experienceNeeded);
    Play.press(Play.RIGHT, 5);
    assertEquals(0, CampaignTest.intField("statPointsRemaining"));
    Play.press(Play.K5);
    Play.waitState(54, 2000);
    assertEquals(bruceLead + 10, bruce.leadership[0]);
    assertTrue(bruce.maxHealth > bruceHp && bruce.maxHealth <= bruceHp + 5);
    assertEquals(bruce.maxHealth, bruce.health);
    assertEquals(10, CampaignTest.intField("statPointsRemaining"));
    Play.press(Play.RIGHT, 5);
    Play.press(Play.K5);
    // The next mission's briefing, then its squad pick.
    Play.waitState(32, 2000);
    assertEquals(2, duff.rank);
    Play.press(Play.K5);
    Play.waitState(20, 2000);
    assertEquals(2, CampaignTest.intField("missionNumber"));
  }
}
