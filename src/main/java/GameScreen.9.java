import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Turn-based game screen. gameState selects which draw method runs. Most fields are static and
 * shared between those states.
 */
public final class GameScreen extends Canvas
  implements Runnable
{
	private Game game;
	private Soldier currentSoldier;
	private Guard currentEnemy;
	private Guard tempEnemy;
	private Soldier selectedSoldier;
	private UnitData currentItem;
	private Settings buildingB;
	
	Player alarmSound;
	Player alarmSound2;
	Player alarmSound3;
	Player alarmSound4;
	Player grenadeSound;

	private Image soldierSheet, actorImageAlt, enemySheet;
	private Image backgroundImage, explosionImage, overlayImage;
	
	private static int attackTimer;
	private static int cursorX, cursorY, menuIndex, cursorX2 = 9, cursorY2 = 9;
	int counter;
	private static int targetX, targetY;
	private static long lastFrameTime;
	private static byte animFrame, animFrame2;
	private static Guard[] enemies;
	private static int targetVisible;
	private static boolean soundEnabled = true;
	private static int animDelayMs = 100;
	private Vector buildings;
	private static byte phase2 = 0;
	private static int soldierCount, centerX, centerY, missionNumber = 1, mapWidth, mapHeight;
	private static Vector soldiers2;
	private static int gameState = 0;
	/**
	 * Each handler clears the flag it consumes, so one press acts only once.
	 */
	boolean[] keyPressed = new boolean [15 ];
	private static int cameraX2, cameraY2, actorFrame, actorDirection;
	private static int cameraX, cameraY;
	private static Vector bombQueue;
	private static String bannerText;
	public static byte mode = 0;
	Thread gameThread = new Thread(this);

	/**
	 * Built with the 176x208 size every draw method fills and clips to.
	 */
	private TileMap map = new TileMap(176, 208);

	private void drawTargetSelect(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas;
		// mapWidth must be nonzero. Example: a 20-tile map gives 8-pixel blocks, 160 pixels in
		// all.
		int widthHeightBlock = 160 / mapWidth;

		pcanvas.setColor(189, 137, 13);
		pcanvas.fillRect(0, 0, 176, 208);
		// Centers the minimap: with centerX 88, width 20 and block 8, the left edge is 88 - 80 =
		// 8.
		int i = centerX - (mapWidth * widthHeightBlock >> 1);
		int j = centerY - (mapHeight * widthHeightBlock >> 1) - 0;
		drawSmallText("AIRSTRIKE AGAINST BUILDINGS", centerX - 70, 3, pcanvas);
		drawSmallText("*-CLOSE    5-FIRE     1 PER MISSION", 2, 200, pcanvas);

		for (int m = 0; m < mapHeight; m++)
			for (int k = 0; k < mapWidth; k++) {
				if (map.tiles[m][k] >= 36)
					pcanvas.setColor(16777215);
				else if (map.tiles[m][k] == 0)
					pcanvas.setColor(16776960);
				else
					pcanvas.setColor(0);

				pcanvas.fillRect(k * widthHeightBlock + i, m * widthHeightBlock + j, widthHeightBlock, widthHeightBlock);
			}
		int l;
		for (l = 0; l < buildings.size(); l++)
		{
			Settings location = (Settings)buildings.elementAt(l);
			if (location.enabled)
				pcanvas.setColor(16711680);
			else
				pcanvas.setColor(16711830);
			int i1 = location.row + location.height;
			int j1 = location.width + location.depth;
			for (int m = location.row; m < i1; m++)
				for (int k = location.width; k < j1; k++)
					pcanvas.fillRect(m * widthHeightBlock + i, k * widthHeightBlock + j, widthHeightBlock, widthHeightBlock);
		}
		// grid of 5x5 tile squares
		pcanvas.setColor(453632);
		// Rounds up, so a 23-tile map gets 5 columns of squares and the last one reaches past the
		// map edge.
		int k1 = mapWidth / 5;
		if (mapWidth % 5 != 0)
			k1++;
		int l1 = mapHeight / 5;
		if (mapHeight % 5 != 0)
			l1++;
		for (l = 0; l < l1; l++)
			for (int m = 0; m < k1; m++)
				pcanvas.drawRect(m * widthHeightBlock * 5 + i, l * widthHeightBlock * 5 + j, widthHeightBlock * 5, widthHeightBlock * 5);


		// buildings must be nonempty and menuIndex must be a valid index into it.
		Settings buildingSquare = (Settings)buildings.elementAt(menuIndex);
		pcanvas.setColor(16711680);
		pcanvas.drawRect(buildingSquare.row * widthHeightBlock + i, buildingSquare.width * widthHeightBlock + j, buildingSquare.height * widthHeightBlock - 1, buildingSquare.depth * widthHeightBlock - 1);

		// Horizontal and vertical crosshair lines through the center of the chosen building.
		pcanvas.drawLine(14, buildingSquare.width * widthHeightBlock + j + (buildingSquare.depth * widthHeightBlock >> 1), 162, buildingSquare.width * widthHeightBlock + j + (buildingSquare.depth * widthHeightBlock >> 1));

		pcanvas.drawLine(buildingSquare.row * widthHeightBlock + i + (buildingSquare.height * widthHeightBlock >> 1), 14, buildingSquare.row * widthHeightBlock + i + (buildingSquare.height * widthHeightBlock >> 1), 194);
		pcanvas.setColor(255);
		for (int z = 0; z < soldierCount; z++) {
			Soldier minPos = (Soldier)soldiers2.elementAt(z);
			pcanvas.fillArc(minPos.worldX * widthHeightBlock + i + 1, minPos.worldY * widthHeightBlock + j + 1, widthHeightBlock - 2, widthHeightBlock - 2, 0, 360);
		}
		// Key 13 leaves the screen without firing.
		if (this.keyPressed[13]) {
			this.keyPressed[13] = false;
			gameState = 24;
		}
		if (this.keyPressed[8]) {
			this.keyPressed[8] = false;
			if (menuIndex > 0)
				menuIndex--;
			else {
				menuIndex = buildings.size() - 1;
			}
			logValue(menuIndex);
		}if (this.keyPressed[11]) {
			this.keyPressed[11] = false;
			// After the increment the modulo wraps the last index back to 0.
			if (menuIndex < buildings.size())
				menuIndex++;
			menuIndex %= buildings.size();
			logValue(menuIndex);
		}

		// Keys 4 and 14 both fire.
		if ((this.keyPressed[4]) || (this.keyPressed[14])) {
			this.keyPressed[4] = false;
			this.keyPressed[14] = false;
			log(new StringBuffer().append("TOTAL SQUARES:").append(k1 * l1).toString());
			lastFrameTime = currentTime();
			animFrame2 = 0;
			
			buildingB = (Settings)buildings.elementAt(menuIndex);
			// Integer halving: a building at x 4 with width 3 gives targetX 5.
			targetX = (buildingB.row + (buildingB.height >> 1));
			targetY = (buildingB.width + (buildingB.depth >> 1));
			
			cameraX2 = targetX;
			cameraY2 = targetY;
			
			selectedSoldier.dying = true;
			if (soundEnabled) {
				startSound(grenadeSound);
			}
			gameState = 47;
		}
	}

	private void drawBombRun(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas;
		int i = 0;
		cameraX2 = targetX;
		cameraY2 = targetY;

		pcanvas.setColor(13146999);
		pcanvas.fillRect(0, 0, 176, 208);
		
		this.map.render(pcanvas);
		pcanvas.setClip(0, 0, 176, 208);

		// tiles are 32 pixels wide
		cameraX = ((cameraX2 << 5) + 8);
		cameraY = ((cameraY2 << 5) + 8);

		// The strike runs on 500 ms ticks and ends at animFrame2 5. Entered at 2, as
		// drawGrenadeSequence leaves it, that is about 1.5 s.
		if (currentTime() - lastFrameTime > 500L) {
			lastFrameTime = currentTime();
			animFrame2 = (byte)(animFrame2 + 1);
		}

		// phase2 is reset to 0 at the end of every call, so damage is rolled and applied on one
		// frame only. Every unit in range takes the same roll, between 25 and 30.
		if (phase2 == 1) {
			i = randomInRange(25, 30);
			bannerText = new StringBuffer().append("-").append(i).toString();
		}

		for (int j = 0; j < soldierCount; j++) {
			currentSoldier = ((Soldier)soldiers2.elementAt(j));
			// Soldiers within 3 tiles on each axis (a 7x7 square) are hit and show the banner.
			if ((currentSoldier.worldX >= cameraX2 - 2 - 1) && (currentSoldier.worldX <= cameraX2 + 2 + 1) && (currentSoldier.worldY >= cameraY2 - 2 - 1) && (currentSoldier.worldY <= cameraY2 + 2 + 1)) {
				if (phase2 == 1) {
					log(new StringBuffer().append(currentSoldier.iconName).append(" got BOMBED!!!").toString());
					currentSoldier.health -= i;
					if (currentSoldier.health <= 0) {
						currentSoldier.health = 0;
						currentSoldier.phase = 7;
					} else {
						currentSoldier.phase = 6;
					}
				}
				int xOffset = currentSoldier.worldX - cameraX2 << 5;
				int yOffset = currentSoldier.worldY - cameraY2 << 5;
				drawSmallText(bannerText, 80 + xOffset, 64 + yOffset - (animFrame2 << 1), pcanvas);
			}
			// animation states: 6 hit, 7 dying, 8 dead
			switch (currentSoldier.phase) {
			case 1:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
				break;
			case 3:
				currentSoldier.drawAt(pcanvas, this.actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
				break;
			case 6:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2);
				switch (animFrame2) {
				case 3:
					currentSoldier.phase = 1;
					break;
				}
				break;
			case 7:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2);
				switch (animFrame2) {
				case 4:
					currentSoldier.phase = 8;
					break;
				}
				break;
			case 8:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
			}
		}
		

		for (int j = 0; j < enemies.length; j++) {
			currentEnemy = enemies[j];
			// Enemies use a radius of 2 tiles (a 5x5 square), while soldiers above use 3 (7x7).
			// Enemies with no health also take this branch, so their banner is drawn too.
			if (((currentEnemy.worldX >= cameraX2 - 2) && (currentEnemy.worldX <= cameraX2 + 2) && (currentEnemy.worldY >= cameraY2 - 2) && (currentEnemy.worldY <= cameraY2 + 2)) || (currentEnemy.startY2 <= 0)) {

				if (phase2 == 1) {
					enemies[j].startY2 -= i;
					if (currentEnemy.startY2 <= 0) {
						currentEnemy.startY2 = 0;
						currentEnemy.stepSize = 7;
					} else {
						currentEnemy.stepSize = 6;
					}
				}
				int xOffset = currentEnemy.worldX - cameraX2 << 5;
				int yOffset = currentEnemy.worldY - cameraY2 << 5;
				this.drawSmallText(bannerText, 80 + xOffset, 64 + yOffset - (animFrame2 << 1), pcanvas);
				switch (currentEnemy.stepSize) {
				case 6:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 3:
						currentEnemy.stepSize = 1;
					}
					break;
				case 7:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 4:
						currentEnemy.stepSize = 8;
					}
					break;
				case 8:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
					break;
				default:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
				}
			} else {
				switch (currentEnemy.stepSize) {
				case 6:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 3:
						currentEnemy.stepSize = (1);
					}
					break;
				case 7:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 4:
						currentEnemy.stepSize = (8);
					}
					break;
				case 8:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
					break;
				default:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
				}
			}
		}
		// Clearing here keeps later frames from hitting the same units again. Only
		// drawGrenadeSequence sets it back to 1.
		phase2 = 0;
		if (animFrame2 >= 5) {
			animFrame2 = 0;
			// Restores the declared default of 9 after a strike.
			cursorX2 = 9;
			cursorY2 = 9;

			// The head of bombQueue is the building just hit. If more remain, the camera centers
			// on the next one and state 62 follows, with sound only for level 0.
			if (bombQueue.size() > 0) {
				bombQueue.removeElementAt(0);

				log(new StringBuffer().append("SIZE:").append(bombQueue.size()).toString());
				if (bombQueue.size() > 0) {
					// center on the next building in the queue
					Settings x2 = (Settings)bombQueue.elementAt(0);
					cameraX2 = (x2.row + (x2.height >> 1));
					cameraY2 = (x2.width + (x2.depth >> 1));
					if ((x2.level == 0) && (soundEnabled)) {
						startSound(grenadeSound);
					}
					gameState = 62;
					return;
				}
				gameState = 24;
				return;
			}
			gameState = 24;
		}
	}

	private void drawPlayerTurn(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas;
		try {
			pcanvas.setColor(13146999);
			pcanvas.fillRect(0, 0, 176, 208);
			this.map.render(pcanvas);
			pcanvas.setClip(0, 0, 176, 208);
			
			cameraX2 = currentEnemy.worldX;
			cameraY2 = currentEnemy.worldY;
			actorFrame = currentEnemy.speed;
			actorDirection = currentEnemy.facing;
			cameraX = ((cameraX2 << 5) + 8);
			cameraY = ((cameraY2 << 5) + 8);

			scrollMapToCamera();
			drawEnemySprite(pcanvas);
			drawAllSoldiers(pcanvas);
			
			if (currentTime() - lastFrameTime > animDelayMs) {
				lastFrameTime = currentTime();
				currentEnemy.speed += 1;
				animFrame2 = (byte)(animFrame2 + 1); 
			}
			 
			// Each step is 4 animation ticks, of at least animDelayMs each, and costs 4 action
			// points. The turn ends once fewer than 4 remain, so 10 AP allow two steps.
			if (animFrame2 >= 4) {
				currentEnemy.range -= 4;
				currentEnemy.dead = false;
				stepEnemy(currentEnemy.facing);
				setChaseOrder();
				animFrame2 = 0;
				if (currentEnemy.range < 4) {
					gameState = 24;
				}
			}
		} catch (Exception ex) {
		}
	}

	private void drawEnemyMove(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas; 
		try {
			pcanvas.setColor(13146999);
			pcanvas.fillRect(0, 0, 176, 208);
			this.map.render(pcanvas);
			pcanvas.setClip(0, 0, 176, 208);
			
			cameraX2 = currentEnemy.worldX;
			cameraY2 = currentEnemy.worldY;
			actorFrame = currentEnemy.speed;
			actorDirection = currentEnemy.facing;
			cameraX = ((cameraX2 << 5) + 8);
			cameraY = ((cameraY2 << 5) + 8);

			scrollMapToCamera();
			drawEnemySprite(pcanvas);
			drawAllSoldiers(pcanvas);

			if (currentTime() - lastFrameTime > animDelayMs) {
				lastFrameTime = currentTime();
				currentEnemy.speed += 1;
				animFrame2 = (byte)(animFrame2 + 1);
			}
			if (animFrame2 >= 4) {
				currentEnemy.range -= 4;
				currentEnemy.dead = false;
				stepEnemy(currentEnemy.facing);
				// Same as drawPlayerTurn except for the order chosen after each step.
				setPatrolOrder();
				animFrame2 = 0;
				if (currentEnemy.range < 4) {
					gameState = 24;
				}
			}
			drawSmallText("ENEMY'S TURN", centerX - 35, 5, pcanvas);
		} catch (Exception ex) {
		}
	}

	private void drawEnemyAttack(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas;
		try {
			pcanvas.setColor(13146999);
			pcanvas.fillRect(0, 0, 176, 208);
			this.map.render(pcanvas);
			pcanvas.setClip(0, 0, 176, 208);
			
			cameraX = ((cameraX2 << 5) + 8);
			cameraY = ((cameraY2 << 5) + 8);

			scrollMapToCamera();
			
			for (int z = 0; z < soldierCount; z++) {
				currentSoldier = ((Soldier)soldiers2.elementAt(z));
				switch (currentSoldier.phase) {
				case 1:
					currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
					break;
				case 3:
					currentSoldier.drawAt(pcanvas, this.actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
					break;
				case 8:
					currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
					break;
				}
			}
			drawUnitsAt(cameraX2, cameraY2, actorDirection, pcanvas);

			int xOffset = selectedSoldier.worldX - cameraX2 << 5;
			int yOffset = selectedSoldier.worldY - cameraY2 << 5;
			int x1 = 80 + xOffset;
			int y1 = 64 + yOffset;

			// the damage text floats upwards
			long aCount = (currentTime() - lastFrameTime) / 200L;
			drawSmallText(bannerText, x1, y1 - (int)aCount, pcanvas);
			
			if (currentTime() - lastFrameTime > 500L) {
				lastFrameTime = currentTime();
				animFrame2 = (byte)(animFrame2 + 1);
			}
			
			// How long the result stays up depends on the target's state: hit (6) until frame 4,
			// unhurt (1 or 3) until frame 1, dying (7) and any other state until frame 5. The
			// latter are then marked dead with health 0.
			if (selectedSoldier.phase == 6) {
				if (animFrame2 >= 4) {
					attackTimer = 0;
					gameState = 24;
					animFrame2 = 0;
					
					selectedSoldier.phase = 1;
				}
			} else if ((selectedSoldier.phase == 1) || (selectedSoldier.phase == 3)) {
				if (animFrame2 >= 1) {
					attackTimer = 0;
					gameState = 24;
					animFrame2 = 0;
				}
			} else if (selectedSoldier.phase == 7) {
				if (animFrame2 >= 5) {
					attackTimer = 0;
					gameState = 24;
					animFrame2 = 0;
					
					selectedSoldier.health = 0;
					selectedSoldier.phase = 8;
				}
			}
			else if (animFrame2 >= 5) {
				attackTimer = 0;
				gameState = 24;
				animFrame2 = 0;
				selectedSoldier.health = 0;
				selectedSoldier.phase = 8;
			}
			
			switch (selectedSoldier.phase) {
			case 1:
				selectedSoldier.drawWithHealthBar(pcanvas, this.soldierSheet, animFrame2);
				break;
			case 3:
				selectedSoldier.drawWithHealthBar(pcanvas, this.actorImageAlt, animFrame2);
				break;
			case 8:
				selectedSoldier.drawWithHealthBar(pcanvas, this.soldierSheet, animFrame2);
				break;
			case 6:
				selectedSoldier.drawWithHealthBar(pcanvas, this.soldierSheet, animFrame2);
				break;
			case 7:
				selectedSoldier.drawWithHealthBar(pcanvas, this.soldierSheet, animFrame2);
				break;
			default:
				selectedSoldier.drawWithHealthBar(pcanvas, this.soldierSheet, animFrame2);
			}
			drawSmallText("ENEMY'S TURN", centerX - 35, 5, pcanvas);
		} catch (Exception ex) {
		}
	}

	private void drawEnemyFire(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas; 
		try {
			pcanvas.setColor(13146999);
			pcanvas.fillRect(0, 0, 176, 208);
			this.map.render(pcanvas);
			cameraX = ((cameraX2 << 5) + 8);
			cameraY = ((cameraY2 << 5) + 8);
			scrollMapToCamera();
			drawAllSoldiers(pcanvas);
			drawEnemySprite(pcanvas);
			for (int i = 0; i < enemies.length; i++) {
				selectedSoldier.blocked[i] = false;
				tempEnemy = enemies[i];
				if (isLineClear(selectedSoldier.worldX, selectedSoldier.worldY, tempEnemy.worldX, tempEnemy.worldY, selectedSoldier.rotation, selectedSoldier.aimX[1])) {
					pcanvas.setColor(16711680);
					pcanvas.setClip(0, 0, 176, 208);

					cursorX = 96 + (tempEnemy.worldX - cameraX2 << 5);
					cursorY = 80 + (tempEnemy.worldY - cameraY2 << 5);
					
					switch (tempEnemy.stepSize) {
					case 8:
						tempEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
						break;
					default:
						tempEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
					}
					selectedSoldier.blocked[tempEnemy.startX] = true;
					targetVisible = 1;
				}
			}
			// Ticks every 800 ms. The shot resolves at animFrame2 2, about 1.6 s after it starts
			// from 0.
			if (currentTime() - lastFrameTime > 800L) {
				lastFrameTime = currentTime();
				animFrame2 = (byte)(animFrame2 + 1);
				log(new StringBuffer().append("E:ID:").append(currentEnemy.startX).append(",frame:").append(animFrame2).toString());
			}
			if (animFrame2 >= 2) {
				log(new StringBuffer().append("Enemy has AP:").append(currentEnemy.range).toString());
				// A shot costs 12 action points. It is deducted before the hit roll, so a miss
				// still costs it.
				currentEnemy.range -= 12;
				// A roll above 5 hits. A target in animState 3 needs above 8.
				int toHit = randomInRange(1, 10);
				log(new StringBuffer().append("toHit mainActor.animState:").append(selectedSoldier.phase).append(".Enemy left AP:").append(currentEnemy.range).toString());
				int targetAnim = 5;
				if (selectedSoldier.phase == 3) {
					targetAnim = 8;
				}
				if (toHit > targetAnim) {
					// Base damage is missionNumber / 4, doubled for enemy type 3, then rolled from
					// base+2 to base+6. Example: mission 9 gives base 2, type 3 makes it 4, and
					// the roll is 4+2=6 to 4+6=10.
					int damage = missionNumber >> 2;
					if (currentEnemy.mode == 3) {
						damage <<= 1;
					}
					damage = randomInRange(damage + 2, damage + 6);
					// cover tiles halve the damage
					if ((map.tiles[selectedSoldier.worldY][selectedSoldier.worldX] >= 8) && (map.tiles[selectedSoldier.worldY][selectedSoldier.worldX] <= 15)) {
						damage >>= 1;
					}
					selectedSoldier.health -= damage;

					bannerText = new StringBuffer().append("-").append(damage).toString();
				} else {
					bannerText = "MISS";
					switch (selectedSoldier.phase) {
					case 1:
						selectedSoldier.phase = 1;
						break;
					case 3:
						selectedSoldier.phase = 3;
					}
					animFrame2 = 0;
				}
				currentEnemy.stepSize = 4;
				currentEnemy.dead = true;
				if (selectedSoldier.health <= 0) {
					selectedSoldier.phase = 7;
					selectedSoldier.health = 0;
					animFrame2 = 2;
				}
				else if (bannerText != "MISS") {
					selectedSoldier.phase = 6;
					animFrame2 = 2;
				}
				// The camera moves to the target, and lastFrameTime is reset so the floating text
				// in the next state starts from 0.
				cameraX2 = selectedSoldier.worldX;
				cameraY2 = selectedSoldier.worldY;
				actorFrame = selectedSoldier.stepCount;
				actorDirection = selectedSoldier.rotation;
				lastFrameTime = currentTime();
				gameState = 57;
			}
			drawSmallText("ENEMY'S TURN", centerX - 35, 5, pcanvas);
		} catch (Exception ex) {
		}
	}

	private void drawGrenadeSequence(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas;
		pCanvas.setColor(13146999);
		pcanvas.fillRect(0, 0, 176, 208);
		this.map.render(pcanvas);
		cameraX = ((cameraX2 << 5) + 8);
		cameraY = ((cameraY2 << 5) + 8);

		scrollMapToCamera();
		drawAllSoldiers(pcanvas);
		for (int i = 0; i < enemies.length; i++) {
			selectedSoldier.blocked[i] = false;
			currentEnemy = enemies[i];
			if (isLineClear(selectedSoldier.worldX, selectedSoldier.worldY, currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.rotation, selectedSoldier.aimX[1])) {
				pcanvas.setColor(16711680);
				pcanvas.setClip(0, 0, 176, 208);

				cursorX = 96 + (currentEnemy.worldX - cameraX2 << 5);
				cursorY = 80 + (currentEnemy.worldY - cameraY2 << 5);
				switch (currentEnemy.stepSize) {
				case 8:
					currentEnemy.drawAt(pcanvas, this.enemySheet, targetX, targetY, actorFrame, actorDirection, 4, overlayImage);
					break;
				default:
					currentEnemy.drawAt(pcanvas, this.enemySheet, targetX, targetY, actorFrame, actorDirection, animFrame, overlayImage);
				}
				selectedSoldier.blocked[currentEnemy.startX] = true;
				targetVisible = 1;
			}
		}
		if (currentTime() - lastFrameTime > 400L) {
			lastFrameTime = currentTime();
			animFrame2 = (byte)(animFrame2 + 1);
		}
		// random explosions on a 3x3 grid
		for (int i = 1; i < 4; i++)
			for (int j = 1; j < 4; j++) {
				// Each of the nine cells is drawn on about one frame in four, which gives a
				// flicker.
				int bitGuess = randomInRange(0, 3);
				switch (bitGuess) {
				case 0:
					pcanvas.setClip(16 + (i << 5), j << 5, 32, 32);
					// The explosion strip is shifted left 32 pixels per animFrame2 under a 32x32
					// clip, so one frame of it shows. Anchor 20 is Graphics.TOP | Graphics.LEFT.
					pcanvas.drawImage(this.explosionImage, 16 + (i << 5) - (animFrame2 << 5), j << 5, 20);
				}
			}
		// Setting animFrame2 to 2 and phase2 to 1 arms the damage frame for the next state. Three
		// more 500 ms ticks then reach 5 there.
		if (animFrame2 >= 4) {
			if (soundEnabled) {
				try {
					// A failure to stop the sound is only logged, so the state change below still
					// happens.
					grenadeSound.stop();
				} catch (Exception ex) {
					log(new StringBuffer().append("Error stopping grenade sound for player pGrenade:").append(ex).toString());
				}
			}
			animFrame2 = 2;
			lastFrameTime = currentTime();
			phase2 = 1;
			gameState = 48;
		}
	}

	private void drawBlastArea(final Graphics pCanvas)
	{
		Graphics pcanvas = pCanvas;
		int i = 0;
		cameraX2 = targetX;
		cameraY2 = targetY;

		pcanvas.setColor(13146999);
		pcanvas.fillRect(0, 0, 176, 208);
		map.render(pcanvas);
		pcanvas.setClip(0, 0, 176, 208);

		cameraX = ((cameraX2 << 5) + 8);
		cameraY = ((cameraY2 << 5) + 8);

		if (currentTime() - lastFrameTime > 500L) {
			lastFrameTime = currentTime();
			animFrame2 = (byte)(animFrame2 + 1);
		}

		if (phase2 == 1) {
			i = randomInRange(20, 30);
			bannerText = new StringBuffer().append("-").append(i).toString();
		}

		for (int p = 0; p < soldierCount; p++) {
			currentSoldier = ((Soldier)soldiers2.elementAt(p));
			// Blast radius is 3 tiles for soldiers and enemies alike, with damage 20 to 30. Unlike
			// drawBombRun there is no queue, and the end always goes to state 24.
			if ((currentSoldier.worldX >= cameraX2 - 3) && (currentSoldier.worldX <= cameraX2 + 3) && (currentSoldier.worldY >= cameraY2 - 3) && (currentSoldier.worldY <= cameraY2 + 3)) {
				if (phase2 == 1) {

					currentSoldier.health -= i;
					if (currentSoldier.health <= 0) {
						currentSoldier.health = 0;
						currentSoldier.phase = 7;
					} else {
						currentSoldier.phase = 6;
					}
				}
				int xOffset = currentSoldier.worldX - cameraX2 << 5;
				int yOffset = currentSoldier.worldY - cameraY2 << 5;
				drawSmallText(bannerText, 80 + xOffset, 64 + yOffset - (animFrame2 << 1), pcanvas);
			}
			switch (currentSoldier.phase) {
			case 1:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
				break;
			case 3:
				currentSoldier.drawAt(pcanvas, this.actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
				break;
			case 6:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2);
				switch (animFrame2) {
				case 3:
					currentSoldier.phase = (1);
					break;
				}
				break;
			case 7:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2);
				switch (animFrame2) {
				case 4:
					currentSoldier.phase = (8);
				}
				break;
			case 8:
				currentSoldier.drawAt(pcanvas, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
			}
		}

		for (int p = 0; p < enemies.length; p++) {
			currentEnemy = enemies[p];
			if ((currentEnemy.worldX >= cameraX2 - 3) && (currentEnemy.worldX <= cameraX2 + 3) && (currentEnemy.worldY >= cameraY2 - 3) && (currentEnemy.worldY <= cameraY2 + 3)) {
				
				if (phase2 == 1) {
					enemies[p].startY2 -= i;
					if (currentEnemy.startY2 <= 0) {
						currentEnemy.startY2 = 0;
						currentEnemy.stepSize = 7;
					} else {
						currentEnemy.stepSize = 6;
					}
				}
				int xOffset = currentEnemy.worldX - cameraX2 << 5;
				int yOffset = currentEnemy.worldY - cameraY2 << 5;
				this.drawSmallText(bannerText, 80 + xOffset, 64 + yOffset - (animFrame2 << 1), pcanvas);
				switch (currentEnemy.stepSize) {
				case 6:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 3:
						currentEnemy.stepSize = 1;
					}
					break;
				case 7:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 4:
						currentEnemy.stepSize = (8);
					}
					break;
				case 8:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
					break;
				default:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
				}
			} else {
				switch (currentEnemy.stepSize) {
				case 6:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 3:
						currentEnemy.stepSize = (1);
					}
					break;
				case 7:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame2, overlayImage);
					switch (animFrame2) {
					case 4:
						currentEnemy.stepSize = (8);
					}
					break;
				case 8:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
					break;
				default:
					currentEnemy.drawAt(pcanvas, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
				}
			}
		}
		phase2 = 0;
		if (animFrame2 >= 5) {
			animFrame2 = 0;
			cursorX2 = 9;
			cursorY2 = 9;
			gameState = 24;
		}
	}

}
