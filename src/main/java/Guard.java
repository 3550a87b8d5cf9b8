/*
 * Holds one enemy guard's tile position, stats, facing and mode, and draws its sprite from a sheet
 * whose columns are animation frames and whose rows are facings. The constructor turns the facing
 * and mode strings into small codes that both draw methods switch on. drawCentered paints the
 * guard in the fixed 32x32 cell at 80,80, while drawAt places it relative to a camera tile and
 * slides it by the moving actor's step. Mode 3 swaps in the bunker sheet in both methods. drawAt
 * writes the static screenX and screenY, which all guards share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Guard
{
	 /**
	  * Tile coordinates; as bytes they hold only -128..127.
	  */
	 byte worldX;
	 byte worldY;
	 byte stepCount,
	 			 id,
	 			 sightRange,
	 			 mode,
 			 	 health,
	 			 facing;
	 /**
	  * Camera tile last passed to drawAt.
	  */
	 int viewX, viewY;
	 byte actionPoints = 15;
	 byte alertLevel = 0;
	 byte pose = 1;
	 byte attackRange = 5;
	 byte[] frames = {1,0,0};
	 boolean acting;
	 /**
	  * Static, so every Guard shares them and each drawAt call overwrites the previous guard's
	  * values.
	  */
	 static int screenX, screenY;
	/**
	 * Each int is cast to byte, so values outside -128..127 wrap. A facing or mode string that
	 * matches none of the cases leaves that field at 0; a facing of 0 makes both draw methods draw
	 * nothing, while a mode of 0 just keeps the normal sheet.
	 */
	public Guard(int idV,int sightRangeV,int worldXv, int worldYv, int healthV, String facingv, String mode, int actionPointsV,int attackRangeV)
	{
				if(facingv == "E"){ facing = 1;}
				if(facingv == "S"){ facing = 2;}
				if(facingv == "W"){ facing = 3;}
				if(facingv == "N"){ facing = 4;}
					
				if(mode == "Stand"){ this.mode = 1;}
				if(mode == "Patrol"){ this.mode = 2;}
				if(mode == "Bunker"){ this.mode = 3;}
				sightRange = (byte) sightRangeV;
				id = (byte) idV;
				health = (byte) healthV;
				worldX = (byte) worldXv;
				worldY = (byte) worldYv;
				actionPoints = (byte) actionPointsV;
				attackRange = (byte) attackRangeV;
				acting = false;
	}
		public final void drawCentered(Graphics g, Image sheet, int frame, Image bunkerSheet)
		{
			g.setClip(80, 80,32, 32);
			// Modes 1 and 2 keep the given sheet and frame; only mode 3 changes them.
			switch(mode)
			{
				case 1:
					break;
				case 2:
					break;
				case 3://bunker mode
					// Bunker guards use the bunkerSheet, one frame further along.
					sheet = bunkerSheet;
					frame++;
					break;
				default: break;
			}
			// Sheet columns are frames and rows are facings. Shifting left by frame*32 picks the
			// frame, and row r lands in the clip at y 80-32r, so facing 3 draws row 2 at y 16.
			switch(facing)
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
				default: break;
			}
		}
		
	/**
	 * actorStep and actorDirection shift this guard on screen against the given direction, so its
	 * drawing moves along with a step in progress.
	 */
	public final void drawAt(Graphics g, Image sheet, int camX, int camY,int actorStep,int actorDirection, int frame, Image bunkerSheet)
	{
		viewX = camX;
		viewY = camY;
		// Unlike drawCentered, bunker mode here changes only the sheet, not the frame.
		switch(mode)
		{
			case 1:
				break;
			case 2:
				break;
			case 3://bunker mode
				sheet = bunkerSheet;
				break;
		}
		// Tile offset from the camera times 32, plus 80; worldX 7 with viewX 5 gives (7-5)*32+80 =
		// 144.
		screenX = (worldX - viewX)<<5;
		screenY = (worldY - viewY)<<5;
		screenX += 80;
		screenY += 80;
		// A direction outside 1..4 draws nothing.
		switch(actorDirection)
		{
			case 1:
				// Only the right and bottom limits are tested; a guard 3 tiles right of the camera
				// has screenX 3*32+80 = 176 and is skipped.
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:			
							// With actorStep 0 the shift term is 0, so the clip sits exactly on
							// the guard's cell.
							g.setClip(screenX-(actorStep<<3), screenY,32, 32);
							if (facing == 1)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY, 20);}
							else if (facing == 2)
							{
								// Raising the sheet 32 pixels per facing code puts row facing-1 in
								// the clip; facing 2 shows row 1.
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);}
							break;
						default:
							// For a nonzero actorStep, the clip and sprite move actorStep*8-8 pixels
							// against actorDirection: left for 1, up for 2, right for 3, down for 4.
							// actorStep 2 moves them 8 pixels; in case 0 the shift is 0.
							g.setClip(screenX-(actorStep<<3)+8, screenY,32, 32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX-(actorStep<<3)+8-(frame<<5), screenY, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX-(actorStep<<3)+8-(frame<<5), screenY-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(actorStep<<3)+8-(frame<<5), screenY-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(actorStep<<3)+8-(frame<<5), screenY-96, 20);}
							break;
					}
				}
				break;
			// Directions 2 and 4 shift vertically, 1 and 3 horizontally.
			case 2:
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:
							g.setClip(screenX, screenY-(actorStep<<3),32,32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);}
							break;
						default:
							// actorStep 3 lifts clip and sprite by 3*8-8 = 16 pixels.
							g.setClip(screenX, screenY-(actorStep<<3)+8,32,32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY-(actorStep<<3)+8, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-(actorStep<<3)+8-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-(actorStep<<3)+8-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-(actorStep<<3)+8-96, 20);}
							break;
					}
				}
				break;
			// Directions 3 and 4 add the shift instead of subtracting it.
			case 3:
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:
							g.setClip(screenX + (actorStep<<3), screenY,32, 32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);}
							break;
						default:
							// actorStep 2 moves clip and sprite right by 2*8-8 = 8 pixels.
							g.setClip(screenX + (actorStep<<3)-8, screenY,32, 32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX + (actorStep<<3)-8-(frame<<5), screenY, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX + (actorStep<<3)-8-(frame<<5), screenY-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX + (actorStep<<3)-8-(frame<<5), screenY-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX + (actorStep<<3)-8-(frame<<5), screenY-96, 20);}
							break;
					}
				}
				break;
			case 4:
				if (screenX < 160 && screenY < 160) {
					switch(actorStep)
					{
						case 0:
							g.setClip(screenX, screenY + (actorStep<<3),32, 32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY-96, 20);
								
							}
							break;
						default:
							// actorStep 4 moves them down by 4*8-8 = 24 pixels.
							g.setClip(screenX, screenY + (actorStep<<3)-8,32, 32);
							if (facing == 1){
								g.drawImage(sheet,
										screenX-(frame<<5), screenY + (actorStep<<3)-8, 20);
							}
							else if (facing == 2)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY + (actorStep<<3)-8-32, 20);}
							else if (facing == 3)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY + (actorStep<<3)-8-64, 20);}
							else if (facing == 4)
							{
								g.drawImage(sheet, screenX-(frame<<5), screenY + (actorStep<<3)-8-96, 20);}
							break;
					}
				}
				break;
		}
	}
}
