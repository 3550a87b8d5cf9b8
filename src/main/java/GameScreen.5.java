import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {

    private Game game;
    private Guard guard;
    private Soldier selectedSoldier;

    private Settings buildingB;

    Player musicPlayer;
    
    Player alarmSound, alarmSound2, alarmSound3, grenadeSound;

    private static byte missionLevelOffset = 10;

    private Image bufferImage,
    				secondaryImage,
    				tertiaryImage,
    				squadBackground,
    				selectionMark;

    // number of soldiers to pick on the squad screen
    private static int squadSize = 0;

    private static int alertCounter;

    private static int viewport1Right = 9;
    private static int viewport1Bottom = 9;

    // index of the soldier under the squad screen cursor
    int cursorIndex;

    static final String classesAndStatus[]  = {"SNIPER","PIONEER","SCOUT", "MEDIC", "COMMANDO","SIGNAL"};
    /**
     * There is one row per entry of classesAndStatus, in the same order, with four values each.
     */
    static final int classBonus[][] = {	{0,10,10,0},
                                        {0,0,20,0},
                                        {0,20,0,0},
                                        {0,0,0,20},
                                        {5,5,5,5},
                                        {10,0,0,0},};   


    
    private static byte[][] blocked = blockedCells;

    private static byte diff;

    private static Guard[] enemiesList;

    private static byte squadState;

    private static boolean redrawSquadScreen = true;

    private Vector buildings;

    private static int smallSoldierCount;

    private static int missionNumber = 1;

    private static int mapWidth;
    private static int mapHeight;

    private static int selectedIndex2 = 0;
	
	private static Soldier[] soldiersList;
	
	private static Vector soldiers2;

    private static final String ranks[] = {"PTE","LCP","CPL","3SG","2SG","1SG","SSG","SSM","2LT","1LT","CPT","MAJ","COL"};
	private static int gameState = 0;
    boolean[] keystate = keyPressed;
    public static byte gameMode = 0;
	Thread thread = new Thread(this);
    
    /**
     * 176 by 208 is also the area the squad screen redraws: 98 + 78 = 176 wide and 70 + 138 = 208
     * tall.
     */
    private TileMap tileMap = new TileMap(176, 208);

    private void loadMission(int missionNumber) {
        // The alert counter and diff start from zero for every mission.
        alertCount = 0;
        difficulty = 0;
        
        // The loaders only append buildings, so clearing first keeps the previous mission's
        // buildings out.
        buildings.removeAllElements();
        log("loading mission " + missionNumber);

        // The mission loaders get 10 plus the mission number, so mission 11 passes 21 and mission
        // 12 passes 22. Each guard's second argument is this value scaled by the difficulty
        // percent.
        int missionByteCount = missionLevelOffset + missionNumber;
        switch ( missionNumber) {
	    	 case 1:
	    	 	loadMission1( missionByteCount ); 
	    	 break;
	    	 case 2:
                loadMission2( missionByteCount );
	    	 break;
	    	 case 3:
                loadMission3( missionByteCount );
	    	 break;
	    	 case 4:
                 loadMission4( missionByteCount );
	    	 break;
	      	 case 5:
                 loadMission5( missionByteCount );
	    	 break;
	    	 case 6:
                 loadMission6( missionByteCount );
	    	 break;
             case 7:
	    	 	loadMission7( missionByteCount );
	    	 break;
             case 8:
	    	 	loadMission8( missionByteCount );
	    	 break;
	    	 case 9:
                loadMission9( missionByteCount );
	    	 break;
	    	 case 10:
	    	 	loadMission10( missionByteCount );
	    	 break;
		     case 11: 
                setupMission11(missionByteCount);
               break;
            case 12: 
                setupMission12(missionByteCount);
               break;
            // A mission number with no case adds no buildings. It keeps enemiesList, map and the
            // map size from whatever was loaded before.
            default:
               break;
    	}
    	
    	soldierCount = soldiers2.size();

		// Each picked soldier is reset, placed and turned before the leader is chosen.
		for ( int index = 0;index < soldierCount;++index ) {
			Soldier soldier;
			( soldier = ( Soldier )soldiers2.elementAt(index) ).dying = false;
    		 soldier.cooldown[1] = soldier.cooldown[0];
    		 // The n-th selected soldier starts on map[n], so the order of picks on the squad
    		 // screen decides the start squares. A squad larger than the eight rows of map throws
    		 // here.
    		 soldier.setPosition(mapTiles[index][0],mapTiles[index][1]);
    		 soldier.rotation = 1;
    		 // Each soldier's blocked flags are sized from enemies, so the mission loader must
    		 // assign enemies before this loop runs.
    		 soldier.blocked = new boolean[ enemies.length ];
    		 for( int enemyIndex = 0; enemyIndex < soldier.blocked.length; ++enemyIndex )
    			soldier.blocked[ enemyIndex ] = false;
    			
		}

    		 chooseLeader();
    		 selectedIndex2 = 0;
    		 selectSoldier(selectedIndex2);
    }
	
    private void setupMission11( int menuByteSize ) {
        String mapPath = "/Mission11.TXT";
        
        log(mapPath + ":" + String.valueOf(map.loadMap(mapPath)) + ".");
        
        // The map size is copied after loadMap, so it reflects the map just loaded.
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        
        enemies = new Guard[12];
        int difficulty = getDifficultyPercent();

        log("DIFFICULTY:" + difficulty);
	   
        // Every scaled value uses integer division. At 75 percent, 21 * 75 / 100 = 15, 20 * 75 /
        // 100 = 15 and 8 * 75 / 100 = 6. At 0 percent all three are 0. The first argument matches
        // the array slot.
        enemies[0] = new Guard(0,menuByteSize * difficulty / 100,24,6,18,"N","Stand",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[1] = new Guard(1,menuByteSize * difficulty / 100,7,6,18,"N","Stand",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[2] = new Guard(2,menuByteSize * difficulty / 100,11,22,18,"N","Stand",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[3] = new Guard(3,menuByteSize * difficulty / 100,28,30,18,"N","Stand",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[4] = new Guard(4,menuByteSize * difficulty / 100,6,7,18,"E","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[5] = new Guard(5,menuByteSize * difficulty / 100,6,12,18,"W","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[6] = new Guard(6,menuByteSize * difficulty / 100,15,11,18,"S","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[7] = new Guard(7,menuByteSize * difficulty / 100,21,11,18,"W","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[8] = new Guard(8,menuByteSize * difficulty / 100,21,16,18,"S","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[9] = new Guard(9,menuByteSize * difficulty / 100,33,14,18,"W","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[10] = new Guard(10,menuByteSize * difficulty / 100,25,21,18,"S","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[11] = new Guard(11,menuByteSize * difficulty / 100,6,28,18,"W","Patrol",20 * difficulty / 100,8 * difficulty / 100);

        //MAP SQUARE POSITIONS
    	mapTiles[0][0] = 10;
    	mapTiles[0][1] = 33;
        mapTiles[1][0] = 11;
    	mapTiles[1][1] = 33;
        mapTiles[2][0] = 10;
    	mapTiles[2][1] = 34;
        mapTiles[3][0] = 11;
    	mapTiles[3][1] = 34;
            
        // Only rows 0-3 of the static map were set above. Rows 4-7 keep values from an earlier
        // mission. Every blocked pair here lies on row 4.
        blocked[0][0] = 8;
    	blocked[0][1] = 4;
        blocked[1][0] = 9;
    	blocked[1][1] = 4;
        blocked[2][0] = 10;
    	blocked[2][1] = 4;
        blocked[3][0] = 11;
    	blocked[3][1] = 4;
		
		// Building ids run from 1 in insertion order. Arguments taken from randomInRange give a
		// building different values each time the mission loads.
		buildings.addElement(new Settings(1,35,4,1,1,"N",randomInRange(4,10),0,0));
    	buildings.addElement(new Settings(2,20,27,1,1,"N",4,0,0));
    	buildings.addElement(new Settings(3,6,4,2,1,"N",3,0,0));
    	buildings.addElement(new Settings(4,8,12,2,1,"N",2,randomInRange(8,10),0));
    	buildings.addElement(new Settings(5,19,15,2,1,"N",11,0,0));
    	buildings.addElement(new Settings(6,31,33,2,1,"N",randomInRange(9,10),0,0));
    	buildings.addElement(new Settings(7,9,5,2,2,"N",8,0,0));
    	buildings.addElement(new Settings(8,22,7,2,2,"N",7,0,0));
    	buildings.addElement(new Settings(9,7,16,2,2,"N",randomInRange(3,11),0,0));
    	buildings.addElement(new Settings(10,8,19,2,2,"N",0,randomInRange(7,11),0));
    	buildings.addElement(new Settings(11,24,24,2,2,"N",randomInRange(3,11),0,0));
    	buildings.addElement(new Settings(12,4,25,2,2,"N",randomInRange(4,11),0,0));
    	buildings.addElement(new Settings(13,7,30,2,3,"N",0,randomInRange(4,11),0));
    	buildings.addElement(new Settings(14,34,37,2,3,"N",randomInRange(4,11),0,0));
    	buildings.addElement(new Settings(15,32,17,2,4,"N",randomInRange(4,11),randomInRange(4,10),0));
    	buildings.addElement(new Settings(16,25,4,2,5,"N",0,randomInRange(8,10),0));
    	buildings.addElement(new Settings(17,21,33,3,2,"N",randomInRange(4,11),randomInRange(7,11),0));
    	buildings.addElement(new Settings(18,32,9,3,3,"N",randomInRange(4,10),0,0));
    }

    private void setupMission12( int menuByteSize ) {
        String mapPath = "/Mission12.TXT";
        
        log(mapPath + ":" + String.valueOf(map.loadMap(mapPath)) + ".");
        
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        
        enemies = new Guard[10];
        int difficulty = getDifficultyPercent();

        log("DIFFICULTY:" + difficulty);

        enemies[0] = new Guard(0,menuByteSize * difficulty / 100,8,23,12,"N","Stand",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[1] = new Guard(1,menuByteSize * difficulty / 100,12,24,12,"N","Stand",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[2] = new Guard(2,menuByteSize * difficulty / 100,29,32,12,"N","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[3] = new Guard(3,menuByteSize * difficulty / 100,6,5,12,"N","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[4] = new Guard(4,menuByteSize * difficulty / 100,10,5,12,"E","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[5] = new Guard(5,menuByteSize * difficulty / 100,15,7,12,"W","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[6] = new Guard(6,menuByteSize * difficulty / 100,24,7,12,"S","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[7] = new Guard(7,menuByteSize * difficulty / 100,31,7,12,"W","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[8] = new Guard(8,menuByteSize * difficulty / 100,6,12,12,"S","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	enemies[9] = new Guard(9,menuByteSize * difficulty / 100,11,12,12,"S","Patrol",20 * difficulty / 100,8 * difficulty / 100);
    	
        //MAP SQUARE POSITIONS
        mapTiles[0][0] = 6;
    	mapTiles[0][1] = 32;
        mapTiles[1][0] = 6;
    	mapTiles[1][1] = 33;
        mapTiles[2][0] = 11;
    	mapTiles[2][1] = 33;
        mapTiles[3][0] = 12;
    	mapTiles[3][1] = 33;
        mapTiles[4][0] = 12;
    	mapTiles[4][1] = 34;
        mapTiles[5][0] = 13;
    	mapTiles[5][1] = 34;
    	mapTiles[6][0] = 6;
    	mapTiles[6][1] = 35;
    	mapTiles[7][0] = 7;
    	mapTiles[7][1] = 35;
        
        // In this mission all four blocked pairs are -1 instead of squares, and all eight rows of
        // map are filled.
        blocked[0][0] = -1;
    	blocked[0][1] = -1;
        blocked[1][0] = -1;
    	blocked[1][1] = -1;
        blocked[2][0] = -1;
    	blocked[2][1] = -1;
        blocked[3][0] = -1;
    	blocked[3][1] = -1;
		
		buildings.addElement(new Settings(1,17,5,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(2,16,6,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(3,34,6,2,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(4,20,7,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(5,33,7,1,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(6,19,8,2,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(7,9,13,2,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(8,9,18,2,2,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(9,7,19,2,1,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(10,7,20,3,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(11,7,21,4,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(12,18,22,1,1,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(13,19,23,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(14,4,25,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(15,20,30,1,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(16,20,31,2,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(17,35,31,1,1,"N",randomInRange(7, 11),0,0));
    	buildings.addElement(new Settings(18,32,32,3,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(19,24,33,2,1,"N",0,randomInRange(7, 11),0));
    	buildings.addElement(new Settings(20,25,34,1,1,"N",0,0,randomInRange(7, 11)));
    	buildings.addElement(new Settings(21,12,35,2,1,"N",0,0,randomInRange(7, 11)));
    }
    
	/**
	 * The squad selection screen draws only when redrawSquadScreen is set. It then handles the
	 * direction, select and start keys. It is called repeatedly, and every key that changes
	 * something sets redrawSquadScreen again.
	 */
	private void renderSquadScreen(Graphics gTemp) {
	Graphics g = gTemp;
	
       // Any exception silently ends this call. If it happens while drawing, redrawSquadScreen
       // stays true and the next call draws again.
       try {
       		// soldierCount stays 0 while this screen runs and becomes the squad size once the
       		// mission starts.
       		soldierCount = 0;
       		if( redrawSquadScreen )
       		{
       			prepareSoldierView(cursorIndex);
       			// squadState 0 paints the whole screen with labels and then switches to 1. State 1
       			// restores only the portrait band and the value column, so the labels are drawn
       			// once per visit.
       			switch ( squadState ) {
		       		case 0:
		       			// full redraw with the labels
		       			g.drawImage( backgroundImage,0,0,20 );
						drawSmallText( "RANK:", 10 ,70,g );
						drawSmallText( "FIRST NAME:", 10 ,82,g );
						drawSmallText( "LAST NAME:", 10 ,94,g );
						drawSmallText( "LEADERSHIP:", 10 ,106,g );
						drawSmallText( "TACTICS:", 10 ,118,g );
						drawSmallText( "SMALL ARMS:", 10 ,130,g );
						drawSmallText( "FIRST AID:", 10 ,142,g );
						drawSmallText( "HIT POINTS:", 10 ,154,g );
						drawSmallText( "STATUS:", 10 ,164,g );
						// A weight of 1 to 13 maps to PTE to COL. A weight of 0 or above 13
						// throws, and the catch ends the call.
						drawSmallText( ranks[ soldiersList[cursorIndex].rank - 1 ], 98 ,70,g );
						drawSmallText( soldiersList[cursorIndex].label, 98 ,82,g );
						drawSmallText( soldiersList[cursorIndex].iconName, 98 ,94,g );
						// Each bar is three layers, 0x660000, 0x993333 and 0xCC6666, drawn 5, 3
						// and 1 pixels tall for a shaded look. Widths are half the value, so 100
						// draws 50 pixels.
						g.setColor(6684672);
						g.fillRect( 98,106,soldiersList[cursorIndex].aimX2[ 0 ] >> 1 ,5 );
						g.fillRect( 98,118,soldiersList[cursorIndex].aimY2[ 0 ] >> 1 ,5 );
						g.fillRect( 98,130,soldiersList[cursorIndex].recoil[ 0 ] >> 1 ,5 );
						g.fillRect( 98,142,soldiersList[cursorIndex].spread[ 0 ] >> 1 ,5 );
						g.fillRect( 98,154,soldiersList[cursorIndex].health >> 1 ,5 );
						g.setColor(10040115);
		       			g.fillRect( 98,107,soldiersList[cursorIndex].aimX2[ 0 ] >> 1 ,3 );
						g.fillRect( 98,119,soldiersList[cursorIndex].aimY2[ 0 ] >> 1 ,3 );
						g.fillRect( 98,131,soldiersList[cursorIndex].recoil[ 0 ] >> 1 ,3 );
						g.fillRect( 98,143,soldiersList[cursorIndex].spread[ 0 ] >> 1 ,3 );
						g.fillRect( 98,155,soldiersList[cursorIndex].health >> 1 ,3 );
						g.setColor(13395558);
			       		g.drawLine( 98, 108, 98 + (soldiersList[cursorIndex].aimX2[ 0 ] >> 1), 108 );
						g.drawLine( 98, 120, 98 + (soldiersList[cursorIndex].aimY2[ 0 ] >> 1), 120 );
						g.drawLine( 98, 132, 98 + (soldiersList[cursorIndex].recoil[ 0 ] >> 1), 132 );
						g.drawLine( 98, 144, 98 + (soldiersList[cursorIndex].spread[ 0 ] >> 1), 144 );
						g.drawLine( 98, 156, 98 + (soldiersList[cursorIndex].health >> 1), 156 );
						// A soldier with health 0 or less is shown as KIA. The same test covers the
						// portrait with an arc and blocks selecting that soldier.
						if (soldiersList[cursorIndex].health > 0) {
							drawSmallText( "ACTIVE", 98,164,g );
						}
						else {
							drawSmallText( "KIA", 98,164,g );
						}
						squadState = 1;
		       		break;
		       		case 1:
		       			// only the portraits and the value column are redrawn
		       			g.setClip(0, 0, 170, 70);
		       			g.drawImage( backgroundImage,0,0,20 );
		       			g.setClip(98, 70, 78, 138);
		       			g.drawImage( backgroundImage,0,0,20 );
		       			drawSmallText( ranks[ soldiersList[cursorIndex].rank - 1 ], 98 ,70,g );
						drawSmallText( soldiersList[cursorIndex].label, 98 ,82,g );
						drawSmallText( soldiersList[cursorIndex].iconName, 98 ,94,g );
						g.setColor(6684672);
						g.fillRect( 98,106,soldiersList[cursorIndex].aimX2[ 0 ] >> 1 ,5 );
						g.fillRect( 98,118,soldiersList[cursorIndex].aimY2[ 0 ] >> 1 ,5 );
						g.fillRect( 98,130,soldiersList[cursorIndex].recoil[ 0 ] >> 1 ,5 );
						g.fillRect( 98,142,soldiersList[cursorIndex].spread[ 0 ] >> 1 ,5 );
						g.fillRect( 98,154,soldiersList[cursorIndex].health >> 1 ,5 );
						g.setColor(10040115);
		       			g.fillRect( 98,107,soldiersList[cursorIndex].aimX2[ 0 ] >> 1 ,3 );
						g.fillRect( 98,119,soldiersList[cursorIndex].aimY2[ 0 ] >> 1 ,3 );
						g.fillRect( 98,131,soldiersList[cursorIndex].recoil[ 0 ] >> 1 ,3 );
						g.fillRect( 98,143,soldiersList[cursorIndex].spread[ 0 ] >> 1 ,3 );
						g.fillRect( 98,155,soldiersList[cursorIndex].health >> 1 ,3 );
						g.setColor(13395558);
			       		g.drawLine( 98, 108, 98 + (soldiersList[cursorIndex].aimX2[ 0 ] >> 1), 108 );
						g.drawLine( 98, 120, 98 + (soldiersList[cursorIndex].aimY2[ 0 ] >> 1), 120 );
						g.drawLine( 98, 132, 98 + (soldiersList[cursorIndex].recoil[ 0 ] >> 1), 132 );
						g.drawLine( 98, 144, 98 + (soldiersList[cursorIndex].spread[ 0 ] >> 1), 144 );
						g.drawLine( 98, 156, 98 + (soldiersList[cursorIndex].health >> 1), 156 );
						if (soldiersList[cursorIndex].health > 0) {
							drawSmallText( "ACTIVE", 98,164,g );
							// This break skips the KIA line, matching the else in state 0.
							break;
						}
						drawSmallText( "KIA", 98,164,g );
			       	break;
			       	default:
			       	break;
	       		}

	       		// portraits of the eight soldiers, two rows of four
	       		g.setClip(8, 10, 30, 30);
	       		g.drawImage( portraitSheet, 8, 10, 20 );
	       		g.setClip(50, 10, 30, 30);
	       		g.drawImage( portraitSheet, 20, 10, 20 );
	       		g.setClip(92, 10, 30, 30);
	       		g.drawImage( portraitSheet, 32, 10, 20 );
	       		g.setClip(134, 10, 30, 30);
	       		g.drawImage( portraitSheet, 44, 10, 20 );
	       		g.setClip(8, 40, 30, 30);
	       		g.drawImage( portraitSheet, -112, 40, 20 );
	       		g.setClip(50, 40, 30, 30);
	       		g.drawImage( portraitSheet, -100, 40, 20 );
	       		g.setClip(92, 40, 30, 30);
	       		g.drawImage( portraitSheet, -88, 40, 20 );
	       		g.setClip(134, 40, 30, 30);
	       		g.drawImage( portraitSheet, -76, 40, 20 );
	       		drawSmallText( "SELECT " + squadSize + " SOLDIERS AND * TO GO", 4, 196, g );

	       		// selected is 1 for a picked soldier and 0 otherwise. Only 1 draws the mark.
	       		switch ( soldiersList[0].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 14, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[0].health <= 0 ) {
	       			g.fillArc(8, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[1].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 56, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[1].health <= 0 ) {
	       			g.fillArc(50, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[2].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 98, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[2].health <= 0 ) {
	       			g.fillArc(92, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[3].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 140, 20, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[3].health <= 0 ) {
	       			g.fillArc(134, 10, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[4].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 14, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[4].health <= 0 ) {
	       			g.fillArc(8, 40, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[5].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 56, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[5].health <= 0 ) {
	       			g.fillArc(50, 40, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[6].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 98, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[6].health <= 0 ) {
	       			g.fillArc(92, 40, 31, 27, 0, 360);
	       		}
	       		switch ( soldiersList[7].selected ) {
	       			case 1:
	       				g.drawImage( menuCursor, 140, 50, 20 );
	       			break;
	       			default:
	       			break;
	       		}
	       		if ( soldiersList[7].health <= 0 ) {
	       			g.fillArc(134, 40, 31, 27, 0, 360);
	       		}

	       		// cursor ring
	       		g.setColor(255, 0, 0);
	       		// Two concentric arcs give the cursor ring a 2-pixel edge.
	       		g.drawArc(viewport1Right, viewport1Bottom, 30, 30, 0, 360);
	       		g.drawArc(viewport1Right + 1, viewport1Bottom + 1, 28, 28, 0, 360);
	       		redrawSquadScreen = false;
       		}

       		// right
       		if ( keystate[5] || keystate[10] ) {
       			// Both keys of a direction are cleared, so one press moves one cell.
       			keystate[5] = false;
       			keystate[10] = false;
       			redrawSquadScreen = true;
       			cursorIndex++;
       			viewport1Right += 42;
       			if ( viewport1Right > 142 ) {
       				viewport1Right = 9;
       				cursorIndex -= 4;
       			}
       		}
       		// down
       		if ( keystate[7] || keystate[11] ) {
       			keystate[7] = false;
       			keystate[11] = false;
       			redrawSquadScreen = true;
       			cursorIndex += 4;
       			viewport1Bottom += 30;
       			// Down from row 1 wraps to row 0, e.g. index 5 + 4 - 8 = 1.
       			if ( viewport1Bottom > 40 ) {
       				viewport1Bottom = 9;
       				cursorIndex -= 8;
       			}
       		}
       		// left
       		if ( keystate[3] || keystate[9] ) {
       			keystate[3] = false;
       			keystate[9] = false;
       			redrawSquadScreen = true;
       			cursorIndex--;
       			viewport1Right -= 42;
       			if ( viewport1Right < 9 ) {
       				// Left from column 0 wraps to column 3, e.g. index 4 - 1 + 4 = 7.
       				viewport1Right = 135;
       				cursorIndex += 4;
       			}
       		}
       		// up
       		if ( keystate[1] || keystate[8] ) {
       			keystate[1] = false;
       			keystate[8] = false;
       			redrawSquadScreen = true;
       			cursorIndex -= 4;
       			viewport1Bottom -= 30;
       			if ( viewport1Bottom < 9 ) {
       				// Up from row 0 wraps to row 1, e.g. index 2 - 4 + 8 = 6.
       				viewport1Bottom = 39;
       				cursorIndex += 8;
       			}
       		}
       		// toggle selection of the soldier under the cursor
       		if ( keystate[4] || keystate[14] ) {
       			keystate[4] = false;
       			keystate[14] = false;
       			redrawSquadScreen = true;
       			selectedSoldier = soldiersList[cursorIndex];
       			if ( selectedSoldier.selected == 0 ) {
       				// A soldier is added only while the squad has room and health is above 0.
       				// Deselecting is always allowed. soldiers2 keeps the pick order.
       				if ( soldiers2.size() < squadSize && selectedSoldier.health > 0 ) {
       					selectedSoldier.selected = 1;
       					soldiers2.addElement( selectedSoldier );
       					log( selectedSoldier.label + " " + selectedSoldier.iconName + " was selected" );
       				}
       			}
       			else {
       				selectedSoldier.selected = 0;
       				soldiers2.removeElement( selectedSoldier );
       			}
       		}
       		// start the mission once the squad is full
       		if ( keystate[13] ) {
       			keystate[13] = false;
       			redrawSquadScreen = true;
       			// The mission starts only with exactly squadSize picks. squadState returns to 0 so
       			// the next visit to this screen draws everything.
       			if ( soldiers2.size() == squadSize ) {
       				squadState = 0;
       				soldierCount = soldiers2.size();
       				cursorIndex = 0;
       				log("b4 mission");
       				loadMission(missionNumber);
       				log("mission init");
       				// gameState changes only after loadMission returns, so the mission is fully
       				// set up first.
       				gameState = 29;
       			}
       		}
       } catch (Exception ex) {
		}
	}

    /**
     * Points the squad screen's list at the roster and puts the cursor ring on the portrait of
     * soldier index, so the ring drawn next marks the soldier whose values are shown: four columns
     * 42 px apart from x 9, two rows 30 px apart from y 9.
     */
    private void prepareSoldierView(int index) {
        soldiersList = soldiers;
        viewport1Right = 9 + (index % 4) * 42;
        viewport1Bottom = 9 + (index / 4) * 30;
    }
}
