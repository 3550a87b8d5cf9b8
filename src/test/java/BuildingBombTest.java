import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A building's menu (30/31), search and exchange (34), dynamite and its countdown (62 -> 48), in mission 1. */
public class BuildingBombTest
{
  /** Mission 1's buildings 1, 2 and 3 (id, x, y, x extent, y extent as its loader places them). */
  private static final int[][] B = {{1, 16, 16, 2, 1}, {2, 11, 12, 2, 1}, {3, 19, 11, 2, 1}};

  /** The battle of mission 1 with the first four soldiers, reached by keys the first time; then the player's turn. */
  static synchronized void battle()
  {
    if (Play.screen == null)
      Play.toBattle();
    else
      playerTurn();
  }

  /** The soldier the battle screen has selected (it reads squad at selectedSoldierIndex every frame). */
  static Soldier soldier()
  {
    return (Soldier) ((Vector) Play.get("squad")).elementAt(((Number) Play.get("selectedSoldierIndex")).intValue());
  }

  static Settings building(int id)
  {
    return (Settings) ((Vector) Play.get("buildings")).elementAt(id - 1);
  }

  /** Puts the selected soldier on the tile left of building b, then walks it right into the building. */
  static Soldier walkInto(int[] b)
  {
    Soldier s = soldier();
    s.setPosition(b[1] - 1, b[2]);
    Play.frames();
    Play.press(Play.RIGHT);
    return s;
  }

