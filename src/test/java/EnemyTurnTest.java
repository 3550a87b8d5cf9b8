import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The right soft key ends the player's turn, the enemies act, and the player's turn comes back. */
public class EnemyTurnTest
{
  static int whoseTurn()
  {
    return ((Number) Play.get("whoseTurn")).intValue();
  }

  static Soldier soldier(int i)
  {
    return (Soldier) ((Vector) Play.get("squad")).elementAt(i);
  }

  static int soldierCount()
  {
    return ((Vector) Play.get("squad")).size();
  }

  @Test
  public void rightSoftKeyPlaysTheEnemyTurnAndGivesTheTurnBack()
  {
    Play.toBattle();
    assertEquals(1, whoseTurn());
    Guard[] enemies = (Guard[]) Play.get("enemies");
    int[] x = new int[enemies.length], y = new int[enemies.length];
    for (int i = 0; i < enemies.length; i++)
    {
      x[i] = enemies[i].worldX;
      y[i] = enemies[i].worldY;
    }
    int ap7 = enemies[7].actionPoints;

    Play.press(Play.RSK);
    boolean[] seen = new boolean[64];
    int shots7 = 0, last = 24;
    long end = System.currentTimeMillis() + 30000;
    while (!(whoseTurn() == 1 && Play.state() == 24))
    {
      assertTrue("enemy turn did not end", System.currentTimeMillis() < end);
      int s = Play.state();
      seen[s] = true;
      if (s == 57 && last != 57 && ((Number) Play.get("currentUnitIndex")).intValue() == 7)
        assertEquals("each shot costs 12 AP", ap7 - 12 * ++shots7, enemies[7].actionPoints);
      last = s;
      Play.pause(5);
    }

    // Mission 1 from the start: guard 7 sees the squad within its attack distance and fires,
    // patrolling guard 8 sees it farther away and chases, guards 4 and 11 see no one and patrol.
    assertTrue("an enemy fires (56 -> 57)", seen[56] && seen[57]);
    assertTrue("guard 7 fires while it has 12 AP", shots7 == ap7 / 12);
    assertTrue("a patrolling enemy walks (58)", seen[58]);
    assertTrue("an enemy chases (59)", seen[59]);
    assertTrue("the chaser came closer", Math.abs(enemies[8].worldX - 6) < Math.abs(x[8] - 6));
    for (int i = 0; i < enemies.length; i++)
    {
      if (enemies[i].mode == 1)
        assertTrue("a standing enemy stays", enemies[i].worldX == x[i] && enemies[i].worldY == y[i]);
      assertEquals("enemy AP reset", 20, enemies[i].actionPoints);
    }
    for (int i = 0; i < soldierCount(); i++)
      assertEquals("soldier AP reset", 30, soldier(i).actionPoints);
    assertEquals(0, ((Number) Play.get("currentUnitIndex")).intValue());
  }
}
