import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. It also runs as a Runnable on gameThread. It holds the squad, enemy, building
 * and equipment state in static fields, and owns the single-record save format read by loadGame
 * and written by saveGame.
 */
public final class GameScreen extends Canvas implements Runnable {

    private Game game;
    private Soldier currentSoldier;
    private Guard currentEnemy;
    private Guard otherEnemy;
    private Soldier selectedSoldier;
    private UnitData currentItem;
    private Settings buildingB;

    Player pExploding;
    Player pGameOver;
    Player pDraw;
    Player pKnife;
    Player pGrenade;

    private static byte startValue = 10;

    private Image portraitSheet;
    private Image bodySprite;
    private Image iconImage;
    private Image soldierSheet;
    private Image actorImageAlt;
    private Image cursorImage;
    private Image animSheet;
    private Image enemySheet;
    private Image frameImage;
    private Image germanRunImage;
    private Image backgroundImage;
    private Image explosionImage;
    private Image shadowImage;

    // screen position of the enemy currently being drawn
    private static int enemyScreenX;
    private static int enemyScreenY;

    private static int menuIndex;


    int counter;

    static final String[] soldierNames = {"SNIPER", "PIONEER", "SCOUT", "MEDIC", "COMMANDO", "SIGNAL"};
    static final int[][] classBonuses = {{0, 10, 10, 0}, {0, 0, 20, 0}, {0, 20, 0, 0}, {0, 0, 0, 20}, {5, 5, 5, 5}, {10, 0, 0, 0}};
    static final String[] menuLabels = {"TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT", "CLOSE MENU", "MINIMAP", "PRONE", "STAND",
            "WRONG RANK"};

    private static byte phase = 0;

    private static int targetX;
    private static int targetY;

    private static long lastFrameTime;

    private static byte[][] enemyBlockedCells = blockedCells;

    // 1 after a successful save, -1 after a failed one
    private static byte idleCounter = 0;

    private static byte toAim = 1;

    private static byte animation1;
    private static byte animation2;

    private static byte difficulty;

    private static Guard[] enemies;
    private static boolean[] enemyVisible;

    private static int targetVisible;

    private static int levelsCompleted = 1;

    private static boolean soundEnabled = true;

    private static int enemyMoveSpeed = 100;

    private Vector buildings;

    private static byte phase2 = 0;

    private static int soldierCount;

    private static int centerX;
    private static int centerY;

    private static int missionNumber = 1;

    private static int mapWidth;
    private static int mapHeight;


    private static Soldier[] soldiers;
    private static Vector soldiers2;

    private static int screenID = 0;

    boolean[] keyPressed = new boolean[15];

    private static int cameraX;
    private static int cameraY;
    private static int animation;
    private static int actorDirection;
    // camera position in pixels
    private static int cameraPixelX;
    private static int cameraPixelY;

    private static UnitData[] equipment;

    private static Vector availEquipment;

    private static Vector bombQueue;

    private static int missionStage;
    private static boolean advanced = false;

    public static byte mode = 0;

    Thread gameThread = new Thread(this);

    private TileMap map = new TileMap(176, 208);

