import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each draw method both paints its screen and consumes the keyPressed flags, changing gameState to
 * move between screens. Menu and option state is static, so it survives across screens.
 */
public final class GameScreen    extends Canvas implements Runnable  {
	private Game midletInstance;
	private Soldier currentSoldier;
	private Guard currentEnemy;
	private Soldier selectedSoldier;
	private UnitData currentItem;

	Player musicPlayer;
	Player alarmSound;
	Player alarmSound2;
	Player alarmSound3;
	Player grenadeSound;
	private static byte frameDelay = 10;
	private Image portraitSheet;
	private Image actorImageAlt;
	private Image actorImage;
	private Image germanRunImage;
	private Image frameImage;
	private Image cursorImage;
	private Image enemySheet;
	private Image backgroundImage;
	private Image hudIconL;
	private Image ammoIcons;
	private Image menuCursor;
	private Image arrowImage;
	private Image arrowButtons;
	private Image bottomHud;
	private static int menuIndex;
	int counter;
	static final String[] classNames = {"SNIPER","PIONEER","SCOUT","MEDIC","COMMANDO","SIGNAL"};
	private static byte phase = 0;
	private static long lastFrameTime;
	private static byte nextScreen = (byte)1;
	private static byte introFrame;
	private static boolean needsRedraw = true;
	private static int difficulty2 = 1;
	private static byte optionRow;
	private static boolean soundEnabled = true;
	private static int animDelayMs = 100;
	private Vector buildings;
	private static int soldierCount;
	private static int centerX;
	private static int missionNumber = 1;
	private static int selectedIndex2;
	private static Soldier[] soldiers;
	private static Vector soldiers2;
	private static int gameState = 0;
	boolean[] keyPressed = new boolean[15];
	private static int cameraX2, cameraY2;
	private static int actorFrame, actorDirection;
	private static UnitData[] equipment;
	private static Vector availEquipment;
	private static Vector briefingItems;
	private static Vector bombQueue;
	private static int scrollOffset;
	private static int cursorRow;
	private static int cursorCol;
	public static byte mode = 0;
	private static final String[] firstNames = {"EDWARD","JIM","DAVID","KEVIN","JAMES","FRANK","GEORGE","HARRY"};
	private static final String[] lastNames = {"BRUCE","DUFF","LYNCH","HAWKINS","O'KEEFE","COLE","ASH","EVANS"};
	Thread gameThread = new Thread(this);
	private static boolean flashVisible = true;

