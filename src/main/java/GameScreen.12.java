import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable
{
	private Game game;
	private Soldier currentSoldier;
	private Guard currentEnemy;
	private Guard tempEnemy;
	private Soldier selectedSoldier;
	private Settings buildingB;
	Player musicPlayer;
	Player alarmSound;
	Player alarmSound2;
	Player alarmSound3;
	Player grenadeSound;

	private Image portraitSheet;

	private Image bodySprite;
	private Image soldierSheet;
	private Image actorImageAlt;
	private Image enemySheet; 
	private Image germanRunImage;
	private Image bottomBar;
	private Image commandMenuImage;
	private Image commandMenuIconsImage;
    private Image backgroundImage;
    private Image hudIconL;
    private Image overlayImage;
    private Image headerStrip;
    private Image bottomTile;
    private Image dialogImage;
    private Image bannerImage;
    private Image arrowImage;
    private Image bottomHud;
	private static byte pathAttempts = 0;			
	private static byte killedInAction = 0;			
	private static byte buildingsDestroyed = 0;
	private static int currentUnitIndex  = 0;
	private static int alertCount;
	private static int  cursorX2 = 9;
	private static int  cursorY2  = 9;
	int counter;

	static final String[] classNames  = {"SNIPER", "PIONEER", "SCOUT", "MEDIC", "COMMANDO", "SIGNAL"};
	//scores respective to each soldiers class
	static final int[][] classBonuses = {
		{   0,	10,	10,	0	},
		{   0,	0,	20,	0	},
		{   0,	20,	0,	0	},
		{   0,	0,	0,	20	},       
		{   5,	5,	5,	5       },
		{   10,	0,	0,  	0       }
	};
	
	static final String[] menuLabels = {"TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT", "CLOSE MENU", "MINIMAP", "PRONE","STAND","WRONG RANK" };

	
	/**
	 * The four target tiles checked by allSoldiersInPosition.
	 */
	private static byte blockedCells[][]  = {{0,0},{0,0},{0,0},{0,0}};	

	private static int  selectedStat;
	private static int  statPointsRemaining;
	private static byte animFrame;			
	private static byte difficulty;			
	private static byte activeSoldierIndex = -1;		
	private static Guard[] enemies;
	private Vector buildings;
	private static int soldierCount;
	private static int centerX;
	private static int centerY;
	private static int missionNumber = 1;
	private static int mapWidth;
	private static int mapHeight;
	private static Soldier[] soldiers;

	private static Vector soldiers2;

	private static final String[] rankNames = {"PTE", "LCP", "CPL", "3SG", "2SG", "1SG", "SSG", "SSM", "2LT", "1LT", "CPT", "MAJ", "COL"};
	/**
	 * This table has one entry fewer than rankNames. After a promotion to rank r the next
	 * threshold is rankPoints[r-1].
	 */
	private static final int[]    rankPoints = {    20,    30,    40,    50,    60,    70, 80,    90,   100, 110, 120,   130};
	
	//the current state of the game
	private static int gameState = 0;
	boolean keyPressed[]    = new boolean[15];
	private static int cameraX2;
	private static int cameraY2;
	private static int actorFrame;			
	private static int actorDirection;			
	private static int cameraX;			
	private static int cameraY;			
	private static UnitData[] equipment;
	private static Vector      briefingItems;
	private static int 	  missionStage;

	public static byte mode = 0;

	
	/**
	 * The thread is created here but not started.
	 */
	Thread gameThread = new Thread(this);

	private TileMap map = new TileMap(176, 208);

//**********************************************************************
//				save persistent storage
//**********************************************************************

	private static void saveEquipment(DataOutputStream out)
	{
		try
		{
			// The record is a count byte, then per item the label as UTF-16 chars ending in '|',
			// then six bytes. A label must not contain '|', and counts or fields over 255 are
			// truncated by writeByte.
			out.writeByte((byte)equipment.length);
			for (int n = 0; n < equipment.length; n++)
			{
				out.writeChars(new StringBuffer().append(equipment[n].label).append("|").toString());
				out.writeByte(equipment[n].width);
				out.writeByte((byte) equipment[n].slots);
				out.writeByte(equipment[n].rank);
				out.writeByte(equipment[n].tier);
				out.writeByte(equipment[n].minValue);
				out.writeByte(equipment[n].maxValue);
			}
			log("all equipment saved");
		}
			catch(Exception e)
		{
			                log(new StringBuffer().append("Unable to save equipment details into RMS due to ").append(e.toString()).toString());
		}
	}

        private static void saveEnemies(DataOutputStream out)
        {
		try
		{                               
			// Each enemy takes 14 bytes after the count byte, in this fixed order, which a reader
			// must match.
			out.writeByte((byte)enemies.length);
			for (int n = 0; n < enemies.length; n++)
			{
				out.writeByte(enemies[n].worldX);
				out.writeByte(enemies[n].worldY);
				out.writeByte(enemies[n].startX);
				out.writeByte(enemies[n].startY);
				out.writeByte(enemies[n].mode);
				out.writeByte(enemies[n].startY2);
				out.writeByte(enemies[n].facing);
				out.writeByte(enemies[n].alertLevel);
				out.writeByte(enemies[n].range);
				out.writeByte(enemies[n].stepSize);
				out.writeByte(enemies[n].fireRate);
				out.writeByte(enemies[n].frames[0]);
				out.writeByte(enemies[n].frames[1]);
				out.writeByte(enemies[n].frames[2]);
			}
			log("all enemies saved");
		}
			catch(Exception e)
		{
		                log(new StringBuffer().append("Unable to save enemy details into RMS due to ").append(e.toString()).toString());
		}
	}

	private void saveBuildings(DataOutputStream out)
	{
		final int size = buildings.size();
		// The count and the records sit in separate try blocks, so the records are still written
		// when writing the count failed.
		try
		{
			out.writeByte(size);
			log("building size saved");
		}
			catch(Exception e)
		{
			                log(new StringBuffer().append("Unable to save number of buildings into RMS due to ").append(e.toString()).toString());
		}
		try
		{
			// Each building takes 11 bytes: nine bytes and two booleans in this order.
			for (int n = 0; n < size; n++)
			{
				buildingB = (Settings) buildings.elementAt(n);
				out.writeByte(buildingB.col);
				out.writeByte(buildingB.row);
				out.writeByte(buildingB.width);
				out.writeByte(buildingB.height);
				out.writeByte(buildingB.depth);
				out.writeBoolean(buildingB.flagged);
				out.writeByte(buildingB.level);
				out.writeBoolean(buildingB.enabled);
				out.writeByte(buildingB.values[0]);
				out.writeByte(buildingB.values[1]);
				out.writeByte(buildingB.values[2]);
			}
			log("buildings saved");
		}
		catch(Exception e)
		{
		                log(new StringBuffer().append("Unable to save building details into RMS due to ").append(e.toString()).toString());
		}
	}

        private void saveMap(DataOutputStream out)
        {
		try
		{
			// The dimensions are written as full ints, followed by mapHeight * mapWidth tile bytes
			// in row-major order.
			out.writeInt(mapWidth);
			out.writeInt(mapHeight);
			log("worldLength and worldHeight saved");
			for (int ny = 0; ny < mapHeight; ny++)
			{
				for (int nx = 0; nx < mapWidth; nx++)
					out.writeByte(map.tiles[ny][nx]);
			}
			log("map saveD");
		}
			catch(Exception e)
		{
		                log(new StringBuffer().append("Unable to save map tiles into RMS due to ").append(e.toString()).toString());
		}
	}

	
//**********************************************************************
//				mission debrief screen
//**********************************************************************

	private void drawMissionDebrief(Graphics g)
	{
	
		// Any exception here is swallowed and only the clip is reset, so a half-finished debrief
		// can leave state partly updated.
		try{
	
		g.drawImage(this.backgroundImage, 0, 0, 20);
		for (int i = 0; i < 9; i++)
		{
			// The shifts give i * 20, so nine 20 px tiles at x 0 to 160 span the 176 px screen.
			g.drawImage(this.headerStrip, (i << 4) + (i << 2), 0, 20);
			g.drawImage(this.bottomTile, (i << 4) + (i << 2), 178, 20);
		}
		drawLargeText("MISSION DEBRIEF", 3, 6, g);
		drawSmallText("BUILDINGS DESTROYED", 70, 65, g);
		drawSmallText(Integer.toString(buildingsDestroyed), 70, 77, g);
		drawSmallText("ENEMIES KILLED", 70, 90, g);
		drawSmallText(Integer.toString(alertCount), 70, 102, g);
		drawSmallText("M.I.A"                 , 70, 115, g);
		drawSmallText("K.I.A"                 , 70, 140, g);
		drawSmallText(Integer.toString(killedInAction), 70, 152, g);
		drawSmallText("PRESS 5 TO CONTINUE"  , centerX-20, 200, g);
		if (keyPressed[4] || keyPressed[14])
		{
			keyPressed[4] = keyPressed[14] = false;
			cursorX2      = cursorY2 = 9;
			// Assumes the soldiers array holds at least 8 entries. Living soldiers are healed to
			// full.
			for (int i = 0; i < 8; i++)
			{
				soldiers[i].selected = 0;
				if (soldiers[i].health > 0)
					soldiers[i].health = soldiers[i].maxHealth;
			}
			briefingItems.removeAllElements();
			// Each kill is worth 4 XP, shared by integer division among survivors: 6 kills give 24
			// XP, and with 4 survivors each gets 6.
			final int totalXp = (alertCount << 2);
			// When allEnemiesDead reports true, no XP is awarded, missionNumber is not advanced
			// and soldiers2 is left intact.
			if (allEnemiesDead())                   	        { gameState = 1; } 
			else
			{
				// This guard also keeps the share below from dividing by zero when every soldier
				// was killed in action.
				if (soldierCount - killedInAction > 0)
				{
					log(new StringBuffer().append("Total XP gained is :").append(totalXp).toString());
					log(new StringBuffer().append("Each soldier gains ").append(totalXp / (soldierCount - killedInAction)).append(" xp").toString());
					missionNumber++;
					for (int i = 0; i < soldierCount; i++)
					{
						currentSoldier = (Soldier)soldiers2.elementAt(i);
						if (currentSoldier.health > 0)
						{
							currentSoldier.experience += totalXp / (soldierCount - killedInAction);
							currentSoldier.phase  = 1;
							if (currentSoldier.experience >= currentSoldier.experienceNeeded)
							{
								// The threshold comes from rankPoints at the old rank before rank
								// is raised, so promotion to LCP (1) sets it to 20. Experience
								// restarts at 0 and any excess is dropped.
								if (currentSoldier.rank < rankNames.length)
								{
									currentSoldier.experienceNeeded = rankPoints[currentSoldier.rank];
									currentSoldier.rank++;
									currentSoldier.experience = 0;
								 }
								// Promotion edits the working copy in slot 1 while slot 0 keeps
								// the committed value, so the promotion screen can refund points
								// only down to what the soldier already had.
								currentSoldier.aimX2[1] = currentSoldier.aimX2[0];
								currentSoldier.aimY2[1] = currentSoldier.aimY2[0];
								currentSoldier.recoil[1] = currentSoldier.recoil[0];
								currentSoldier.spread[1] = currentSoldier.spread[0];
								briefingItems.addElement(currentSoldier);
								log(new StringBuffer().append(currentSoldier.iconName).append(" is currently ").append(rankNames[currentSoldier.rank]).append(" and needs ").append(currentSoldier.experienceNeeded).append(" xp for the next level").toString());
							 }
						 }
					 }					
				}          
				// The squad list is emptied whether or not XP was awarded.
				soldiers2.removeAllElements();
				// Promoted soldiers are queued in briefingItems and handled one by one in state
				// 54, each with 10 points.
				if (briefingItems.size() > 0)
				{
					statPointsRemaining = 10;
					gameState           = 54;
                        		}
				else     { gameState = 32;     }
			 }
		 }
		}
		catch(Exception e)
		{
	
			g.setClip(0, 0, 176, 208);

		 }
	 }

//**********************************************************************
//				promotion screen
//**********************************************************************

	private final void drawPromotionScreen(Graphics g)
	
	{

		g.drawImage(this.backgroundImage, 0, 0, 20);
		for (int i = 0; i < 9; i++)
		{
			g.drawImage(this.headerStrip, (i << 4) + (i << 2), 0, 20);
			g.drawImage(this.bottomTile , (i << 4) + (i << 2), 178, 20);
		}
		g.drawImage(this.dialogImage , 96, 8, 20);
		final Soldier attr = (Soldier) briefingItems.elementAt(0);
		drawSmallText(new StringBuffer().append(rankNames[attr.rank-1]).append(" ").append(attr.label).append(" ").append(attr.iconName).toString(), 60, 40, g);
		drawSmallText("LEADERSHIP:"   , 70, 65, g);
		drawSmallText("TACTICS:" , 70, 89, g);
		drawSmallText("SMALL ARMS:"  , 70, 114, g);
		drawSmallText("FIRST AID:"   , 70, 139, g);
		g.drawImage(this.bannerImage, 70, 77, 20);
		g.drawImage(this.bannerImage, 70, 101, 20);
		g.drawImage(this.bannerImage, 70, 126, 20);
		g.drawImage(this.bannerImage, 70, 151, 20);
		// The shifts give 24 * selectedStat, so the arrow sits at y 78, 102, 126 or 150, beside
		// the four banners.
		g.drawImage(this.arrowImage, 60, 78+(selectedStat<<4)+(selectedStat<<3), 20);
		g.setColor(0);
		// This blacks out the unearned right part of the bar at half scale. A value of 0 leaves a
		// 42 px strip from x 72, and a value of 80 leaves 2 px at x 112.
		g.fillRect(70+(attr.aimX2[1]>>1)  +2, 79, 40-(attr.aimX2[1]>>1)  +2, 5);
		g.fillRect(70+(attr.aimY2[1]>>1)+2, 102, 40-(attr.aimY2[1]>>1)+2, 5);
		g.fillRect(70+(attr.recoil[1]>>1)+2, 127, 40-(attr.recoil[1]>>1)+2, 5);
		g.fillRect(70+(attr.spread[1]>>1)+2, 152, 40-(attr.spread[1]>>1)+2, 5);
		g.setClip(13, 0, 30, 110);
		// The shifts give portrait * 30, picking one 30 px column of the sheet through the clip
		// set just above.
		g.drawImage(this.portraitSheet, 13-((attr.stance<<5)-(attr.stance<<1)), 40, 20);
		// The shifts give (rank - 1) * 28. Shift binds looser than minus, so the minus is applied
		// first.
		g.drawImage(this.bodySprite, 13-((attr.rank-1<<5)-(attr.rank-1<<2)), 80, 20);
	
		drawLargeText(new StringBuffer().append(statPointsRemaining).append(" PTS").toString(), 8, 125, g);
		switch(statPointsRemaining)
		{
			case 0:
				drawSmallText("5-NEXT", centerX-20, 200, g);
				break;
		 }
		// Confirm does nothing until every point is spent. It then commits slot 1 into slot 0, so
		// later refunds stop at the new values.
		if (keyPressed[4] || keyPressed[14])
		{
			if (statPointsRemaining <= 0)
			{
				keyPressed[4] = keyPressed[14] = false;
				attr.aimX2[0]    = attr.aimX2[1];
				attr.aimY2[0]  = attr.aimY2[1];
				attr.recoil[0]   = attr.recoil[1];
				attr.spread[0]   = attr.spread[1];
				if (attr.maxHealth < 80)
				{
					// Max health gains 1 to 5 per promotion, capped at 80, and the soldier is
					// healed to the new maximum.
					attr.maxHealth += randomInRange(1,5);
					if (attr.maxHealth > 80)
						attr.maxHealth = 80;
					attr.health = attr.maxHealth;
				}
				briefingItems.removeElementAt(0);
				if (briefingItems.size() > 0)
				{
					log(new StringBuffer().append(briefingItems.size()).append(" more promoted soldiers to go").toString());
					statPointsRemaining = 10;
					gameState             = 54;
                                }
				else if (missionNumber > 12)               { gameState = 32; }  
				else if (missionNumber == 12)                   { gameState = 32; } 
				else                   	  { gameState = 32; }
			}
		}
		if (keyPressed[10])
		{
			keyPressed[10] = false;
			if (statPointsRemaining > 0)
			{
				switch(selectedStat)
				{
					case 0:
						if (attr.aimX2[1] < 80)
							attr.aimX2[1] += 2;
						break;
					case 1:
						if (attr.aimY2[1] < 80)
							attr.aimY2[1]+= 2;
						break;
					case 2:
						if (attr.recoil[1] < 80)
							attr.recoil[1]+= 2;
						break;
					case 3:
						if (attr.spread[1] < 80)
							attr.spread[1]+= 2;
						break;
				 }
				statPointsRemaining -= 2;
			}
		 }
		if (keyPressed[11])
		{
			keyPressed[11] = false;
			selectedStat++;
			// Cycles through the four stats 0 to 3; the key-8 branch below wraps the other way.
			selectedStat %= 4;
		}
		// A refund is allowed only while the working value is above the committed one, and it
		// returns the 2 points that raise spent.
		if (keyPressed[9])
		{
			keyPressed[9] = false;
			switch(selectedStat)
			{
				case 0:
					if (attr.aimX2[1] > attr.aimX2[0])
					{
						attr.aimX2[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
				case 1:
					if (attr.aimY2[1] > attr.aimY2[0])
					{
						attr.aimY2[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
				case 2:
					if (attr.recoil[1] > attr.recoil[0])
					{
						attr.recoil[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
				case 3:
					if (attr.spread[1] > attr.spread[0])
					{
						attr.spread[1] -= 2;
						statPointsRemaining    += 2;
					}
					break;
			}
		}
		if (keyPressed[8])
		{
			keyPressed[8] = false;
			selectedStat--;
			if (selectedStat < 0)
				selectedStat = 3;
		}
	}

	/**
	 * True when every soldier in soldiers2 stands on one of the blockedCells tiles or is dead. An
	 * empty squad counts as in position.
	 */
	private boolean allSoldiersInPosition()
	{
		final boolean[] flags = new boolean[soldierCount];
		for (int i = 0; i < flags.length; i++)
			flags[i] = false;
		for (int i = 0; i < soldierCount; i++)
		{
			this.selectedSoldier = (Soldier)soldiers2.elementAt(i);
			for (int j = 0; j < blockedCells.length; j++)
			{
				if (this.selectedSoldier.worldX == blockedCells[j][0] && this.selectedSoldier.worldY == blockedCells[j][1])
					flags[i] = true;
			 }
			if (this.selectedSoldier.health <= 0)
				flags[i] = true;
		}
		for (int i = 0; i < flags.length; i++)
		{
			if (!flags[i])
				return false;
		}
		return true;
	}

//**********************************************************************
//		victory conditions, checked per mission number
//**********************************************************************

	private int evaluateMission()
	{
		boolean victory = false;
		switch (missionNumber)
		{
			case  1:
				victory = allImportantBuildingsDestroyed();
				break;
			case  2:
				// Mission 2 needs an enemies array of at least five entries.
				if (enemies[4].startY2 <= 0)
					victory = true;
				break;
			case  3:
				if (this.allSoldiersInPosition())
					victory = true;
				break;
			case  4:
				victory = allImportantBuildingsDestroyed();
				break;
			case  5:
				victory = allImportantBuildingsDestroyed();
				break;
			case  6:
				victory = allImportantBuildingsDestroyed();
				break;
			case  7:
				victory = allImportantBuildingsDestroyed();
				break;
			case  8:
				victory = allImportantBuildingsDestroyed();
				break;
			case  9:
				victory = allImportantBuildingsDestroyed();
				break;
			case  10:
				victory = allImportantBuildingsDestroyed();
				break;
			case  11:
				if (allSoldiersInPosition())
					victory = true;
				break;
			case 12:
				if (missionStage == 12)             			{ victory = true; }
				else                   	  	    { victory = false; }
				break;
		}
		if (victory)
			difficulty++;
		log(new StringBuffer().append("Mission ").append(missionNumber).append(" Victory:").append(victory).toString());
		return difficulty;
	}

	/**
	 * With no important buildings the counts are both 0, so this reports victory.
	 */
	private boolean allImportantBuildingsDestroyed()
	{
		int totalImportant = 0;
		int importantHit   = 0;
		final int size = buildings.size();
		for (int i = 0; i < size; i++)
		{
			Settings tempBuilding;
			if ((tempBuilding = (Settings)buildings.elementAt(i)).enabled)
				totalImportant++;
		}
		log(new StringBuffer().append("There are ").append(totalImportant).append(" important buildings in ").append(size).toString());
		for (int i = 0; i < size; i++)
		{
			Settings tempBuilding;
			if ((tempBuilding = (Settings)buildings.elementAt(i)).enabled && tempBuilding.level <= 0)
				importantHit++;
		}
		log(new StringBuffer().append("There are ").append(importantHit).append(" important buildings that were exploded").toString());
		if (totalImportant == importantHit)
			return true;
		return false;
	}

//**********************************************************************************
//	gives the current enemy a new movement order
//**********************************************************************************

	private void setPatrolOrder()
	{
		this.currentEnemy.stepSize  = 2;
		this.currentEnemy.dead  = true;
		this.currentEnemy.facing = chooseFreeDirection(this.currentEnemy.worldX, this.currentEnemy.worldY);
		if (this.currentEnemy.facing != 0) 
			this.currentEnemy.stepSize = 2;       
		else
		{
			this.currentEnemy.stepSize = 1;
			animFrame 	 = 0;
			this.currentEnemy.facing	 = 2;
		 }
		this.currentEnemy.speed  = 0;
	 }

	/**
	 * Needs selectedSoldier to be set. If no step toward it is found, a random free step is tried,
	 * and that too may come back as 0.
	 */
	private void setChaseOrder()
	{
		this.currentEnemy.stepSize  = 2;
		this.currentEnemy.dead  = true;
		log(new StringBuffer().append("22:").append(this.currentEnemy.startX).append(",").append(currentUnitIndex).toString());
		this.currentEnemy.facing = chooseMoveDirection(this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.worldX, this.selectedSoldier.worldY);
		log(new StringBuffer().append("2:").append(this.currentEnemy.startX).append(",").append(currentUnitIndex).toString());
		if (this.currentEnemy.facing != 0) 						
		{
			this.currentEnemy.stepSize = 2;
			log(new StringBuffer().append(this.currentEnemy.startX).append(" CHASING SOLDIER ID ").append(activeSoldierIndex).toString());
		}
		else
		{
			this.currentEnemy.stepSize = 2;
			this.currentEnemy.facing = chooseFreeDirection(this.currentEnemy.worldX, this.currentEnemy.worldY);
			log(new StringBuffer().append(this.currentEnemy.startX).append(" CHASING AND WAITING SOLDIER ID ").append(activeSoldierIndex).toString());
		}
		this.currentEnemy.speed  = 0;
	}

//**********************************************************************************
//		actor steps one square, updating its co-ordinate
//**********************************************************************************

	private int stepEnemy(int direction)
	{
		switch(direction)
		{
			case 1:
				this.currentEnemy.worldX++;
				break;
			case 2:
				this.currentEnemy.worldY++;
				break;
			case 3:
				this.currentEnemy.worldX--;
				break;
			case 4:
				this.currentEnemy.worldY--;
				break;
			default:
				return 0;
		 }
		return direction;
	}


	// picks a random step onto a free neighbouring tile; gives up with 0 after 32 tries
	private byte chooseFreeDirection(int x, int y)
	{
		byte direction = 0;
		int prevIndex  = 0;
		int prevHeight = 0;
		int xx;
		int yy;
		boolean good   = false;			
		// The static counter is reset on every call, and its final value stays readable
		// afterwards.
		pathAttempts = 0;
		while (!good)
		{
			xx         = x;
			yy         = y;
			direction = (byte) randomInRange(1, 4);
			good   = true;
			switch(direction)
			{
				case 1:
					xx++;
					break;
				case 2:
					yy++;
					break;
				case 3:
					xx--;
					break;
				case 4:
					yy--;
					break;
			 }
			for (int n = 0; n < soldierCount; n++)
			{
				this.currentSoldier = (Soldier)soldiers2.elementAt(n);
				if (xx == this.currentSoldier.worldX && yy == this.currentSoldier.worldY)
				{
					good   = false;
                                        }	
			 }

			for (int n = 0; n < enemies.length; n++)
			{
				if (xx == enemies[n].worldX && yy == enemies[n].worldY)
				{
					good   = false;
                                }
			 }
			if (map.tiles[yy][xx]  >= 36)
			{
				good = false;
                        }
	
			if (xx >= mapWidth || xx <= 0)    { good = false; }
			if (yy >= mapHeight || yy <= 0)   { good = false; }
			pathAttempts++;
			if (pathAttempts > 32)
			{
				good      = true;
				direction = 0;
                              }
		 }
		return direction;

	 }

	private void drawSelectedSoldierHud(Graphics g)
	
	
	{


		g.setClip(74, 177, 30, 28);
		// The 30 px clip at x 74 shows one portrait, taken from column portrait * 30 of the sheet.
		g.drawImage(this.portraitSheet, 74-selectedSoldier.stance*30, 177, 20);
		g.setClip(0, 0, 176, 208);
		g.drawImage(this.bottomHud, centerX-(bottomHud.getWidth()>>1), 174, 20);
		g.setColor(0xffffff);
		// Bars are drawn at half scale, so a max health of 80 gives a 40 px white back with the
		// current value layered over it. Stamina slot 0 plays the same role as max health for slot
		// 1.
		g.fillRect(112, 180, (selectedSoldier.maxHealth>>1), 5);
		g.setColor(0x660000);
		g.fillRect(112, 180, (selectedSoldier.health>>1), 5);
		g.setColor(0x993333);
		g.fillRect(112, 181, (selectedSoldier.health>>1), 3);
		g.setColor(0xcc6666);
		g.drawLine(112, 182, 112+(selectedSoldier.health>>1), 182);


	
		g.setColor(0xffffff);
		g.fillRect(112, 186, (selectedSoldier.cooldown[0]>>1), 5);
		g.setColor(0x330066);
		g.fillRect(112, 186, (selectedSoldier.cooldown[1]>>1), 5);
		g.setColor(0x663399);
		g.fillRect(112, 187, (selectedSoldier.cooldown[1]>>1), 3);
		g.setColor(0x9966cc);
		g.drawLine(112, 188, 112+(selectedSoldier.cooldown[1]>>1), 188);

		}


        private void drawSoldierOverlays(Graphics g)
        {
		// Hidden soldiers are skipped, and stances other than 1, 3 and 8 draw nothing here. Unlike
		// drawAllSoldiers, stance 1 always uses frame 0.
		for (int n=0; n<soldierCount; n++)
		{
			this.currentSoldier = (Soldier)soldiers2.elementAt(n);
			if (!currentSoldier.hidden)	
			{
				switch(currentSoldier.phase)
				{
					case 1:
						currentSoldier.drawAt(g, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 0);
						break;
					case 3:
						currentSoldier.drawAt(g, this.actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
						break;
					case 8:
						currentSoldier.drawAt(g, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
						break;
				 }
                        }
         	}
		g.setClip(0, 0, 176, 208);
        }
       

        private void drawAllSoldiers(Graphics g)
        {
		for (int n = 0; n < soldierCount; n++)	
			{
			this.currentSoldier = (Soldier)soldiers2.elementAt(n);
			switch(this.currentSoldier.phase)
			{
				case 1:
					this.currentSoldier.drawAt(g, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
					break;
				case 3:
					this.currentSoldier.drawAt(g, this.actorImageAlt,  cameraX2, cameraY2, actorFrame, actorDirection, 0);
					break;
				case 8:
					this.currentSoldier.drawAt(g, this.soldierSheet,  cameraX2, cameraY2, actorFrame, actorDirection, 4);
					break;
				default:
					this.currentSoldier.drawAt(g, this.soldierSheet,  cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
					break;
			 }
                 }
             g.setClip(0, 0, 176, 208);  
             }
	
	
	private void drawEnemies(Graphics g)
	{
		for(int n = 0; n < enemies.length; n++)
		{
			this.tempEnemy = enemies[n];
			// Only enemies that are not moving are drawn here.
			if (!this.tempEnemy.dead)
				this.tempEnemy.drawAt(g, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, this.overlayImage);
                }
		g.setClip(0, 0, 176, 208);
	 }
	
        private void scrollMapToCamera()
        {
		// The view leads by 8 px per actorFrame in the actor's direction. With frame 2 facing 1,
		// the map is scrolled 16 px right of the centred camera. Any other direction leaves the
		// map where it is.
		switch(actorDirection)
		{
			case 1:
				this.map.setCamera(cameraX-centerX+(actorFrame<<3), cameraY-centerY);
				break;
			case 2:
				this.map.setCamera(cameraX-centerX, cameraY-centerY+(actorFrame<<3));
				break;
			case 3:
				this.map.setCamera(cameraX-centerX-(actorFrame<<3), cameraY-centerY);
				break;
			case 4:
				this.map.setCamera(cameraX-centerX, cameraY-centerY-(actorFrame<<3));
				break;
		}                  
	}
       
}
