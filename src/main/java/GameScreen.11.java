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

    private static int cursorX = 9;
    private static int cursorY = 9;

    int counter;

    static final String[] soldierNames = {"SNIPER", "PIONEER", "SCOUT", "MEDIC", "COMMANDO", "SIGNAL"};
    static final int[][] classBonuses = {{0, 10, 10, 0}, {0, 0, 20, 0}, {0, 20, 0, 0}, {0, 0, 0, 20}, {5, 5, 5, 5}, {10, 0, 0, 0}};
    static final String[] menuLabels = {"TRADE", "ATTRIBUTES", "FOR MAJOR OR 2LT", "CLOSE MENU", "MINIMAP", "PRONE", "STAND",
            "WRONG RANK"};

    private static byte phase = 0;

    private static int targetX;
    private static int targetY;

    private static long lastFrameTime;

    private static byte[][] enemyBlockedCells = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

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

    private static int selectedIndex = 0;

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
        cameraPixelX = (cameraX << 5) + 8;
        cameraPixelY = (cameraY << 5) + 8;

        // The bomb queue must not be empty while this screen is shown; its head is the bomb being
        // displayed.
        Settings building = (Settings) bombQueue.elementAt(0);

        scrollMapToCamera();

        drawAllSoldiers(g);

        for (int e = 0; e < enemies.length; e++) {

            // Every flag is cleared first, so only enemies in line of sight this frame stay
            // marked.
            selectedSoldier.enemiesInSight[e] = false;

            currentEnemy = enemies[e];

            if (isLineClear(selectedSoldier.tileX, selectedSoldier.tileY, currentEnemy.tileX, currentEnemy.tileY, selectedSoldier.facing, selectedSoldier.weaponStats[1])) {

                g.setColor(0xFF0000);
                g.setClip(0, 0, 0 + 176, 0 + 208);

                // Screen position relative to the camera tile. An enemy two tiles right of the
                // camera lands at 96+64 = 160.
                enemyScreenX = 96 + ((currentEnemy.tileX - cameraX) << 5);
                enemyScreenY = 80 + ((currentEnemy.tileY - cameraY) << 5);

                switch (currentEnemy.type) {
                    case 8:
                        currentEnemy.draw(g, enemySheet, targetX, targetY, animation, actorDirection, 4, shadowImage);
                        break;
                    default:
                        currentEnemy.draw(g, enemySheet, targetX, targetY, animation, actorDirection, animation1, shadowImage);
                        break;
                }
                // The flag is set by the enemy's id but cleared by array position, so an enemy's
                // id must match its index in enemies.
                selectedSoldier.enemiesInSight[currentEnemy.id] = true;
                targetVisible = 1;


            }
        }

        // animation2 steps once every 400 ms. The check at 4 below therefore ends this screen
        // after about 1.6 seconds.
        if ((currentTime() - lastFrameTime) > 400L) {
            lastFrameTime = currentTime();
            animation2++;
        }

        if (building.turnsLeft <= 0) {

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
                            g.drawImage(explosionImage, 16 + (f << 5) - (animation2 << 5), (g2 << 5), 20);
                            break;

                    }
                }
            }

        } else {

            drawLargeText(building.turnsLeft + " TURNS LEFT", centerX - 32, centerY, g);
        }

        if (animation2 >= 4) {

            Settings building2;

            if (building.turnsLeft <= 0) {

                if (soundEnabled) {

                    try {
                        pGrenade.stop();
                    } catch (Exception ex) {
                        log("Error stopping grenade sound for player pGrenade:" + ex);
                    }

                }

                lastFrameTime = currentTime();

                building2 = (Settings) bombQueue.elementAt(0);
                log(building2.id + " is set");

                int endX = building2.tileX + building2.width;
                int endY = building2.tileY + building2.height;

                // The building's footprint is overwritten with tile value 1.
                for (int i = building2.tileX; i < endX; i++) {
                    for (int j = building2.tileY; j < endY; j++) {
                        map.tiles[j][i] = 1;
                    }
                }

                log(building2.tileX + "||" + building2.tileY);

                phase2 = 1;

                // This centres on the middle tile. For tileX 4 and width 3, targetX is 4+1 = 5.
                targetX = building2.tileX + (building2.width >> 1);
                targetY = building2.tileY + (building2.height >> 1);

                cameraX = targetX;
                cameraY = targetY;

                // In this branch the exploded bomb stays at the head of the queue; only bombs
                // still counting down are removed. Setting screenID to 48 also skips moving to the
                // next bomb below.
                screenID = 48;

            } else {
                bombQueue.removeElementAt(0);
            }
            log("size:" + bombQueue.size());
            if (bombQueue.size() > 0) {
                if (screenID != 48) {

                    building2 = (Settings) bombQueue.elementAt(0);

                    cameraX = building2.tileX + (building2.width >> 1);
                    cameraY = building2.tileY + (building2.height >> 1);

                    // The grenade sound starts only when the next bomb is at exactly zero turns.
                    if (building2.turnsLeft == 0 && soundEnabled) {
                        playSound(pGrenade);
                    }

                    screenID = 62;
                    lastFrameTime = currentTime();
                    animation2 = 0;

                    return;
                }
            } else {
                // With no bombs left, control moves to screen 24.
                screenID = 24;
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

            cameraPixelX = (cameraX << 5) + 8;
            cameraPixelY = (cameraY << 5) + 8;

            for (int f = 0; f < soldierCount; f++) {
                currentSoldier = (Soldier) soldiers2.elementAt(f);

                switch (currentSoldier.status) {

                    case 1:
                        currentSoldier.draw(g, soldierSheet, cameraX, cameraY, animation, actorDirection, animation1);
                        break;
                    case 3:
                        currentSoldier.draw(g, actorImageAlt, cameraX, cameraY, animation, actorDirection, 0);
                        break;
                    case 8:
                        currentSoldier.draw(g, soldierSheet, cameraX, cameraY, animation, actorDirection, 4);
                        break;

                }
            }

            paintTerrain(cameraX, cameraY, actorDirection, g);

            selectedSoldier.drawPanel(g, animSheet, animation2);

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

                log("LEVEL:" + levelsCompleted);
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

                log("LEVEL:" + levelsCompleted);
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
                            soldiers[f].enlisted = 0;
                        }

                        cursorX = 9;
                        cursorY = 9;

                        screenID = 1;
                        System.gc();
                        missionNumber = 1;
                        break;

                    case 2:

                        toAim = 52;
                        screenID = 28;

                        break;
                    case 3:
                        toAim = 52;
                        screenID = 53;

                        break;
                    case 4:

                        screenID = 24;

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
                soldier.enemiesInSight = new boolean[enemies.length];
            }

            log("All soldiers in squad fully initialised");

            loadEquipment(dataInput, graphics);

            levelsCompleted = dataInput.readInt();

            soundEnabled = dataInput.readBoolean();

            // The stored speed is still read so the stream stays aligned for the fields after it.
            // The next line then always replaces it with 100.
            enemyMoveSpeed = dataInput.readInt();

            enemyMoveSpeed = 100;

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
                selectedIndex = randomInRange(0, soldierCount - 1);
                selectedSoldier = (Soldier) soldiers2.elementAt(selectedIndex);
            }
            while (selectedSoldier.health <= 0);

            log(selectedSoldier.name + " is alive");

            selectSoldier(selectedIndex);

            log("enemyMoveSpeed:" + enemyMoveSpeed);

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

                equipment[f].name = readString(din);
                equipment[f].attack = din.readByte();
                equipment[f].range = din.readByte();
                equipment[f].accuracy = din.readByte();
                equipment[f].weight = din.readByte();
                // Quantity and price come from single signed bytes, so they load in the range
                // -128..127.
                equipment[f].quantity = (short) din.readByte();
                equipment[f].price = (short) din.readByte();
                equipment[f].id = (byte) (f + 1);

                currentItem = equipment[f];

                log(currentItem.name + "," + currentItem.attack + "," + currentItem.range + "," + currentItem.accuracy + "," + currentItem.weight + "," + currentItem.quantity + "," + currentItem.price + "," + currentItem.id);

                // Only items with a quantity above zero can be offered, so items with zero or
                // negative stock stay in equipment but are left out of availEquipment.
                if (equipment[f].quantity > 0) {
                    availEquipment.addElement(equipment[f]);
                    log(equipment[f].name + " added to availEquipment");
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
                enemies[f].tileX = din.readByte();
                enemies[f].tileY = din.readByte();
                enemies[f].id = din.readByte();
                enemies[f].facing = din.readByte();
                enemies[f].health = din.readByte();
                enemies[f].actionPoints = din.readByte();
                enemies[f].state = din.readByte();
                enemies[f].alertLevel = din.readByte();
                enemies[f].weapon = din.readByte();
                enemies[f].type = din.readByte();
                enemies[f].patrolStep = din.readByte();
                enemies[f].route[0] = din.readByte();
                enemies[f].route[1] = din.readByte();
                enemies[f].route[2] = din.readByte();

                log("enemy " + enemies[f].tileX + "|" + enemies[f].tileY + " loaded");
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

                buildingB.id = din.readByte();
                buildingB.tileX = din.readByte();
                buildingB.tileY = din.readByte();
                buildingB.width = din.readByte();
                buildingB.height = din.readByte();
                buildingB.visited = din.readBoolean();
                buildingB.turnsLeft = din.readByte();
                buildingB.bombSet = din.readBoolean();
                buildingB.contents[0] = din.readByte();
                buildingB.contents[1] = din.readByte();
                buildingB.contents[2] = din.readByte();

                log(f + " is " + buildingB.bombSet);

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
                soldiers[f].animStep = 0;
                soldiers[f].tileX = din.readInt();
                soldiers[f].tileY = din.readInt();
                soldiers[f].cooldown = din.readByte();
                soldiers[f].portraitIndex = din.readByte();
                soldiers[f].active = din.readBoolean();
                soldiers[f].enlisted = din.readByte();
                soldiers[f].weaponName = readString(din);
                soldiers[f].name = readString(din);
                soldiers[f].weaponStats[0] = din.readByte();
                soldiers[f].weaponStats[1] = din.readByte();
                soldiers[f].stats[0] = din.readByte();
                soldiers[f].stats[1] = din.readByte();

                soldiers[f].ammo[0] = din.readByte();

                soldiers[f].scores[0] = din.readByte();
                soldiers[f].scores[1] = din.readByte();

                soldiers[f].maxValues[0] = din.readByte();
                soldiers[f].maxValues[1] = din.readByte();

                soldiers[f].counters[0] = din.readByte();
                soldiers[f].counters[1] = din.readByte();
                soldiers[f].health = din.readByte();
                soldiers[f].energy = din.readByte();
                soldiers[f].facing = din.readByte();
                soldiers[f].slots[0] = din.readByte();
                soldiers[f].slots[1] = din.readByte();

                soldiers[f].animStep = din.readByte();
                soldiers[f].rank = din.readByte();
                soldiers[f].experience = din.readInt();
                soldiers[f].wounded = din.readBoolean();
                soldiers[f].targetIndex = din.readByte();
                soldiers[f].weaponIndex = din.readByte();

                soldiers[f].equipped[0] = din.readByte();
                soldiers[f].equipped[1] = din.readByte();
                soldiers[f].equipped[2] = din.readByte();

                soldiers[f].status = din.readByte();
            }


            soldierCount = din.readByte();

            soldiers2.removeAllElements();

            for (int f = 0; f < soldiers.length; f++) {

                if (soldiers[f].enlisted == 1) {
                    selectedSoldier = soldiers[f];
                    soldiers2.addElement(selectedSoldier);
                    {
                        log("Soldier:" + selectedSoldier.portraitIndex);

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
                dout.writeInt(soldiers[f].tileX);
                dout.writeInt(soldiers[f].tileY);
                dout.writeByte(soldiers[f].cooldown);
                dout.writeByte(soldiers[f].portraitIndex);
                dout.writeBoolean(soldiers[f].active);
                dout.writeByte(soldiers[f].enlisted);
                dout.writeChars(soldiers[f].weaponName + "|");
                dout.writeChars(soldiers[f].name + "|");

                dout.writeByte((byte) soldiers[f].weaponStats[0]);
                dout.writeByte((byte) soldiers[f].weaponStats[1]);
                dout.writeByte((byte) soldiers[f].stats[0]);
                dout.writeByte((byte) soldiers[f].stats[1]);

                dout.writeByte((byte) soldiers[f].ammo[0]);

                dout.writeByte((byte) soldiers[f].scores[0]);
                dout.writeByte((byte) soldiers[f].scores[1]);

                dout.writeByte((byte) soldiers[f].maxValues[0]);
                dout.writeByte((byte) soldiers[f].maxValues[1]);

                dout.writeByte((byte) soldiers[f].counters[0]);
                dout.writeByte((byte) soldiers[f].counters[1]);
                dout.writeByte(soldiers[f].health);
                dout.writeByte(soldiers[f].energy);
                dout.writeByte((byte) soldiers[f].facing);
                dout.writeByte((byte) soldiers[f].slots[0]);
                dout.writeByte((byte) soldiers[f].slots[1]);

                dout.writeByte(soldiers[f].animStep);
                dout.writeByte(soldiers[f].rank);
                dout.writeInt(soldiers[f].experience);
                dout.writeBoolean(soldiers[f].wounded);
                dout.writeByte(soldiers[f].targetIndex);
                dout.writeByte(soldiers[f].weaponIndex);

                dout.writeByte(soldiers[f].equipped[0]);
                dout.writeByte(soldiers[f].equipped[1]);
                dout.writeByte(soldiers[f].equipped[2]);

                dout.writeByte(soldiers[f].status);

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

            map.width = mapWidth;
            map.height = mapHeight;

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

            dout.writeInt(levelsCompleted);
            dout.writeBoolean(soundEnabled);
            dout.writeInt(enemyMoveSpeed);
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
