import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable {
    public static byte mode = 0;
    boolean[] keyPressed = new boolean[15];
    Thread gameThread = new Thread(this);
    private TileMap map = new TileMap(176, 208);
    private Game game;
    private Soldier currentSoldier;
    private Soldier selectedSoldier;
    Player musicPlayer;
    Player alarmSound;
    Player alarmSound2;
    Player alarmSound3;
    Player grenadeSound;
    private Image commandMenuImage;
    private Image commandMenuIconsImage;
    private static int menuOffsetX;
    private static int menuOffsetY;
    private static int menuSelection;
    private static int cursorX2 = 9;
    private static int cursorY2 = 9;
    int counter;
    static final String[] menuLabels = new String[]{
            "TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT",
            "CLOSE MENU", "MINIMAP", "PRONE", "STAND",
            "WRONG RANK"};

    private static byte[][] mapTiles = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static byte[][] blockedCells = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    private static byte leaderId; // ID of the squad leader
    private static Guard[] enemies;
    private static int difficulty2 = 1;
    private Vector buildings; // Buildings of the current mission
    private static int soldierCount; // Number of soldiers
    private static int centerX;
    private static int centerY;
    private static int mapWidth;
    private static int mapHeight;
    private static int selectedIndex3 = 0;
    private static Vector soldiers2;
    private static final String[] rankNames = new String[]{
            "PTE", "LCP", "CPL", "3SG", "2SG", "1SG",
            "SSG", "SSM", "2LT", "1LT", "CPT", "MAJ", "COL"
    };
    private static int gameState = 0;

    private void loadMission2(int soldierAMMO2) {
        final String fileName = "/Mission2.TXT";
        // The load result is only logged, so a failed load still continues with whatever size the
        // map reports.
        final String result = this.map.loadMap(fileName);
        this.log(fileName + ":" + result + ".");
        mapWidth = this.map.mapWidth;
        mapHeight = this.map.mapHeight;
        // The enemy array is replaced on every load with exactly 12 guards whose ids match their
        // indices.
        enemies = new Guard[12];
        final int xx = GameScreen.getDifficultyPercent();
        this.log("DIFFICULTY:" + xx);
        // Guard HP and combat values scale by the difficulty percent, e.g. ammo 80 at 125 gives
        // 100 HP, and 20 and 8 become 25 and 10.
        final int hpValue = ((soldierAMMO2 * xx) / (100));
        enemies[0] = new Guard(0, hpValue, 5, 12, 8, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[1] = new Guard(1, hpValue, 1, 14, 8, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[2] = new Guard(2, hpValue, 3, 16, 8, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[3] = new Guard(3, hpValue, 1, 18, 8, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        // This guard gets twice the HP and larger base values, e.g. at 125 its 30 and 12 become 37
        // and 15.
        enemies[4] = new Guard(4, hpValue << 1, 5, 20, 12, "S", "Stand", ((30 * xx) / (100)), ((12 * xx) / (100)));
        enemies[5] = new Guard(5, hpValue, 1, 26, 8, "E", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[6] = new Guard(6, hpValue, 15, 18, 8, "W", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[7] = new Guard(7, hpValue, 19, 23, 8, "S", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[8] = new Guard(8, hpValue, 15, 30, 8, "W", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[9] = new Guard(9, hpValue, 5, 24, 10, "S", "Patrol", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[10] = new Guard(10, hpValue, 17, 7, 11, "S", "Patrol", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[11] = new Guard(11, hpValue, 28, 8, 10, "E", "Patrol", ((20 * xx) / (100)), ((8 * xx) / (100)));
        // mapTiles and blockedCells are static, so these writes are shared by every instance; only
        // rows 0 to 3 of mapTiles are set, and rows 4 to 7 keep earlier values.
        this.mapTiles[0][0] = 30;
        this.mapTiles[0][1] = 33;
        this.mapTiles[1][0] = 31;
        this.mapTiles[1][1] = 33;
        this.mapTiles[2][0] = 32;
        this.mapTiles[2][1] = 33;
        this.mapTiles[3][0] = 33;
        this.mapTiles[3][1] = 33;
        this.blockedCells[0][0] = 30;
        this.blockedCells[0][1] = 33;
        this.blockedCells[1][0] = 31;
        this.blockedCells[1][1] = 33;
        this.blockedCells[2][0] = 32;
        this.blockedCells[2][1] = 33;
        this.blockedCells[3][0] = 33;
        this.blockedCells[3][1] = 33;
        // Entries are appended and the Vector is not cleared here, so buildings must be non-null
        // and any entries already in it stay.
        this.buildings.addElement(new Settings(1, 0, 8, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(2, 2, 9, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(3, 0, 10, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(4, 2, 12, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(5, 3, 13, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(6, 7, 13, 1, 1, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(7, 2, 14, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(8, 8, 14, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(9, 4, 15, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(10, 5, 15, 3, 2, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(11, 11, 16, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(12, 0, 17, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(13, 3, 18, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(14, 8, 18, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(15, 12, 18, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(16, 3, 20, 1, 1, "N", randomInRange(7, 11), randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(17, 12, 20, 3, 2, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(18, 2, 21, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(19, 6, 21, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(20, 1, 22, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(21, 22, 22, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(22, 25, 22, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(23, 21, 23, 3, 2, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(24, 0, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(25, 2, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(26, 14, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(27, 18, 24, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(28, 0, 25, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(29, 10, 25, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(30, 2, 27, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(31, 4, 28, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(32, 6, 28, 3, 2, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(33, 14, 28, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(34, 2, 30, 1, 1, "N", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(35, 11, 30, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(36, 2, 32, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(37, 3, 33, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(38, 0, 34, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(39, 3, 37, 1, 1, "N", randomInRange(7, 11), 0, 0));
        this.buildings.addElement(new Settings(40, 0, 38, 1, 1, "N", randomInRange(7, 11), 0, 0));


    }

    private void loadMission1(final int ammo) {
        final String fileName = "/Mission1.TXT";
        // The load result is only logged, so a failed load still continues with whatever size the
        // map reports.
        final String result = this.map.loadMap(fileName);
        this.log(fileName + ":" + result + ".");
        mapWidth = this.map.mapWidth;
        mapHeight = this.map.mapHeight;
        // The enemy array is replaced on every load with exactly 12 guards whose ids match their
        // indices.
        enemies = new Guard[12];
        final int xx = GameScreen.getDifficultyPercent();
        this.log("DIFFICULTY:" + xx);
        // Guard HP and both combat values scale by the difficulty percent, e.g. ammo 80 at 125
        // gives 100 HP, 20 becomes 25 and 8 becomes 10; at 150 they are 120, 30 and 12.
        final int hpValue = ((ammo * xx) / (100));
        enemies[0] = new Guard(0, hpValue, 7, 4, 6, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[1] = new Guard(1, hpValue, 9, 4, 6, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[2] = new Guard(2, hpValue, 7, 6, 6, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[3] = new Guard(3, hpValue, 9, 6, 6, "N", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[4] = new Guard(4, hpValue, 7, 7, 6, "S", "Patrol", ((20 * xx) / (100)), ((8 * xx) / (100)));

        enemies[5] = new Guard(5, hpValue, 4, 7, 6, "E", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));

        enemies[6] = new Guard(6, hpValue, 4, 10, 6, "W", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[7] = new Guard(7, hpValue, 4, 15, 6, "S", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[8] = new Guard(8, hpValue, 19, 18, 6, "W", "Patrol", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[9] = new Guard(9, hpValue, 24, 16, 6, "S", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[10] = new Guard(10, hpValue, 25, 13, 6, "S", "Stand", ((20 * xx) / (100)), ((8 * xx) / (100)));
        enemies[11] = new Guard(11, hpValue, 23, 5, 6, "E", "Patrol", ((20 * xx) / (100)), ((8 * xx) / (100)));
        // mapTiles and blockedCells are static and shared; only rows 0 to 3 of mapTiles are
        // written, and rows 4 to 7 keep earlier values.
        this.mapTiles[0][0] = 5;
        this.mapTiles[0][1] = 23;

        this.mapTiles[1][0] = 6;
        this.mapTiles[1][1] = 23;

        this.mapTiles[2][0] = 5;
        this.mapTiles[2][1] = 24;

        this.mapTiles[3][0] = 6;
        this.mapTiles[3][1] = 24;
        this.blockedCells[0][0] = 5;
        this.blockedCells[0][1] = 23;

        this.blockedCells[1][0] = 6;
        this.blockedCells[1][1] = 23;

        this.blockedCells[2][0] = 5;
        this.blockedCells[2][1] = 24;

        this.blockedCells[3][0] = 6;
        this.blockedCells[3][1] = 24;
        // Entries are appended and the Vector is not cleared here, so buildings must be non-null
        // and any entries already in it stay.
        this.buildings.addElement(new Settings(1, 16, 16, 2, 1, "Y", 0, 11, 2));
        this.buildings.addElement(new Settings(2, 11, 12, 2, 1, "Y", 0, randomInRange(7, 11), 0));
        this.buildings.addElement(new Settings(3, 19, 11, 2, 1, "Y", 0, 4, 0));
        this.buildings.addElement(new Settings(4, 19, 7, 2, 1, "Y", 0, 9, 0));

        this.buildings.addElement(new Settings(5, 25, 6, 2, 2, "N", 0, 11, 11));
        this.buildings.addElement(new Settings(6, 26, 12, 2, 2, "N",
                11, 2, 0));

        this.buildings.addElement(new Settings(7, 0, 8, 3, 2, "N", 11, 0, 11));


    }

    private void chooseLeader() {
        byte highestRank = 0;
        int leaderIndex = 0;
        int leadership = 0;
        final int rankCount = rankNames.length;
        // Later ranks overwrite earlier matches, so the highest living rank wins
        for (int rank = 0; rank < rankCount; rank++) {
            final int soldierCount = GameScreen.soldierCount;
            for (int j = 0; j < soldierCount; j++) {
                this.selectedSoldier = (Soldier) soldiers2.elementAt(j);
                // Within one rank pass, the break keeps the first living soldier in list order,
                // and a soldier with health 0 is never picked.
                if ((this.selectedSoldier.rank == rank - 1) && (this.selectedSoldier.health > 0)) {
                    highestRank = this.selectedSoldier.rank;
                    leaderIndex = j;
                    break;
                }

            }
        }
        // If no living soldier matched any pass, leaderIndex is still 0, so soldier 0 becomes
        // leader and the log shows rankNames[0]; selectedSoldier is left pointing at the leader.
        this.selectedSoldier = (Soldier) soldiers2.elementAt(leaderIndex);
        leadership = this.selectedSoldier.aimX2[0];
        this.log(String.valueOf(this.selectedSoldier.iconName) + " IS THE HIGHEST RANK:" + (rankNames[highestRank] + "," + leaderIndex + ",LEADERSHIP:" + (leadership)));
        leaderId = this.selectedSoldier.stance;
        this.log(String.valueOf(String.valueOf(this.selectedSoldier.iconName)) + " WILL BE THE LEADER WITH ID " + (leaderId));
        // Stat modifier depends on the leader's leadership band
        final int mod;
        if (leadership > 0 && leadership < 20) {
            mod = 105;
        } else if (leadership >= 20 && leadership < 40) {
            mod = 110;
        } else if (leadership >= 40 && leadership < 60) {
            mod = 115;
        } else {
            mod = 120;
        }
        // Mod is a percentage applied in scaleStats, e.g. 115 turns a base of 40 into 46.
        this.scaleStats(mod);
        this.log("MOD:" + mod);
    }

    private void scaleStats(final int mod) {
        final int soldierCount = GameScreen.soldierCount;
        for (int j = 0; j < soldierCount; j++) {
            // This overwrites the selectedSoldier field, so after the loop it refers to the last
            // soldier in the list, not the leader.
            this.selectedSoldier = (Soldier) soldiers2.elementAt(j);
            this.log(this.selectedSoldier.aimY2[0] + "," + this.selectedSoldier.recoil[0] + "," + this.selectedSoldier.spread[0] + "," +
                    this.selectedSoldier.aimX[0]);
            // Slot 1 is always recomputed from base slot 0, so repeated calls do not compound;
            // integer division truncates, e.g. base 33 at mod 105 gives 3465 / 100 = 34.
            this.selectedSoldier.aimY2[1] = (this.selectedSoldier.aimY2[0] * mod / 100);
            this.selectedSoldier.recoil[1] = (this.selectedSoldier.recoil[0] * mod / 100);
            this.selectedSoldier.spread[1] = (this.selectedSoldier.spread[0] * mod / 100);
            this.selectedSoldier.aimX[1] = (this.selectedSoldier.aimX[0] * mod / 100);
            this.log(this.selectedSoldier.aimY2[1] + "," + this.selectedSoldier.recoil[1] + "," + this.selectedSoldier.spread[1] + "," +
                    this.selectedSoldier.aimX[1]);
            this.log("----------------------");

        }
    }

    /**
     * Only 0 and 1 are mapped explicitly; any other value falls to 150. The default difficulty2 of
     * 1 gives 125.
     */
    private static int getDifficultyPercent() {
        int enemy_scale_percentage = 0;
        if (difficulty2 == 0) {
            enemy_scale_percentage = 100;
        } else if (difficulty2 == 1) {
            enemy_scale_percentage = 125;
        } else {
            enemy_scale_percentage = 150;
        }
        return enemy_scale_percentage;
    }

    private void drawMenu(final Graphics g) {
        // Any exception aborts the rest of the frame, including the key handling below it, so
        // unhandled flags stay set until the next call.
        try {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; the menu is centred on screen and raised
            // by 16 pixels.
            g.drawImage(this.commandMenuImage, centerX - (this.commandMenuImage.getWidth() >> 1), centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 20);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Slot 5 toggles stance, so its label shows STAND when phase is 3 and PRONE when phase
            // is 1.
            if ((menuSelection == 5) && (selectedSoldier.phase == 3)) {
                this.drawSmallText(menuLabels[6], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else if ((menuSelection == 5) && (selectedSoldier.phase == 1)) {
                this.drawSmallText(menuLabels[menuSelection], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else if ((menuSelection == 2) && ((selectedSoldier.dying))) {
                this.drawSmallText("COMMAND USED UP", 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);
            } else {
                this.drawSmallText(menuLabels[menuSelection], 46, centerY - (this.commandMenuImage.getHeight() >> 1) + 56, g);

            }
            // The icon sheet is drawn through a 26 by 32 clip over the selected cell, shifted so
            // that only the wanted frame shows.
            switch (menuSelection) {
                case 0:
                    g.setClip(42, centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, 42, centerY - (this.commandMenuImage.getHeight() >> 1) - 9, 20);
                    break;
                case 1:
                    g.setClip(75, centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, 50, centerY - (this.commandMenuImage.getHeight() >> 1) - 9, 20);
                    break;
                case 2:
                    g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) - 16, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, 56, centerY - (this.commandMenuImage.getHeight() >> 1) - 9, 20);
                    break;
                case 3:
                    g.setClip(42, centerY - (this.commandMenuImage.getHeight() >> 1) + 21, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -37, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    break;
                case 4:
                    g.setClip(75, centerY - (this.commandMenuImage.getHeight() >> 1) + 21, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -30, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    break;
                case 5:
                    g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) + 21, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -24, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    break;
            }
            // In phase 3 an overlay frame is drawn on slot 5, and the clip is then reset to the
            // full 176 by 208 screen.
            switch (selectedSoldier.phase) {
                case 3:
                    g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 26, 32);
                    g.drawImage(this.commandMenuIconsImage, -74, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
                    g.setClip(0, 0, 176, 208);
            }
            if ((menuSelection == 5) && (selectedSoldier.phase == 3)) {
                g.setClip(108, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 26, 32);
                g.drawImage(this.commandMenuIconsImage, -48, centerY - (this.commandMenuImage.getHeight() >> 1) + 22, 20);
            }

            // The menu is a 3 by 2 grid where selection = column + 3 * row, and menuOffsetX steps
            // by 33 and menuOffsetY by 32. Each move is undone at the edge, so selection stays
            // within 0 to 5 as long as the offsets and selection start in step. Flags are cleared
            // when handled, so one press moves one cell.
            if ((keyPressed[5]) || (keyPressed[10])) {
                keyPressed[5] = false;
                keyPressed[10] = false;
                menuSelection += 1;
                menuOffsetX += 33;
                if (menuOffsetX >= 99) {
                    menuOffsetX = 66;
                    menuSelection -= 1;
                }
            }
            if ((keyPressed[7]) || (keyPressed[11])) {
                keyPressed[7] = false;
                keyPressed[11] = false;
                menuSelection += 3;
                menuOffsetY += 32;
                if (menuOffsetY == 64) {
                    menuOffsetY = 32;
                    menuSelection -= 3;
                }
            }
            if ((keyPressed[3]) || (keyPressed[9])) {
                keyPressed[3] = false;
                keyPressed[9] = false;
                menuOffsetX -= 33;
                menuSelection -= 1;
                if (menuOffsetX <= -33) {
                    menuOffsetX = 0;
                    menuSelection += 1;
                }
            }
            if ((keyPressed[1]) || (keyPressed[8])) {
                keyPressed[1] = false;
                keyPressed[8] = false;
                menuSelection -= 3;
                menuOffsetY -= 32;
                if (menuOffsetY == -32) {
                    menuOffsetY = 0;
                    menuSelection += 3;
                }
            }
            // Key 14 or 4 confirms the current cell; the flags are cleared so one press fires one
            // action.
            switch (menuSelection) {
                case 0:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;


                        gameState = 35;
                        break;
                    }
                    break;
                case 1:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;


                        gameState = 50;
                        break;
                    }
                    break;
                case 2:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;

                        // The cursor is reset even when no state change follows.
                        cursorX2 = 0;
                        cursorY2 = 0;
                        // Only a live, non-dying soldier with weight 9 or 12 changes state;
                        // otherwise the press is consumed and gameState stays as it was.
                        if ((selectedSoldier.rank == 9) && (!selectedSoldier.dying) && (selectedSoldier.health > 0)) {
                            gameState = 43;
                        } else if ((selectedSoldier.rank == 12) && (!selectedSoldier.dying) && (selectedSoldier.health > 0)) {
                            gameState = 44;
                        }

                        break;
                    }
                    break;
                case 3:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        gameState = 24;
                        break;
                    }
                    break;
                case 4:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        System.gc();
                        gameState = 25;
                        break;
                    }
                    break;
                case 5:
                    if ((keyPressed[14]) || (keyPressed[4])) {
                        keyPressed[14] = false;
                        keyPressed[4] = false;
                        // This acts on the soldier at selectedIndex3, which need not be the
                        // selectedSoldier used for the label above. Only phases 1 and 3 swap; any
                        // other phase is left as it is.
                        final Soldier soldier = (Soldier) soldiers2.elementAt(selectedIndex3);
                        switch (soldier.phase) {
                            case 1:
                                soldier.phase = 3;
                                break;
                            case 3:
                                soldier.phase = 1;

                                break;
                            default:
                                break;
                        }
                        gameState = 24;
                        break;
                    }
                    break;
            }

        } catch (final Exception e) {
            // Drawing errors are ignored
        }

    }

}
