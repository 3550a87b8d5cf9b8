import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

// Main game canvas. This part holds the loaders for missions 7 to 10, which
// read each map, set up the enemy guards and place the buildings.
public final class GameScreen extends Canvas implements Runnable {

	Player firstAudio;
	Player secondAudio;
	Player thirdAudio;
	Player fourthAudio;
	Player fifthAudio;
	int state;
	static final String[] SOLDIER_CLASSES = {"SNIPER", "PIONEER", "SCOUT", "MEDIC", "COMMANDO", "SIGNAL"};
	/**
	 * Rows of (x, y) byte pairs shared by every mission. The loaders write only rows 0 to 3, so
	 * rows 4 to 7 keep their start values or whatever an earlier load left there. Bytes cap each
	 * coordinate at 127.
	 */
	private static byte[][] mapTiles = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
	/**
	 * Four (x, y) byte pairs, all rewritten by each loader. In missions 8 to 10 they match the
	 * first four rows of mapTiles; in mission 7 they differ.
	 */
	private static byte[][] blockedCells = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
	/**
	 * Static and replaced whole by each loader, so only the last mission loaded is held. The array
	 * length must be the highest guard index plus one, or the assignment past the end throws.
	 */
	private static Guard[] enemies;
	/**
	 * Must already exist before a loader runs. The loaders only append, so earlier buildings stay
	 * unless the vector is emptied first.
	 */
	private Vector buildings;
	/**
	 * Static copies of the loaded map size, refreshed by each loader.
	 */
	private static int mapWidth;
	private static int mapHeight;

	// ======================================================================
    // MISSION 10
    // ======================================================================
	private void loadMission10(int units) {
		// Loads mission 10: the map, 23 guards scaled by difficulty, the marked cells and 15
		// buildings. units is the base for each guard's first scaled stat.
		String mapPath = "/Mission10.TXT";
		// The load result is only written to the log. The size fields below are copied from map
		// whatever loadMap returned.
		log(mapPath + ":" + map.loadMap(mapPath) + ".");
		// Copy after loadMap, so the fields hold this mission's size and not the previous one.
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;
		
		// 23 slots for indices 0 to 22. Adding a guard means raising this count.
		enemies = new Guard[23];
		// Every scaled stat below uses this value. Multiplying before dividing keeps precision in
		// int math.
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);
		
