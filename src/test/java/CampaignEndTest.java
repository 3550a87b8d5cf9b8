import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mission 12's last turn brings the relief and its debrief; mission 13 is the ending, then the main menu. */
public class CampaignEndTest
{
  @Test
  public void missionTwelveIsRelievedThenTheEndingLeadsToTheMainMenu()
  {
    CampaignTest.missionTwelve();
    // Twelve turns on, as the game counts them: ending this turn brings the relief.
    Play.set("turnCount", Integer.valueOf(12));
    StringBuffer seen = new StringBuffer();
    Play.press(Play.RSK);
    CampaignTest.follow(61, 5000, seen);
    CampaignTest.follow(51, 20000, seen);
    CampaignTest.follow(33, 10000, seen);
    assertEquals(13, CampaignTest.intField("turnCount"));
    assertEquals(0, CampaignTest.intField("killedInAction"));
    // The debrief: ten kills share 40 XP among eight survivors, too little to promote; the ending follows.
    Play.press(Play.K5);
    Play.waitState(32, 3000);
    assertEquals(13, CampaignTest.intField("missionNumber"));
    Play.press(Play.K5);
    Play.waitState(1, 2000);
    assertEquals(1, CampaignTest.intField("missionNumber"));
  }
}