    // Shows the countdown of the first queued bomb or its explosion
    private void paintTurn(Graphics graphics) {

        Graphics g = graphics;


        graphics.setColor(0xC89B77);
        g.fillRect(0, 0, 0 + 176, 0 + 208);

        map.render(g);

        // Tiles are 32 pixels, so the shift by 5 multiplies by 32. For example, cameraX 3 gives
        // 3*32+8 = 104.
        cameraX = (cameraX2 << 5) + 8;
        cameraY = (cameraY2 << 5) + 8;

        // The bomb queue must not be empty while this screen is shown; its head is the bomb being
        // displayed.
        Settings building = (Settings) bombQueue.elementAt(0);

        scrollMapToCamera();

        drawAllSoldiers(g);

        for (int e = 0; e < enemies.length; e++) {

            // Every flag is cleared first, so only enemies in line of sight this frame stay
            // marked.
            selectedSoldier.blocked[e] = false;

            currentEnemy = enemies[e];

            if (isLineClear(selectedSoldier.worldX, selectedSoldier.worldY, currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.rotation, selectedSoldier.aimX[1])) {

                g.setColor(0xFF0000);
                g.setClip(0, 0, 0 + 176, 0 + 208);

                // Screen position relative to the camera tile. An enemy two tiles right of the
                // camera lands at 96+64 = 160.
                enemyScreenX = 96 + ((currentEnemy.worldX - cameraX2) << 5);
                enemyScreenY = 80 + ((currentEnemy.worldY - cameraY2) << 5);

                switch (currentEnemy.stepSize) {
                    case 8:
                        currentEnemy.drawAt(g, enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
                        break;
                    default:
                        currentEnemy.drawAt(g, enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
                        break;
                }
                // The flag is set by the enemy's id but cleared by array position, so an enemy's
                // id must match its index in enemies.
                selectedSoldier.blocked[currentEnemy.startX] = true;
                targetVisible = 1;


            }
        }

        // animation2 steps once every 400 ms. The check at 4 below therefore ends this screen
        // after about 1.6 seconds.
        if ((currentTime() - lastFrameTime) > 400L) {
            lastFrameTime = currentTime();
            animFrame2++;
        }

        if (building.level <= 0) {

            for (int f = 1; f < 4; f++) {
                for (int g2 = 1; g2 < 4; g2++) {
                    // A cell of the 3x3 blast grid shows a frame only when randomInRange returns
                    // 0, which gives the explosion a flickering look.
                    int randomFactor = randomInRange(0, 3);

                    switch (randomFactor) {
                        case 0:
                            g.setClip(16 + (f << 5), (g2 << 5), 32, 32);
                            // The clip is one 32-pixel cell, and the strip is shifted left by
                            // animation2*32, so frame number animation2 shows through. Anchor 20
                            // is TOP|LEFT.
                            g.drawImage(explosionImage, 16 + (f << 5) - (animFrame2 << 5), (g2 << 5), 20);
                            break;

                    }
                }
            }

        } else {

            drawLargeText(building.level + " TURNS LEFT", centerX - 32, centerY, g);
        }

        if (animFrame2 >= 4) {

            Settings building2;

            if (building.level <= 0) {

                if (soundEnabled) {

                    try {
                        grenadeSound.stop();
                    } catch (Exception ex) {
                        log("Error stopping grenade sound for player pGrenade:" + ex);
                    }

                }

                lastFrameTime = currentTime();

                building2 = (Settings) bombQueue.elementAt(0);
                log(building2.col + " is set");

                int endX = building2.row + building2.height;
                int endY = building2.width + building2.depth;

                // The building's footprint is overwritten with tile value 1.
                for (int i = building2.row; i < endX; i++) {
                    for (int j = building2.width; j < endY; j++) {
                        map.tiles[j][i] = 1;
                    }
                }

                log(building2.row + "||" + building2.width);

                phase2 = 1;

                // This centres on the middle tile. For tileX 4 and width 3, targetX is 4+1 = 5.
                targetX = building2.row + (building2.height >> 1);
                targetY = building2.width + (building2.depth >> 1);

                cameraX2 = targetX;
                cameraY2 = targetY;

                // In this branch the exploded bomb stays at the head of the queue; only bombs
                // still counting down are removed. Setting screenID to 48 also skips moving to the
                // next bomb below.
                gameState = 48;

            } else {
                bombQueue.removeElementAt(0);
            }
            log("size:" + bombQueue.size());
            if (bombQueue.size() > 0) {
                if (gameState != 48) {

                    building2 = (Settings) bombQueue.elementAt(0);

                    cameraX2 = building2.row + (building2.height >> 1);
                    cameraY2 = building2.width + (building2.depth >> 1);

                    // The grenade sound starts only when the next bomb is at exactly zero turns.
                    if (building2.level == 0 && soundEnabled) {
                        startSound(grenadeSound);
                    }

                    gameState = 62;
                    lastFrameTime = currentTime();
                    animFrame2 = 0;

                    return;
                }
            } else {
                // With no bombs left, control moves to screen 24.
                gameState = 24;
            }
        }

    }

    /**
     * Pause menu with five entries. menuIndex wraps within 0..4 and picks a row 16 pixels apart.
     * Up, down and select each accept two key codes, and their flags are cleared so one press acts
     * once.
     */
    private void paintMenu(Graphics graphics) {

        Graphics g = graphics;

        try {

            map.render(g);

            g.setClip(0, 0, 0 + 176, 0 + 208);

            cameraX = (cameraX2 << 5) + 8;
            cameraY = (cameraY2 << 5) + 8;

            for (int f = 0; f < soldierCount; f++) {
                currentSoldier = (Soldier) soldiers2.elementAt(f);

                switch (currentSoldier.phase) {

                    case 1:
                        currentSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
                        break;
                    case 3:
                        currentSoldier.drawAt(g, actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
                        break;
                    case 8:
                        currentSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
                        break;

                }
            }

            drawUnitsAt(cameraX2, cameraY2, actorDirection, g);

            selectedSoldier.drawWithHealthBar(g, animSheet, animFrame2);

            drawLargeText("SAVE GAME", centerX - 32, 94, g);
            drawLargeText("EXIT TO MAIN", centerX - 46, 110, g);
            drawLargeText("OPTIONS", centerX - 30, 126, g);

            drawLargeText("HELP", centerX - 18, 142, g);

            drawLargeText("BACK TO GAME", centerX - 46, 158, g);

            if ((keyPressed[8]) || (keyPressed[1])) {
                keyPressed[8] = false;
                keyPressed[1] = false;


                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }

                log("LEVEL:" + difficulty2);
            }

            g.setColor(0xFF0000);

            // The red corner brackets frame the selected row. Top corners sit at 92+16*index and
            // bottom corners at 102..108+16*index.
            g.fillRect(centerX - 50, 92 + (menuIndex << 4), 8, 2);
            g.fillRect(centerX - 50, 92 + (menuIndex << 4), 2, 6);

            g.fillRect(48 + 90, 92 + (menuIndex << 4), 8, 2);
            g.fillRect(48 + 90 + 8, 92 + (menuIndex << 4), 2, 6);

            g.fillRect(centerX - 50, 106 + (menuIndex << 4), 8, 2); //bottom-left, ---
            g.fillRect(centerX - 50, 102 + (menuIndex << 4), 2, 6); //bottom-left, |

            g.fillRect(48 + 90, 106 + (menuIndex << 4), 8, 2); //bottom-right, - - -
            g.fillRect(48 + 90 + 8, 102 + (menuIndex << 4), 2, 6); //bottom-right, |

            if (idleCounter == 1) {
                drawSmallText("GAME HAS BEEN SAVED", centerX - 48, 188, g);
            } else if (idleCounter == -1) {
                drawSmallText("ERROR SAVING GAME", centerX - 48, 188, g);
            }

            if ((keyPressed[7]) || (keyPressed[11])) {
                keyPressed[7] = false;
                keyPressed[11] = false;

                menuIndex++;
                menuIndex %= 5;

                log("LEVEL:" + difficulty2);
            }
            if ((keyPressed[4]) || (keyPressed[14])) {
                keyPressed[4] = false;
                keyPressed[14] = false;

                log("Back to start screen" + menuIndex);

                switch (menuIndex) {

                    case 0:

                        if (saveGame()) {
                            idleCounter = 1;
                        } else {
                            idleCounter = -1;
                        }
                        break;
                    case 1:
                        log("Back to start screen");

                        // Leaving to the main menu disbands the squad by clearing every soldier's
                        // enlisted flag, and resets the cursor and mission number.
                        soldiers2.removeAllElements();

                        for (int f = 0; f < soldiers.length; f++) {
                            soldiers[f].selected = 0;
                        }

                        cursorX2 = 9;
                        cursorY2 = 9;

                        gameState = 1;
                        System.gc();
                        missionNumber = 1;
                        break;

                    case 2:

                        nextScreen = 52;
                        gameState = 28;

                        break;
                    case 3:
                        nextScreen = 52;
                        gameState = 53;

                        break;
                    case 4:

                        gameState = 24;

                        break;
                }
            }

        } catch (Exception ex) {
        }

    }

    // Reads characters up to the '|' terminator
    private static String readString(DataInputStream din) {

        StringBuffer sb = new StringBuffer();

        char c;
        int next;

        try {
            next = din.readChar();
            c = (char) next;

            while (c != '|') {

                sb.append(c);
                next = din.readChar();
                c = (char) next;
            }

        } catch (Exception ex) {
            log("Unable to load get string from DataInputStream due to " + ex.toString());
        }

        return sb.toString();

    }

    /**
     * Restores everything written by saveGame, in the same order. Returns false if the store is
     * missing, the map fails to load, or any later read throws. Failures inside the soldier,
     * building, enemy and equipment loaders are only logged and do not stop the load.
     */
    private final boolean loadGame(Graphics graphics) {

        try {
            RecordStore recordStore = RecordStore.openRecordStore("game", false);

            int s = recordStore.getSize();
            int available = recordStore.getSizeAvailable();

            log("Size of this record is " + s + " bytes");
            log("There are " + available + " bytes left");

            final byte[] encodedGameState = recordStore.getRecord(1);

            recordStore.closeRecordStore();

            ByteArrayInputStream bais;
            DataInputStream dataInput;
            bais = new ByteArrayInputStream(encodedGameState);
            dataInput = new DataInputStream(bais);

            phase = dataInput.readByte();
            missionNumber = dataInput.readByte();
            // The map is the only section whose failure aborts the load. This happens before any
            // soldier or enemy state is touched.
            boolean loadMapSuccess = loadMap(dataInput);

            if (!loadMapSuccess) {
                return false;
            }

            loadSoldiers(dataInput);

            loadBuildings(dataInput);

            loadEnemies(dataInput);

            // This must come after loadEnemies, because each squad member's sight array is sized
            // to the enemy count just read.
            soldierCount = soldiers2.size();
            for (int f = 0; f < soldierCount; f++) {
                Soldier soldier = (Soldier) soldiers2.elementAt(f);
                soldier.blocked = new boolean[enemies.length];
            }

            log("All soldiers in squad fully initialised");

            loadEquipment(dataInput, graphics);

            difficulty2 = dataInput.readInt();

            soundEnabled = dataInput.readBoolean();

            // The stored speed is still read so the stream stays aligned for the fields after it.
            // The next line then always replaces it with 100.
            animDelayMs = dataInput.readInt();

            animDelayMs = 100;

            difficulty = dataInput.readByte();
            missionStage = dataInput.readByte();

            log(missionStage + "||" + 3);

            // This only ever switches advanced on. A loaded stage below 3 leaves any earlier true
            // value in place.
            if (missionStage >= 3) {
                advanced = true;
            }

            enemyBlockedCells[0][0] = dataInput.readByte();
            enemyBlockedCells[0][1] = dataInput.readByte();

            enemyBlockedCells[1][0] = dataInput.readByte();
            enemyBlockedCells[1][1] = dataInput.readByte();

            enemyBlockedCells[2][0] = dataInput.readByte();
            enemyBlockedCells[2][1] = dataInput.readByte();

            enemyBlockedCells[3][0] = dataInput.readByte();
            enemyBlockedCells[3][1] = dataInput.readByte();

            // The squad size byte read in loadSoldiers is replaced by the real number of enlisted
            // soldiers.
            soldierCount = soldiers2.size();

            log("squadsize:" + soldierCount + "|" + soldiers2.size());

            // pick a random living soldier of the squad
            do {
                // This keeps picking until it lands on a soldier with health above zero. The squad
                // must therefore hold at least one living soldier, or the loop never ends.
                selectedIndex3 = randomInRange(0, soldierCount - 1);
                selectedSoldier = (Soldier) soldiers2.elementAt(selectedIndex3);
            }
            while (selectedSoldier.health <= 0);

            log(selectedSoldier.iconName + " is alive");

            selectSoldier(selectedIndex3);

            log("enemyMoveSpeed:" + animDelayMs);

            dataInput.close();

            bais.close();

        } catch (Exception ex) {

            log("Unable to load saved game due to " + ex);

            return false;
        }

        return true;

    }

    /**
     * Rebuilds the equipment table and the list of items still in stock. Item IDs are not stored;
     * they come from the position in the record, so the first item gets ID 1.
     */
    private final void loadEquipment(DataInputStream din, Graphics graphics) {

        try {

            int itemCount;

            itemCount = din.readByte();

            equipment = new UnitData[itemCount];

            availEquipment = new Vector();

            for (byte f = 0; f < itemCount; f++) {

                equipment[f] = new UnitData(0, "NOTHING", 0, 0, 0, 0, 0);

                equipment[f].label = readString(din);
                equipment[f].width = din.readByte();
                equipment[f].slots = din.readByte();
                equipment[f].rank = din.readByte();
                equipment[f].tier = din.readByte();
                // Quantity and price come from single signed bytes, so they load in the range
                // -128..127.
                equipment[f].minValue = (short) din.readByte();
                equipment[f].maxValue = (short) din.readByte();
                equipment[f].kind = (byte) (f + 1);

                currentItem = equipment[f];

                log(currentItem.label + "," + currentItem.width + "," + currentItem.slots + "," + currentItem.rank + "," + currentItem.tier + "," + currentItem.minValue + "," + currentItem.maxValue + "," + currentItem.kind);

                // Only items with a quantity above zero can be offered, so items with zero or
                // negative stock stay in equipment but are left out of availEquipment.
                if (equipment[f].minValue > 0) {
                    availEquipment.addElement(equipment[f]);
                    log(equipment[f].label + " added to availEquipment");
                }

            }

        } catch (Exception ex) {
            log("Unable to load equipment details from RMS due to " + ex.toString());
            graphics.setColor(0xFF0000);
        }

    }

    /**
     * Reads the enemy count and then 14 bytes per enemy, in the order written by saveEnemies.
     * enemyVisible is sized to match only after every enemy has loaded.
     */
    private static void loadEnemies(DataInputStream din) {

        try {

            int enemiesSaved;

            enemiesSaved = din.readByte();

            enemies = new Guard[enemiesSaved];

            for (int f = 0; f < enemiesSaved; f++) {
                enemies[f] = new Guard(0, 0, 0, 0, 0, "N", "Stand", 0, 0);
                enemies[f].worldX = din.readByte();
                enemies[f].worldY = din.readByte();
                enemies[f].startX = din.readByte();
                enemies[f].startY = din.readByte();
                enemies[f].mode = din.readByte();
                enemies[f].startY2 = din.readByte();
                enemies[f].facing = din.readByte();
                enemies[f].alertLevel = din.readByte();
                enemies[f].range = din.readByte();
                enemies[f].stepSize = din.readByte();
                enemies[f].fireRate = din.readByte();
                enemies[f].frames[0] = din.readByte();
                enemies[f].frames[1] = din.readByte();
                enemies[f].frames[2] = din.readByte();

                log("enemy " + enemies[f].worldX + "|" + enemies[f].worldY + " loaded");
            }

            enemyVisible = new boolean[enemies.length];

            log("enemyList of length " + enemyVisible.length + " created");

        } catch (Exception ex) {
            log("Unable to load enemy details from RMS due to " + ex.toString());
        }

    }

    /**
     * The count is read separately. If that read fails, the count stays 0 and the building list is
     * left empty.
     */
    private final void loadBuildings(DataInputStream din) {

        int buildingsSaved = 0;

        try {
            buildingsSaved = din.readByte();
        } catch (Exception ex) {
            log("Unable to get number of buildings from RMS due to " + ex.toString());
        }

        // Placeholders are created first and then filled from the stream. A read failure part way
        // through leaves the remaining buildings at their constructor defaults.
        buildings.removeAllElements();

        for (int f = 0; f < buildingsSaved; f++) {
            buildings.addElement(new Settings(0, 0, 0, 0, 0, "N", 0, 0, 0));
        }

        try {

            for (int f = 0; f < buildingsSaved; f++) {

                buildingB = (Settings) buildings.elementAt(f);

                buildingB.col = din.readByte();
                buildingB.row = din.readByte();
                buildingB.width = din.readByte();
                buildingB.height = din.readByte();
                buildingB.depth = din.readByte();
                buildingB.flagged = din.readBoolean();
                buildingB.level = din.readByte();
                buildingB.enabled = din.readBoolean();
                buildingB.values[0] = din.readByte();
                buildingB.values[1] = din.readByte();
                buildingB.values[2] = din.readByte();

                log(f + " is " + buildingB.enabled);

            }

        } catch (Exception ex) {
            log("Unable to save building details into RMS due to " + ex.toString());
        }

    }


    /**
     * Every entry of soldiers is read, enlisted or not, so the record always holds soldiers.length
     * entries. The squad is rebuilt from the enlisted flag rather than from the stored count.
     */
    private final void loadSoldiers(DataInputStream din) {

        int maxSoldiers = soldiers.length;

        try {

            for (int f = 0; f < maxSoldiers; f++) {

                // This reset only matters if a read fails before animStep is read further down.
                soldiers[f].selectedSlot = 0;
                soldiers[f].worldX = din.readInt();
                soldiers[f].worldY = din.readInt();
                soldiers[f].rank = din.readByte();
                soldiers[f].stance = din.readByte();
                soldiers[f].moving = din.readBoolean();
                soldiers[f].selected = din.readByte();
                soldiers[f].label = readString(din);
                soldiers[f].iconName = readString(din);
                soldiers[f].aimX[0] = din.readByte();
                soldiers[f].aimX[1] = din.readByte();
                soldiers[f].aimY[0] = din.readByte();
                soldiers[f].aimY[1] = din.readByte();

                soldiers[f].aimX2[0] = din.readByte();

                soldiers[f].aimY2[0] = din.readByte();
                soldiers[f].aimY2[1] = din.readByte();

                soldiers[f].recoil[0] = din.readByte();
                soldiers[f].recoil[1] = din.readByte();

                soldiers[f].spread[0] = din.readByte();
                soldiers[f].spread[1] = din.readByte();
                soldiers[f].health = din.readByte();
                soldiers[f].ammo = din.readByte();
                soldiers[f].rotation = din.readByte();
                soldiers[f].cooldown[0] = din.readByte();
                soldiers[f].cooldown[1] = din.readByte();

                soldiers[f].selectedSlot = din.readByte();
                soldiers[f].experience = din.readByte();
                soldiers[f].maxHealth = din.readInt();
                soldiers[f].dying = din.readBoolean();
                soldiers[f].vocation = din.readByte();
                soldiers[f].moveCost = din.readByte();

                soldiers[f].sounds[0] = din.readByte();
                soldiers[f].sounds[1] = din.readByte();
                soldiers[f].sounds[2] = din.readByte();

                soldiers[f].phase = din.readByte();
            }


            soldierCount = din.readByte();

            soldiers2.removeAllElements();

            for (int f = 0; f < soldiers.length; f++) {

                if (soldiers[f].selected == 1) {
                    selectedSoldier = soldiers[f];
                    soldiers2.addElement(selectedSoldier);
                    {
                        log("Soldier:" + selectedSoldier.stance);

                    }
                }
            }
            log("all " + soldiers2.size() + " soldiers loaded");

        } catch (Exception ex) {
            log("Unable to load soldier particulars from RMS due to " + ex.toString());
        }

    }

    /**
     * The field order must match loadSoldiers exactly. Names end with '|' because readString stops
     * at that character.
     */
    private void saveSoldiers(DataOutputStream dout) {

        int maxSoldiers = soldiers.length;

        try {

            for (int f = 0; f < maxSoldiers; f++) {
                dout.writeInt(soldiers[f].worldX);
                dout.writeInt(soldiers[f].worldY);
                dout.writeByte(soldiers[f].rank);
                dout.writeByte(soldiers[f].stance);
                dout.writeBoolean(soldiers[f].moving);
                dout.writeByte(soldiers[f].selected);
                dout.writeChars(soldiers[f].label + "|");
                dout.writeChars(soldiers[f].iconName + "|");

                dout.writeByte((byte) soldiers[f].aimX[0]);
                dout.writeByte((byte) soldiers[f].aimX[1]);
                dout.writeByte((byte) soldiers[f].aimY[0]);
                dout.writeByte((byte) soldiers[f].aimY[1]);

                dout.writeByte((byte) soldiers[f].aimX2[0]);

                dout.writeByte((byte) soldiers[f].aimY2[0]);
                dout.writeByte((byte) soldiers[f].aimY2[1]);

                dout.writeByte((byte) soldiers[f].recoil[0]);
                dout.writeByte((byte) soldiers[f].recoil[1]);

                dout.writeByte((byte) soldiers[f].spread[0]);
                dout.writeByte((byte) soldiers[f].spread[1]);
                dout.writeByte(soldiers[f].health);
                dout.writeByte(soldiers[f].ammo);
                dout.writeByte((byte) soldiers[f].rotation);
                dout.writeByte((byte) soldiers[f].cooldown[0]);
                dout.writeByte((byte) soldiers[f].cooldown[1]);

                dout.writeByte(soldiers[f].selectedSlot);
                dout.writeByte(soldiers[f].experience);
                dout.writeInt(soldiers[f].maxHealth);
                dout.writeBoolean(soldiers[f].dying);
                dout.writeByte(soldiers[f].vocation);
                dout.writeByte(soldiers[f].moveCost);

                dout.writeByte(soldiers[f].sounds[0]);
                dout.writeByte(soldiers[f].sounds[1]);
                dout.writeByte(soldiers[f].sounds[2]);

                dout.writeByte(soldiers[f].phase);

            }

            log("soldiers stuff saved");

            dout.writeByte((byte) soldierCount);

            for (int f = 0; f < soldierCount; f++) {
                currentSoldier = (Soldier) soldiers2.elementAt(f);
            }


            log("soldier size saved");

        } catch (Exception ex) {
            log("Unable to save soldier particulars into RMS due to " + ex.toString());
        }

    }

    /**
     * Tiles are stored row by row: mapHeight rows of mapWidth bytes, indexed as tiles[y][x].
     * Returns false on any read error, and loadGame then stops.
     */
    private final boolean loadMap(DataInputStream din) {

        mapWidth = 0;
        mapHeight = 0;

        try {

            log("Going to load worldLength and worldHeight");

            mapWidth = din.readInt();
            mapHeight = din.readInt();

            map.mapWidth = mapWidth;
            map.mapHeight = mapHeight;

            log("worldLength:" + mapWidth + "|worldHeight:" + mapHeight);

            map.tiles = new byte[mapHeight][mapWidth];

            for (int f = 0; f < mapHeight; f++) {
                for (int g = 0; g < mapWidth; g++) {
                    map.tiles[f][g] = din.readByte();
                }
            }

            log("Loaded worldLength:" + mapWidth + ",worldHeight:" + mapHeight);

            scrollMapToCamera();

        } catch (Exception ex) {
            log("Unable to read map tiles from RMS due to " + ex.toString());
            return false;
        }

        return true;

    }

    /**
     * Writes the whole game into record 1 of the "game" store. The field order here is the exact
     * order loadGame reads back, so any field added or moved must change both methods together.
     * Returns false if any write or store call throws.
     */
    private boolean saveGame() {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);

            dout.writeByte(phase);
            dout.writeByte((byte) missionNumber);

            saveMap(dout);

            saveSoldiers(dout);

            saveBuildings(dout);

            saveEnemies(dout);

            saveEquipment(dout);

            dout.writeInt(difficulty2);
            dout.writeBoolean(soundEnabled);
            dout.writeInt(animDelayMs);
            // Only the low byte is written. loadGame reads it back with readByte, so difficulty
            // and missionStage must stay within -128..127.
            dout.write(difficulty);
            dout.write((byte) missionStage);

            dout.write(enemyBlockedCells[0][0]);
            dout.write(enemyBlockedCells[0][1]);
            dout.write(enemyBlockedCells[1][0]);
            dout.write(enemyBlockedCells[1][1]);
            dout.write(enemyBlockedCells[2][0]);
            dout.write(enemyBlockedCells[2][1]);
            dout.write(enemyBlockedCells[3][0]);
            dout.write(enemyBlockedCells[3][1]);


            // Passing true creates the store if it is missing. loadGame passes false, so loading
            // before the first save throws and returns false.
            RecordStore recordStore = RecordStore.openRecordStore("game", true);

            int recordCount = recordStore.getNumRecords();

            // A fresh store hands out record ID 1 to its first addRecord. Later saves overwrite
            // that same record, so the store only ever holds one save.
            if (recordCount < 1) {
                recordStore.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                recordStore.setRecord(1, baos.toByteArray(), 0, baos.size());
            }

            recordStore.closeRecordStore();

            log("GAME SAVED");

        } catch (Exception ex) {

            log("Unable to save record due to :" + ex.toString());

            return false;
        }

        return true;

    }
}
