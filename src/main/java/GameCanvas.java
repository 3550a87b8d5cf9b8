import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas for the battle screen. Game state is kept mostly in static fields, and gameThread runs
 * this object's run().
 */
public final class GameCanvas extends Canvas implements Runnable {
	
	 	private Game game;
	    private Soldier currentSoldier;
	    private Enemy currentEnemy;
	    private Enemy tempEnemy;
	    private Soldier selectedSoldier;
	    private Building buildingB;
	    Player musicPlayer;
	    Player alarmSound;
	    Player alarmSound2;
	    Player alarmSound3;
	    Player grenadeSound;
	    private byte menuState = 0;
	    private Image iconImage;
	    private Image soldierSheet;
	    private Image actorImageAlt;
	    private Image cursorImage;
	    private Image enemySheet;
	    private Image bottomBar;
	    private Image commandMenuImage;
	    private Image backgroundImage;
	    private Image hudIconL;
	    private Image ammoIcons;
	    private Image largeFontImage;
	    private Image shadowImage;
	    private static Image panelBackground;
	    private static int currentUnitIndex = 0;
	    private static int buildingIndex;
	    private static int attackTimer;
	    private static int enemyListIndex;
	    private static int menuIndex;
	    int counter;
	    private static int targetX;
	    private static int targetY;
	    private static long lastFrameTime;
	    private static byte idleCounter = 0;
	    private static int animTick;
	    private static byte animFrame;
	    private static byte animFrame2;
	    private static byte subState = 0;
	    private static byte activeSoldierIndex = -1;
	    private static Enemy[] enemies;
	    private static int targetVisible;
	    private static byte screenState = 1;
	    private static boolean soundEnabled = true;
	    private static int soldierCount;
	    private static int centerX;
	    private static int missionNumber = 1;
	    private static int selectedIndex2;
	    private static int selectedIndex3 = 0;
	    private static Vector soldiers2;
	    private static int gameState = 0;
	    /**
	     * There are fifteen key flags, indexes 0 to 14. Each handler in renderScreen clears its
	     * own flag once it has consumed the press.
	     */
	    boolean[] keyPressed = new boolean[15];
	    private static int cameraX2;
	    private static int cameraY2;
	    private static int actorFrame;
	    private static int actorDirection;
	    private static int cameraX;
	    private static int cameraY;
	    private static Item[] equipment;
	    private static Vector bombQueue;
	    private Image portraitImage;
	    private static int messageTimer;
	    private static String bannerText;
	    private static int missionStage;
	    private static boolean advanced = false;
	    private static int[] cameraStart = {8, 4};
	    private static boolean pendingRefresh;
	    public static byte globalMode = 0;
	    Thread gameThread = new Thread(this);
	    /**
	     * The map is built for the same 176×208 screen that the fills and clips use.
	     */
	    private TileMap map = new TileMap(176, 208);

