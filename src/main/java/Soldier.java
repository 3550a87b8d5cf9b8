/*
 * Holds one squad member's name, skills, health, morale, position and pose, and draws the soldier
 * from a sheet whose columns are frames and whose rows are rotations. Most skills are two-slot
 * arrays whose first slot the constructor fills and whose second starts at 0. drawWithApBar paints
 * the soldier in the fixed cell at 80,80 with an action-point bar beneath it, while drawAt places
 * it relative to a camera tile and shifts it by a moving actor's step. drawAt writes the static
 * screenX and screenY, shared by all soldiers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Soldier
{
	 /**
	  * Tile coordinates; drawAt multiplies their offset from the camera by 32.
	  */
	 int worldX, worldY;
	 byte rank,
	 			 stepCount,
	 			 portrait;
	 byte inSquad = 0;
	 String firstName,lastName;
	 boolean moving = false;
	 /**
	  * Slot 0 of each of these arrays is set by the constructor; slot 1 starts at 0 and is not
	  * written in this class.
	  */
	 int[] visionRange = {0,0};
	 int[] searchCost = {0,0};
	 int[] leadership = {0,0};
	 int[] tactics = {0,0};
	 int[] smallArms = {0,0};
	 int[] firstAid = {0,0};
	 int initialHealth;
	 int health;
	 int rotation = 1;
	 /**
	  * Starts at 30 in slot 0 and 0 in slot 1; the constructor leaves it unchanged.
	  */
	 int[] morale = {30, 0};
	 int viewX, viewY;
	 boolean panicking = false;
	 byte selectedSlot, experience;
	 int maxHealth = 20;
	 boolean commandUsed = false;
	 boolean selected = false;
	 int experienceNeeded = 20;
	 int moveDelay;
	 /**
	  * Also the pixel width of the blue bar drawWithApBar fills.
	  */
	 int actionPoints = 25;
	 byte vocation = 0, moveCost = 0;
	 /**
	  * Every soldier starts with 1, 11 and 7 in its three slots.
	  */
	 byte[] inventory = {1,11,7};
	 /**
	  * Not allocated in this class, so it is null until assigned.
	  */
	 boolean[] enemyInSight;
	 byte pose;
	 /**
	  * Static: every Soldier shares these, and each drawAt call overwrites them.
	  */
	 static int screenX, screenY;
	/**
	 * initialHealth starts equal to health; visionRange[0] and searchCost[0] start at 10 and 20, and
	 * the other slots at 0.
	 */
	public Soldier(String firstName, String lastName,int health, int portrait, int leadershipV, int tacticsV,int smallArmsV, int firstAidV)
	{
				this.firstName = firstName;
				this.lastName = lastName;
				this.health = health;
				searchCost[0] = 20;
				initialHealth = health;
				leadership[0] = leadershipV;
				this.portrait = (byte)portrait;
				tactics[0] = tacticsV;
				smallArms[0] = smallArmsV;
				firstAid[0] = firstAidV;
				// Every new soldier starts at rank 1, pose 1 and rotation 1; rotation is already 1
				// from its initializer.
				rank = 1;
				visionRange[0] = 10;
				pose = 1;
				rotation = 1;
	}
	
	 /**
	  * Resets stepCount to 0, so a soldier placed on a new tile starts with no step counted.
	  */
	 public final void setPosition(int worldXv,int worldYv)
	{
		worldX = worldXv;
		worldY = worldYv;
		stepCount = 0;
	}

	 /**
	  * Draws the soldier at the fixed cell 80,80, with frame*32 picking the frame column, then the
	  * action-point bar.
	  */
	 public final void drawWithApBar(Graphics g, Image sheet, int frame)
	{
		// The clip is 36 tall, not 32, so the action-point bar rows 112..115 below the sprite are
		// drawn too.
		g.setClip(80, 80,32, 36);

		switch(pose)
		{
			default:
				// Rotations 1..4 raise the sheet in 32-pixel steps, so rotation r shows row r-1:
				// rotation 3 draws at y 16, putting row 2 in the clip at 80.
				switch(rotation )
				{
				case 1:
					g.drawImage(sheet, 80-(frame<<5), 80, 20);
					break;
				case 2:
					g.drawImage(sheet, 80-(frame<<5), 48, 20);
					break;
				case 3:
					g.drawImage(sheet, 80-(frame<<5), 16, 20);
					break;
				case 4:
					g.drawImage(sheet, 80-(frame<<5), -16, 20);
					break;
				}
				break;
			// In pose 4 every rotation draws sheet row 0; other poses pick the row by rotation.
			// A rotation outside 1..4 draws no sprite, yet the bar still shows.
			case 4:		
				switch(rotation )
				{
				case 1:
					g.drawImage(sheet, 80-(frame<<5), 80, 20);
					break;
				case 2:
					g.drawImage(sheet, 80-(frame<<5), 80, 20);
					break;
				case 3:
					g.drawImage(sheet, 80-(frame<<5), 80, 20);
					break;
				case 4:
					g.drawImage(sheet, 80-(frame<<5), 80, 20);
					break;
				}
				break;
			}
		g.setStrokeStyle(Graphics.SOLID);
		// Blue fill for the action points; 25 points fill x 81..105.
		g.setColor(0x0000ff);
		// The bar starts at x 81 inside the 32x4 outline; actionPoints up to 30 keep it
		// within the border.
		g.fillRect(81, 113, actionPoints, 2);
		// White outline, 32x4 pixels, covering x 80..111 and y 112..115.
		g.setColor(0x00ffffff);
		g.drawRect(80, 112, 31, 3);
	}

	/**
	 * Places the soldier relative to the camera tile instead of the fixed cell; actorStep and
	 * actorDirection shift the drawing against the given direction.
	 */
	public final void drawAt(Graphics g, Image sheet, int camX, int camY,int actorStep,int actorDirection, int frame)
	{
		viewX = camX;
		viewY = camY;
	
		// worldX 4 with viewX 6 gives (4-6)*32+80 = 16, two tiles left of the cell at 80.
		screenX = (worldX - viewX)<<5;
		screenY = (worldY - viewY)<<5;
		screenX += 80;
		screenY += 80;
		// A direction outside 1..4 draws nothing, and so does a rotation outside 1..4, though the
		// clip is still set.
		switch(actorDirection)
		{
			case 1:
				// Only the right and bottom edges are tested, so a negative screenX or screenY
				// still reaches drawImage.
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:			
							g.setClip(screenX-(actorStep<<3), screenY,32, 32);
							// rotation 1..4 selects sheet rows 0..3 through the -32 steps, and
							// frame*32 selects the frame column.
							if (rotation == 1)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY, 20);}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);}
							break;
						default:
							// For a nonzero actorStep, the clip and sprite move actorStep*8-8 pixels
							// against actorDirection: left for 1, up for 2, right for 3, down for 4.
							// actorStep 3 gives 16.
							g.setClip(screenX-(actorStep<<3)+8, screenY,32, 32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX-(actorStep<<3)+8-(frame<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(actorStep<<3)+8-(frame<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(actorStep<<3)+8-(frame<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(actorStep<<3)+8-(frame<<5), screenY-96, 20);}
							break;
					}
				}
				break;
			// Direction 2 moves the drawing vertically, subtracting the shift.
			case 2:
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:
							g.setClip(screenX, screenY-(actorStep<<3),32,32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);}
							break;
						default:
							// actorStep 2 lifts clip and sprite by 2*8-8 = 8 pixels.
							g.setClip(screenX, screenY-(actorStep<<3)+8,32,32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY-(actorStep<<3)+8, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-(actorStep<<3)+8-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-(actorStep<<3)+8-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-(actorStep<<3)+8-96, 20);}
							break;
					}
				}
				break;
			// Direction 3 adds the horizontal shift instead of subtracting it.
			case 3:
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:
							g.setClip(screenX + (actorStep<<3), screenY,32, 32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);}
							break;
						default:
							// actorStep 4 moves them right by 4*8-8 = 24 pixels.
							g.setClip(screenX + (actorStep<<3)-8, screenY,32, 32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX + (actorStep<<3)-8-(frame<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX + (actorStep<<3)-8-(frame<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX + (actorStep<<3)-8-(frame<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX + (actorStep<<3)-8-(frame<<5), screenY-96, 20);}
							break;
					}
				}
				break;
			// Direction 4 adds the vertical shift.
			case 4:
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:
							g.setClip(screenX, screenY + (actorStep<<3),32, 32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);
								
							}
							break;
						default:
							// actorStep 1 gives 1*8-8 = 0, the same place as actorStep 0.
							g.setClip(screenX, screenY + (actorStep<<3)-8,32, 32);
							if (rotation == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY + (actorStep<<3)-8, 20);
							}
							else if (rotation == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY + (actorStep<<3)-8-32, 20);}
							else if (rotation == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY + (actorStep<<3)-8-64, 20);}
							else if (rotation == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY + (actorStep<<3)-8-96, 20);}
							break;
					}
				}
				break;
		}
	
		
	}
}
