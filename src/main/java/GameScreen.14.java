import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all game state is in static fields, so every instance of this screen shares it.
 */
public final class GameScreen extends Canvas implements Runnable
{
	private Game game;
	private Soldier currentSoldier;
	private Guard currentEnemy,tempEnemy;
	private Soldier selectedSoldier;
	Player musicPlayer;
	Player alarmSound,alarmSound2,alarmSound3,grenadeSound;
	private byte menuState=0;
	private Image soldierSheet,actorImageAlt,animSheet,enemySheet,bottomBar,explosionImage,bottomTile,dialogImage,bannerImage,arrowImage,arrowButtons;
	private static int cursorX,cursorY;
	int counter;
	private static int targetX,targetY;
	private static long animTimer,lastFrameTime;
	private static byte animFrame,animFrame2;
	private static Guard[] enemies;
	private static int targetVisible;
	private static boolean soundEnabled=true;
	private static int cursorColor=0xff0000;
	private static byte phase2=0;
	private static int soldierCount,centerX,missionNumber=1;
	private static int mapWidth,mapHeight,selectedIndex3=0;
	private static Vector soldiers2;
	private static int gameState=0;
	/**
	 * One flag per key; handlers clear a flag once they act on it.
	 */
	boolean keyPressed[]=new boolean[15];
	private static int cameraX2,cameraY2,actorFrame,actorDirection;
	private static int cameraX,cameraY;
	private TileMap map=new TileMap(176,208);


