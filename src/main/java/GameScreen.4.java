import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// ============ 游戏画布 ============
public final class GameScreen extends Canvas implements Runnable {
    private Vector buildings;
    private Settings buildingB;
    private static Vector soldiers2;
    Player musicPlayer;
    Player alarmSound;
    Player alarmSound3;
    Player grenadeSound;
    private Image portraitSheet;
    private Image bodySprite;
    private Image backgroundImage;
    private Image menuCursor;
    private Image headerStrip;
    private Image bottomTile;
    private Image dialogImage;
    private Image bannerImage;
    private Image arrowImage;
    private Image bottomHud;
    private static int rosterIndex = 0;
    private static int menuColumn = 0;
    private static byte classIndex = 0;
    private static byte subIndex = 0;
    int counter;
    /**
     * Rows of classBonuses follow this order.
     */
    static final String[] classNames = {"SNIPER","PIONEER","SCOUT","MEDIC","COMMANDO","SIGNAL"};
    /**
     * Columns are leadership, tactics, small arms and first aid, in the order applyClassBonuses
     * adds them.
     */
    static final int[][] classBonuses = {
        {0,10,10,0},{0,0,20,0},{0,20,0,0},{0,0,0,20},{5,5,5,5},{10,0,0,0}
    };
    static final String[] menuLabels = {"TRADE","ATTRIBUTES","FOR MAJOR OR 2LT","CLOSE MENU","MINIMAP","PRONE","STAND","WRONG RANK"};
    /**
     * Each entry is an {x, y} cell on the tactical map.
     */
    private static byte[][] blockedCells = {{0,0},{0,0},{0,0},{0,0}};
    private static byte nextState = 1;
    private static Guard[] enemies;
    private static int soldierCount;
    private static int centerX;
    private static int centerY;
    private static int missionNumber = 1;
    private static int selectedIndex2;
    private static int mapWidth;
    private static int mapHeight;
    private static Soldier[] soldiers;
    private Soldier selectedSoldier;
    /**
     * Indexed by rank - 1.
     */
    private static final String[] rankNames = {
        "PTE","LCP","CPL","3SG","2SG","1SG","SSG","SSM","2LT","1LT","CPT","MAJ","COL"
    };
    private static int gameState = 0;
    /**
     * Latched key flags. Each handler clears the flags it consumes so a press is acted on once.
     */
    boolean[] keyPressed = new boolean[15];
    private static UnitData[] equipment;
    private static Vector availEquipment;
    private TileMap map = new TileMap(176, 208);

    /**
     * Puts an item id into the first empty slot of three, where 0 means empty. It returns false
     * with nothing changed when all three slots are full.
     */
    private static boolean assignItem(byte itemIdx) {
        Soldier s = (Soldier)soldiers2.elementAt(selectedIndex2);
        if (s.sounds[0] == 0) {
            s.sounds[0] = itemIdx;
        } else if (s.sounds[1] == 0) {
            s.sounds[1] = itemIdx;
        } else {
            if (s.sounds[2] != 0) return false;
            s.sounds[2] = itemIdx;
        }
        return true;
    }

    /**
     * Returns the item in a slot to stock and empties the slot. It returns false for a slot that
     * is already empty.
     */
    private boolean useItem(int slot) {
        selectedSoldier = (Soldier)soldiers2.elementAt(selectedIndex2);
        if (selectedSoldier.sounds[slot] == 0) return false;
        byte itemIdx = selectedSoldier.sounds[slot];
        // Item ids are 1-based, matching array index + 1 in initEquipment.
        equipment[itemIdx - 1].minValue++;
        // The list is rebuilt rather than appended to, so an item whose count just rose from 0
        // appears once and in equipment order.
        availEquipment.removeAllElements();
        for (int idx = 0; idx < equipment.length; idx++) {
            switch (equipment[idx].minValue) {
                case 0: break;
                default: availEquipment.addElement(equipment[idx]);
            }
        }
        selectedSoldier.sounds[slot] = 0;
        return true;
    }

