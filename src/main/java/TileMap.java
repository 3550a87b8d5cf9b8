/*
 * Loads a grid of byte tile ids from a text resource, cuts three PNG sheets into 32x32 tile
 * images, and draws the part of the grid that falls in the view around the camera. loadMap fills
 * tiles, mapWidth and mapHeight, and loadTiles fills tileImages; both must run before render,
 * which looks up each id in tileImages. setCamera stores the pixel position that render subtracts
 * from every tile's position.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map made up of 32x32 tiles, loaded from a resource file and drawn around a camera position.
 **/
public final class TileMap 
{
  /** This is where the map data is held **/
  public byte[][] tiles;
  /** Width of the map in tiles **/
  public int mapWidth = 0;
  /** Height of the map in tiles **/
  public int mapHeight = 0;
  /**
   * Screen position of the last tile render looked at; static, so shared by every map.
   */
  public static int screenX = 0;
  public static int screenY = 0;
  private int viewWidth;
  private int viewHeight;
  private int camX;
  private int camY;
  /**
   * Filled by loadTiles; render draws id n from slot n-1.
   */
  Image[] tileImages;
  private static void log(String message) { System.out.println(message); }
  /**
   * TileMap constructor
   * @param viewWidth the width of the visible map area
   * @param viewHeight the height of the visible map area
   **/
  public TileMap(int viewWidth, int viewHeight)
  {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
	log("vW:"+this.viewWidth+"|"+this.viewHeight);
  }
  
  /**
   * Simple method for GameScreen to set the camera location on the map
   * @param camX camera's x position in pixels
   * @param camY camera's y position in pixels
   **/
  public final void setCamera(int camX, int camY)
  {
    this.camX = camX;
    // The 16-pixel offset moves every drawn tile up by 16; with camY 0, row 0 lands at y -16.
    this.camY = camY + 16;
  }

  public final void render(Graphics g)
  {
    try
    {
      // Tiles from 5 before the camera's tile to 5 past the view's far edge, clamped to the map:
      // camX 320 with viewWidth 176 gives columns 5 up to 20, exclusive.
      int sTileX = camX/32 - 5;
      int sTileY = camY/32 - 5;
      int eTileX = (Math.abs(camX) + viewWidth)/32 + 5;
      int eTileY =(Math.abs(camY) + viewHeight)/32 + 5;
      if(eTileX > mapWidth)
        eTileX = mapWidth;
      if(eTileY > mapHeight)
        eTileY = mapHeight;
      if(sTileX < 0)
        sTileX = 0;
      if(sTileY < 0)
        sTileY = 0;
      int nextTile = 0;
      screenX = 0;
      screenY = 0;
      for(int ty = sTileY; ty < eTileY; ty++)
      {
        for(int tx = sTileX; tx < eTileX; tx++)
        {
          if(ty < 0 || tx < 0) 
            continue;
          // Ids are 1-based: an id of 0, or one above the tiles loaded, indexes outside tileImages
          // or reaches an empty slot and throws, and the catch then ends drawing for this frame.
          nextTile = tiles[ty][tx];
          screenX = tx * 32 - camX;
          screenY = ty * 32 - camY;
          // Only tiles that overlap the view are drawn: screenX must lie in -31..viewWidth-1, and
          // screenY likewise.
          if(screenX > -32 && screenX < viewWidth && screenY > -32 && screenY < viewHeight)
                g.drawImage(tileImages[nextTile -1], screenX, screenY, 20);
        }
      }
    } catch(Exception e)
    {
      System.out.println("App exception: "+e);
      e.printStackTrace();
    }
  }

  /**
   * Reads a map whose header is [rows][columns]= followed by comma-terminated tile ids.
   **/
  public final String loadMap(String fileName)
  {
    InputStream mapis = null;
    try
    {
      // getResourceAsStream returns null for a missing resource; the first read then throws, the
      // catch logs it, and the sizes keep their earlier values.
      mapis = getClass().getResourceAsStream(fileName);
      boolean continueReading = true;
      int b = 0;
      // The body runs once, since continueReading is cleared at its end.
      while(b != -1 && continueReading)
      {
        // Skips up to and including the first '['.
        readToken(mapis, (byte)91);
        // Digits up to ']' give the row count; the read below drops the second '['.
        mapHeight = Integer.parseInt(readToken(mapis, (byte)93));
        mapis.read(); //read [
        mapWidth = Integer.parseInt(readToken(mapis, (byte)93));
        tiles = new byte[mapHeight][mapWidth];
        readToken(mapis, (byte)'=');
        // Consumes the single byte right after '=', so it is not part of the first id.
        b = mapis.read();
        for(int h = 0; h < mapHeight; h++)
        {          
          for(int w = 0; w < mapWidth; w++)
          {
            // Every id, the last one included, must end with a comma: at the end of the stream
            // readToken returns null and parseByte throws. Ids must fit in a byte, -128..127.
            String token = readToken(mapis, (byte)',');
            tiles[h][w] = (Byte.parseByte(token));
          }
        }
        continueReading = false;
		log("Tiles IDs read into array,going to read in the tiles png file now");
      }
    } catch (Exception e)
    {
      log("Exception loading map file " + fileName + ":" + e);
      e.printStackTrace();
    } finally
    {
      try
      {
        if (mapis != null)
          mapis.close();
      } catch (IOException e) {}
    }
	// Reports the sizes even if loading failed, in which case they are the values held before the
	// call.
	return (mapWidth+" tiles wide and "+mapHeight+" tiles high");
  }