	private void drawAttackAnimation(Graphics g) 
	{
		// The grenade sound starts only on the first frame, while phase2 is 0.
		switch(phase2) {
			case 0:
				if(soundEnabled) {
					startSound(grenadeSound);
				}
				phase2=1;
			break;
		}
		// Centres the view on the chosen target tile.
		cameraX2=targetX;
		cameraY2=targetY;
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		// small random offset shakes the view while the explosion plays
		cameraX=(cameraX2<<5)+(32>>2)+randomInRange(0,4);
		cameraY=(cameraY2<<5)+(32>>2)+randomInRange(0,4);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)soldiers2.elementAt(ii);
			// Only phases 1, 3 and 8 are drawn. Any other phase leaves the soldier off screen.
			switch(currentSoldier.phase) {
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
		for(int ii=0;ii<enemies.length;ii++) {
			selectedSoldier.blocked[ii]=false;
			currentEnemy=enemies[ii];
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,currentEnemy.worldX,currentEnemy.worldY,selectedSoldier.rotation,selectedSoldier.aimX[1])) {
				// This is the screen centre of the enemy's tile relative to the camera tile drawn
				// at x=80. For example, two tiles right gives 80+16+64=160.
				g.setColor(0xff0000);g.setClip(0,0,176,208);cursorX=80+16+((currentEnemy.worldX-cameraX2)<<5);cursorY=64+16+((currentEnemy.worldY-cameraY2)<<5);
				switch(currentEnemy.stepSize) {
					case 8:
						// targetX/targetY equal cameraX2/cameraY2 here, since both were set just
						// above. Enemies with stepSize 8 use fixed frame 4.
						currentEnemy.drawAt(g,enemySheet,targetX,targetY,actorFrame,actorDirection,4,overlayImage);
					break;
					default:
						currentEnemy.drawAt(g,enemySheet,targetX,targetY,actorFrame,actorDirection,animFrame,overlayImage);
				}
				// blocked is cleared by loop index but set by the enemy's startX. Both must stay
				// within blocked's length for every enemy.
				selectedSoldier.blocked[currentEnemy.startX]=true;
				targetVisible=1;
			}
		}
		// Advances the explosion one frame every 400 ms.
		if(currentTime()-animTimer>400) {
			animTimer=currentTime();
			animFrame2++;
		}
		g.setClip(80,64,32,32);
		// The strip is shifted left by 32 pixels per frame inside the 32x32 clip. For example,
		// animFrame2=2 draws the image at x=16, so its third cell is the one showing.
		g.drawImage(explosionImage,80-(animFrame2<<5),64,Graphics.TOP|Graphics.LEFT);
		scrollMapToCamera();
		// At frame 4 the sound is stopped and gameState becomes 40. animFrame2 restarts at 2, not
		// 0, and phase2 stays 1, so the grenade sound is not started again.
		switch(animFrame2)
			{
			case 4:
				try {
					if(soundEnabled == true)
					{
						grenadeSound.stop();
					}
				}
				catch(Exception ex) {
					log("Error stopping grenade sound for player pGrenade:"+ex);
				}
				animFrame2=2;
				animTimer=currentTime();
				phase2=1;
				gameState=40;
				break;
			}					
	}


	private void drawOutroDialogue(Graphics g) 
	{
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		cameraX=(cameraX2<<5)+(32>>2);
		cameraY=(cameraY2<<5)+(32>>2);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)soldiers2.elementAt(ii);
			switch(currentSoldier.phase) {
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
		drawUnitsAt (cameraX2,cameraY2,actorDirection,g);
		selectedSoldier.drawWithHealthBar(g,soldierSheet,animFrame);
		scrollMapToCamera();
		// Reads selectedSoldier again after selectSoldier so the speaker's name matches
		// selectedIndex3.
		selectSoldier(selectedIndex3);
		selectedSoldier=(Soldier)soldiers2.elementAt(selectedIndex3);
		// Missions without a case here show no line of text, only the speaker's map view. The
		// four-line cases start at y=12 to fit.
		switch(missionNumber) {
			case 1:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("MISSION ACCOMPLISHED.",centerX-48,40,g);
				drawSmallText("LET'S HEAD BACK.",centerX-48,54,g);
			break;
			case 2:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("COLONEL ZOFF IS DEAD.",centerX-48,40,g);
				drawSmallText("TIME FOR EVAC.",centerX-48,54,g);
			break;
			case 4:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("WE'VE FINISHED WHAT WE",centerX-48,40,g);
				drawSmallText("CAME HERE FOR. RETREAT!!",centerX-48,54,g);
			break;
			case 5:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("LET'S HEAD BACK FOR",centerX-48,40,g);
				drawSmallText("SOME TEA AND SCONES.",centerX-48,54,g);
			break;
			case 6:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("JOLLY GOOD JOB, LADS.",centerX-48,40,g);
				drawSmallText("LET'S GO BACK.",centerX-48,54,g);
			break;
			case 7:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,12,g);
				drawSmallText("THAT SHOULD BUY US",centerX-48,26,g);
				drawSmallText("SOME TIME. TIME TO",centerX-48,40,g);
				drawSmallText("GET OUT.",centerX-48,54,g);
			break;
			case 8:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("'TANKS' FOR THE",centerX-48,40,g);
				drawSmallText("MEMORIES, EVAC NOW.",centerX-48,54,g);
			break;
			case 9:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("WAR IS HELL. FOR THE",centerX-48,40,g);
				drawSmallText("ENEMY, THAT IS.",centerX-48,54,g);
			break;
			case 10:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("I SAY, OLD CHAP.",centerX-48,40,g);
				drawSmallText("TIME FOR EVAC.",centerX-48,54,g);
			break;
			case 11:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,26,g);
				drawSmallText("WE'VE BLOODY MADE IT,",centerX-48,40,g);
				drawSmallText("LADS.",centerX-48,54,g);
			break;
			case 12:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-48,12,g);
				drawSmallText("WE'RE SAVED, LADS",centerX-48,26,g);
				drawSmallText("OUR GUYS HAVE",centerX-48,40,g);
				drawSmallText("ARRIVED.",centerX-48,54,g);
			break;
		}
		// The timer runs from lastFrameTime, which must be set on entry or the text may close at
		// once. Mission 12 goes to countCasualties; every other mission returns to state 24.
		if(currentTime()-lastFrameTime>3000) {
			lastFrameTime=currentTime();
			if(missionNumber==12) {
				countCasualties ();
			}
			else {
				gameState=24;
			}
		}				
	}


	private void drawBriefingDialogue(Graphics g) 
	{
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render(g);
		g.setClip(0,0,176,208);
		cameraX=(cameraX2<<5)+(32>>2);
		cameraY=(cameraY2<<5)+(32>>2);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)soldiers2.elementAt(ii);
			switch(currentSoldier.phase) {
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
		drawUnitsAt (cameraX2,cameraY2,actorDirection,g);
		selectedSoldier.drawWithHealthBar(g,soldierSheet,animFrame);
		scrollMapToCamera();
		switch(missionNumber) {
			case 1:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("LET'S LOOK AROUND",centerX-32,40,g);
				drawSmallText("FOR DYNAMITE.",centerX-32,54,g);
			break;
			case 2:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("KEEP YOURS EYES PEELED",centerX-32,40,g);
				drawSmallText("FOR THE COLONEL.",centerX-32,54,g);
			break;
			case 3:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("LET'S MOVE IT BEFORE",centerX-32,40,g);
				drawSmallText("THE ENEMY COME.",centerX-32,54,g);
			break;
			case 4:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,12,g);
				drawSmallText("I SEE THE SIGNAL",centerX-32,26,g);
				drawSmallText("STATION NORTHWEST",centerX-32,40,g);
				drawSmallText("OF HERE.",centerX-32,54,g);
			break;
			case 5:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,12,g);
				drawSmallText("I LOVE THE SMELL",centerX-32,26,g);
				drawSmallText("OF GUNPOWDER IN ",centerX-32,40,g);
				drawSmallText("THE MORNING.",centerX-32,54,g);
			break;
			case 6:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,12,g);
				drawSmallText("I SEE THE FACTORY.",centerX-32,26,g);
				drawSmallText("THERE! IN DOG GREEN",centerX-32,40,g);
				drawSmallText("SECTOR, TO THE NORTH",centerX-32,54,g);
			break;
			case 7:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("THIS DOESN'T LOOK",centerX-32,40,g);
				drawSmallText("GOOD.",centerX-32,54,g);
			break;
			case 8:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("HERE WE COME, CHICKY",centerX-32,40,g);
				drawSmallText("CHICKY CHICKY.",centerX-32,54,g);
			break;
			case 9:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,40,g);
				drawSmallText("WAR IS HELL!",centerX-32,54,g);
			break;
			case 10:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,12,g);
				drawSmallText("THIS IS GETTING TO",centerX-32,26,g);
				drawSmallText("BE A 'RAIL' PAIN IN",centerX-32,40,g);
				drawSmallText("THE ASS",centerX-32,54,g);
			break;
			case 11:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("LET'S SPLIT UP AND",centerX-32,40,g);
				drawSmallText("MOVE OUT",centerX-32,54,g);
			break;
			case 12:
				drawSmallText(selectedSoldier.label+" "+selectedSoldier.iconName+":",centerX-32,26,g);
				drawSmallText("WE'VE GOT TO HANG",centerX-32,40,g);
				drawSmallText("IN THERE, SOMEHOW.",centerX-32,54,g);
			break;
		}
		// The briefing stays for 2 seconds, then returns to state 24.
		if(currentTime()-lastFrameTime>2000) {
			lastFrameTime=currentTime();
			gameState=24;
		}				
	}


	private void drawFiringAnimation(Graphics g) 
	{
		// The camera follows the firing soldier, who is left out of the loop below and drawn last
		// with animSheet.
		selectedSoldier=(Soldier)soldiers2.elementAt(selectedIndex3);
		cameraX2=selectedSoldier.worldX;
		cameraY2=selectedSoldier.worldY;
		actorFrame=selectedSoldier.stepCount;
		actorDirection=selectedSoldier.rotation;
		g.setColor(0xc89b77);
		g.fillRect (0,0,176,208);
		map.render (g);
		g.setClip(0,0,176,208);
		cameraX=(cameraX2<<5)+(32>>2);
		cameraY=(cameraY2<<5)+(32>>2);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)soldiers2.elementAt(ii);
			if(ii!=selectedIndex3) {
				switch(currentSoldier.phase) {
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
			
		}
		drawUnitsAt (cameraX2,cameraY2,actorDirection,g);
		// Each firing frame lasts 300 ms.
		if(currentTime()-animTimer>300) {
			animTimer=currentTime();
			animFrame2++;
		}
		// The check runs before the draw, so on the tick that hands off, frame 0 is drawn, never 3
		// or 6. The weapon slot's value moves into menuState and the slot is cleared, so it is
		// taken only once.
		if(animFrame2==0+3 ||animFrame2==3+3) {
			menuState=selectedSoldier.sounds[selectedSoldier.selectedSlot];
			selectedSoldier.sounds[selectedSoldier.selectedSlot]=0;
			animTimer=currentTime();
			animFrame2=0;
			gameState=39;
		}
		selectedSoldier.drawWithHealthBar(g,animSheet,animFrame2);
		scrollMapToCamera();
	}


	private void drawTargetSelection(Graphics g)
	{
		g.setColor(0xc89b77);
		g.fillRect (0, 0,176,208);
		map.render (g);
		g.setClip(0,0,176,208);
		cameraX=(cameraX2<<5)+(32>>2);
		cameraY=(cameraY2<<5)+(32>>2);
		g.setColor(cursorColor);
		g.setStrokeStyle(Graphics.SOLID);
		g.drawRect(80,80,32,32);
		for (int ii=0;ii<soldierCount;ii++)
		{
			currentSoldier=(Soldier)soldiers2.elementAt(ii);
			switch(currentSoldier.phase) {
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
		for(int ii=0;ii<enemies.length;ii++) {
			selectedSoldier.blocked[ii]=false;
			currentEnemy=enemies[ii];
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,currentEnemy.worldX,currentEnemy.worldY,selectedSoldier.rotation,selectedSoldier.aimX[1])) {
				g.setColor(0xff0000);g.setClip(0,0,176,208);cursorX=80+16+((currentEnemy.worldX-cameraX2)<<5);cursorY=64+16+((currentEnemy.worldY-cameraY2)<<5);
				switch(currentEnemy.stepSize) {
					case 8:
						currentEnemy.drawAt(g,enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,4,overlayImage);
					break;
					default:
						currentEnemy.drawAt(g,enemySheet,cameraX2,cameraY2,actorFrame,actorDirection,animFrame,overlayImage);
				}
				selectedSoldier.blocked[currentEnemy.startX]=true;
				targetVisible=1;
			}
		}
		// the cursor moves only a few tiles away from the selected soldier; red marks a clear line of fire
		if(keyPressed[10]) {
			keyPressed[10]=false;
			// The limit is checked before the step, so the cursor can reach six tiles from the
			// soldier. For example, a soldier at x=10 lets cameraX2 reach 16. At the map edge it
			// can reach mapWidth itself but never go below 0.
			if(cameraX2<=selectedSoldier.worldX+5&&cameraX2<mapWidth) cameraX2++;
			// The cursor's line check passes 0 as the rotation, while the enemy check above passes
			// the soldier's rotation.
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraX2,cameraY2,0,selectedSoldier.aimX[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=1;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraX2+","+cameraY2);
		}
		if(keyPressed[11]) {
			keyPressed[11]=false;
			if(cameraY2<=selectedSoldier.worldY+5&&cameraY2<mapHeight) cameraY2++;	
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraX2,cameraY2,0,selectedSoldier.aimX[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=2;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraX2+","+cameraY2);
		}
		if(keyPressed[9]) {
			keyPressed[9]=false;
			if(cameraX2>=selectedSoldier.worldX-5&&cameraX2>0) cameraX2--;
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraX2,cameraY2,0,selectedSoldier.aimX[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=3;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraX2+","+cameraY2);
		}
		if(keyPressed[8]) {
			keyPressed[8]=false;
			if(cameraY2>=selectedSoldier.worldY-5&&cameraY2>0) cameraY2--;
			if(isLineClear(selectedSoldier.worldX,selectedSoldier.worldY,cameraX2,cameraY2,0,selectedSoldier.aimX[1])) cursorColor=0xff0000;
			else cursorColor=0x777777;
			actorDirection=4;
			log(selectedSoldier.worldX+","+selectedSoldier.worldY+"|"+cameraX2+","+cameraY2);
		}
		scrollMapToCamera();
		// Centres the bar horizontally with its bottom 2 pixels above the screen edge.
		g.drawImage(bottomBar,centerX-(bottomBar.getWidth()>>1),208-bottomBar.getHeight()-2,Graphics.TOP|Graphics.LEFT);
		drawSmallText("5-SELECT TARGET",4,208-16,g);
		drawSmallText("#-EXIT",138,208-16,g);
		// Flags 4 and 14 both confirm; a target is taken only while the cursor is red.
		if(keyPressed[4]||keyPressed[14]) {
			keyPressed[4]=false;
			keyPressed[14]=false;
			// cursorColor is static and keeps the result of the last move. Confirming without
			// moving uses whatever colour was left from before.
			if(cursorColor==0xff0000) {
				targetX=cameraX2;
				targetY=cameraY2;
				switch(selectedSoldier.phase) {
					case 1:
						// Phase 1 starts the firing strip at frame 0.
						animFrame2=0;
					break;
					case 3:
						animFrame2=0+3;
					break;
				}
				animTimer=currentTime();
				// State 38 runs drawFiringAnimation, which then hands off to state 39.
				gameState=38;
				
			}
		}
		if(keyPressed[12]) // leave target selection
		{
			keyPressed[12]=false;
			gameState=24;
		}
	}
}
