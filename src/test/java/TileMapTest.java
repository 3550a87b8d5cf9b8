/*
 * Checks that each of the twelve mission maps loads at least the size its mission needs, as ground
 * tiles (1) inside a one-tile border of tile 36; that a failed load reports the last loaded size;
 * and that the tile sheets give 90 images, with the drawn map reaching the corner of a 176x208
 * view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest
{
  /** Rows x columns each mission needs so every guard, building, start and evacuation cell fits. */
  private static final int[][] HARD = {{25, 28}, {39, 34}, {28, 29}, {29, 43}, {34, 32}, {35, 35},
      {35, 35}, {35, 33}, {25, 28}, {40, 39}, {40, 36}, {36, 36}};

  @Test
  public void everyMissionMapHoldsItsMissionAsAWalledRing()
  {
    TileMap map = new TileMap(176, 208);
    for (int n = 1; n <= 12; n++)
    {
      map.loadMap("/Mission" + n + ".TXT");
      String m = "mission " + n;
      assertTrue(m, map.mapHeight >= HARD[n - 1][0] && map.mapWidth >= HARD[n - 1][1]);
      assertEquals(m, map.mapHeight, map.tiles.length);
      for (int y = 0; y < map.mapHeight; y++)
      {
        assertEquals(m, map.mapWidth, map.tiles[y].length);
        for (int x = 0; x < map.mapWidth; x++)
        {
          // The border is the first and last row and column, so a 25x28 map has 2*28 + 2*23 = 102
          // border cells.
          boolean edge = y == 0 || x == 0 || y == map.mapHeight - 1 || x == map.mapWidth - 1;
          assertEquals(m + " at " + x + "," + y, edge ? 36 : 1, map.tiles[y][x]);
        }
      }
    }
  }

  @Test
  public void aMissingMapKeepsThePreviousSize()
  {
    TileMap map = new TileMap(176, 208);
    // A known map is loaded first so that the failed load has a previous size to report.
    map.loadMap("/Mission4.TXT");
    assertEquals("30 rows first, then 44 columns", "44 tiles wide and 30 tiles high", map.loadMap("/NoSuchMap.TXT"));
  }

  @Test
  public void theSheetsGiveNinetyTilesAndTheRingCoversTheView()
  {
    Emulator.init();
    TileMap map = new TileMap(176, 208);
    map.loadTiles();
    // Slot 89 filled and slot 90 empty means exactly 90 images, indices 0 to 89.
    assertNotNull(map.tileImages[89]);
    assertNull(map.tileImages[90]);
    map.loadMap("/Mission1.TXT");
    Image view = Image.createImage(176, 208);
    map.render(view.getGraphics());
    int[] px = new int[1];
    // Reads only the bottom-right pixel (175,207) of the view.
    view.getRGB(px, 0, 1, 175, 207, 1, 1);
    assertEquals(0x788250, px[0] & 0xffffff);
  }
}