  /**
   * Cuts each sheet into 32x32 tiles row by row and appends them to tileImages, Environment1
   * first, so a tile's slot is its sheet's starting slot plus row*columns+column.
   */
  public final void loadTiles()
  {
	Image tilesImage = null;
    // If the first sheet fails to load, tilesImage is still null and getHeight below throws; for
    // the later sheets a failed load leaves the previous sheet in tilesImage, and that sheet is
    // cut again.
    try {
      tilesImage = Image.createImage("/Environment1.png");
    } catch (IOException e) {
    System.out.println("can't load Environment1.png");
    }
	// Shifting by 5 divides by 32, so a strip narrower than 32 pixels at the right or bottom is
	// left out; a 256x96 sheet gives 8 columns and 3 rows, 24 tiles.
	int iYTiles = (tilesImage.getHeight() >> 5);
    int iXTiles = (tilesImage.getWidth() >> 5);
	log("PNG file tile height:"+iYTiles+" and PNG file tile width:"+iXTiles);
		
    int iIndex = 0;
	// The 91 slots must hold the tiles of all three sheets; more than 91 in total throws an index
	// error.
	tileImages = new Image[91];
    for (int iY = 0; iY < iYTiles; iY++)
    {
      for (int iX = 0; iX < iXTiles; iX++)
      {
      	tileImages[iIndex] = cropImage(tilesImage, 0 + iX * 32, 0 + iY * 32, 32, 32);
		iIndex++;
      }
    }
	try {
      tilesImage = Image.createImage("/Environment2.png");
    } catch (IOException e) {
     System.out.println("can't load Environment2.png");
    }
	iYTiles = (tilesImage.getHeight() >> 5);
    iXTiles = (tilesImage.getWidth() >> 5);
	log("PNG file tile height:"+iYTiles+" and PNG file tile width:"+iXTiles);
	
    for (int iY = 0; iY < iYTiles; iY++)
    {
      for (int iX = 0; iX < iXTiles; iX++)
      {
      	tileImages[iIndex] = cropImage(tilesImage, 0 + iX * 32, 0 + iY * 32, 32, 32);
		iIndex++;
      }
    }
		try {
      tilesImage = Image.createImage("/Environment3.png");
    } catch (IOException e) {
     System.out.println("can't load Environment3.png");
    }
	iYTiles = (tilesImage.getHeight() >> 5);
    iXTiles = (tilesImage.getWidth() >> 5);
	log("PNG file tile height:"+iYTiles+" and PNG file tile width:"+iXTiles);
		
    for (int iY = 0; iY < iYTiles; iY++)
    {
      for (int iX = 0; iX < iXTiles; iX++)
      {
      	tileImages[iIndex] = cropImage(tilesImage, 0 + iX * 32, 0 + iY * 32, 32, 32);
		iIndex++;
      }
    }
    log("all tiles loaded");
  }
  
  /**
   * Draws src shifted by -x,-y onto a new blank image, so the region at x,y lands at 0,0; a region
   * past src's edge only logs a warning and leaves that part unpainted.
   */
  private static Image cropImage(Image src, int x, int y, int width, int height)
  {
    Image cropped = null;
    cropped = Image.createImage(width,height);
    if ((x + width) > src.getWidth() || y + height > src.getHeight())
    {
      System.out.println("Warning: attempting extract using ("+x+","+y+","+width+","+height+") when image is ("+src.getWidth()+","+src.getHeight()+")");
    }
    
    cropped.getGraphics().drawImage(src, -x, -y, Graphics.TOP|Graphics.LEFT);
    return cropped;
  }
  
  
  /**
   * Reads bytes until terminateChar, which is consumed and not returned, and gives back the text
   * before it, each byte becoming one char. Returns null when the stream ends first or on an
   * IOException.
   */
  private String readToken(InputStream is, byte terminateChar)
  {
    try
    {
      StringBuffer sb = new StringBuffer();
      int b = is.read();
      while(b != -1)
      {
        if(b == terminateChar)
          return sb.toString();
        else
          sb.append((char)b);
        b = is.read();
      }
    } catch(IOException e)
    {
      log("IOExpection for readString at " + e);
      e.printStackTrace();
    }
    return null;
  }
}
