import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

// Mission loaders for missions 3 to 6: each loads its map, places the guards, sets two groups
// of map cells and adds the buildings.
public final class GameScreen extends Canvas implements Runnable {

    Player firstSoundPlayer;
    Player secondSoundPlayer;
    Player thirdSoundPlayer;
    Player fourthSoundPlayer;
    Player fifthSoundPlayer;
    /**
     * Six rows of four values each.
     */
    static final int[][] ATTRIBUTE_TABLE = { { 0, 10, 10, 0 }, { 0, 0, 20, 0 }, { 0, 20, 0, 0 }, { 0, 0, 0, 20 }, { 5, 5, 5, 5 }, { 10, 0, 0, 0 } };
    static final String[] MENU_TEXTS = { "TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT", "CLOSE MENU", "MINIMAP", "PRONE", "STAND",
            "WRONG RANK" };
    /**
     * One flag per key index, so valid indices are 0 to 14.
     */
    boolean[] keyPressed = new boolean[15];

    /**
     * This field is static, so one value is shared by every instance.
     */
    public static byte mode = 0;

    private TileMap map = new TileMap(176, 208);
    /**
     * This field is static, so it is shared by every GameScreen and keeps its values between
     * missions. Each row is a pair of bytes, and the mission loaders fill only rows 0 to 3.
     */
    private static byte[][] mapTiles = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
    /**
     * Four byte pairs, all of them rewritten by each mission loader.
     */
    private static byte[][] blockedCells = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

    static private Guard[] enemies;
    private Vector buildings;
    private static int mapWidth;
    private static int mapHeight;

    private void loadMission3(int factor)
    {
        String mapName = "/Mission3.TXT";
        // The load result is only logged, and setup continues whatever it returns.
        String loaded = map.loadMap(mapName);
        log(mapName + ":" + loaded + ".");
        // Width and height are read after loading, so they reflect the new map. They are static,
        // so every screen sees the same values.
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 9;
        // A fresh array replaces the previous mission's guards, so none carry over.
        enemies = new Guard[guards];
        int difficulty = getDifficultyPercent();
        log("DIFFICULTY:" +difficulty);
        int[] guardsX = { 6, 10, 4, 21, 3, 15, 23, 8, 18 };
        int[] guardsY = { 6, 7, 15, 5, 10, 13, 19, 20, 24 };
        // The three standing guards share 12 as their third value, and the six patrolling guards
        // share 16.
        int[] guardsZ = { 12, 12, 12, 16, 16, 16, 16, 16, 16 };
        String[] guardsR = { "N", "N", "N", "N", "E", "W", "S", "W", "S" };
        String[] guardsC = { "Stand", "Stand", "Stand", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol" };
        // The loop reads index i from all five guard arrays, so each must hold at least guards
        // entries or it throws ArrayIndexOutOfBoundsException. Guard ids are the array indices 0
        // to guards-1.
        for (int i = 0; i < guards; i++) {
            if (i < 3) {
                // Multiplying before dividing keeps integer precision. At difficulty 75 and factor
                // 40 the second value is 40*75/100 = 30, and the last two are 20*75/100 = 15 and
                // 12*75/100 = 9. Below difficulty 5 the 20-based value rounds down to 0, and below
                // 9 the 12-based one does.
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 12 * difficulty / 100);
            } else {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 12 * difficulty / 100);
            }
        }

        // Only rows 0 to 3 of mapTiles are written. Rows 4 to 7 keep whatever they held before,
        // since no loader here touches them. In this mission the first value runs 8 to 11 while
        // the second stays 24.
        mapTiles[0][0] = 8;
        mapTiles[0][1] = 24;
        mapTiles[1][0] = 9;
        mapTiles[1][1] = 24;
        mapTiles[2][0] = 10;
        mapTiles[2][1] = 24;
        mapTiles[3][0] = 11;
        mapTiles[3][1] = 24;