		// Each scaled stat is truncated. With percentage 75 and units 50: 50*75/100 = 37,
		// 20*75/100 = 15 and 8*75/100 = 6. Below 13 percent, 8*percentage/100 becomes 0. The first
		// argument matches the array index.
		enemies[0] = new Guard(0, units*percentage/100, 3, 8, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, units*percentage/100, 5, 9, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, units*percentage/100, 4, 10, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[3] = new Guard(3, units*percentage/100, 3, 12, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[4] = new Guard(4, units*percentage/100, 10, 7, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		// This bunker guard gets 16 instead of 8 in its last stat, so at 100 percent it has twice
		// the standing guards' value.
		enemies[5] = new Guard(5, units*percentage/100, 10, 10, 12, "W", "Bunker", 20*percentage/100, 16*percentage/100);
		enemies[6] = new Guard(6, units*percentage/100, 5, 13, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, units*percentage/100, 12, 10, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, units*percentage/100, 7, 15, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[9] = new Guard(9, units*percentage/100, 37, 29, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, units*percentage/100, 38, 27, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, units*percentage/100, 38, 25, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[12] = new Guard(12, units*percentage/100, 34, 27, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[13] = new Guard(13, units*percentage/100, 34, 25, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[14] = new Guard(14, units*percentage/100, 35, 23, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[15] = new Guard(15, units*percentage/100, 31, 26, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[16] = new Guard(16, units*percentage/100, 33, 21, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[17] = new Guard(17, units*percentage/100, 14, 20, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[18] = new Guard(18, units*percentage/100, 16, 14, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[19] = new Guard(19, units*percentage/100, 26, 10, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[20] = new Guard(20, units*percentage/100, 29, 13, 12, "E", "Patrol", 20*percentage/100, 8*percentage/100);	
		enemies[21] = new Guard(21, units*percentage/100, 27, 21, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);	
		enemies[22] = new Guard(22, units*percentage/100, 22, 26, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);	
		
		// Both arrays receive the same four cells here, a row at y 33 from x 7 to 10.
		mapTiles[0][0] = 7; mapTiles[0][1] = 33;
		mapTiles[1][0] = 8; mapTiles[1][1] = 33;
		mapTiles[2][0] = 9; mapTiles[2][1] = 33;
		mapTiles[3][0] = 10; mapTiles[3][1] = 33;
		
		blockedCells[0][0] = 7; blockedCells[0][1] = 33;
		blockedCells[1][0] = 8; blockedCells[1][1] = 33;
		blockedCells[2][0] = 9; blockedCells[2][1] = 33;
		blockedCells[3][0] = 10; blockedCells[3][1] = 33;
				
		// Settings ids run from 1 upward in insertion order. This mission's buildings are appended
		// after anything already in the vector.
		buildings.addElement(new Settings(1, 14, 8, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(2, 22, 8, 1, 1, "N", randomInRange(6,10), 0,0));		
		
		buildings.addElement(new Settings(3, 7, 8, 1, 1, "N", 11, 0,0));	
		
		buildings.addElement(new Settings(4, 8, 8, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(5, 13, 11, 1, 1, "N", 11, 0,0));
		
		buildings.addElement(new Settings(6, 8, 16, 1, 1, "N", randomInRange(6,10), 0,0));
		
		buildings.addElement(new Settings(7, 9, 16, 1, 1, "N", randomInRange(7,11), 0,0));
		
		buildings.addElement(new Settings(8, 32, 20, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(9, 33, 20, 1, 1, "N", 11, 0,0));
		
		buildings.addElement(new Settings(10, 19, 24, 1, 1, "N", randomInRange(6,10), 0,0));
				
		buildings.addElement(new Settings(11, 27, 26, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(12, 29, 29, 1, 1, "N", 11, 0,0));
		
		// This is the only building in this mission with a nonzero ninth argument.
		buildings.addElement(new Settings(13, 36, 37, 2, 3, "N", randomInRange(6,10), 0,randomInRange(6,10)));

		buildings.addElement(new Settings(14, 24, 21, 3, 2, "Y", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(15, 34, 24, 3, 2, "Y", randomInRange(7,11), 0,0));		
	}
    
	// =======================================================================
	// MISSION 9
	// =======================================================================
	private void loadMission9(int units) {
		// Loads mission 9 in the same order as mission 10: map, then guards, then cells, then
		// buildings.
		String mapPath = "/Mission9.TXT";
		log(mapPath+":"+map.loadMap(mapPath)+".");
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;
		
		// 12 slots for indices 0 to 11.
		enemies = new Guard[12];
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);
		
		enemies[0] = new Guard(0, units*percentage/100, 2, 7, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, units*percentage/100, 7, 4, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, units*percentage/100, 9, 4, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		// Bunker guards here use 12 in the last stat, between the standing value of 8 and mission
		// 10's 16. At 50 percent this gives 12*50/100 = 6.
		enemies[3] = new Guard(3, units*percentage/100, 7, 6, 12, "N", "Bunker", 20*percentage/100, 12*percentage/100);
		enemies[4] = new Guard(4, units*percentage/100, 9, 6, 12, "E", "Bunker", 20*percentage/100, 12*percentage/100);
		enemies[5] = new Guard(5, units*percentage/100, 14, 4, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[6] = new Guard(6, units*percentage/100, 22, 19, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, units*percentage/100, 24, 13, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, units*percentage/100, 23, 6, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[9] = new Guard(9, units*percentage/100, 14, 12, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, units*percentage/100, 8, 16, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, units*percentage/100, 6, 19, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);

		mapTiles[0][0] = 12; mapTiles[0][1] = 24;
		mapTiles[1][0] = 13; mapTiles[1][1] = 24;
		mapTiles[2][0] = 14; mapTiles[2][1] = 24;
		mapTiles[3][0] = 15; mapTiles[3][1] = 24;

		blockedCells[0][0] = 12; blockedCells[0][1] = 24;
		blockedCells[1][0] = 13; blockedCells[1][1] = 24;
		blockedCells[2][0] = 14; blockedCells[2][1] = 24;
		blockedCells[3][0] = 15; blockedCells[3][1] = 24;

		buildings.addElement(new Settings(1, 10, 5, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(2, 21, 11, 1, 1, "N", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(3, 21, 18, 2, 1, "N", randomInRange(7,11), 0,0));

		buildings.addElement(new Settings(4, 3, 9, 2, 2, "N", 11, 0,0));
		buildings.addElement(new Settings(5, 5, 10, 2, 2, "N", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(6, 13, 8, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(7, 11, 11, 2, 2, "N", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(8, 16, 12, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(9, 12, 14, 2, 2, "N", randomInRange(7,11), 0,0));
		// Unlike the rest of this mission, this building has a random value in the eighth argument
		// and a fixed 11 in the seventh.
		buildings.addElement(new Settings(10, 16, 16, 2, 2, "N", 11,  randomInRange(6,10),0));
		buildings.addElement(new Settings(11, 25, 6, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(12, 26, 12, 2, 2, "N", 11, 0,0));

		buildings.addElement(new Settings(13, 6, 12, 3, 2, "Y", randomInRange(6,10), 0,0));
		buildings.addElement(new Settings(14, 19, 7, 3, 2, "N", randomInRange(7,11), 0,0));
	}
	
	// ======================================================================
	// MISSION 8
	// ======================================================================
	private void loadMission8(int units) {
		// Loads mission 8. Its bunker guard also uses 12 in the last stat.
		String mapPath = "/Mission8.TXT";
		log(mapPath + ":" + map.loadMap(mapPath) + ".");
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;

		// 14 slots for indices 0 to 13.
		enemies = new Guard[14];
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);
		
		enemies[0] = new Guard(0, units*percentage/100, 24, 10, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, units*percentage/100, 2, 16, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, units*percentage/100, 4, 17, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[3] = new Guard(3, units*percentage/100, 1, 18, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[4] = new Guard(4, units*percentage/100, 4, 19, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[5] = new Guard(5, units*percentage/100, 9, 20, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[6] = new Guard(6, units*percentage/100, 8, 22, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, units*percentage/100, 12, 21, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, units*percentage/100, 11, 22, 12, "S", "Bunker", 20*percentage/100, 12*percentage/100);
		enemies[9] = new Guard(9, units*percentage/100, 19, 6, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, units*percentage/100, 17, 17, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, units*percentage/100, 26, 24, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[12] = new Guard(12, units*percentage/100, 14, 30, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[13] = new Guard(13, units*percentage/100, 32, 32, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);

		mapTiles[0][0] = 8; mapTiles[0][1] = 33;
		mapTiles[1][0] = 9; mapTiles[1][1] = 33;
		mapTiles[2][0] = 10; mapTiles[2][1] = 33;
		mapTiles[3][0] = 11; mapTiles[3][1] = 33;

		blockedCells[0][0] = 8; blockedCells[0][1] = 33;
		blockedCells[1][0] = 9; blockedCells[1][1] = 33;
		blockedCells[2][0] = 10; blockedCells[2][1] = 33;
		blockedCells[3][0] = 11; blockedCells[3][1] = 33;
				
		// Every building in this mission draws its seventh argument from randomInRange(9,11), a
		// narrower range than the other missions use.
		buildings.addElement(new Settings(1, 25, 11, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(2, 29, 10, 1, 1, "N", randomInRange(9,11), 0,0));

		// Every fifth building or so here also gets a fixed 11 in the eighth argument.
		buildings.addElement(new Settings(3, 32, 25, 1, 1, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(4, 26, 26, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(5, 14, 34, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(6, 5, 26, 1, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(7, 7, 19, 1, 1, "N", randomInRange(9,11), 11,0));

		buildings.addElement(new Settings(8, 6, 10, 2, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(9, 29, 17, 2, 1, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(10, 30, 21, 2, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(11, 28, 28, 2, 1, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(12, 26, 29, 2, 1, "N", randomInRange(9,11), 0,0));

		buildings.addElement(new Settings(13, 16, 13, 3, 2, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(14, 21, 15, 3, 2, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(15, 19, 19, 3, 2, "Y", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(16, 17, 24, 3, 2, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(17, 22, 24, 3, 2, "N", randomInRange(9,11), 11,0));

		buildings.addElement(new Settings(18, 11, 13, 3, 3, "N", randomInRange(9,11), 0,0));
		buildings.addElement(new Settings(19, 12, 26, 3, 3, "N", randomInRange(9,11), 11,0));
		buildings.addElement(new Settings(20, 17, 28, 3, 3, "N", randomInRange(9,11), 0,0));
	}	
	
	// ======================================================================
	// MISSION 7
	// ======================================================================
	private void loadMission7(int units) {
		// Loads mission 7. It has no bunker guards.
		String mapPath = "/Mission7.TXT";
		log(mapPath + ":" + map.loadMap(mapPath) + ".");
		mapWidth = map.mapWidth;
		mapHeight = map.mapHeight;

		// 18 slots for indices 0 to 17.
		enemies = new Guard[18];
		int percentage = getDifficultyPercent();
		log("DIFFICULTY:"+percentage);		
				
		enemies[0] = new Guard(0, units*percentage/100, 4, 8, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[1] = new Guard(1, units*percentage/100, 4, 7, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[2] = new Guard(2, units*percentage/100, 6, 6, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[3] = new Guard(3, units*percentage/100, 5, 11, 12, "N", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[4] = new Guard(4, units*percentage/100, 7, 9, 12, "E", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[5] = new Guard(5, units*percentage/100, 12, 7, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[6] = new Guard(6, units*percentage/100, 15, 5, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[7] = new Guard(7, units*percentage/100, 9, 14, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[8] = new Guard(8, units*percentage/100, 17, 8, 12, "S", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[9] = new Guard(9, units*percentage/100, 26, 8, 12, "W", "Stand", 20*percentage/100, 8*percentage/100);
		enemies[10] = new Guard(10, units*percentage/100, 7, 20, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[11] = new Guard(11, units*percentage/100, 14, 13, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[12] = new Guard(12, units*percentage/100, 11, 22, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[13] = new Guard(13, units*percentage/100, 15, 23, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[14] = new Guard(14, units*percentage/100, 25, 18, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[15] = new Guard(15, units*percentage/100, 34, 14, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[16] = new Guard(16, units*percentage/100, 23, 27, 12, "S", "Patrol", 20*percentage/100, 8*percentage/100);
		enemies[17] = new Guard(17, units*percentage/100, 33, 23, 12, "W", "Patrol", 20*percentage/100, 8*percentage/100);

		// Unlike the other missions, the two arrays get different cells here. mapTiles forms an L
		// from (5,33) to (7,34), and blockedCells runs along y 34 from x 15 to 18.
		mapTiles[0][0] = 5; mapTiles[0][1] = 33;
		mapTiles[1][0] = 5; mapTiles[1][1] = 34;
		mapTiles[2][0] = 6; mapTiles[2][1] = 34;
		mapTiles[3][0] = 7; mapTiles[3][1] = 34;

		blockedCells[0][0] = 15; blockedCells[0][1] = 34;
		blockedCells[1][0] = 16; blockedCells[1][1] = 34;
		blockedCells[2][0] = 17; blockedCells[2][1] = 34;
		blockedCells[3][0] = 18; blockedCells[3][1] = 34;
		
		
		// Several buildings here put the random value in the eighth argument and 0 in the seventh,
		// the reverse of most other missions.
		buildings.addElement(new Settings(1, 13, 8, 1, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(2, 6, 11, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(3, 18, 11, 1, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(4, 33, 13, 1, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(5, 27, 25, 1, 1, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(6, 26, 32, 1, 1, "N", 0, randomInRange(7,11),0));

		buildings.addElement(new Settings(7, 21, 8, 2, 1, "N", 0, 0,randomInRange(7,11)));
		buildings.addElement(new Settings(8, 24, 10, 2, 1, "N", 0, randomInRange(7,11),0));
		buildings.addElement(new Settings(9, 28, 8, 2, 1, "Y", randomInRange(7,11), 0,0));
		// This is the only building in these missions with random values in both the seventh and
		// eighth arguments.
		buildings.addElement(new Settings(10, 25, 6, 2, 2, "Y", randomInRange(7,11), randomInRange(7,11),0));				
		buildings.addElement(new Settings(11, 7, 16, 2, 2, "N", randomInRange(7,11), 0,0));
		buildings.addElement(new Settings(12, 13, 18, 2, 2, "N", randomInRange(7,11), 0,0));

		buildings.addElement(new Settings(13, 11, 15, 3, 2, "N", randomInRange(7,11), 0,0));		
	}
	
}
