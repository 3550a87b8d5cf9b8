import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** FOR MAJOR OR 2LT in the command menu (26): artillery (43 -> 45 -> 46), airstrike (44 -> 47 -> 48), once per mission, in mission 1. */
public class SupportCommandTest
{
  static Soldier soldier()
  {
    return BuildingBombTest.soldier();
  }

  /** Cycles (key 1) to a soldier who has not used a support command this mission. */
  static Soldier fresh()
  {
    for (int i = 0; i < 4 && soldier().commandUsed; i++)
      Play.press(Play.K1);
    assertFalse(soldier().commandUsed);
    return soldier();
  }

  /** Opens the command menu and moves its cursor from where it was left to cell n (0 TRADE, 2 FOR MAJOR OR 2LT, 3 CLOSE MENU). */
  static void menu(int n)
  {
    Play.press(Play.LSK);
    assertEquals(26, Play.state());
    int at = ((Number) Play.get("menuSelection")).intValue();
    Play.press(n / 3 > at / 3 ? Play.DOWN : Play.UP, Math.abs(n / 3 - at / 3));
    Play.press(n % 3 > at % 3 ? Play.RIGHT : Play.LEFT, Math.abs(n % 3 - at % 3));
    assertEquals(n, ((Number) Play.get("menuSelection")).intValue());
  }

  /** Font-coloured pixels that the command menu draws (its label), or that the label text alone would draw. */
  static int label(String text)
  {
    try
    {
      Image img = Image.createImage(176, 208);
      if (text == null)
        call("drawCommandMenu", new Class[] {Graphics.class}, new Object[] {img.getGraphics()});
      else
        call("drawSmallText", new Class[] {String.class, int.class, int.class, Graphics.class},
            new Object[] {text, new Integer(46), new Integer(118), img.getGraphics()});
      int[] px = new int[176 * 208];
      img.getRGB(px, 0, 176, 0, 0, 176, 208);
      int n = 0;
      for (int i = 0; i < px.length; i++)
        if (px[i] == 0xFFE6E6E6)
          n++;
      return n;
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  static void call(String name, Class[] types, Object[] args) throws Exception
  {
    Method m = GameScreen.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    m.invoke(Play.screen, args);
  }

  @Test
  public void secondLieutenantCallsArtilleryOnASectorOncePerMission()
  {
    BuildingBombTest.battle();
    Soldier s = fresh();
    assertTrue("a new squad has no officer", s.rank != 9 && s.rank != 12);
    menu(2);
    assertEquals(label("WRONG RANK"), label(null));
    assertNotEquals(label("FOR MAJOR OR 2LT"), label("WRONG RANK"));
    Play.press(Play.K5);
    assertEquals(26, Play.state());
    s.rank = 9;
    Guard guard = ((Guard[]) Play.get("enemies"))[7];
    assertEquals("mission 1 guard 7 stands in sector (0,3)", 4, guard.worldX);
    assertEquals(15, guard.worldY);
    int hp = guard.health;
    Vector squad = (Vector) Play.get("squad");
    int[] squadHp = new int[squad.size()];
    for (int i = 0; i < squadHp.length; i++)
      squadHp[i] = ((Soldier) squad.elementAt(i)).health;

    // * closes the sector map without firing and leaves the command unused
    assertEquals(label("FOR MAJOR OR 2LT"), label(null));
    Play.press(Play.K5);
    assertEquals(43, Play.state());
    Play.press(Play.STAR);
    assertEquals(24, Play.state());
    assertFalse(s.commandUsed);

    menu(2);
    Play.press(Play.K5);
    assertEquals(43, Play.state());
    Play.press(Play.DOWN, 3);
    Play.press(Play.K5);
    Play.waitState(45, 1000);
    Play.waitState(46, 5000);
    Play.waitState(24, 5000);
    assertTrue("the guard in the sector is hit", guard.health < hp);
    for (int i = 0; i < squadHp.length; i++)
      assertEquals("the squad, far from the sector, is not", squadHp[i], ((Soldier) squad.elementAt(i)).health);

    menu(2);
    assertEquals(label("COMMAND USED UP"), label(null));
    Play.press(Play.K5);
    assertEquals("once per mission", 26, Play.state());
    menu(3);
    Play.press(Play.K5);
    assertEquals(24, Play.state());
  }

  @Test
  public void majorCallsAnAirstrikeThatDestroysTheBuilding()
  {
    BuildingBombTest.battle();
    Soldier s = fresh();
    s.rank = 12;
    Settings b = BuildingBombTest.building(6);
    Guard guard = ((Guard[]) Play.get("enemies"))[10];
    assertTrue("mission 1 guard 10 stands beside building 6", b.x == 26 && b.y == 12 && guard.worldX == 25 && guard.worldY == 13);
    TileMap map = (TileMap) Play.get("map");
    // The placeholder map is all ground; a real map holds the building's own tiles here.
    for (int y = 12; y < 14; y++)
      for (int x = 26; x < 28; x++)
        map.tiles[y][x] = 40;
    int hp = guard.health;

    menu(2);
    Play.press(Play.K5);
    assertEquals(44, Play.state());
    // Up and Down cycle the buildings, wrapping at both ends.
    int n = ((Vector) Play.get("buildings")).size();
    int down = (5 - ((Number) Play.get("menuIndex")).intValue() + n) % n;
    Play.press(down <= n / 2 ? Play.DOWN : Play.UP, down <= n / 2 ? down : n - down);
    assertEquals(5, ((Number) Play.get("menuIndex")).intValue());
    Play.press(Play.K5);
    Play.waitState(47, 1000);
    assertEquals(40, map.tiles[12][26]);
    Play.waitState(48, 5000);
    Play.waitState(24, 5000);
    assertTrue("the building is destroyed", b.fuse <= 0);
    for (int y = 12; y < 14; y++)
      for (int x = 26; x < 28; x++)
        assertEquals("its footprint is rubble", 1, map.tiles[y][x]);
    assertTrue("the guard beside it is hit", guard.health < hp);
    assertTrue("used up for this mission", s.commandUsed);
  }

}
