import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Soldier
{
	 int worldX, worldY;
	 byte rank,
	 			 stepCount,
	 			 stance;
	 byte selected = 0;
	 String label,iconName;
	 boolean moving = false;
	 int[] aimX = {0,0};
	 int[] aimY = {0,0};
	 int[] aimX2 = {0,0};
	 int[] aimY2 = {0,0};
	 int[] recoil = {0,0};
	 int[] spread = {0,0};
	 int ammo;
	 int health;
	 int rotation = 1;
	 int[] cooldown = {30, 0};
	 int viewX, viewY;
	 boolean visible = false;
	 byte selectedSlot, experience;
	 int maxHealth = 20;
	 boolean dying = false;
	 boolean hidden = false;
	 int experienceNeeded = 20;
	 int moveDelay;
	 int actionPoints = 25;
	 byte vocation = (byte) 0, moveCost = (byte)0;
	 int range = 800;
	 byte[] sounds = {1,11,7};
	 boolean[] blocked;
	 byte phase;
	 static int screenX, screenY;
	/**
	 * ammo starts equal to health; aimX[0] and aimY[0] start at 10 and 20, and the other slots at
	 * 0.
	 */
	public Soldier(String label, String labelIcon,int health, int stance, int AX2V, int AY2V,int RV, int SV)
	{
				this.label = label;
				this.iconName = labelIcon;
				this.health = health;
				aimY[0] = (byte) 20;
				ammo = health;
				aimX2[0] = AX2V;
				this.stance = (byte)stance;
				aimY2[0] = AY2V;
				recoil[0] = RV;
				spread[0] = SV;
				rank = (byte)1;
				aimX[0] = (byte)10;
				phase = 1;
				rotation = 1;
	}
	
	 public final void setPosition(int worldXv,int worldYv)
	{
		worldX = worldXv;
		worldY = worldYv;
		// A new position restarts the step count.
		stepCount = (byte)0;
	}

	 public final void drawWithHealthBar(Graphics g, Image gis, int fV)
	{
		// The clip is 36 tall, not 32, so the health bar rows 112..115 below the sprite are drawn
		// too.
		g.setClip(80, 80,32, 36);

		switch(phase)
		{
			default:
				switch(rotation )
				{
				case 1:
					g.drawImage(gis, 80-(fV<<5), 80, 20);
					break;
				case 2:
					g.drawImage(gis, 80-(fV<<5), 48, 20);
					break;
				case 3:
					g.drawImage(gis, 80-(fV<<5), 16, 20);
					break;
				case 4:
					g.drawImage(gis, 80-(fV<<5), -16, 20);
					break;
				}
				break;
			// In phase 4 every rotation draws sheet row 0; other phases pick the row by rotation.
			// A rotation outside 1..4 draws no sprite, yet the bar still shows.
			case 4:		
				switch(rotation )
				{
				case 1:
					g.drawImage(gis, 80-(fV<<5), 80, 20);
					break;
				case 2:
					g.drawImage(gis, 80-(fV<<5), 80, 20);
					break;
				case 3:
					g.drawImage(gis, 80-(fV<<5), 80, 20);
					break;
				case 4:
					g.drawImage(gis, 80-(fV<<5), 80, 20);
					break;
				}
				break;
			}
		g.setStrokeStyle(Graphics.SOLID);
		g.setColor(0x0000ff);
		// The bar starts at x 81 inside the 32x4 outline; a healthBarWidth up to 30 keeps it
		// within the border.
		g.fillRect(81, 113, actionPoints, 2);
		// setColor ignores the top byte, so this is plain white.
		g.setColor(0x00ffffff);
		g.drawRect(80, 112, 31, 3);
	}

	public final void drawAt(Graphics g, Image is, int plvX, int plvY,int viewW,int facingV, int fV)
	{
		viewX = plvX;
		viewY = plvY;
	
		// This is the same mapping as the guard: the tile offset from the view times 32, plus 80,
		// so worldX 9 with viewX 10 gives -32+80 = 48. screenX and screenY are static and shared
		// by all soldiers.
		screenX = (worldX - viewX)<<5;
		screenY = (worldY - viewY)<<5;
		screenX += 80;
		screenY += 80;
		switch(facingV)
		{
			case 1:
				if (screenX < 160 && screenY < 160) {
					switch(viewW)
					{
						case 0:			
							g.setClip(screenX-(viewW<<3), screenY,32, 32);
							// rotation 1..4 selects sheet rows 0..3 through the -32 steps, and
							// fV*32 selects the frame column.
							if (rotation == 1)
							{
								g.drawImage(is, screenX-(fV<<5), screenY, 20);}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-96, 20);}
							break;
						default:
							// For a nonzero viewW, the clip and sprite move viewW*8-8 pixels
							// against facingV: left for 1, up for 2, right for 3, down for 4.
							// viewW 3 gives 16.
							g.setClip(screenX-(viewW<<3)+8, screenY,32, 32);
							if (rotation == 1){
								g.drawImage(is,
										screenX-(viewW<<3)+8-(fV<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(viewW<<3)+8-(fV<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(viewW<<3)+8-(fV<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(viewW<<3)+8-(fV<<5), screenY-96, 20);}
							break;
					}
				}
				break;
			case 2:
				if (screenX < 160 && screenY < 160) {
					switch(viewW)
					{
						case 0:
							g.setClip(screenX, screenY-(viewW<<3),32,32);
							if (rotation == 1){
								g.drawImage(is,
										screenX-(fV<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-96, 20);}
							break;
						default:
							g.setClip(screenX, screenY-(viewW<<3)+8,32,32);
							if (rotation == 1){
								g.drawImage(is,
										screenX-(fV<<5), screenY-(viewW<<3)+8, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-(viewW<<3)+8-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-(viewW<<3)+8-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-(viewW<<3)+8-96, 20);}
							break;
					}
				}
				break;
			case 3:
				if (screenX < 160 && screenY < 160) {
					switch(viewW)
					{
						case 0:
							g.setClip(screenX + (viewW<<3), screenY,32, 32);
							if (rotation == 1){
								g.drawImage(is,
										screenX-(fV<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-96, 20);}
							break;
						default:
							g.setClip(screenX + (viewW<<3)-8, screenY,32, 32);
							if (rotation == 1){
								g.drawImage(is,
										screenX + (viewW<<3)-8-(fV<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX + (viewW<<3)-8-(fV<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX + (viewW<<3)-8-(fV<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX + (viewW<<3)-8-(fV<<5), screenY-96, 20);}
							break;
					}
				}
				break;
			case 4:
				if (screenX < 160 && screenY < 160) {
					switch(viewW)
					{
						case 0:
							g.setClip(screenX, screenY + (viewW<<3),32, 32);
							if (rotation == 1){
								g.drawImage(is,
										screenX-(fV<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(fV<<5), screenY-96, 20);
								
							}
							break;
						default:
							g.setClip(screenX, screenY + (viewW<<3)-8,32, 32);
							if (rotation == 1){
								g.drawImage(is,
										screenX-(fV<<5), screenY + (viewW<<3)-8, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(is, screenX-(fV<<5), screenY + (viewW<<3)-8-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(is, screenX-(fV<<5), screenY + (viewW<<3)-8-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(is, screenX-(fV<<5), screenY + (viewW<<3)-8-96, 20);}
							break;
					}
				}
				break;
		}
	
		
	}
}