    // Draws the battle screen and handles the keys pressed since the last frame.
    private void renderScreen(Graphics g) {
        // The whole 176×208 screen is filled first, so areas the map leaves uncovered show this
        // colour.
        g.setColor(0xC89B77);
        g.fillRect(0, 0, 176, 208);
        // startY2 is reduced by shot damage further down, so a value of zero or less marks an
        // enemy that is down. Forcing stepSize to 8 every frame overrides the 6 or 7 set on the
        // hit frame, so a downed enemy is drawn with the fixed frame 4 from the next frame on.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].startY2 <= 0) {
                enemies[i].stepSize = 8;
            }
        }
        // Any exception thrown while drawing or handling keys is dropped here. The rest of the
        // frame is skipped, and state changed before the throw stays changed.
        try {
            map.render(g);
            switch (screenState) {
                case 0: // Enemy AI turn
                    currentEnemy = enemies[currentUnitIndex];
                    // A downed enemy is skipped. The index moves on before endEnemyTurn runs.
                    if (currentEnemy.startY2 <= 0) {
                        currentUnitIndex++;
                        endEnemyTurn();
                        break;
                    }
                    setPositionFromEnemy();
                    switch (subState) {
                        case 0:
                            // The sighting result picks the enemy action. 1 shoots (gameState 56,
                            // needs range 12 or more). 0 chases and -1 patrols (59 and 58, both
                            // need range 4 or more and mode 2). Any other case ends this enemy's
                            // turn.
                            int sighting = checkAttackTarget(cameraX2, cameraY2, actorDirection, currentEnemy.startY);

                            if (sighting == 1 && currentEnemy.range >= 12) {
                                cameraX2 = currentEnemy.worldX;
                                cameraY2 = currentEnemy.worldY;
                                actorFrame = currentEnemy.speed;
                                actorDirection = currentEnemy.facing;
                                // activeSoldierIndex must be a valid index into soldiers2 at this
                                // point. Otherwise elementAt throws and the catch below ends the
                                // frame.
                                selectedSoldier = (Soldier) soldiers2.elementAt(activeSoldierIndex);
                                if (soundEnabled) {
                                    try {
                                        alarmSound.start();
                                    } catch (Exception e) {
                                        log(new StringBuffer().append("Error starting sound for player pSMG:").append(e).toString());
                                    }
                                }
                                animFrame2 = 0;
                                currentEnemy.stepSize = 4;
                                gameState = 56;
                            } else if (sighting == 0 && currentEnemy.range >= 4 && currentEnemy.mode == 2) {
                                log(new StringBuffer().append("1:").append(currentEnemy.startX).append(",").append(currentUnitIndex).toString());
                                setChaseOrder();
                                log(new StringBuffer().append("2:").append(currentEnemy.startX).append(",").append(currentUnitIndex).toString());
                                selectedSoldier = (Soldier) soldiers2.elementAt(activeSoldierIndex);
                                gameState = 59;
                                cameraX2 = currentEnemy.worldX;
                                cameraY2 = currentEnemy.worldY;
                                actorFrame = currentEnemy.speed;
                                actorDirection = currentEnemy.facing;
                                animFrame2 = 0;
                                lastFrameTime = currentTime();
                            } else if (sighting == -1 && currentEnemy.range >= 4 && currentEnemy.mode == 2) {
                                gameState = 58;
                                cameraX2 = currentEnemy.worldX;
                                cameraY2 = currentEnemy.worldY;
                                setPatrolOrder();
                                actorFrame = currentEnemy.speed;
                                actorDirection = currentEnemy.facing;
                                animFrame2 = 0;
                                lastFrameTime = currentTime();
                            } else {
                                pendingRefresh = true;
                            }
                            // pendingRefresh is cleared right after use, so the next enemy starts
                            // with it false.
                            if (pendingRefresh) {
                                endEnemyTurn();
                                pendingRefresh = false;
                            }
                            drawAllSoldiers(g);
                            scrollMapToCamera();
                            drawEnemies(g);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1: // Player turn
                    switch (attackTimer) {
                        case 0: // Normal player state
                            selectedSoldier = (Soldier) soldiers2.elementAt(selectedIndex3);
                            cameraX2 = selectedSoldier.worldX;
                            cameraY2 = selectedSoldier.worldY;
                            actorFrame = selectedSoldier.stepCount;
                            actorDirection = selectedSoldier.rotation;
                            switch (missionNumber) {
                                case 12:
                                    // Mission 12 counts down: shown turns left equal 12 minus
                                    // missionStage.
                                    drawSmallText(new StringBuffer().append(12 - missionStage).append(" TURNS LEFT").toString(), 0, 12, g);
                                    // advanced makes this camera jump happen only once, on the
                                    // turn missionStage first equals 3.
                                    if (missionStage == 3 && !advanced) {
                                        cameraX2 = cameraStart[0];
                                        gameState = 60;
                                        advanced = true;
                                        animFrame2 = 0;
                                        lastFrameTime = currentTime();
                                    }
                                    break;
                            }
                            // This converts tile coordinates to pixels as tile times 32 plus 8.
                            // For example, tile 3 gives 104.
                            cameraX = (cameraX2 << 5) + 8;
                            cameraY = (cameraY2 << 5) + 8;
                            for (int i = 0; i < soldierCount; i++) {
                                currentSoldier = (Soldier) soldiers2.elementAt(i);
                                if (!currentSoldier.hidden) {
                                    switch (currentSoldier.phase) {
                                        case 1:
                                            currentSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
                                            break;
                                        case 3:
                                            currentSoldier.drawAt(g, actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
                                            break;
                                        // Pose 6 is drawn like pose 1 for one frame and then reset
                                        // to 1.
                                        case 6:
                                            currentSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
                                            currentSoldier.phase = 1;
                                            break;
                                        case 8:
                                            currentSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
                                            break;
                                        default:
                                            currentSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
                                            break;
                                    }
                                }
                            }
                            // The selected soldier leaves pose 6 before its own draw, so it never
                            // draws in that pose.
                            switch (selectedSoldier.phase) {
                                case 6:
                                    selectedSoldier.phase = 1;
                                    break;
                            }
                            switch (selectedSoldier.phase) {
                                case 1:
                                    selectedSoldier.drawWithHealthBar(g, soldierSheet, animFrame);
                                    // animTick only advances while the selected soldier is in pose
                                    // 1. Once it passes 100, animFrame toggles between 0 and 1 and
                                    // the tick is reset below.
                                    animTick++;
                                    if (animTick > 100) {
                                        animFrame++;
                                        animFrame %= 2;
                                    }
                                    break;
                                case 2:
                                    selectedSoldier.drawWithHealthBar(g, portraitImage, actorFrame);
                                    break;
                                case 3:
                                    selectedSoldier.drawWithHealthBar(g, actorImageAlt, actorFrame);
                                    break;
                                case 8:
                                    selectedSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
                                    break;
                                default:
                                    selectedSoldier.drawAt(g, soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
                                    break;
                            }
                            // This reset comes after both pose switches, so the same over-100 tick
                            // drives the frame toggle just once.
                            if (animTick > 100) {
                                animTick = 0;
                            }
                            drawSelectedSoldierHud(g);
                            // Inventory id 0 is an empty slot. The slot number is shown one-based.
                            switch (selectedSoldier.sounds[selectedSoldier.selectedSlot]) {
                                case 0:
                                    drawSmallText(new StringBuffer().append(selectedSoldier.selectedSlot + 1).append(" EMPTY").toString(), 22, 182, g);
                                    break;
                                default:
                                    // ammoIcons is a strip of 45-pixel cells. The clip shows one
                                    // cell, and the image is shifted left by (id - 1) × 45. For
                                    // example, id 3 draws at x = 22 - 90 = -68.
                                    g.setClip(22, 173, 45, 20);
                                    g.drawImage(ammoIcons, 22 - (selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1) * 45, 173, 20);
                                    break;
                            }
                            // The full-screen clip is restored so later text is not cut to the
                            // icon cell.
                            g.setClip(0, 0, 176, 208);
                            if (selectedSoldier.visible && selectedSoldier.health > 0) {
                                drawSmallText("I'M GONNA DIE!!??", centerX - 32, 56, g);
                            }
                            drawSmallText(selectedSoldier.iconName, centerX + 16, 96, g);
                            g.setColor(0);
                            drawSmallText("COMMAND", 2, 198, g);
                            drawSmallText("END TURN", 128, 198, g);
                            switch (selectedSoldier.health) {
                                case 0:
                                    break;
                                default:
                                    drawUnitsAt(cameraX2, cameraY2, actorDirection, g);
                                    break;
                            }
                            switch (targetVisible) {
                                case 1:
                                    // The target hint appears only for item ids 1 to 6, the same
                                    // range that key 12 accepts.
                                    if (selectedSoldier.health > 0 && selectedSoldier.sounds[selectedSoldier.selectedSlot] > 0 && selectedSoldier.sounds[selectedSoldier.selectedSlot] < 7) {
                                        g.drawImage(panelBackground, centerX, 48, 20);
                                        g.setClip(0, 0, 176, 208);
                                        drawSmallText("#-TARGET    3-WEAPON", 4, 162, g);
                                    }
                                    break;
                            }
                            break;
                        case 1: // Targeting mode
                            // If the listed enemy is not in sight, currentEnemy keeps its previous
                            // value.
                            if (selectedSoldier.blocked[enemyListIndex]) {
                                currentEnemy = enemies[enemyListIndex];
                            }
                            cameraX2 = currentEnemy.worldX;
                            cameraY2 = currentEnemy.worldY;
                            actorFrame = currentEnemy.speed;
                            actorDirection = currentEnemy.facing;
                            cameraX = (cameraX2 << 5) + 8;
                            cameraY = (cameraY2 << 5) + 8;
                            for (int i = 0; i < soldierCount; i++) {
                                currentSoldier = (Soldier) soldiers2.elementAt(i);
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
                            for (int i = 0; i < selectedSoldier.blocked.length; i++) {
                                if (selectedSoldier.blocked[i]) {
                                    tempEnemy = enemies[i];
                                    // Enemies with stepSize 6 or 7 are not drawn on this frame.
                                    // Enemies with 8 always use frame 4.
                                    switch (tempEnemy.stepSize) {
                                        case 6:
                                        case 7:
                                            break;
                                        case 8:
                                            tempEnemy.drawAt(g, enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, overlayImage);
                                            break;
                                        default:
                                            tempEnemy.drawAt(g, enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, overlayImage);
                                            break;
                                    }
                                }
                            }
                            // weapon must be non-zero here, because equipment is indexed by id
                            // minus one. Targeting is only entered for ids 1 to 6. The slots field
                            // serves as the range in tiles.
                            byte weapon = selectedSoldier.sounds[selectedSoldier.selectedSlot];
                            int range = equipment[weapon - 1].slots;
                            g.setClip(0, 0, 176, 208);
                            // excess is the distance in tiles past the weapon range. For example,
                            // a target 9 tiles away with range 6 shows "OUT OF RANGE BY 3".
                            if (tileDistance(currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.worldX, selectedSoldier.worldY) > range) {
                                int excess = tileDistance(currentEnemy.worldX, currentEnemy.worldY, selectedSoldier.worldX, selectedSoldier.worldY) - range;
                                g.setColor(0xFF0000);
                                // These are FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
                                g.setFont(Font.getFont(0, 1, 8));
                                drawSmallText(new StringBuffer().append("OUT OF RANGE BY ").append(excess).toString(), 0, 208 - bottomBar.getHeight() - 16, g);
                            }
                            drawTargetLabel(g);
                            // The bar is centred horizontally and sits 2 pixels above the bottom
                            // edge. Anchor 20 is TOP | LEFT.
                            g.drawImage(bottomBar, centerX - (bottomBar.getWidth() >> 1), 208 - bottomBar.getHeight() - 2, 20);
                            switch (selectedSoldier.sounds[selectedSoldier.selectedSlot]) {
                                case 0:
                                    break;
                                default:
                                    // An item's width is its AP cost throughout this method.
                                    if (selectedSoldier.actionPoints < equipment[weapon - 1].width) {
                                        drawSmallText("NOT ENOUGH AP           #-TARGET", 4, 208 - bottomBar.getHeight() + 4, g);
                                    } else {
                                        drawSmallText("#-TARGET                5-SHOOT", 4, 208 - bottomBar.getHeight() + 4, g);
                                    }
                                    break;
                            }
                            drawUnitsAt(cameraX2, cameraY2, actorDirection, g);
                            break;
                    }
                    // This block runs for both player modes. Item kinds 7 and 10 are thrown, and 8
                    // and 9 are used on the soldier.
                    if (selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1 > -1 && selectedSoldier.health > 0) {
                        switch (equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].kind) {
                            case 7:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].width) {
                                    drawSmallText("PRESS 5 TO THROW", 2, 148, g);
                                } else {
                                    drawSmallText("NOT ENOUGH AP", 2, 148, g);
                                }
                                break;
                            case 8:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].width) {
                                    drawSmallText(new StringBuffer().append("PRESS 5 TO USE ").append(equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].label).append(" ON SELF").toString(), 2, 148, g);
                                } else {
                                    drawSmallText(new StringBuffer().append("NOT ENOUGH AP TO USE ").append(equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].label).toString(), 2, 148, g);
                                }
                                break;
                            case 9:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].width) {
                                    drawSmallText(new StringBuffer().append("PRESS 5 TO USE ").append(equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].label).append(" ON SELF").toString(), 2, 148, g);
                                } else {
                                    drawSmallText(new StringBuffer().append("NOT ENOUGH AP TO USE ").append(equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].label).toString(), 2, 148, g);
                                }
                                break;
                            case 10:
                                if (selectedSoldier.actionPoints >= equipment[selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1].width) {
                                    drawSmallText("PRESS 5 TO THROW", 2, 148, g);
                                } else {
                                    drawSmallText("NOT ENOUGH AP", 2, 148, g);
                                }
                                break;
                        }
                    }
                    drawSmallText("* - OPTIONS", 2, 2, g);
                    drawSmallText("1 - CYCLE PLAYER", 91, 2, g);
                    break;
            }
            scrollMapToCamera();
            // Key 3 ends the player turn and hands control to the enemy turn (screenState 0).
            if (keyPressed[3]) {
                keyPressed[3] = false;
                messageTimer = 50;
                tickBuildings();
                screenState = 0;
                // This test runs before mission 12 increments missionStage below, so it sees the
                // value from before this key press.
                if (missionStage == 12) {
                    if (soundEnabled) {
                        startSound(grenadeSound);
                    }
                    gameState = 61;
                }
                switch (missionNumber) {
                    case 12:
                        missionStage++;
                        break;
                }
                // A queued bomb sets gameState 62 after the check above. That replaces 61 when
                // both apply. Only the first queued Building is used.
                if (bombQueue.size() > 0) {
                    Settings bomb;
                    // The target tile is the centre of the building's footprint: row + height/2,
                    // width + depth/2. For example, row 4 with height 3 gives 5.
                    targetX = (bomb = (Settings) bombQueue.elementAt(0)).row + (bomb.height >> 1);
                    targetY = bomb.width + (bomb.depth >> 1);
                    cameraX2 = targetX;
                    cameraY2 = targetY;
                    if (bomb.level == 0 && soundEnabled) {
                        startSound(grenadeSound);
                    }
                    gameState = 62;
                }
            }
            // Keys 4 and 14 share the fire/use action. Both flags are cleared together so a single
            // press acts once.
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                // Zeroing lastFrameTime restarts the animation timing for whatever state follows.
                lastFrameTime = 0L;
                int index;

                // index is the item id minus one, because id 0 means an empty slot. Nothing
                // happens unless there is an item, the soldier has at least its width in AP, and
                // the soldier is alive.
                if ((index = selectedSoldier.sounds[selectedSoldier.selectedSlot] - 1) > -1 && selectedSoldier.actionPoints >= equipment[index].width && selectedSoldier.health > 0) {
                    if (attackTimer == 1) {
                        // Execute attack
                        if (equipment[index].kind != 8 && equipment[index].kind != 9 && equipment[index].kind != 11 && equipment[index].kind != 7 && equipment[index].kind != 10) {
                            boolean inCover;

                            // map.tiles is indexed [y][x]. Tile values 8 to 15 inclusive count as
                            // cover for the target.
                            if (map.tiles[currentEnemy.worldY][currentEnemy.worldX] >= 8 && map.tiles[currentEnemy.worldY][currentEnemy.worldX] <= 15) {
                                inCover = true;
                            } else {
                                inCover = false;
                            }

                            int damage = sightChange(index, inCover);
                            log(new StringBuffer().append(equipment[index].label).append(" requires ").append(equipment[index].width).append(" AP").toString());
                            selectedSoldier.actionPoints -= equipment[index].width;
                            // A damage of 0 is a miss and sets stepSize 1. Otherwise stepSize 7
                            // marks a kill and 6 marks a hit, and the top loop turns a kill into 8
                            // on the next frame.
                            if (damage == 0) {
                                currentEnemy.stepSize = 1;
                                bannerText = "MISS";
                            } else {
                                currentEnemy.startY2 -= damage;
                                if (currentEnemy.startY2 <= 0) {
                                    currentEnemy.stepSize = 7;
                                } else {
                                    currentEnemy.stepSize = 6;
                                }
                                bannerText = new StringBuffer().append("-").append(damage).toString();
                            }
                            if (selectedSoldier.phase == 1) {
                                animFrame = 0;
                            } else {
                                animFrame = 2;
                            }
                            // After the shot the view returns to the shooter, reselected from
                            // selectedIndex3.
                            selectedSoldier = (Soldier) soldiers2.elementAt(selectedIndex3);
                            cameraX2 = selectedSoldier.worldX;
                            cameraY2 = selectedSoldier.worldY;
                            actorFrame = selectedSoldier.stepCount;
                            actorDirection = selectedSoldier.rotation;
                            cameraX = (cameraX2 << 5) + 8;
                            cameraY = (cameraY2 << 5) + 8;
                            scrollMapToCamera();
                            playWeaponSound(index);
                            gameState = 41;
                        }
                    } else if (equipment[index].kind != 7 && equipment[index].kind != 10) {
                        if (attackTimer == 0) {
                            // Outside targeting mode only item indexes 7 and 8 are used on the
                            // soldier. Any other item, or too little AP, only shows the message.
                            if (index != 7 && index != 8 || selectedSoldier.actionPoints < equipment[index].width) {
                                drawSmallText("NOT ENOUGH ACTION PTS     5-EXIT", 4, 208 - bottomBar.getHeight() + 4, g);
                            } else {
                                // The slot is emptied before healing, so the item is used up even
                                // when health is already full.
                                selectedSoldier.sounds[selectedSoldier.selectedSlot] = 0;
                                int cost;
                                cost = randomInRange(equipment[index].rank, equipment[index].tier);
                                selectedSoldier.actionPoints -= equipment[index].width;
                                // The rolled amount is scaled by the stats[1] band: 100, 120, 140
                                // or 160 percent. For example, a roll of 10 with stats[1] of 30
                                // adds 12.
                                if (selectedSoldier.spread[1] > 0 && selectedSoldier.spread[1] < 19) {
                                    selectedSoldier.health += 100 * cost / 100;
                                } else if (selectedSoldier.spread[1] > 20 && selectedSoldier.spread[1] < 39) {
                                    selectedSoldier.health += 120 * cost / 100;
                                } else if (selectedSoldier.spread[1] > 40 && selectedSoldier.spread[1] < 59) {
                                    selectedSoldier.health += 140 * cost / 100;
                                } else {
                                    selectedSoldier.health += 160 * cost / 100;
                                }
                                // Healing never raises health above maxHealth.
                                if (selectedSoldier.health > selectedSoldier.maxHealth) {
                                    selectedSoldier.health = selectedSoldier.maxHealth;
                                }
                            }
                        }
                    } else {
                        // Thrown items (kinds 7 and 10) take their AP at once and move on to
                        // gameState 37, centred on the thrower.
                        cameraX2 = selectedSoldier.worldX;
                        cameraY2 = selectedSoldier.worldY;
                        actorFrame = selectedSoldier.stepCount;
                        actorDirection = selectedSoldier.rotation;
                        selectedSoldier.actionPoints -= equipment[index].width;
                        gameState = 37;
                    }
                }
            }
            if (keyPressed[0]) {
                keyPressed[0] = false;
                // Cycling wraps modulo soldierCount and keeps selectedIndex2 and selectedIndex3
                // equal. With soldierCount 0 the modulo throws.
                if (attackTimer == 0 || screenState == 1) {
                    selectedIndex2++;
                    selectedIndex2 %= soldierCount;
                    selectedIndex3 = selectedIndex2;
                    selectSoldier(selectedIndex3);
                }
            }
            if (keyPressed[1]) {
                keyPressed[1] = false;
                if (attackTimer == 0 || selectedSoldier.health > 0) {
                    gameState = 26;
                }
            }
            // This is a labeled block. break targetSearch leaves targeting mode on with
            // enemyListIndex at the first living, sighted enemy at or after the current index.
            targetSearch:
            if (keyPressed[12] && selectedSoldier.sounds[selectedSoldier.selectedSlot] > 0 && selectedSoldier.sounds[selectedSoldier.selectedSlot] < 7) {
                keyPressed[12] = false;
                g.setFont(Font.getFont(0, 1, 8));
                // In targeting mode each press moves to the next enemy. attackTimer is set before
                // the overflow check, so stepping past the last enemy ends targeting and goes back
                // to index 0.
                if (attackTimer > 0) {
                    enemyListIndex++;
                }
                if (targetVisible == 1) {
                    attackTimer = 1;
                }
                log(new StringBuffer().append("sighted:").append(targetVisible).append("|enemyListIndex:").append(enemyListIndex).toString());
                if (enemyListIndex >= selectedSoldier.blocked.length) {
                    attackTimer = 0;
                    enemyListIndex = 0;
                }
                if (attackTimer == 1) {
                    do {
                        if (selectedSoldier.blocked[enemyListIndex] && enemies[enemyListIndex].startY2 > 0) {
                            break targetSearch;
                        }
                        if (enemyListIndex < selectedSoldier.blocked.length) {
                            enemyListIndex++;
                        }
                    } while (enemyListIndex < selectedSoldier.blocked.length);
                    // This is reached only when no living, sighted enemy remains from the current
                    // index on. Targeting mode is then left.
                    attackTimer = 0;
                    enemyListIndex = 0;
                }
            }
            // Movement takes four frames per tile. The key flag is not cleared until stepCount
            // reaches 4 or the move is refused, so one press carries the soldier a whole tile. Key
            // 10 is direction 1 and adds one to tileX.
            if (keyPressed[10]) {
                if (attackTimer == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 1;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraX2, cameraY2);
                    // When a building is adjacent in the facing direction and no step is in
                    // progress, the search menu opens instead of a move. The check needs only
                    // moveCost AP.
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        drawSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraX2, cameraY2) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        selectedSoldier.stepCount++;
                        switch (selectedSoldier.phase) {
                            case 1:
                                selectedSoldier.phase = 2;
                                break;
                            case 3:
                                selectedSoldier.phase = 3;
                                break;
                        }
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.phase = 1;
                                    drawUnitsAt(cameraX2, cameraY2, actorDirection, g);
                                    break;
                            }
                            keyPressed[10] = false;
                            selectedSoldier.stepCount = 0;
                            selectedSoldier.worldX++;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            // A walking soldier was put back from pose 2 to pose 1 just above, so
                            // this case does not fire for a normal walk and a step costs moveCost
                            // once. Pose 3 is charged moveCost plus twice moveCost. For example,
                            // with moveCost 4 a pose 3 step costs 12.
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        // This empty loop runs moveDelay times per frame while stepping, so a
                        // larger moveDelay gives a slower walk.
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[10] = false;
                    }
                } else {
                    keyPressed[10] = false;
                }
            }
            // Key 11 is direction 2 and adds one to tileY. Otherwise it follows the same
            // four-frame rules as key 10.
            if (keyPressed[11]) {
                if (attackTimer == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 2;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraX2, cameraY2);
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        drawSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraX2, cameraY2) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        switch (selectedSoldier.phase) {
                            case 1:
                                selectedSoldier.phase = 2;
                                break;
                            case 3:
                                selectedSoldier.phase = 3;
                                break;
                        }
                        selectedSoldier.stepCount++;
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.phase = 1;
                                    drawUnitsAt(cameraX2, cameraY2, actorDirection, g);
                                    break;
                            }
                            keyPressed[11] = false;
                            selectedSoldier.stepCount = 0;
                            selectedSoldier.worldY++;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[11] = false;
                    }
                } else {
                    keyPressed[11] = false;
                }
            }
            // Key 9 is direction 3 and subtracts one from tileX.
            if (keyPressed[9]) {
                if (attackTimer == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 3;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraX2, cameraY2);
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        drawSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraX2, cameraY2) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        selectedSoldier.stepCount++;
                        switch (selectedSoldier.phase) {
                            case 1:
                                selectedSoldier.phase = 2;
                                break;
                            case 3:
                                selectedSoldier.phase = 3;
                                break;
                        }
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.phase = 1;
                                    drawUnitsAt(cameraX2, cameraY2, actorDirection, g);
                                    break;
                            }
                            keyPressed[9] = false;
                            selectedSoldier.worldX--;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[9] = false;
                    }
                } else {
                    keyPressed[9] = false;
                }
            }
            // Key 8 is direction 4 and subtracts one from tileY.
            if (keyPressed[8]) {
                if (attackTimer == 0 && selectedSoldier.health > 0) {
                    selectedSoldier.rotation = 4;
                    buildingIndex = findAdjacentBuilding(selectedSoldier.rotation, cameraX2, cameraY2);
                    if (buildingIndex > 0 && selectedSoldier.actionPoints >= selectedSoldier.moveCost && selectedSoldier.stepCount == 0) {
                        drawSearchMenu(g);
                    } else if (canMoveTo(selectedSoldier.rotation, cameraX2, cameraY2) && selectedSoldier.actionPoints >= selectedSoldier.moveCost) {
                        selectedSoldier.stepCount++;
                        switch (selectedSoldier.phase) {
                            case 1:
                                selectedSoldier.phase = 2;
                                break;
                            case 3:
                                selectedSoldier.phase = 3;
                                break;
                        }
                        if (selectedSoldier.stepCount >= 4) {
                            selectedSoldier.stepCount = 0;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.phase = 1;
                                    drawUnitsAt(cameraX2, cameraY2, actorDirection, g);
                                    break;
                            }
                            keyPressed[8] = false;
                            selectedSoldier.worldY--;
                            selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                            switch (selectedSoldier.phase) {
                                case 2:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - selectedSoldier.moveCost;
                                    break;
                                case 3:
                                    selectedSoldier.actionPoints = selectedSoldier.actionPoints - (selectedSoldier.moveCost << 1);
                                    break;
                            }
                        }
                        for (int i = 0; i < selectedSoldier.moveDelay; i++) {
                        }
                    } else {
                        keyPressed[8] = false;
                    }
                } else {
                    keyPressed[8] = false;
                }
            }
            // Weapon slots cycle among 3, and only outside targeting mode.
            if (keyPressed[2]) {
                keyPressed[2] = false;
                if (attackTimer == 0 || selectedSoldier.health > 0) {
                    if (attackTimer == 0) {
                        selectedSoldier.selectedSlot++;
                        selectedSoldier.selectedSlot %= 3;
                        log("inside");
                    }
                    log("outside");
                }
            }
            // The options menu opens at its first entry with the idle count reset.
            if (keyPressed[13]) {
                keyPressed[13] = false;
                menuIndex = 0;
                idleCounter = 0;
                gameState = 52;
            }
        } catch (Exception e) {
        }
    }

}
