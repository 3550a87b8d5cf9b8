import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
    implements Runnable
{
	private Settings buildingB;

    Player musicPlayer,
           alarmSound,
           alarmSound2,
           alarmSound3;
	  private Image actorImageAlt, largeFontImage, smallFontImage;
    private static final Random random = new Random();
    private Image imgD;
    private Image imgJ;
    private Image imgK;
    private Image imgR;
    private Image imgW;
    private TileMap map = new TileMap(176, 208);

    // Walks a Bresenham line from (x0, y0) to (tx, ty); fails if the target lies outside the
    // given direction and range, or if a blocking tile (>= 36) is crossed.
    private boolean isLineClear(int x0, int y0, int tx, int ty, int direction, int maxDistance)
    {
        int currentX = x0;
        int currentY = y0;
        int dx = tx - x0;
        int dy = ty - y0;
        // A zero-length line counts as blocked.
        if(dx == 0 && dy == 0)
            return false;
        // Directions 1 to 4 are +x, +y, -x and -y. The target must lie on that side, within
        // maxDistance on that axis only. Any other value skips this check.
        switch(direction)
        {
        case 1:
            if(dx > maxDistance || dx < 0)
                return false;
            break;

        case 2:
            if(dy > maxDistance || dy < 0)
                return false;
            break;

        case 3:
            if(dx < -maxDistance || dx > 0)
                return false;
            break;

        case 4:
            if(dy < -maxDistance || dy > 0)
                return false;
            break;

        default:
            break;
        }
        dx = tx - currentX;
        dy = ty - currentY;
        int distance = 0;
        int signY;
        if(dy < 0)
        {
            dy = -dy;
            signY = -1;
        } else
        {
            signY = 1;
        }
        int signX;
        if(dx < 0)
        {
            dx = -dx;
            signX = -1;
        } else
        {
            signX = 1;
        }
        int rise2 = dy << 1;
        int fraction;
        // x is the major axis when |dx| > |dy|; ties step along y. Example: (0,0) to (4,2) gives
        // rise2=4 and fraction=8, so the error starts at 0 and y advances on steps 1 and 3.
        if((fraction = dx << 1) > rise2)
        {
            int offsetError = rise2 - (fraction >> 1);
            while(currentX != tx)
            {
                distance++;
                if(offsetError >= 0)
                {
                    currentY += signY;
                    offsetError -= fraction;
                }
                currentX += signX;
                offsetError += rise2;
                // Tiles are indexed [row][column]. Each stepped tile is tested, the target
                // included, so a blocking target fails. distance counts major-axis steps.
                if(map.tiles[currentY][currentX] >= 36 || distance > maxDistance)
                    return false;
            }

        } else
        {
            int offsetError = fraction - (rise2 >> 1);
            while(currentY != ty)
            {
                distance++;
                if(offsetError >= 0)
                {
                    currentX += signX;
                    offsetError -= rise2;
                }
                currentY += signY;
                offsetError += fraction;
                if(map.tiles[currentY][currentX] >= 36 || distance > maxDistance)
                    return false;
            }

        }
        return true;
    }

    // Draws text with the large bitmap font; some letters use their own images.
    private void drawLargeText(String text,
                               int x,
                               int y,
                               Graphics graphics)
    {

        int position = 0;
        char chars[] = text.toCharArray();
        int cursorX = x;
        for(int k = 0; k < chars.length; k++)
        {
            char digit;
            // Only '!' through '`' are drawn. Lowercase and other characters are skipped without
            // advancing the cursor.
            if((digit = chars[k]) > ' ' && digit < 'a')
                switch(digit)
                {
                case 'D':
                    // The previous glyph leaves a narrow clip, so the clip is widened before
                    // drawing these separate images.
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgD,cursorX,y,Graphics.LEFT|Graphics.TOP);
                    cursorX += imgD.getWidth();
                    break;

                case 'J':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgJ,cursorX,y,Graphics.LEFT|Graphics.TOP);
                    cursorX += imgJ.getWidth();
                    break;

                case 'K':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgK,cursorX,y,Graphics.LEFT|Graphics.TOP);
                    cursorX += imgK.getWidth();
                    break;

                case 'R':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgR,cursorX,y,Graphics.LEFT|Graphics.TOP);
                    cursorX += imgR.getWidth();
                    break;

                case 'W':
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(imgW,cursorX,y,Graphics.LEFT|Graphics.TOP);
                    cursorX += imgW.getWidth();
                    break;

                default:
                    // Table entries are cumulative x offsets into the font strip. A glyph's width
                    // is the difference between neighbouring entries, and the glyph is cut out by
                    // clipping 14 pixels high. Anchor 20 is LEFT|TOP.
                    graphics.setClip(cursorX, y, sinTable[(digit - 33) + 2] - sinTable[(digit - 34) + 2], 14);
                    graphics.drawImage(largeFontImage, cursorX - sinTable[(digit - 34) + 2], y, 20);
                    cursorX += sinTable[(digit - 32) + 2] - sinTable[(digit - 33) + 2];
                    break;
                } else
            if(digit == ' ')
                cursorX += 7;
        }

        // Restore the full-screen clip so later drawing is not cut to the last glyph.
        graphics.setClip(0, 0, 176, 208);
    }

    // Draws text with the small bitmap font.
    private void drawSmallText(String text,
                               int x,
                               int y,
                               Graphics graphics)
    {

        int position = 0;
        char chars[] = text.toCharArray();
        Graphics canvasGraphics = graphics;
        int startX = x;
        int startY = y;
        int cursorX = startX;
        for(int i = 0; i < chars.length; i++)
        {
            char digit;
            if((digit = chars[i]) > ' ' && digit < 'a')
            {
                // This uses the same cumulative-offset lookup as the large font, without the +2
                // shift, and clips 9 pixels high.
                canvasGraphics.setClip(cursorX, startY, cosTable[digit - 32] - cosTable[digit - 33], 9);
                canvasGraphics.drawImage(smallFontImage, cursorX - cosTable[digit - 33], startY, 20);
                cursorX += cosTable[digit - 32] - cosTable[digit - 33];
            } else
            if(digit == ' ')
                cursorX += 4;
        }

        canvasGraphics.setClip(0, 0, 176, 208);
    }

    private static int randomInRange(int min, int max)
    {
        // The range includes both ends and requires max >= min. Example: (2,5) takes a value mod 4
        // plus 2, giving 2 to 5.
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    private static final long currentTime()
    {
        return System.currentTimeMillis();
    }

    private static final void log(String message)
    {
        System.out.println(message);
    }

    private static final void logValue(int value)
    {
        System.out.println(value);
    }
}
