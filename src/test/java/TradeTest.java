import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** TRADE: command menu (26) -> choose an adjacent squad mate (35) -> exchange between the two soldiers (36), in mission 1. */
public class TradeTest
{
  @Test
  public void tradeWithAnAdjacentMateKeepsEveryItem()
  {
    BuildingBombTest.battle();
    Soldier s = BuildingBombTest.soldier();
    Vector squad = (Vector) Play.get("squad");
    Soldier mate = null;
    for (int i = 0; i < squad.size() && mate == null; i++)
    {
      Soldier o = (Soldier) squad.elementAt(i);
      if (o != s && Math.abs(o.worldX - s.worldX) <= 1 && Math.abs(o.worldY - s.worldY) <= 1)
        mate = o;
    }
    assertTrue("the squad starts side by side", mate != null);
    SupportCommandTest.menu(0);
    Play.press(Play.K5);
    assertEquals(35, Play.state());
    // the soldier's own tile is no choice
    cursorTo(0, 0);
    Play.press(Play.K5);
    assertEquals(35, Play.state());
    cursorTo(mate.worldX - s.worldX, mate.worldY - s.worldY);
    Play.press(Play.K5);
    assertEquals(36, Play.state());

    byte[] all = Play.pooled(s.inventory, mate.inventory);
    // A storage list left scrolled (the scroll is shared) does not move the mate's three items out of their rows.
    Play.set("scrollOffset", Integer.valueOf(2));
    Play.press(Play.LEFT);
    Play.press(Play.UP, 2);
    Play.press(Play.RIGHT);
    int[] px = BuildingBombTest.draw("paintInventory");
    for (int row = 0; row < 3; row++)
      assertTrue("count in row " + row, BuildingBombTest.text(px, 100, (row << 5) + 76) > 0);
    // both carry three items: the mate's first item swaps with the soldier's last slot
    byte last = s.inventory[2];
    byte theirs = mate.inventory[0];
    Play.press(Play.K5);
    assertEquals(theirs, s.inventory[2]);
    assertEquals(last, mate.inventory[0]);
    assertArrayEquals("nothing lost or made", all, Play.pooled(s.inventory, mate.inventory));
    // the soldier's first item swaps with the mate's last slot
    Play.press(Play.LEFT);
    byte first = s.inventory[0];
    theirs = mate.inventory[2];
    Play.press(Play.K5);
    assertEquals(first, mate.inventory[2]);
    assertEquals(theirs, s.inventory[0]);
    assertArrayEquals(all, Play.pooled(s.inventory, mate.inventory));
    Play.press(Play.POUND);
    assertEquals(24, Play.state());
  }

  /** Moves the red box (one tile around the soldier) to offset (dx, dy). */
  static void cursorTo(int dx, int dy)
  {
    int x = ((Number) Play.get("cursorDx")).intValue();
    int y = ((Number) Play.get("cursorDy")).intValue();
    Play.press(dx > x ? Play.RIGHT : Play.LEFT, Math.abs(dx - x));
    Play.press(dy > y ? Play.DOWN : Play.UP, Math.abs(dy - y));
  }
}