        // All four blockedCells rows are rewritten, so no pair carries over from an earlier
        // mission. Here the first value runs 8 to 11 with the second fixed at 4.
        blockedCells[0][0] = 8;
        blockedCells[0][1] = 4;
        blockedCells[1][0] = 9;
        blockedCells[1][1] = 4;
        blockedCells[2][0] = 10;
        blockedCells[2][1] = 4;
        blockedCells[3][0] = 11;
        blockedCells[3][1] = 4;

        // Buildings are only appended here and never cleared, so the vector must already exist and
        // be emptied before a loader runs. Otherwise entries from an earlier mission stay in the
        // list. Each randomInRange call is a separate draw, so two buildings given the same range
        // can still get different values.
        buildings.addElement(new Settings(1, 13, 2, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(2, 2, 3, 1, 1, "N", randomInRange(7, 11), randomInRange(2, 3), 0));
        buildings.addElement(new Settings(3, 25, 4, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(4, 1, 18, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(5, 28, 22, 1, 1, "N", randomInRange(7, 11), randomInRange(2, 3), 0));
        buildings.addElement(new Settings(6, 27, 25, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(7, 5, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(8, 17, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
    }

    private void loadMission4(int factor) {
        String mapName = "/Mission4.TXT";
        String loaded = map.loadMap(mapName);
        log(mapName + ":" + loaded + ".");
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 9;
        enemies = new Guard[guards];
        int difficulty = getDifficultyPercent();
        log("DIFFICULTY:" +difficulty);
        int[] guardsX = { 24, 28, 11, 6, 6, 6, 17, 21, 35 };
        int[] guardsY = { 2, 2, 6, 7, 10, 13, 21, 10, 12 };
        // Every guard in this mission uses 12 as its third value.
        int[] guardsZ = { 12, 12, 12, 12, 12, 12, 12, 12, 12 };
        String[] guardsR = { "N", "N", "N", "N", "E", "W", "S", "W", "S" };
        String[] guardsC = { "Stand", "Stand", "Stand", "Bunker", "Stand", "Stand", "Stand", "Patrol", "Patrol" };
        for (int i = 0; i < guards; i++) {
            // Only the last value depends on the role. At difficulty 50 a bunker guard gets
            // 12*50/100 = 6 and any other guard gets 8*50/100 = 4.
            if (guardsC[i].equals("Bunker")) {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 12 * difficulty / 100); // bunker guards get the higher last value
            } else {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 8 * difficulty / 100);
            }
        }
        // The first value runs 27 to 30 with 24. Unlike mission 3, blockedCells uses a different
        // run, 39 to 42 with 5.
        mapTiles[0][0] = 27;
        mapTiles[0][1] = 24;
        mapTiles[1][0] = 28;
        mapTiles[1][1] = 24;
        mapTiles[2][0] = 29;
        mapTiles[2][1] = 24;
        mapTiles[3][0] = 30;
        mapTiles[3][1] = 24;
        blockedCells[0][0] = 39;
        blockedCells[0][1] = 5;
        blockedCells[1][0] = 40;
        blockedCells[1][1] = 5;
        blockedCells[2][0] = 41;
        blockedCells[2][1] = 5;
        blockedCells[3][0] = 42;
        blockedCells[3][1] = 5;
        // These are appended to whatever buildings already holds, like every loader's list.
        buildings.addElement(new Settings(1, 0, 8, 1, 1, "N", randomInRange(2, 3), 0, 0));
        buildings.addElement(new Settings(2, 5, 8, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(3, 0, 11, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(4, 5, 11, 1, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(5, 7, 5, 1, 1, "N", randomInRange(2, 3), 0, 0));
        buildings.addElement(new Settings(6, 7, 14, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(7, 27, 2, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(8, 29, 3, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(9, 34, 4, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(10, 22, 26, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(11, 20, 26, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(12, 6, 27, 1, 1, "N", 8, 0, 0));
        buildings.addElement(new Settings(13, 13, 28, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(14, 12, 8, 2, 3, "Y", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(15, 17, 7, 3, 2, "N", 11, 0, 0));
        buildings.addElement(new Settings(16, 22, 7, 2, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(17, 24, 10, 3, 2, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(18, 19, 13, 3, 2, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(19, 20, 17, 3, 2, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(20, 29, 12, 2, 2, "N", 11, 11, 0));
        buildings.addElement(new Settings(21, 10, 18, 4, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(22, 4, 22, 3, 2, "N", randomInRange(7, 11), 0, 0));
    }

    private void loadMission5(int factor) {
        String mapName = "/Mission5.TXT";
        String loaded = map.loadMap(mapName);
        log(mapName + ":" + loaded + ".");
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 18;
        enemies = new Guard[guards];
        int difficulty = getDifficultyPercent();
        log("DIFFICULTY:" +difficulty);
        int[] guardsX = { 5, 8, 5, 8, 11, 31, 8, 11, 6, 14, 31, 8, 12, 22, 29, 6, 16, 9 };
        int[] guardsY = { 7, 7, 11, 22, 22, 21, 26, 26, 28, 28, 29, 33, 9, 8, 14, 16, 17, 30 };
        int[] guardsZ = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
        String[] guardsR = { "N", "N", "N", "N", "E", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W" };
        String[] guardsC = { "Bunker", "Stand", "Stand", "Bunker", "Stand", "Stand", "Stand", "Patrol", "Bunker", "Stand", "Stand", "Patrol", "Patrol", "Stand", "Stand", "Patrol", "Stand", "Patrol" };
        for (int i = 0; i < guards; i++) {
            if (guardsC[i].equals("Bunker")) {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 12 * difficulty / 100); // bunker guards get the higher last value
            } else {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 8 * difficulty / 100);
            }
        }
        // Here both groups name the same four pairs, 19 to 22 with 30.
        mapTiles[0][0] = 19;
        mapTiles[0][1] = 30;
        mapTiles[1][0] = 20;
        mapTiles[1][1] = 30;
        mapTiles[2][0] = 21;
        mapTiles[2][1] = 30;
        mapTiles[3][0] = 22;
        mapTiles[3][1] = 30;
        blockedCells[0][0] = 19;
        blockedCells[0][1] = 30;
        blockedCells[1][0] = 20;
        blockedCells[1][1] = 30;
        blockedCells[2][0] = 21;
        blockedCells[2][1] = 30;
        blockedCells[3][0] = 22;
        blockedCells[3][1] = 30;
        buildings.addElement(new Settings(1, 10, 6, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(2, 27, 5, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(3, 18, 10, 1, 1, "N", 11, 11, 0));
        buildings.addElement(new Settings(4, 7, 18, 1, 1, "N", randomInRange(2, 3), 0, 0));
        buildings.addElement(new Settings(5, 12, 18, 1, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(6, 8, 23, 1, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(7, 11, 23, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(8, 6, 26, 1, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(9, 13, 26, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(10, 8, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(11, 11, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(12, 11, 32, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(13, 15, 31, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(14, 31, 22, 1, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(15, 31, 27, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(16, 13, 6, 3, 2, "Y", 7, 0, 0));
        buildings.addElement(new Settings(17, 18, 6, 3, 2, "Y", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(18, 23, 6, 2, 2, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        buildings.addElement(new Settings(19, 8, 10, 3, 2, "Y", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(20, 13, 10, 3, 2, "Y", 8, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(21, 23, 10, 3, 2, "Y", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(22, 9, 14, 2, 2, "N", 11, 11, 0));
        buildings.addElement(new Settings(23, 13, 14, 3, 2, "Y", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(24, 18, 14, 3, 2, "Y", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(25, 24, 14, 2, 1, "N", 0, 11, 0));
        buildings.addElement(new Settings(26, 23, 15, 2, 1, "N", 7, 0, 0));
        buildings.addElement(new Settings(27, 18, 20, 2, 2, "N", 11, 0, 11));
        buildings.addElement(new Settings(28, 29, 9, 2, 2, "N", 0, randomInRange(7, 11), 0));
    }

    private void loadMission6(int factor) {
        String mapName = "/Mission6.TXT";
        String loaded = map.loadMap(mapName);
        log(mapName +":" + loaded +".");
        mapWidth = map.mapWidth;
        mapHeight = map.mapHeight;
        int guards = 18;
        enemies = new Guard[guards];
        int difficulty = getDifficultyPercent();
        log("DIFFICULTY:" +difficulty);
        int[] guardsX = { 4, 5, 6, 5, 7, 12, 15, 9, 17, 26, 7, 14, 11, 15, 25, 34, 23, 33 };
        int[] guardsY = { 8, 7, 6, 11, 9, 7, 5, 14, 8, 8, 20, 13, 22, 23, 18, 14, 27, 23 };
        int[] guardsZ = { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };
        String[] guardsR = { "N", "N", "N", "N", "E", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W", "S", "W" };
        String[] guardsC = { "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Stand", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol", "Patrol" };
        for (int i = 0; i < guards; i++) {
            if (i < 3) {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 8 * difficulty / 100);
            } else {
                enemies[i] = new Guard(i, (factor * difficulty / 100), guardsX[i], guardsY[i], guardsZ[i], guardsR[i], guardsC[i], 20 * difficulty / 100, 8 * difficulty / 100);
            }
        }
        // Here the four pairs form a 2 by 2 block, 6 and 7 by 33 and 34. The blocked cells are
        // instead a row of four, 10 to 13 with 33.
        mapTiles[0][0] = 6;
        mapTiles[0][1] = 33;
        mapTiles[1][0] = 7;
        mapTiles[1][1] = 33;
        mapTiles[2][0] = 6;
        mapTiles[2][1] = 34;
        mapTiles[3][0] = 7;
        mapTiles[3][1] = 34;
        blockedCells[0][0] = 10;
        blockedCells[0][1] = 33;
        blockedCells[1][0] = 11;
        blockedCells[1][1] = 33;
        blockedCells[2][0] = 12;
        blockedCells[2][1] = 33;
        blockedCells[3][0] = 13;
        blockedCells[3][1] = 33;
        buildings.addElement(new Settings(1, 29, 8, 1, 1, "N", 0, 0, randomInRange(7, 11)));
        buildings.addElement(new Settings(2, 22, 9, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(3, 6, 10, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(4, 11, 10, 1, 1, "N", randomInRange(5, 6), 0, 0));
        buildings.addElement(new Settings(5, 23, 10, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(6, 25, 10, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(7, 28, 10, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(8, 11, 13, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(9, 5, 14, 2, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(10, 8, 15, 3, 2, "N", 11, randomInRange(5, 6), 0));
        buildings.addElement(new Settings(11, 8, 20, 4, 1, "Y", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(12, 7, 21, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(13, 11, 21, 2, 2, "Y", randomInRange(5, 6), 0, 0));
        buildings.addElement(new Settings(14, 23, 22, 1, 1, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        buildings.addElement(new Settings(15, 13, 21, 1, 1, "N", randomInRange(5, 6), 0, 0));
        buildings.addElement(new Settings(16, 17, 23, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(17, 20, 23, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(18, 17, 25, 2, 1, "N", 11, 0, 0));
        buildings.addElement(new Settings(19, 13, 26, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(20, 24, 26, 1, 1, "N", 0, randomInRange(7, 11), 0));
        buildings.addElement(new Settings(21, 18, 27, 1, 1, "N", randomInRange(7, 11), 0, 0));
        buildings.addElement(new Settings(22, 21, 27, 1, 1, "N", randomInRange(7, 11), 0, 0));
    }

}