  /** Paints one of GameScreen's own screen methods into a 176x208 image and returns its pixels. */
  static int[] draw(String method)
  {
    try
    {
      Image img = Image.createImage(176, 208);
      Method m = GameScreen.class.getDeclaredMethod(method, Graphics.class);
      m.setAccessible(true);
      m.invoke(Play.screen, img.getGraphics());
      int[] rgb = new int[176 * 208];
      img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
      return rgb;
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  @Test
  public void walkingIntoABuildingOpensItsMenuAndSearchingOpensTheExchange()
  {
    battle();
    Settings b = building(2);
    Soldier s = soldier();
    boolean dynamite = count(s.inventory, 11) > 0;
    walkInto(B[1]);
    assertEquals("the bomb menu if the soldier carries dynamite", dynamite ? 30 : 31, Play.state());
    assertEquals(dynamite ? "*-SEARCH       #-BOMB       5-EXIT" : "*-SEARCH                    5-EXIT", Play.get("menuText"));
    // too few action points: the menu says so and stays
    s.actionPoints = s.searchCost[0] - 1;
    Play.press(Play.STAR);
    assertEquals(dynamite ? 30 : 31, Play.state());
    assertEquals("NOT ENOUGH ACTION PTS     5-EXIT", Play.get("menuText"));
    assertEquals(s.searchCost[0] - 1, s.actionPoints);
    s.actionPoints = 30;
    int ap = s.actionPoints;
    Play.press(Play.STAR);
    assertEquals("search opens the exchange", 34, Play.state());
    assertEquals("searching costs the soldier's search AP", ap - s.searchCost[0], s.actionPoints);
    byte[] before = Play.pooled(s.inventory, b.items);
    byte[] inside = (byte[]) b.items.clone();
    int free = 0;
    while (free < 2 && s.inventory[free] != 0)
      free++;
    byte given = s.inventory[free];
    Play.press(Play.UP, 2);
    Play.press(Play.RIGHT);
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    assertEquals("the soldier took the building's second item into a free (or the last) slot", inside[1], s.inventory[free]);
    assertEquals(given, b.items[1]);
    assertArrayEquals("nothing lost or made", before, Play.pooled(s.inventory, b.items));
    Play.press(Play.POUND);
    assertEquals(24, Play.state());
  }

  @Test
  public void itemsMoveBetweenSoldierAndBuildingWithoutLossOrDuplication()
  {
    battle();
    Settings b = building(3);
    Soldier s = walkInto(B[2]);
    assertTrue(Play.state() == 30 || Play.state() == 31);
    // A user who scrolled the storage list before the mission left it scrolled.
    Play.set("scrollOffset", new Integer(1));
    s.actionPoints = Math.max(s.actionPoints, s.searchCost[0]);
    Play.press(Play.STAR);
    assertEquals(34, Play.state());
    Play.press(Play.UP, 2);
    Play.press(Play.RIGHT);
    int[] px = draw("paintBuildingScreen");
    // The building's one item, in row 1, has its count "1" drawn beside it, not a row higher.
    assertTrue(b.items[0] == 0 && b.items[1] != 0 && b.items[2] == 0);
    assertTrue("count in row 1", text(px, 100, 108) > 0);
    assertEquals("no count in row 0", 0, text(px, 100, 76));
    byte[] start = Play.pooled(s.inventory, b.items);
    // soldier's full slots: building row 1 swaps with the soldier's last slot
    Play.press(Play.DOWN);
    Play.press(Play.K5);
    assertArrayEquals(start, Play.pooled(s.inventory, b.items));
    // soldier's slot 0 into the building's first free slot, and back into the soldier's free slot
    Play.press(Play.LEFT);
    Play.press(Play.UP);
    byte gun = s.inventory[0];
    Play.press(Play.K5);
    assertEquals(0, s.inventory[0]);
    assertEquals(gun, b.items[0]);
    assertArrayEquals(start, Play.pooled(s.inventory, b.items));
    Play.press(Play.RIGHT);
    Play.press(Play.K5);
    assertEquals(gun, s.inventory[0]);
    assertEquals(0, b.items[0]);
    assertArrayEquals(start, Play.pooled(s.inventory, b.items));
    // an empty building slot and an empty soldier slot change nothing
    Play.press(Play.K5);
    assertArrayEquals(start, Play.pooled(s.inventory, b.items));
    Play.press(Play.POUND);
    assertEquals(24, Play.state());
  }

  @Test
  public void plantedBombCountsDownOncePerTurnThenDestroysTheBuilding()
  {
    battle();
    Settings b = building(1);
    TileMap map = (TileMap) Play.get("map");
    // The placeholder map is all ground; a real map holds the building's own tiles here.
    map.tiles[16][16] = 40;
    map.tiles[16][17] = 40;
    for (int i = 0; i < 4 && count(soldier().inventory, 11) == 0; i++)
      Play.press(Play.K1);
    Soldier s = walkInto(B[0]);
    int dynamite = count(s.inventory, 11);
    assertEquals(30, Play.state());
    // planting needs 20 action points
    s.actionPoints = 19;
    Play.press(Play.POUND);
    assertEquals("NOT ENOUGH ACTION PTS     5-EXIT", Play.get("menuText"));
    assertFalse(b.bombPlanted);
    assertEquals(dynamite, count(s.inventory, 11));
    s.actionPoints = 30;
    int ap = s.actionPoints;
    Play.press(Play.POUND);
    assertTrue("bomb planted", b.bombPlanted);
    assertEquals(ap - 20, s.actionPoints);
    assertEquals("the dynamite is used up", dynamite - 1, count(s.inventory, 11));
    Play.press(Play.K5);
    assertEquals(24, Play.state());
    assertEquals(3, b.fuse);

    // The guards are down (hit points 0, as the game leaves them when shot), so enemy turns pass at once.
    Guard[] guards = (Guard[]) Play.get("enemies");
    for (int i = 0; i < guards.length; i++)
      guards[i].health = 0;
    Play.press(Play.RSK);
    Play.waitState(62, 3000);
    assertEquals("2 TURNS LEFT", 2, b.fuse);
    // end turn pressed again while the countdown shows, held into the enemy turn
    Play.screen.keyPressed(Play.RSK);
    Play.waitState(24, 5000);
    Play.pause(200);
    Play.screen.keyReleased(Play.RSK);
    playerTurn();
    assertEquals("one tick for one turn, however often end turn is pressed", 2, b.fuse);
    Play.press(Play.RSK);
    Play.waitState(62, 3000);
    Play.pause(400);
    assertEquals("1 TURNS LEFT stays on screen", 62, Play.state());
    playerTurn();
    assertEquals(1, b.fuse);
    assertEquals("still standing", 40, map.tiles[16][16]);
    int hp = s.health;
    Play.press(Play.RSK);
    Play.waitState(62, 3000);
    assertEquals(0, b.fuse);
    Play.waitState(48, 5000);
    Play.frames();
    assertTrue("the soldier beside the blast is hurt", hp == 0 || s.health < hp);
    assertEquals("footprint is rubble", 1, map.tiles[16][16]);
    assertEquals(1, map.tiles[16][17]);
    for (int i = 0; i < 100 && Play.state() == 48; i++)
      Play.pause(50);
    assertFalse(Play.state() == 48 || Play.state() == 62);
    playerTurn();
    s.setPosition(15, 16);
    Play.frames();
    Play.press(Play.RIGHT);
    assertFalse("a destroyed building opens no menu", Play.state() == 30 || Play.state() == 31);
  }

  /** Pixels of the small font's colour in the 8x9 cell at (x, y). */
  static int text(int[] px, int x, int y)
  {
    int n = 0;
    for (int j = y; j < y + 9; j++)
      for (int i = x; i < x + 8; i++)
        if (px[j * 176 + i] == 0xFFE6E6E6)
          n++;
    return n;
  }

  static int count(byte[] a, int item)
  {
    int n = 0;
    for (int i = 0; i < a.length; i++)
      if (a[i] == item)
        n++;
    return n;
  }

  static void playerTurn()
  {
    Play.waitTurn(30000);
    Play.pause(100);
  }
}