    private static void initEquipment() {
        equipment = new UnitData[11];
        equipment[0] = new UnitData(1, "STG44", 0, 12, 2, 5, 50);
        equipment[1] = new UnitData(2, "STEN", 0, 9, 1, 4, 40);
        equipment[2] = new UnitData(3, "MP 40", 0, 6, 2, 4, 45);
        equipment[3] = new UnitData(4, "98K KARABINER", 0, 7, 3, 8, 70);
        equipment[4] = new UnitData(5, "LEE ENFIELD", 0, 6, 2, 7, 60);
        equipment[5] = new UnitData(6, "M1 GARAND", 0, 7, 4, 6, 55);
        equipment[6] = new UnitData(7, "MILLS GRENADE", 0, 8, 10, 15, 100);
        equipment[7] = new UnitData(8, "MEDI KIT", 0, 8, 10, 20, 100);
        equipment[8] = new UnitData(9, "BANDAGE", 2, 5, 5, 10, 100);
        equipment[9] = new UnitData(10, "STICK GRENADE", 0, 10, 15, 20, 100);
        equipment[10] = new UnitData(11, "DYNAMITE", 4, 20, 25, 50, 100);
        availEquipment = new Vector();
        // Only entries with a nonzero minValue are offered.
        for (int idx = 0; idx < equipment.length; idx++) {
            switch (equipment[idx].minValue) {
                case 0: break;
                default: availEquipment.addElement(equipment[idx]);
            }
        }
    }

