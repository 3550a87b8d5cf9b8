import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    private Game game;
    private Soldier currentSoldier;
    private Guard currentEnemy;
    private Guard tempEnemy;
    private Soldier selectedSoldier;
    private UnitData currentItem;
    private Settings buildingB;
    Player musicPlayer;
    Player alarmSound;
    Player alarmSound2;
    Player alarmSound3;
    private byte menuState = 0;
    private static byte frameDelay = 10;
    private Image soldierSheet;
    private Image actorImageAlt;
    private Image enemySheet;
    private Image frameImage;
    private Image germanRunImage;
    private Image bottomBar;
    private Image commandMenuIconsImage;
    private Image backgroundImage;
    private Image ammoIcons;
    private Image explosionImage;
    private Image largeFontImage;
    private Image smallFontImage;
    private Image menuCursor;
    private Image overlayImage;
    private Image headerStrip;
    private static byte killedInAction = 0;
    private static byte buildingsDestroyed = 0;
    private static int currentUnitIndex = 0;
    private static int buildingIndex;
    private static String menuText = "";
    private static int alertCount;
    int counter;
    static final int[][] classBonuses = {{0, 10, 10, 0}, {0, 0, 20, 0}, {0, 20, 0, 0}, {0, 0, 0, 20}, {5, 5, 5, 5}, {10, 0, 0, 0}};
    static final String[] menuLabels = {"TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT", "CLOSE MENU", "MINIMAP", "PRONE", "STAND", "WRONG RANK"};
    private static int targetX;
    private static int targetY;
    private static long animTimer;
    private static long lastFrameTime;
    private static byte leaderId;
    private static int animCounter;
    private static byte animFrame;
    private static byte animFrame2;
    private static byte cursorDx;
    private static byte cursorDy;
    private static byte selectedIndex;
    private static byte difficulty;
    private static Guard[] enemies;
    private static byte screenState = 1;
    private Vector buildings;
    private static byte phase2 = 0;
    private static int soldierCount;
    private static int centerX;
    private static int missionNumber = 1;
    private static int mapWidth;
    private static int mapHeight;
    private static int selectedIndex3 = 0;
    private static Soldier[] soldiers;
    private static Vector soldiers2;
    private static int gameState = 0;
    boolean[] keyPressed = new boolean[15];
    private static int cameraX2;
    private static int cameraY2;
    private static int actorFrame;
    private static int actorDirection;
    private static int cameraX;
    private static int cameraY;
    private static UnitData[] equipment;
    private static Vector bombQueue;
    private static int scrollOffset;
    private Image portraitImage;
    private static int messageTimer;
    private static String bannerText;
    private static boolean advanced = false;
    private static int[] cameraStart = {8,4};
    private TileMap map = new TileMap(176, 208);



    private void endEnemyTurn(){
    	try {
    		if(currentUnitIndex >= enemies.length){
    			currentUnitIndex = enemies.length -1;
    		}
    		// Clears the flag on the enemy whose turn is ending. The index is clamped first, so a
    		// value past the array end still reaches the last enemy.
    		enemies[currentUnitIndex].dead = false;
    		if(currentUnitIndex < enemies.length -1){
    			currentUnitIndex++;
    		} else {
    			currentUnitIndex = 0;
    			int status = evaluateMission();
    			
    			if(status == 1){
    				// At least one squad member must have health above zero here, since this loop
    				// keeps drawing random indices until it lands on a living soldier.
    				for(;;){
    					selectedIndex3 = randomInRange(0,soldierCount-1);
    					selectedSoldier = (Soldier)(soldiers2.elementAt(selectedIndex3));
    					if(selectedSoldier.health > 0){
    						break;
    					}
    				}
    				cameraX2 = selectedSoldier.worldX;
    				cameraY2 = selectedSoldier.worldY;
    				actorFrame = selectedSoldier.stepCount;
    				actorDirection = selectedSoldier.rotation;
    				lastFrameTime = currentTime();
    				gameState = 51;
    				selectSoldier(selectedIndex3);
    			}
    			logValue(difficulty);
    			// Evacuation is checked only when difficulty is above 1. Resetting difficulty to 0
    			// afterwards stops it from being counted again.
    			if(difficulty > 1){
    				if(allSoldiersInPosition()){
    					log("Team evacuated");
    					countCasualties();
    					difficulty = 0;
    				}
    			} else {
    				log("Team not evacuated");
    			}
    			int killCount = 0;
    			//check if all of my soldiers are dead
    			log(new StringBuffer().append("squad size is :").append(soldierCount).toString());
    			Soldier sold;
    			for(int i = 0; i < soldierCount; i++){
    				sold = (Soldier)soldiers2.elementAt(i);
    				log(new StringBuffer().append(sold.iconName).append(" has ").append(sold.health).append("hitpoints left").toString());
    				if(sold.health <= 0){
    					killCount++;
    				}
    			}
    			
    			alertCount = 0;
    			// Enemies whose startY2 is zero or below count as dead here.
    			for(int i = 0; i < enemies.length; i++){
    				if(enemies[i].startY2 <= 0){
    					alertCount++;
    				}
    			}
    			log(new StringBuffer().append(alertCount).append(" enemy soldiers are dead").toString());
    			resetUnits();
    			applyMoraleLoss();
    			if((advanced) && (missionNumber == 12)){
    				lastFrameTime = currentTime();
    				cameraX2 = cameraStart[0];
    				cameraY2 = cameraStart[1];
    				animFrame2 = 2;
    				gameState = 60;
    			}
    			screenState = 1;
    			// This check runs last, so a wiped-out squad sends the game to state 33 even if
    			// state 51 or 60 was set above.
    			if(killCount >= soldierCount){
    				log("Everyone dies,pathetic!!!");
    				countCasualties();
    			}
    		}
    	} catch(Exception e){
    	}
    }
    
    private static boolean allEnemiesDead(){
    	for(int i = 0; i < 8; i++){
    		if(soldiers[i].health > 0){
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Counts fallen soldiers and destroyed buildings (level 0 or below) before switching to state
     * 33.
     */
    private void countCasualties(){
    	killedInAction = 0;
    	Soldier tempSoldier;
    	for(int i = 0; i < soldierCount; i++){
    		tempSoldier = (Soldier)soldiers2.elementAt(i);
    		if(tempSoldier.health <= 0){
    			killedInAction++;
    		}
    	}
    	Settings tempSetting;
    	int size = buildings.size();
    	buildingsDestroyed = 0;
    	for(int i = 0; i < size; i++){
    		tempSetting = (Settings)buildings.elementAt(i);
    		if(tempSetting.level <= 0){
    			buildingsDestroyed++;
    		}
    	}
    	gameState = 33;
    }
    
    
    private int[] getSearchBounds(){
    	int[] temp = {0,0};
    	int xToSearch = 0;
    	int yToSearch = 0;
    	
    	// Picks a random squad member and returns a random tile within two of it on each axis. The
    	// low side clamps to 1, and the high side clamps to mapWidth-1 or mapHeight-1 once the
    	// reach passes the edge. For example, a soldier at x 1 gives an x range of 1 to 3.
    	currentSoldier = (Soldier)soldiers2.elementAt(randomInRange(0,soldierCount-1));
    	if((currentSoldier.worldX - 2) < 0){
    		temp[0] = 1;
    	} else {
    		temp[0] = currentSoldier.worldX - 2;
    	}
    	if((currentSoldier.worldX + 2) > mapWidth){
    		xToSearch = mapWidth - 1;
    	} else {
    		xToSearch = currentSoldier.worldX + 2;
    	}
    	if((currentSoldier.worldY - 2) < 0){
    		temp[1] = 1;
    	} else {
    		temp[1] = currentSoldier.worldY - 2;
    	}
    	if((currentSoldier.worldY + 2) > mapHeight){
    		yToSearch = mapHeight - 1;
    	} else {
    		yToSearch = currentSoldier.worldY + 2;
    	}
    	
    	temp[0] = randomInRange(temp[0],xToSearch);
    	temp[1] = randomInRange(temp[1],yToSearch);
    	return temp;
    }
    
    private void applyMoraleLoss(){
    	int moralePenalty = 0;
    	//apply morale penalty for fallen soldiers
    	for(int i = 0; i < soldierCount; i++){
    		currentSoldier = (Soldier)soldiers2.elementAt(i);
    		// Every soldier is hidden first, and only a panicking soldier is made visible again
    		// below.
    		currentSoldier.visible = false;
    		if(currentSoldier.health <= 0){
    			// A fallen leader costs 10 points instead of 5, and a new leader is chosen at
    			// once, so later deaths in this loop are compared against the new leaderId.
    			if(currentSoldier.stance == leaderId){
    				moralePenalty+=10;
    				chooseLeader();
    			} else {
    				moralePenalty+=5;
    			}
    			logValue(currentSoldier.stance);
    		}
    	}
    	log(new StringBuffer().append("Total morale to be deducted is ").append(moralePenalty).toString());
    	
    	for(int i = 0; i < soldierCount; i++){
    		selectedSoldier = (Soldier)soldiers2.elementAt(i);
    		// cooldown[1] is cooldown[0] minus the round's penalty, floored at 0. With a
    		// cooldown[0] of 30 and two fallen non-leaders at 5 each, it drops to 20 and the
    		// soldier panics.
    		selectedSoldier.cooldown[1] = (selectedSoldier.cooldown[0] - moralePenalty);
    		if(selectedSoldier.cooldown[1] <= 0){
    			selectedSoldier.cooldown[1] = 0;
    		}
    		if(selectedSoldier.cooldown[1] <= 20){
	    		if(selectedSoldier.health > 0){
	    			log(new StringBuffer().append(selectedSoldier.label).append(" ").append(selectedSoldier.iconName).append(" is panicking like a chicken now.").toString());
		    		// A living panicking soldier loses all action points only when both random
		    		// draws come out as 1.
		    		switch(randomInRange(0,1)){
		    		case 0:
		    			break;
		    		case 1:
	    				switch(randomInRange(1,2)){
	    				case 0:
	    				case 1:
	    					selectedSoldier.actionPoints = 0;
	    					selectedSoldier.visible = true;
	    					break;
	    				case 2:
	    					break;
	    				}
		    			break;
		    		}
	    		}
    		}
    	}
    }
    
    private void drawMovePhase(Graphics g){
    	//paint background images
			g.setColor(13146999);
			g.fillRect(0,0,176,208);
			map.render(g);
			// Tiles are 32 pixels, so tile 3 maps to 3*32+8 = 104. The random term adds a small
			// jitter while the unit moves.
			cameraX = ((cameraX2 << 5) + 8) + randomInRange(0,4);
			cameraY = ((cameraY2 << 5) + 8) + randomInRange(0,4);
			
			// A rotation of 0 means no direction yet, so the unit starts in phase 1 facing
			// direction 2.
			if(selectedSoldier.rotation != 0){
				selectedSoldier.phase = 2;
			} else {
				selectedSoldier.phase = 1;
				animFrame = 0;
				selectedSoldier.rotation = 2;
			}
			// actorFrame advances every 500 ms. The direction is picked and paid for at frame 0,
			// and the tile changes at frame 4.
			if(currentTime() - lastFrameTime > 500){
				lastFrameTime = currentTime();
				actorFrame++;
			}
			
			
			drawSoldierOverlays(g);
			selectedSoldier.drawWithHealthBar(g,portraitImage, actorFrame);

			switch(actorFrame){
			case 0:
				//check if unit has enough action points left to continue
				selectedSoldier.rotation = chooseFreeDirection(selectedSoldier.worldX, selectedSoldier.worldY);
				// healthBarWidth serves as the action-point pool. Each step costs burstCount, and
				// a unit that cannot pay ends its move in state 24.
				if(selectedSoldier.actionPoints >= selectedSoldier.moveCost){
					selectedSoldier.actionPoints -= selectedSoldier.moveCost;
				} else {
					gameState = 24;
				}
				break;
			case 4:
				// Directions are 1 for +x, 2 for +y, 3 for -x and 4 for -y, while 0 means no move.
				switch(selectedSoldier.rotation){
				case 1:
					selectedSoldier.worldX++;
					break;
				case 2:
					selectedSoldier.worldY++;
					break;
				case 3:
					selectedSoldier.worldX--;
					break;
				case 4:
					selectedSoldier.worldY--;
					break;
				}	
				break;
			}
			
			
			scrollMapToCamera();
	}
    
    private void drawEnemySprite(Graphics g){
		switch(currentEnemy.stepSize){
		case 1:
			currentEnemy.drawIdle(g,enemySheet,animFrame, overlayImage);
        	animCounter++;
			// animFrame toggles between 0 and 1 once animCounter exceeds messageTimer, that is,
			// every messageTimer+1 frames.
			if(animCounter > messageTimer){
				animFrame++;
				animFrame %= 2;
				animCounter = 0;
			}
			break;
		case 2:
			currentEnemy.drawIdle(g,germanRunImage,animFrame2, overlayImage);
			break;
		case 3:
			currentEnemy.drawIdle(g,enemySheet,actorFrame, overlayImage);
			if(lastFrameTime > 50){
				animFrame2++;
				lastFrameTime = 0;
				// After four ticks the enemy returns to the idle stepSize 1.
				switch(animFrame2){
				case 4:
					currentEnemy.stepSize = 1;
					animFrame2 = 0;
					break;
				}
			}
			break;
		case 4:
			currentEnemy.drawIdle(g,frameImage,animFrame2, overlayImage);
			break;
		case 8:
			//dead
			currentEnemy.drawAt(g, enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,4, overlayImage);
			break;
		case 9:
			currentEnemy.drawIdle(g, frameImage, animFrame2, overlayImage);
			break;
		default:
        	currentEnemy.drawIdle(g,enemySheet,animFrame, overlayImage);
        	animCounter++;
			if(animCounter > messageTimer){
				animFrame++;
				animFrame %= 2;
				animCounter = 0;
			}
			break;
		}
	}

	private void setPositionFromEnemy(){
		cameraX2 = currentEnemy.worldX;
		cameraY2 = currentEnemy.worldY;
		actorFrame = currentEnemy.speed;
		actorDirection = currentEnemy.facing;
		// Uses the same tile-to-pixel formula as the move phase, without jitter.
		cameraX = ((cameraX2 << 5) + 8);
		cameraY = ((cameraY2 << 5) + 8);
	}
	
	/**
	 * The x axis is always resolved before y. When the needed step is blocked, this returns 0
	 * without trying the other axis, and it also returns 0 when start equals end.
	 */
	private byte chooseMoveDirection(int startX, int startY, int endX, int endY){
		if(startX != endX){
			if(startX > endX){
				if(canMoveTo(3,startX,startY)){
					return 3;
				}
				return 0;
			} else {
				if(canMoveTo(1,startX,startY)){
					return 1;
				}
				return 0;
			}
		} else if (startY != endY){
			if(startY > endY){
				if(canMoveTo(4,startX,startY)){
					return 4;
				}
				return 0;
			} else {
				if(canMoveTo(2,startX,startY)){
					return 2;
				}
				return 0;
			}
		}
		return 0;
	}
    
	/**
	 * Returns the col id of the first standing building (level above 0) whose footprint covers the
	 * tile one step from (x, y) in the given direction, or 0 when there is none. The footprint
	 * spans row to row+height-1 in x and width to width+depth-1 in y.
	 */
	private int findAdjacentBuilding(int direction, int x, int y){
		int endX;
		int endY;
		Settings tempBuilding;
		int xStart = x, yStart = y, dir = direction;
		for(int j = 0; j < buildings.size(); j++){
			tempBuilding = (Settings)buildings.elementAt(j);
			if(tempBuilding.level > 0){
				endX = tempBuilding.row;
				endX += tempBuilding.height;
				endY = tempBuilding.width + tempBuilding.depth;
				for(int tileX = tempBuilding.row; tileX < endX; tileX++){
					for(int tileY = tempBuilding.width; tileY < endY; tileY++){
						switch(dir){
						case 1:
							if(((xStart+1) == tileX)&&yStart == tileY){
								return tempBuilding.col;
							}
							break;
						case 2:
							if((xStart == tileX)&&((yStart+1) == tileY)){
								return tempBuilding.col;
							}
							break;
						case 3:
							if(((xStart-1) == tileX)&&yStart == tileY){
								return tempBuilding.col;
							}
							break;
						case 4:
							if((xStart == tileX)&&((yStart-1) == tileY)){
								return tempBuilding.col;
							}
							break;
						}
					}
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * level counts down the turns of a flagged building. At 1, its footprint tiles become tile 1
	 * and level drops to 0, which findAdjacentBuilding and countCasualties treat as destroyed.
	 * bombQueue is rebuilt on each call and holds only the buildings that ticked this turn.
	 */
	private void tickBuildings(){
		bombQueue.removeAllElements();
		for(int i = 0; i < buildings.size(); i++){
			Settings b = (Settings)buildings.elementAt(i);
			if(b.flagged){
				if(b.level == 1){
					int endR, endW;
					endW = b.row + b.height;
					endR = b.width + b.depth;
					for(int r = b.row; r < endW; r++){
						for(int w = b.width; w < endR; w++){
							//destroy the tiles
							map.tiles[w][r] = 1;
						}
						log(new StringBuffer().append("building ID ").append(b.col).append(" goes BOOM!!!").toString());
					}
					b.level--;
					bombQueue.addElement(b);
					log(new StringBuffer().append("b.countDown:").append(b.level).append(",").append(b.col).toString());
				} else if(b.level > 0){
					//tick it down
					b.level--;
					bombQueue.addElement(b);
					log(new StringBuffer().append("b.countDown2:").append(b.level).append(",").append(b.col).toString());
				}
				log(new StringBuffer().append("building ID ").append(b.col).append(" is set to explode in ").append(b.level).append(" turns:").append(bombQueue.size()).toString());
			}
		}
	}
	
	private void drawSearchMenu(Graphics g){
		try {
		
		   	boolean hasBomb = false; 
			for(int i = 0; i < selectedSoldier.sounds.length; i++){
				// Item code 11 in sounds marks a bomb, and its presence decides which menu state
				// follows.
				if(selectedSoldier.sounds[i] == 11){
					hasBomb = true;
					break;
				}
			}
			if(currentTime() - lastFrameTime > 3000){
				lastFrameTime = currentTime();
				gameState = 24;
			}
			if(hasBomb){
				menuText = "*-SEARCH       #-BOMB       5-EXIT";
				gameState = 30;	
			} else {
				menuText = "*-SEARCH                    5-EXIT";
				gameState = 31;
			}
		} catch(Exception e){}
	}
	
	private void drawBombMenu(Graphics g){
	try {
		g.setColor(13146999);
		g.fillRect(0,0,176,208);
		map.render(g);
		
		g.setClip(0,0,176,208);
		
		cameraX = ((cameraX2 << 5) + 8);
		cameraY = ((cameraY2 << 5) + 8);
		for(int i = 0; i < soldierCount; i++){
			currentSoldier = (Soldier)soldiers2.elementAt(i);
			switch(currentSoldier.phase){
			case 1:
				currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame);
				break;
			case 3:
				currentSoldier.drawAt(g,actorImageAlt,cameraX2,cameraY2,actorFrame,actorDirection,0);
				break;
			case 8:
				currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,4);
				break;
			}
		}
		drawUnitsAt(cameraX2,cameraY2,actorDirection,g);
		
		switch(selectedSoldier.phase){
		case 1:
			selectedSoldier.drawWithHealthBar(g,soldierSheet,animFrame);
			break;
		case 3:
			selectedSoldier.drawWithHealthBar(g,actorImageAlt,animFrame);
			break;
		}
		
		
		scrollMapToCamera();
		
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
		g.setColor(16777215);
		drawSmallText(menuText,4,208 - bottomBar.getHeight() + 5,g);
		
		if(keyPressed[12]){
			keyPressed[12] = false;
			lastFrameTime = 0;
			// Planting costs 20 action points and uses up the first bomb item.
			if(selectedSoldier.actionPoints >= 20){
				for(int i = 0; i < selectedSoldier.sounds.length; i++){
					if(selectedSoldier.sounds[i] == 11){
						selectedSoldier.sounds[i] = 0;
						break;
					}
				}
   				selectedSoldier.actionPoints -= 20;
    			// buildingIndex is 1-based, so this flags the building at position
    			// buildingIndex-1.
    			for(int i = buildingIndex-1; i < (buildingIndex); i++){
    				Settings b = (Settings)buildings.elementAt(i);
					b.flagged = true;
	    			menuText = "BOMB PLANTED,  5 TO CONTINUE";
    			}
			} else {
    			menuText = "NOT ENOUGH ACTION PTS     5-EXIT";
    		}
		}
		if(keyPressed[13]){
    		keyPressed[13] = false;
			lastFrameTime = 0;
    		// aimY[0] is the action-point cost of entering state 34.
    		if(selectedSoldier.actionPoints >= selectedSoldier.aimY[0]){
   				selectedSoldier.actionPoints -= selectedSoldier.aimY[0];
   				gameState = 34;
    		} else {
    			menuText = "NOT ENOUGH ACTION PTS     5-EXIT";
    		}
    	}
		if(keyPressed[14] || keyPressed[4]){
			keyPressed[14] = false;
			keyPressed[4] = false;
			gameState = 24;
			log("EXIT");
			menuText = "";
		}
	} catch(Exception e){}
	}
	
	private void drawActionMenu(Graphics g){
	try {
		g.setColor(13146999);
		g.fillRect(0,0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		
		cameraX = ((cameraX2 << 5) + 8);
		cameraY = ((cameraY2 << 5) + 8);
		for(int i = 0; i < soldierCount; i++){
			currentSoldier = (Soldier)soldiers2.elementAt(i);
			switch(currentSoldier.phase){
			case 1:
				currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame);
				break;
			case 3:
				currentSoldier.drawAt(g,actorImageAlt,cameraX2,cameraY2,actorFrame,actorDirection,0);
				break;
			case 8:
				currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,4);
				break;
			}
		}
		drawUnitsAt(cameraX2,cameraY2,actorDirection,g);
		
		switch(selectedSoldier.phase){
		case 1:
			selectedSoldier.drawWithHealthBar(g,soldierSheet,animFrame);
			break;
		case 3:
			selectedSoldier.drawWithHealthBar(g,actorImageAlt,animFrame);
			break;
		}
		
		
		scrollMapToCamera();
		
		g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
		g.setColor(16777215);
		drawSmallText(menuText,4,200,g);
		
		if(keyPressed[14] || keyPressed[4]){
			keyPressed[14] = false;
			keyPressed[4] = false;
			gameState = 24;
		}
		if(keyPressed[13]){
			keyPressed[13] = false;
			lastFrameTime = 0;
			if(selectedSoldier.actionPoints >= selectedSoldier.aimY[0]){
				selectedSoldier.actionPoints -= selectedSoldier.aimY[0];
				// scrollOffset restarts at 0 for the state 34 that follows.
				scrollOffset = 0;
				gameState = 34;
			} else {
				menuText = "NOT ENOUGH ACTION PTS     5-EXIT";
			}
		}
	} catch(Exception e){}
	}
	
	private void drawStatusScreen(Graphics g){
		//paint background images
			g.setColor(13146999);
			g.fillRect(0,0,176,208);
			map.render(g);
			selectedSoldier = (Soldier)soldiers2.elementAt(selectedIndex3);
			cameraX2 = selectedSoldier.worldX;
			cameraY2 = selectedSoldier.worldY;
			cameraX = ((cameraX2 << 5) + 8);
			cameraY = ((cameraY2 << 5) + 8);
			actorFrame = selectedSoldier.stepCount;
			actorDirection = selectedSoldier.rotation;


			scrollMapToCamera();

			g.setColor(16711680);
			g.setStrokeStyle(Graphics.SOLID);
			// The soldier's tile sits at screen position (80, 64), and the cursor box moves 32
			// pixels per tile of offset, plus 16 in y.
			g.drawRect(80 + (cursorDx << 5),64 + (cursorDy << 5) + 16,32,32);
			
			drawAllSoldiers(g);
			
			g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
			
			if(keyPressed[10]){
				keyPressed[10] = false;
				cursorDx++;
				// Each cursor axis stays within one tile of the soldier, from -1 to 1.
				if(cursorDx >= 2){
					cursorDx = 1;
				}
			}
			
			if(keyPressed[11]){
				keyPressed[11] = false;
				cursorDy++;
				if(cursorDy >= 2){
					cursorDy = 1;
				}
			}
			
			if(keyPressed[9]){
				keyPressed[9] = false;
				cursorDx--;
				if(cursorDx <= -2){
					cursorDx = -1;
				}
			}
			if(keyPressed[8]){
				keyPressed[8] = false;
				cursorDy--;
				if(cursorDy <= -2){
					cursorDy = -1;
				}
			}
			g.drawImage(bottomBar,centerX - (bottomBar.getWidth() >> 1),208 - bottomBar.getHeight() - 2,20);
			drawSmallText("5-SELECT SOLDIER", 4, 192, g);
			drawSmallText("#-EXIT", 138, 192, g);
			
			if(keyPressed[4] || keyPressed[14]){
				keyPressed[4] = false;
				keyPressed[14] = false;
				// Selecting needs a nonzero offset, so the soldier's own tile is skipped. If
				// findSquadAt gives -1, the screen stays open.
				if(((cursorDx != 0) || (cursorDy != 0))){
					int index = findSquadAt(selectedSoldier.worldX + cursorDx,selectedSoldier.worldY + cursorDy);
					selectedIndex = (byte)index;
					switch(selectedIndex){
					case -1:
						break;
					default:
						gameState = 36;
						break;
					}
				}
			}
			if(keyPressed[12]){
				keyPressed[12] = false;
				// Leaving resets the cursor, so the next selection starts on the soldier's tile.
				gameState = 24;
				cursorDx = 0;
				cursorDy = 0;
			}
		}
	
	private void drawCombat(Graphics g){
		int spot = 0;
		int damage = 0;
		int bonus = 0;
		cameraX2 = targetX;
		cameraY2 = targetY;
		int endX, endY, startX, startY;
		startX = cameraX2 - 1;
		startY = cameraY2 - 1;
		endX = cameraX2 + 1;
		endY = cameraY2 + 1;
		g.setColor(13146999);
		g.fillRect(0,0,176,208);
		map.render(g);
		
		g.setClip(0,0,176,208);

		cameraX = (cameraX2 << 5) + 8;
		cameraY = (cameraY2 << 5) + 8;
		if(currentTime() - animTimer > 500){
			animTimer = currentTime();
			animFrame2++;
		}

		// Every soldier is drawn, but only those in the 3x3 area around the target take damage.
		for(int i = 0; i < soldierCount; i++){
			currentSoldier = (Soldier)(soldiers2.elementAt(i));
			if(((currentSoldier.worldX >= startX) && (currentSoldier.worldX <= endX))
				&& ((currentSoldier.worldY >= startY) && (currentSoldier.worldY <= endY))){
				if((phase2 == 1) && (currentSoldier.health > 0)){
					// menuState is a 1-based weapon slot, so it must be at least 1 whenever phase2
					// is 1.
					damage = randomInRange(equipment[menuState - 1].rank,equipment[menuState - 1].tier);
					if(((currentSoldier.worldX == targetX)&&(currentSoldier.worldY == targetY))){
						bannerText = new StringBuffer().append("-").append(damage).toString();
					} else {
						// Units off the target tile in the 3x3 area show a halved figure. For
						// example, a roll of 9 reads "-9" on the target tile and "-4" beside it.
						bannerText = new StringBuffer().append("-").append((damage >> 1)).toString();
					}
					currentSoldier.health -= damage;
					if(currentSoldier.health <= 0){
						currentSoldier.health = 0;
						currentSoldier.phase = 7;
					} else {
						currentSoldier.phase = 6;
					}
					log(new StringBuffer().append(currentSoldier.iconName).append(" is hit for ").append(damage).append(" and has ").append(currentSoldier.health).append(" hp left").toString());
				}
				if(currentSoldier.phase == 6 || currentSoldier.phase == 7){
					spot = (currentSoldier.worldX - cameraX2) << 5;
					bonus = (currentSoldier.worldY - cameraY2) << 5;
					drawSmallText(bannerText,80 + spot,64 + bonus - (animFrame2 << 1),g);
				}
			}
		switch(currentSoldier.phase){
		case 1:
			currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame);
			break;

		case 3:
			currentSoldier.drawAt(g,actorImageAlt,cameraX2,cameraY2,actorFrame,actorDirection,0);
			break;

		case 6:

			//hit sequence
			currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame2);
			// The hit animation returns to phase 1 at frame 3. The dying animation in phase 7 ends
			// in phase 8 at frame 4 and is then drawn with frame 4.
			switch(animFrame2){
			case 3:
				currentSoldier.phase = 1;
				break;
			}
			break;

		case 7:

			//dying sequence
			currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame2);
			switch(animFrame2){
			case 4:
				currentSoldier.phase = 8;
				break;
			}
			break;
		case 8:

			//dead sequence
			currentSoldier.drawAt(g,soldierSheet,cameraX2,cameraY2,actorFrame,actorDirection,4);
			break;

		}
	}
	for(int i = 0; i < enemies.length; i++){
		currentEnemy = enemies[i];
		// && binds tighter than ||, so enemies whose startY2 is already zero pass this test
		// wherever they stand and keep being drawn as corpses.
		if((currentEnemy.worldX >= startX) && (currentEnemy.worldX <= endX)
				&& (currentEnemy.worldY >= startY) && (currentEnemy.worldY <= endY) || (currentEnemy.startY2 <= 0)){
				if((phase2 == 1)){
					damage = randomInRange(equipment[menuState - 1].rank, equipment[menuState - 1].tier);
					if( ((currentEnemy.worldX == targetX)&&(currentEnemy.worldY == targetY))){
						bannerText = new StringBuffer().append("-").append(damage).toString();
					} else {
						bannerText = new StringBuffer().append("-").append((damage >> 1)).toString();
					}
					enemies[i].startY2 -= damage;
					if(currentEnemy.startY2 <= 0){
						currentEnemy.startY2 = 0;
						currentEnemy.stepSize = 7;
					} else {
						currentEnemy.stepSize = 6;
					}
				}
				spot = (currentEnemy.worldX - cameraX2) << 5;
				bonus = (currentEnemy.worldY - cameraY2) << 5;
				drawSmallText(bannerText,80 + spot,64 + bonus - (animFrame2<< 1),g);

				switch(currentEnemy.stepSize){
				case 6:
					currentEnemy.drawAt(g,enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame2, overlayImage);
					switch(animFrame2){
					case 3:
						currentEnemy.stepSize = 1;
						break;
					}
					break;
				case 7:
					currentEnemy.drawAt(g,enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame2, overlayImage);
					switch(animFrame2){
					case 4:
						currentEnemy.stepSize = 8;
						// Kill credit goes to the attacking soldier once the dying animation
						// reaches frame 4, adding 4 to the value logged as XP.
						selectedSoldier.experience += 4;
						log(new StringBuffer().append(selectedSoldier.iconName).append(" XP is now ").append(selectedSoldier.experience).toString());
						break;
					}
					break;	
				case 8:
					currentEnemy.drawAt(g,enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,4, overlayImage);
					break;
				default:
					currentEnemy.drawAt(g,enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame, overlayImage);
					break;
				}			
			}
		}
		
		// Damage is dealt only while phase2 is 1. Clearing it here limits each attack to one
		// damage roll per unit, and later frames only animate.
		phase2 = 0;
		// animFrame2 steps every 500 ms, so the attack view lasts about 2.5 seconds before
		// returning to state 24.
		if(animFrame2 >= 5){
			animFrame2 = 0;
			gameState = 24;
		}
	}
}