	private void drawOptionsScreen(Graphics gr)
	{
		gr.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
		gr.setColor(0xff0000);
		// optionRow << 5 places the arrows on rows 32 pixels apart: y 72, 104 and 136.
		gr.setClip(centerX - 10 - 52, 72 + (optionRow << 5), 24, 8);
		gr.drawImage(arrowImage, centerX - 10 - 40, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 10 - 46, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 10 - 52, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.setClip(centerX + 44, 72 + (optionRow << 5), 24, 8);
		gr.drawImage(arrowImage, centerX, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 6, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowImage, centerX - 12, 72 + (optionRow << 5), Graphics.LEFT|Graphics.TOP);
		switch (difficulty2)
		{
			case 0: drawSmallText("EASY",centerX - 10,72,gr); break;
			case 1: drawSmallText("MEDIUM",centerX - 10 - 5,72,gr); break;
			case 2: drawSmallText("HARD",centerX - 10,72,gr); break;
		}
		if (soundEnabled)
		{
			drawSmallText("ON",centerX - 10 + 4,72 + 32,gr);
		}
		else
		{
			drawSmallText("OFF",centerX - 10,72 + 32,gr);
		}
		switch (animDelayMs)
		{
			case 100: drawSmallText("FAST",centerX - 10,72 + 64,gr); break;
			case 200: drawSmallText("MEDIUM",centerX - 15,72 + 64,gr); break;
			case 300: drawSmallText("SLOW",centerX - 10,72 + 64,gr); break;
		}
		drawLargeText("GAME OPTIONS",centerX - 48,10,gr);
		drawLargeText("DIFFICULTY",centerX - 39,56,gr);
		drawLargeText("SOUND",centerX - 21,88,gr);
		drawLargeText("ENEMY MOVEMENT",centerX - 60,120,gr);
		drawSmallText("5 - EXIT",centerX - 20,176 + 16,gr);
		// Each handler clears the flags it consumes, so one press acts once even though this runs
		// every frame.
		if (keyPressed[9])
		{
			keyPressed[9] = false;
			switch (optionRow)
			{
				case 0:
					// While returning to state 52, difficulty cannot be changed from this screen.
					if (nextScreen == 52)
						break;
					difficulty2--;
					if (difficulty2 <= -1)
						difficulty2 = 2;
					log(new StringBuffer().append("iLevel:").append(difficulty2).toString());
					break;
				case 1:
					soundEnabled = !soundEnabled;
					log(new StringBuffer().append("bSound:").append(soundEnabled).toString());
					break;
				// Key 9 raises the delay here (100, 200, 300, then back to 100) while it lowers
				// difficulty in the row above. Key 10 does the reverse.
				case 2:
					animDelayMs += 100;
					if (animDelayMs > 300)
						animDelayMs = 100;
					log(new StringBuffer().append("enemyMoveSpeed:").append(animDelayMs).toString());
					break;
			}
		}
		if (keyPressed[10])
		{
			keyPressed[10] = false;
			switch (optionRow)
			{
				case 0:
					if (nextScreen == 52)
						break;
					difficulty2++;
					difficulty2 %= 3;
					log(new StringBuffer().append("iLevel:").append(difficulty2).toString());
					break;
				case 1:
					soundEnabled = !soundEnabled;
					log(new StringBuffer().append("bSound:").append(soundEnabled).toString());
					break;
				case 2:
					animDelayMs -= 100;
					if (animDelayMs < 100)
						animDelayMs = 300;
					log(new StringBuffer().append("enemyMoveSpeed:").append(animDelayMs).toString());
					break;
			}
		}
		if (keyPressed[8] || keyPressed[1])
		{
			keyPressed[8] = false;
			keyPressed[1] = false;
			optionRow--;
			if (optionRow < 0)
				optionRow = 2;
		}
		if (keyPressed[7] || keyPressed[11])
		{
			keyPressed[7] = false;
			keyPressed[11] = false;
			optionRow++;
			optionRow %= 3;
		}
		if (keyPressed[4] || keyPressed[14])
		{
			keyPressed[4] = false;
			keyPressed[14] = false;
			// Leaves options for whichever state nextScreen was set to on entry.
			gameState = nextScreen;
		}
	}

	/**
	 * Resets every soldier to full health with the same three starting slots. Names come from the
	 * 8-entry arrays, so soldiers.length must not exceed 8, and stance is set to the index, which
	 * chooses the portrait.
	 */
	private static void initSoldiers()
	{
		for (int index = 0; index < soldiers.length; index++)
		{
			soldiers[index].health = 32;
			soldiers[index].phase = 1;
			soldiers[index].sounds[0] = (byte)1;
			soldiers[index].sounds[1] = (byte)11;
			soldiers[index].sounds[2] = (byte)7;
			soldiers[index].actionPoints = 25;
			// 40 points are shared among four stats; a stat left without points gets 4
			int aimXValue = randomInRange(5,20);
			int pointsLeft = 40 - aimXValue;
			int aimYValue = 4;
			int recoilValue = 4;
			int spreadValue = 4;
			if (pointsLeft > 0)
			{
				aimYValue = randomInRange(0,pointsLeft);
				pointsLeft -= aimYValue;
				if (pointsLeft > 0)
				{
					recoilValue = randomInRange(0,pointsLeft);
					pointsLeft -= recoilValue;
					if (pointsLeft > 0)
						spreadValue = pointsLeft;
					else
						spreadValue = 4;
				}
			}
			soldiers[index].label = firstNames[index];
			soldiers[index].iconName = lastNames[index];
			soldiers[index].maxHealth = 32;
			soldiers[index].stance = (byte)index;
			soldiers[index].aimX2[0] = aimXValue;
			soldiers[index].aimY2[0] = aimYValue;
			soldiers[index].recoil[0] = recoilValue;
			soldiers[index].spread[0] = spreadValue;
			soldiers[index].rank = (byte)1;
			soldiers[index].selectedSlot = (byte)0;
		}
	}

	/**
	 * Clears aiming on the first soldierCount soldiers and sets it on one, so exactly one soldier
	 * aims afterwards. selected must be below soldierCount.
	 */
	private static void selectSoldier(int selected)
	{
		for (int index = 0; index < soldierCount; index++)
		{
			Soldier soldier = (Soldier)soldiers2.elementAt(index);
			soldier.hidden = false;
		}
		Soldier chosen = (Soldier)soldiers2.elementAt(selected);
		chosen.hidden = true;
	}

	private void drawMainMenu(Graphics gr)
	{
		if (soundEnabled)
			startSound(alarmSound3);
		switch (introFrame)
		{
			case 0:
				gr.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
				gr.drawImage(hudIconL, centerX - (hudIconL.getWidth() >> 1), 10, Graphics.LEFT|Graphics.TOP);
				introFrame++;
				break;
			default:
				// After the first frame, only the menu area from x 66 to 172 and y 80 down is
				// repainted over the background. The logo drawn in frame 0 stays on screen.
				gr.setClip(132 >> 1,80,106,128);
				gr.drawImage(backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
				break;
		}
		drawLargeText("NEW GAME",90,88,gr);
		drawLargeText("LOAD GAME",90,88 + 12,gr);
		drawLargeText("OPTIONS",90,88 + 24,gr);
		drawLargeText("HELP",90,88 + 36,gr);
		drawLargeText("ABOUT US",90,88 + 48,gr);
		drawLargeText("ESCAPE",90,88 + 60,gr);
		// Menu rows are 12 pixels apart: (menuIndex << 3) + (menuIndex << 2) is menuIndex * 12, so
		// index 2 draws at y 112.
		gr.drawImage(menuCursor, 66, (menuIndex << 3) + (menuIndex << 2) + 88, Graphics.LEFT|Graphics.TOP);
		menuIndex %= 6;
		if (keyPressed[4] || keyPressed[14])
		{
			introFrame = 0;
			if (soundEnabled)
				try
				{
					alarmSound3.stop();
				}
				catch (Exception e)
				{
					log(new StringBuffer().append("Error stopping mission briefing sound for player pBrief:").append(e).toString());
				}
			switch (menuIndex)
			{
				case 0:
					phase = 0;
					initSoldiers();
					initEquipment();
					briefingItems.removeAllElements();
					buildings.removeAllElements();
					bombQueue.removeAllElements();
					gameState = 27;
					break;
				case 1:
					flashVisible = true;
					if (loadGame(gr))
						gameState = 24;
					break;
				case 2:
					nextScreen = (byte)1;
					gameState = 28;
					break;
				case 3:
					nextScreen = (byte)1;
					gameState = 53;
					break;
				case 4:
					gameState = 3;
					break;
				case 5:
					game.destroyApp(false);
					break;
			}
			keyPressed[4] = false;
			keyPressed[14] = false;
			// Every selection puts the cursor back on the first entry for the next visit.
			menuIndex = 0;
		}
		if (keyPressed[7] || keyPressed[11])
		{
			menuIndex++;
			keyPressed[7] = false;
			keyPressed[11] = false;
			switch (menuIndex)
			{
				case 6:
					menuIndex = 0;
					break;
			}
		}
		if (keyPressed[1] || keyPressed[8])
		{
			menuIndex--;
			keyPressed[1] = false;
			keyPressed[8] = false;
			switch (menuIndex)
			{
				case -1:
					menuIndex = 5;
					break;
			}
		}
		// Mission number cycles from 1 to 11. For example, 11 + 1 = 12, and 12 % 12 = 0, which is
		// then raised to 1.
		if (keyPressed[13])
		{
			keyPressed[13] = false;
			missionNumber++;
			missionNumber %= 12;
			if (missionNumber <= 0)
				missionNumber = 1;
			if (missionNumber > 1)
				drawSmallText(Integer.toString(missionNumber),80,145,gr);
		}
		if (keyPressed[3])
		{
			keyPressed[3] = false;
			// Toggles the frame delay between 10 and 1.
			if (frameDelay > 1)
				frameDelay = (byte)1;
			else
				frameDelay = (byte)10;
			drawSmallText(Integer.toString(frameDelay),80,125,gr);
		}
		if (keyPressed[12])
		{
			keyPressed[12] = false;
			// Toggles burstCount between 0 and 3 on the first 8 soldiers, and leaves any other
			// value unchanged. The array must hold at least 8 soldiers.
			for (int index = 0; index < 8; index++)
			{
				if (soldiers[index].moveCost == 0)
					soldiers[index].moveCost = (byte)3;
				else if (soldiers[index].moveCost == 3)
					soldiers[index].moveCost = (byte)0;
			}
			drawSmallText(Integer.toString(soldiers[0].moveCost),80,135,gr);
		}
		drawSmallText("(C) EXAMPLESOFT 2005",centerX - 35,190,gr);
		drawSmallText("WWW.EXAMPLESOFT.EXAMPLE",centerX - 32,190 + 8,gr);
	}

	/**
	 * Any exception from start, including a null player, is logged and swallowed, so drawing goes
	 * on without sound.
	 */
	private static void startSound(Player player)
	{
		try
		{
			player.start();
		}
		catch (Exception e)
		{
			log(new StringBuffer().append("Error starting sound for player ").append(player).append(":").append(e).toString());
		}
	}

	private void drawStorageScreen(Graphics gr)
	{
		gr.setColor(0);
		// Layout uses a fixed 176 by 208 screen.
		gr.fillRect(0,0,176,208);
		gr.setColor(4015667);
		gr.fillRect(0,0,176,30);
		gr.fillRect(0,208 - 30,176,30);
		gr.setColor(0);
		gr.fillRect(0,20,176,3);
		gr.fillRect(0,182 + 3,176,3);
		gr.drawImage(arrowButtons, centerX - arrowButtons.getWidth(), 46, Graphics.LEFT|Graphics.TOP);
		gr.drawImage(arrowButtons, centerX, 46, Graphics.LEFT|Graphics.TOP);
		gr.setColor(0xff0000);
		selectedSoldier = (Soldier)soldiers2.elementAt(selectedIndex2);
		gr.setClip(2,30,30,28);
		// Portraits are 30 pixels wide, and (stance << 5) - (stance << 1) is stance * 30. For
		// stance 2 the sheet shifts by 60, to x = -58, so the 30-wide clip at x = 2 shows only the
		// third portrait.
		gr.drawImage(portraitSheet, 2 - ((selectedSoldier.stance << 5) - (selectedSoldier.stance << 1)), 30, Graphics.LEFT|Graphics.TOP);
		gr.setClip(146,30,32,28);
		gr.drawImage(portraitSheet, -96, 30, Graphics.LEFT|Graphics.TOP);
		gr.setClip(0,0,176,208);
		gr.drawImage(bottomHud, centerX - bottomHud.getWidth(), 27, Graphics.LEFT|Graphics.TOP);
		gr.drawImage(bottomHud, centerX, 27, Graphics.LEFT|Graphics.TOP);
		drawSmallText(selectedSoldier.iconName,36,36,gr);
		// burstLeft is used as an index into classNames, so it must be in the range 0 to 5.
		drawSmallText(classNames[selectedSoldier.vocation],34,52,gr);
		// A slot value of 0 means empty. Any other value is an item kind, with kind - 1 used to
		// index both the icon sheet and equipment.
		for (int slot = 0; slot < selectedSoldier.sounds.length; slot++)
		{
			switch (selectedSoldier.sounds[slot])
			{
				case 0:
					break;
				default:
					gr.setClip(34,(slot << 5) + 68,45,24);
					int iconIndex = selectedSoldier.sounds[slot] - 1;
					// Ammo icons are 45 pixels wide, and the shift sum is iconIndex * (32 + 8 + 4
					// + 1). For kind 3 the icon index is 2, so the sheet moves to 34 - 90 = -56
					// and the 45-wide clip shows just that icon.
					gr.drawImage(ammoIcons, 34 - ((iconIndex << 5) + (iconIndex << 3) + (iconIndex << 2) + (iconIndex << 0)), (slot << 5) + 68, Graphics.LEFT|Graphics.TOP);
					drawSmallText("1",16,(slot << 5) + 68 + 8,gr);
					break;
			}
		}
		drawSmallText("STORAGE",94,36,gr);
		if (availEquipment.size() > 3)
			for (int row = scrollOffset; row < 3 + scrollOffset; row++)
			{
				currentItem = (UnitData)availEquipment.elementAt(row);
				drawSmallText(Integer.toString(currentItem.minValue),100,(row - scrollOffset << 5) + 68 + 8,gr);
				gr.setClip(118,(row - scrollOffset << 5) + 68 - 3,45,24);
				int iconIndex = currentItem.kind - 1;
				gr.drawImage(ammoIcons, 118 - ((iconIndex << 5) + (iconIndex << 3) + (iconIndex << 2) + (iconIndex << 0)), (row - scrollOffset << 5) + 68, Graphics.LEFT|Graphics.TOP);
			}
		else
			for (int row = 0; row < availEquipment.size(); row++)
			{
				currentItem = (UnitData)availEquipment.elementAt(row);
				drawSmallText(Integer.toString(currentItem.minValue),100,(row - scrollOffset << 5) + 68 + 8,gr);
				gr.setClip(118,(row - scrollOffset << 5) + 68 - 3,45,24);
				int iconIndex = currentItem.kind - 1;
				gr.drawImage(ammoIcons, 118 - ((iconIndex << 5) + (iconIndex << 3) + (iconIndex << 2) + (iconIndex << 0)), (row - scrollOffset << 5) + 68, Graphics.LEFT|Graphics.TOP);
			}
		drawSmallText("1-CYCLE",2,196,gr);
		drawSmallText("3-START",176 - 48,196,gr);
		// Four corner brackets frame the cell under the cursor, about x 115 to 164 and y 68 to 97.
		// The whole frame shifts by cursorCol and cursorRow.
		gr.fillRect(115 + cursorCol, 68 + cursorRow, 8, 2);
		gr.fillRect(115 + cursorCol, 68 + cursorRow, 2, 8);
		gr.fillRect(156 + cursorCol, 68 + cursorRow, 8, 2);
		gr.fillRect(162 + cursorCol, 68 + cursorRow, 2, 8);
		gr.fillRect(115 + cursorCol, 95 + cursorRow, 8, 2);
		gr.fillRect(115 + cursorCol, 88 + cursorRow, 2, 8);
		gr.fillRect(156 + cursorCol, 95 + cursorRow, 8, 2);
		gr.fillRect(162 + cursorCol, 88 + cursorRow, 2, 8);
		// cursorCol is either 0, for the storage column, or -82, for the soldier's own three
		// slots. cursorRow is 0, 32 or 64, and cursorRow >> 5 gives the slot or row index.
		switch (cursorCol)
		{
			case -82:
				switch (cursorRow)
				{
					case 0:
						if (selectedSoldier.sounds[0] > 0)
							drawSmallText(equipment[selectedSoldier.sounds[0] - 1].label,4,6,gr);
						break;
					case 32:
						if (selectedSoldier.sounds[1] > 0)
							drawSmallText(equipment[selectedSoldier.sounds[1] - 1].label,4,6,gr);
						break;
					case 64:
						if (selectedSoldier.sounds[2] > 0)
							drawSmallText(equipment[selectedSoldier.sounds[2] - 1].label,4,6,gr);
						break;
				}
				break;
			case 0:
				switch (cursorRow)
				{
					case 0:
						if (availEquipment.size() > 0)
						{
							currentItem = (UnitData)availEquipment.elementAt(scrollOffset);
							drawSmallText(currentItem.label,4,6,gr);
						}
						break;
					case 32:
						if (availEquipment.size() > 1)
						{
							currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 1);
							drawSmallText(currentItem.label,4,6,gr);
						}
						break;
					case 64:
						if (availEquipment.size() > 2)
						{
							if (availEquipment.size() > scrollOffset + 2)
							{
								currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 2);
								drawSmallText(currentItem.label,4,6,gr);
							}
						}
						break;
				}
				break;
		}
		if (keyPressed[0])
		{
			keyPressed[0] = false;
			selectedIndex2++;
			// Cycles through the first soldierCount soldiers, so soldierCount must be above 0.
			selectedIndex2 %= soldierCount;
			selectedSoldier = (Soldier)soldiers2.elementAt(selectedIndex2);
			log(new StringBuffer().append(selectedSoldier.label).append(" ").append(selectedSoldier.iconName).append(" is controlled").toString());
		}
		if (keyPressed[10])
		{
			keyPressed[10] = false;
			needsRedraw = true;
			cursorCol += 82;
			if (cursorCol >= 82)
				cursorCol = 0;
		}
		if (keyPressed[11])
		{
			keyPressed[11] = false;
			needsRedraw = true;
			cursorRow += 32;
			// Moving down past the last storage row scrolls the list rather than moving the
			// cursor. In the soldier column the cursor just stops at row 64.
			if (cursorRow > 64 && cursorCol == 0)
			{
				cursorRow = 64;
				if (availEquipment.size() > 3)
				{
					scrollOffset++;
					if (scrollOffset > availEquipment.size() - 3)
						scrollOffset = availEquipment.size() - 3;
				}
			}
			else if (cursorRow > 64 && cursorCol <= -82)
				cursorRow = 64;
			log(new StringBuffer().append("::").append(cursorCol).append(",").append(cursorRow >> 5).toString());
			log(new StringBuffer().append("ii:").append(availEquipment.size()).append("|").append(scrollOffset + 2).toString());
		}
		if (keyPressed[9])
		{
			keyPressed[9] = false;
			needsRedraw = true;
			cursorCol -= 82;
			if (cursorCol < -82)
				cursorCol = -82;
		}
		if (keyPressed[8])
		{
			keyPressed[8] = false;
			needsRedraw = true;
			cursorRow -= 32;
			// Moving up past the first storage row scrolls back by one, but never below 0.
			if (cursorRow < 0 && cursorCol == 0)
			{
				cursorRow = 0;
				scrollOffset--;
				if (scrollOffset == -1)
					scrollOffset = 0;
			}
			else if (cursorRow <= -32 && cursorCol <= -82)
				cursorRow = 0;
		}
		if (keyPressed[4] || keyPressed[14])
		{
			keyPressed[4] = false;
			keyPressed[14] = false;
			needsRedraw = true;
			if (cursorCol == 0 && cursorRow == 0)
			{
				currentItem = (UnitData)availEquipment.elementAt(scrollOffset);
				// The item count drops only when assignItem accepts the item. An item whose count
				// reaches 0 is removed, which shifts the later items up one row.
				if (currentItem.minValue > 0)
					if (assignItem(currentItem.kind))
						currentItem.minValue--;
				switch (currentItem.minValue)
				{
					case 0:
						availEquipment.removeElementAt(scrollOffset);
						break;
				}
			}
			else if (cursorCol == 0 && cursorRow == 32)
			{
				currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 1);
				if (currentItem.minValue > 0)
					if (assignItem(currentItem.kind))
						currentItem.minValue--;
				switch (currentItem.minValue)
				{
					case 0:
						availEquipment.removeElementAt(scrollOffset + 1);
						break;
				}
			}
			else if (cursorCol == 0 && cursorRow == 64)
			{
				currentItem = (UnitData)availEquipment.elementAt(scrollOffset + 2);
				if (currentItem.minValue > 0)
					if (assignItem(currentItem.kind))
						currentItem.minValue--;
				switch (currentItem.minValue)
				{
					case 0:
						availEquipment.removeElementAt(scrollOffset + 2);
						break;
				}
			}
			if (cursorCol == -82 && cursorRow == 0)
				useItem(0);
			else if (cursorCol == -82 && cursorRow == 32)
				useItem(1);
			else if (cursorCol == -82 && cursorRow == 64)
				useItem(2);
			log(new StringBuffer().append("Soldier Inventory 1:").append(selectedSoldier.sounds[0]).toString());
			log(new StringBuffer().append("Soldier Inventory 2:").append(selectedSoldier.sounds[1]).toString());
			log(new StringBuffer().append("Soldier Inventory 3:").append(selectedSoldier.sounds[2]).toString());
			// Once the list shrinks to exactly three items, the scroll resets so all three rows
			// stay visible.
			switch (availEquipment.size())
			{
				case 3:
					scrollOffset = 0;
					break;
			}
		}
		if (keyPressed[2])
		{
			keyPressed[2] = false;
			needsRedraw = true;
			// Picks a random soldier and copies its position, step and rotation into the actor
			// fields. It also stamps the time before switching to state 55.
			selectedSoldier = (Soldier)soldiers2.elementAt(randomInRange(0,soldierCount - 1));
			cameraX2 = selectedSoldier.worldX;
			cameraY2 = selectedSoldier.worldY;
			actorFrame = selectedSoldier.stepCount;
			actorDirection = selectedSoldier.rotation;
			lastFrameTime = currentTime();
			gameState = 55;
		}
	}
}