    private void paintBriefing(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0x14);
        for (int col = 0; col < 9; col++) {
            // (col<<4)+(col<<2) is col*20, so 9 tiles sit at 0..160 and cover the 176-pixel width.
            g.drawImage(headerStrip, (col << 4) + (col << 2), 0, 0x14);
            g.drawImage(bottomTile, (col << 4) + (col << 2), 178, 0x14);
        }
        g.drawImage(dialogImage, 0x60, 8, 0x14);
        Soldier s = soldiers[rosterIndex];
        drawSmallText("LEADERSHIP:", 0x3c, 0x41, g);
        drawSmallText("TACTICS:", 0x3c, 0x4d, g);
        drawSmallText("SMALL ARMS:", 0x3c, 0x59, g);
        drawSmallText("FIRST AID:", 0x3c, 0x65, g);
        drawSmallText("ASSIGN:", 0x3c, 0x71, g);
        drawSmallText("HP:", 0x3c, 0x7d, g);
        drawSmallText("MORALE:", 0x3c, 0x89, g);
        drawSmallText("MOVEMENT:", 0x3c, 0x95, g);
        g.drawImage(bannerImage, 0x7e, 0x41, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x4d, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x59, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x65, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x7d, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x89, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x95, 0x14);
        switch (menuColumn) {
            case 0: g.drawImage(arrowImage, 0x66, 0x72, 0x14); break;
            // Shifts give subIndex * 74 + 4, so x is 4, 78 or 152, under the CYCLE, MENU and BRIEF
            // labels.
            case 1: g.drawImage(menuCursor, (subIndex << 5) + (subIndex << 5) + (subIndex << 3) + (subIndex << 1) + 4, 178, 0x14); break;
        }
        g.setColor(0);
        // Each bar is masked by a 40-pixel black rect starting at 128 + value/2, so value/2 pixels
        // of the banner stay visible. Leadership 30 leaves 15 pixels.
        g.fillRect(0x80 + (s.aimX2[0] >> 1), 0x42, 0x28, 5);
        g.fillRect(0x80 + (s.aimY2[0] >> 1), 0x4e, 0x28, 5);
        g.fillRect(0x80 + (s.recoil[0] >> 1), 0x5a, 0x28, 5);
        g.fillRect(0x80 + (s.spread[0] >> 1), 0x66, 0x28, 5);
        g.fillRect(0x80 + (s.health >> 1), 0x7e, 0x28, 5);
        g.fillRect(0x80 + (s.cooldown[0] >> 1), 0x8a, 0x28, 5);
        g.fillRect(0x80 + (s.actionPoints >> 1), 0x96, 0x28, 5);
        String vocation = classNames[s.vocation];
        drawSmallText(vocation, 0x6b, 0x71, g);
        g.setColor(0xff);
        // The blue segment starts where the stat ends and is bonus/2 long. It previews the class
        // bonus before applyClassBonuses adds it, e.g. SNIPER tactics 10 adds 5 pixels.
        g.fillRect(0x80 + (s.aimX2[0] >> 1), 0x43, classBonuses[s.vocation][0] >> 1, 4);
        g.fillRect(0x80 + (s.aimY2[0] >> 1), 0x4f, classBonuses[s.vocation][1] >> 1, 4);
        g.fillRect(0x80 + (s.recoil[0] >> 1), 0x5b, classBonuses[s.vocation][2] >> 1, 4);
        g.fillRect(0x80 + (s.spread[0] >> 1), 0x67, classBonuses[s.vocation][3] >> 1, 4);
        g.setClip(0xd, 0, 0x1e, 0x6e);
        // Portrait frames are 30 pixels wide, (p<<5)-(p<<1) = 30p, viewed through a 30-pixel clip
        // at x 13. Portrait 2 draws the sheet at x -47.
        g.drawImage(portraitSheet, 0xd - ((s.stance << 5) - (s.stance << 1)), 0x26, 0x14);
        // Body frames step by 28 pixels per rank above 2, e.g. rank 3 shifts the sheet 28 left.
        g.drawImage(bodySprite, 0xd - ((s.rank - 2 << 5) - (s.rank - 2 << 2)), 0x50, 0x14);
        g.setClip(0xc, 0x24, 0x54, 0x20);
        g.drawImage(bottomHud, -44, 0x24, 0x14);
        g.setClip(0x5c, 0x24, 0x7a, 0x20);
        g.drawImage(bottomHud, 0, 0x24, 0x14);
        String name = s.label + " " + s.iconName;
        drawSmallText(name, 0x3c, 0x2c, g);
        String rank = rankNames[s.rank - 1];
        drawSmallText(rank, 20, 0x6e, g);
        String stats = "" + s.experience + "/" + s.maxHealth;
        drawSmallText(stats, 16, 0x82, g);
        drawSmallText("CYCLE", 2, 196, g);
        String menuLbl = "MENU";
        drawSmallText(menuLbl, centerX - 12, 196, g);
        drawSmallText("BRIEF", 0x96, 196, g);
        // Keys 4 and 14 both confirm. Both flags are cleared so one press acts once. CYCLE wraps
        // rosterIndex back to 0 after the last soldier.
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            if (menuColumn == 1) {
                switch (subIndex) {
                    case 0:
                        rosterIndex++;
                        rosterIndex %= soldiers.length;
                        break;
                    case 1:
                        nextScreen = 27;
                        gameState = 28;
                        break;
                    case 2:
                        // Bonuses are applied before leaving the briefing. Each BRIEF press
                        // applies them once more.
                        applyClassBonuses();
                        gameState = 32;
                        break;
                }
            }
        }
        if (keyPressed[10]) {
            keyPressed[10] = false;
            switch (menuColumn) {
                case 0:
                    classIndex++;
                    // Changing the class also sets the shown soldier's vocation, so the preview
                    // bars follow it.
                    classIndex %= classNames.length;
                    s.vocation = classIndex;
                    break;
                case 1:
                    subIndex++;
                    subIndex %= 3;
                    break;
            }
            logValue(classBonuses[classIndex][0]);
            logValue(classBonuses[classIndex][1]);
            logValue(classBonuses[classIndex][2]);
            logValue(classBonuses[classIndex][3]);
            log("--------------------");
        }
        if (keyPressed[11]) {
            keyPressed[11] = false;
            menuColumn++;
            // Entering column 1 puts the cursor back on CYCLE.
            menuColumn %= 2;
            switch (menuColumn) {
                case 1: subIndex = 0; break;
            }
        }
        if (keyPressed[9]) {
            keyPressed[9] = false;
            switch (menuColumn) {
                case 0:
                    classIndex--;
                    // Stepping back from the first class wraps to the last one.
                    if (classIndex <= -1) classIndex = (byte)(classNames.length - 1);
                    s.vocation = classIndex;
                case 1:
                    subIndex--;
                    switch (subIndex) {
                        case -1: subIndex = 2; break;
                    }
                    break;
            }
            logValue(classBonuses[classIndex][0]);
            logValue(classBonuses[classIndex][1]);
            logValue(classBonuses[classIndex][2]);
            logValue(classBonuses[classIndex][3]);
            log("--------------------");
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            menuColumn--;
            switch (menuColumn) {
                case -1:
                    menuColumn = 1;
                    subIndex = 0;
                    break;
            }
        }
    }

    /**
     * Adds each soldier's class bonuses to index 0 of his four stats, then scales vision and
     * exposure by his tactics band. Every call adds the bonuses again, so calling it twice stacks
     * them. A vocation outside 0..5 gets no bonus but is still scaled.
     */
    private static void applyClassBonuses() {
        for (int idx = 0; idx < soldiers.length; idx++) {
            Soldier s = soldiers[idx];
            switch (s.vocation) {
                case 0:
                    s.aimX2[0] += classBonuses[0][0];
                    s.aimY2[0] += classBonuses[0][1];
                    s.recoil[0] += classBonuses[0][2];
                    s.spread[0] += classBonuses[0][3];
                    log(s.label + " " + s.iconName + "|" + s.vocation + "|" + classBonuses[0][0] + "," + classBonuses[0][1] + "," + classBonuses[0][2] + "," + classBonuses[0][3]);
                    break;
                case 1:
                    s.aimX2[0] += classBonuses[1][0];
                    s.aimY2[0] += classBonuses[1][1];
                    s.recoil[0] += classBonuses[1][2];
                    s.spread[0] += classBonuses[1][3];
                    log(s.label + " " + s.iconName + "|" + s.vocation + "|" + classBonuses[1][0] + "," + classBonuses[1][1] + "," + classBonuses[1][2] + "," + classBonuses[1][3]);
                    break;
                case 2:
                    s.aimX2[0] += classBonuses[2][0];
                    s.aimY2[0] += classBonuses[2][1];
                    s.recoil[0] += classBonuses[2][2];
                    s.spread[0] += classBonuses[2][3];
                    log(s.label + " " + s.iconName + "|" + s.vocation + "|" + classBonuses[2][0] + "," + classBonuses[2][1] + "," + classBonuses[2][2] + "," + classBonuses[2][3]);
                    break;
                case 3:
                    s.aimX2[0] += classBonuses[3][0];
                    s.aimY2[0] += classBonuses[3][1];
                    s.recoil[0] += classBonuses[3][2];
                    s.spread[0] += classBonuses[3][3];
                    log(s.label + " " + s.iconName + "|" + s.vocation + "|" + classBonuses[3][0] + "," + classBonuses[3][1] + "," + classBonuses[3][2] + "," + classBonuses[3][3]);
                    break;
                case 4:
                    s.aimX2[0] += classBonuses[4][0];
                    s.aimY2[0] += classBonuses[4][1];
                    s.recoil[0] += classBonuses[4][2];
                    s.spread[0] += classBonuses[4][3];
                    log(s.label + " " + s.iconName + "|" + s.vocation + "|" + classBonuses[4][0] + "," + classBonuses[4][1] + "," + classBonuses[4][2] + "," + classBonuses[4][3]);
                    break;
                case 5:
                    s.aimX2[0] += classBonuses[5][0];
                    s.aimY2[0] += classBonuses[5][1];
                    s.recoil[0] += classBonuses[5][2];
                    s.spread[0] += classBonuses[5][3];
                    log(s.label + " " + s.iconName + "|" + s.vocation + "|" + classBonuses[5][0] + "," + classBonuses[5][1] + "," + classBonuses[5][2] + "," + classBonuses[5][3]);
                    break;
            }
            int modX, modY;
            // Tactics is read after the bonus, so a class can lift a soldier into a higher band:
            // tactics 15 plus SNIPER's 10 gives 25, which scales by 120/80.
            if (s.aimY2[0] >= 0 && s.aimY2[0] < 20) {
                modX = 110;
                modY = 90;
            } else if (s.aimY2[0] >= 20 && s.aimY2[0] < 40) {
                modX = 120;
                modY = 80;
            } else if (s.aimY2[0] >= 40 && s.aimY2[0] < 60) {
                modX = 130;
                modY = 70;
            } else {
                modX = 140;
                modY = 60;
            }
            // Multiplying before dividing keeps the integer result close. Vision 20 at 120% gives
            // 24, and exposure 50 at 80% gives 40. Remainders are truncated.
            s.aimX[0] = s.aimX[0] * modX / 100;
            s.aimY[0] = s.aimY[0] * modY / 100;
        }
    }

    /**
     * Read-only stat sheet for selectedSoldier, which must be set beforehand. Key 4 or 14 returns
     * to state 24.
     */
    private void paintSoldierInfo(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0x14);
        for (int col = 0; col < 9; col++) {
            g.drawImage(headerStrip, (col << 4) + (col << 2), 0, 0x14);
            g.drawImage(bottomTile, (col << 4) + (col << 2), 178, 0x14);
        }
        g.drawImage(dialogImage, 0x60, 8, 0x14);
        String header = rankNames[selectedSoldier.rank - 1] + " " + selectedSoldier.label + " " + selectedSoldier.iconName;
        drawSmallText(header, 0x3c, 0x28, g);
        drawSmallText("LEADERSHIP:", 0x3c, 0x41, g);
        drawSmallText("TACTICS:", 0x3c, 0x4d, g);
        drawSmallText("SMALL ARMS:", 0x3c, 0x59, g);
        drawSmallText("FIRST AID:", 0x3c, 0x65, g);
        drawSmallText("VOCATION:", 0x3c, 0x71, g);
        drawSmallText("HP:", 0x3c, 0x7d, g);
        drawSmallText("MORALE:", 0x3c, 0x89, g);
        drawSmallText("MOVEMENT:", 0x3c, 0x95, g);
        g.drawImage(bannerImage, 0x7e, 0x41, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x4d, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x59, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x65, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x7d, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x89, 0x14);
        g.drawImage(bannerImage, 0x7e, 0x95, 0x14);
        g.setColor(0);
        g.fillRect(0x80 + (selectedSoldier.aimX2[0] >> 1), 0x42, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.aimY2[1] >> 1), 0x4e, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.recoil[1] >> 1), 0x5a, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.spread[1] >> 1), 0x66, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.health >> 1), 0x7e, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.cooldown[1] >> 1), 0x8a, 0x28, 5);
        g.fillRect(0x80 + (selectedSoldier.actionPoints >> 1), 0x96, 0x28, 5);
        String vocation = classNames[selectedSoldier.vocation];
        drawSmallText(vocation, 0x70, 0x71, g);
        g.setClip(0xd, 0, 0x1e, 0x78);
        g.drawImage(portraitSheet, 0xd - ((selectedSoldier.stance << 5) - (selectedSoldier.stance << 1)), 0x28, 0x14);
        g.drawImage(bodySprite, 0xd - ((selectedSoldier.rank - 2 << 5) - (selectedSoldier.rank - 2 << 2)), 0x50, 0x14);
        String rank = rankNames[selectedSoldier.rank - 1];
        drawSmallText(rank, 20, 0x6e, g);
        String stats = "" + selectedSoldier.experience + "/" + selectedSoldier.maxHealth;
        drawSmallText(stats, 16, 0x82, g);
        String exitLabel = "5-EXIT";
        drawSmallText(exitLabel, centerX - 12, 196, g);
        if (keyPressed[4]) { keyPressed[4] = false; keyPressed[14] = false; gameState = 24; }
        else if (keyPressed[14]) { keyPressed[14] = false; gameState = 24; }
    }

    private void paintTacticalMap(Graphics g) {
        // Integer division gives the tile size, e.g. 160 / 32 = 5 pixels. This runs before the
        // try, so a mapWidth of zero throws out of the method instead of being swallowed.
        int tileSize = 160 / mapWidth;
        try {
            g.drawImage(backgroundImage, 0, 0, 0x14);
            drawSmallText("*-CLOSE", 2, 198, g);
            String target = "-TARGET";
            drawSmallText(target, centerX - 20, 198, g);
            switch (missionNumber) {
                case 12: break;
                default: drawSmallText("-EVAC PT", 0x82, 198, g);
            }
            // Centres the map on screen, raised 8 pixels to clear the legend row at y 198.
            int offsetX = centerX - mapWidth * tileSize / 2;
            int offsetY = centerY - mapHeight * tileSize / 2 - 8;
            paintTerrain(g, tileSize, offsetX, offsetY);
            int mapPxW = 5 * mapWidth;
            int mapPxH = 5 * mapHeight;
            g.setColor(0);
            int clipW = 16;
            // dotted fog over the map, uncovered below around each soldier
            if (selectedSoldier.vocation != 5 || missionNumber <= 3) {
                int clipH;
                // clipW and clipH leave an unfogged margin at the right and bottom. Dots are drawn
                // only where x < 176 - clipW and y < 208 - clipH.
                switch (missionNumber) {
                    case 1: clipH = 16; break;
                    case 3: clipH = 16; break;
                    case 4: clipW = 28; clipH = 120; break;
                    default: clipH = 48; break;
                }
                // A step of 3 with 2x2 dots leaves one-pixel gaps.
                for (int fy = 0; fy < mapPxH; fy += 3) {
                    if (fy < 208 - clipH) {
                        for (int fx = 0; fx < mapPxW; fx += 3) {
                            if (fx < 176 - clipW) {
                                g.fillRect(fx + offsetX, fy + offsetY, 2, 2);
                            }
                        }
                    }
                }
            }
            g.setColor(0xff0000);
            for (int idx = 0; idx < soldierCount; idx++) {
                Soldier s = (Soldier)soldiers2.elementAt(idx);
                int px = s.worldX * tileSize;
                int py = s.worldY * tileSize;
                px += offsetX;
                py += offsetY;
                // Each soldier sets the clip to a square visionRange[1] tiles wide, centred on his
                // cell, then repaints terrain and enemies inside it. This wipes the fog there, so
                // enemies show only inside some soldier's square. setClip replaces the clip on
                // each pass rather than narrowing it.
                int clipSz = s.aimX[1] * tileSize;
                g.setClip(px - (clipSz >> 1), py - (clipSz >> 1), clipSz, clipSz);
                paintTerrain(g, tileSize, offsetX, offsetY);
                g.setColor(0xff0000);
                for (int eIdx = 0; eIdx < enemies.length; eIdx++) {
                    int ex = enemies[eIdx].worldX * tileSize + offsetX;
                    int ey = enemies[eIdx].worldY * tileSize + offsetY;
                    g.fillRect(ex, ey, tileSize, tileSize);
                }
            }
            // The clip goes back to the full 176x208 screen before soldiers and markers are drawn.
            // Without this they would be cut to the last soldier's vision square.
            g.setClip(0, 0, 176, 208);
            g.setColor(0xff);
            for (int idx = 0; idx < soldierCount; idx++) {
                Soldier s = (Soldier)soldiers2.elementAt(idx);
                int px = s.worldX * tileSize;
                int py = s.worldY * tileSize;
                px += offsetX;
                py += offsetY;
                g.fillRect(px, py, tileSize, tileSize);
            }
            if (missionNumber != 12) {
                g.setColor(0xf6ff00);
                // This yellow swatch matches the EVAC PT label. The yellow cells are drawn in the
                // same colour, and both are hidden on mission 12.
                g.fillRect(0x78, 198, 8, 8);
                for (int idx = 0; idx < blockedCells.length; idx++) {
                    int px = blockedCells[idx][0] * tileSize;
                    int py = blockedCells[idx][1] * tileSize;
                    px += offsetX;
                    py += offsetY;
                    g.fillRect(px, py, tileSize, tileSize);
                }
            }
            g.setColor(0xff0000);
            // This red swatch sits by the TARGET label and matches the enemy cells.
            g.fillRect(0x38, 198, 8, 8);
            // Key 13 returns to state 24.
            if (keyPressed[13]) { keyPressed[13] = false; gameState = 24; }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Tile codes of 36 and up paint white, 0 paints yellow, and the rest paint olive. Buildings
     * are red when enabled and pink otherwise.
     */
    private void paintTerrain(Graphics g, int tileSize, int offsetX, int offsetY) {
        g.setColor(0xff00ff);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (map.tiles[row][col] >= 36) {
                    g.setColor(0xffffff);
                } else if (map.tiles[row][col] == 0) {
                    g.setColor(0xffff00);
                } else {
                    g.setColor(160, 140, 20);
                }
                g.fillRect(col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize);
            }
        }
        for (int idx = 0; idx < buildings.size(); idx++) {
            Settings building = (Settings)buildings.elementAt(idx);
            if (building.enabled) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xff0096);
            }
            // A level of 0 or less overrides either building colour with grey.
            if (building.level <= 0) {
                g.setColor(0x888888);
            }
            // A building spans height rows and depth columns from its row and width.
            int endRow = building.row + building.height;
            int endCol = building.width + building.depth;
            for (int r = building.row; r < endRow; r++) {
                for (int c = building.width; c < endCol; c++) {
                    g.fillRect(r * tileSize + offsetX, c * tileSize + offsetY, tileSize, tileSize);
                }
            }
        }
    }
}
