import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A Canvas that draws the inventory and building exchange screens, turns key events into flags,
 * and tests movement and attack targets. Most of its state is static.
 */
public final class GameScreen extends Canvas implements Runnable {

    private Soldier currentSoldier;
    private Guard currentEnemy;
    private Guard tempEnemy;
    private Soldier selectedSoldier;
    private UnitData currentItem;
    Player musicPlayer;
    Player alarmSound;
    Player alarmSound2;
    Player alarmSound3;
    private static byte frameDelay = 10;
    private Image portraitSheet;
    private Image bodySprite;
    private Image iconImage;
    private Image soldierSheet;
    private Image backgroundImage;
    private Image ammoIcons;
    private Image arrowButtons;
    private Image bottomHud;
    private static Image panelBackground;
    private static int buildingIndex;
    int counter;
    private static byte selectedIndex;
    private static byte activeSoldierIndex = -1;
    private static Guard[] enemies;
    private Vector buildings;
    private static int soldierCount;
    private static int centerX;
    private static Vector soldiers2;
    private static int gameState = 0;
    /**
     * There is one flag per logical key, at indices 0 to 14 as assigned in keyPressed(int).
     */
    boolean[] keyPressed = new boolean[15];
    private static UnitData[] equipment;
    private static Vector availEquipment;
    private static int scrollOffset;
    private static int cursorRow;
    private static int cursorCol;
    private TileMap map = new TileMap(176, 208);

    private void paintInventory(Graphics graphics) {
        // This is refreshed on every paint, so selectedIndex must stay below soldiers2.size().
        currentSoldier = (Soldier) soldiers2.elementAt(selectedIndex);
        Graphics g = graphics;
        graphics.setColor(0x00C89B77);
        g.fillRect(0, 0, 176, 208);
        // Anchor 20 is TOP | LEFT, so x and y place the top-left corner.
        g.drawImage(backgroundImage, 0, 0, 20);
        g.setColor(0x003D4633);
        g.fillRect(0, 0, 176, 30);
        g.fillRect(0, 178, 176, 30);
        g.setColor(0);
        g.fillRect(0, 20, 176, 3);
        g.fillRect(0, 185, 176, 3);
        g.drawImage(arrowButtons, centerX - arrowButtons.getWidth(), 46, 20);
        g.drawImage(arrowButtons, centerX, 46, 20);
        g.setClip(2, 30, 30, 28);
        // The shift difference is stance * 30 (32-2), the width of one portrait frame. Stance 2
        // draws the sheet at x = -58, so the third frame lands in the clip starting at x 2.
        g.drawImage(portraitSheet, 2 - ((this.selectedSoldier.stance << 5) - (this.selectedSoldier.stance << 1)), 30, 20);
        g.setClip(148, 30, 32, 28);
        g.drawImage(portraitSheet, 148 - ((currentSoldier.stance << 5) - (currentSoldier.stance << 1)), 30, 20);
        // The clip is widened again so the text below is not cut to the portrait box.
        g.setClip(0, 0, 176, 208);
        drawSmallText("5-SELECT", 4, 196, g);
        drawSmallText("#-EXIT", centerX - 22, 196, g);
        g.setColor(0x00FF0000);
        // These eight strips form corner brackets around the chosen slot. They shift 82 pixels
        // between columns and 32 pixels per row, matching slot << 5.
        g.fillRect(115 + cursorCol, 68 + cursorRow, 8, 2);
        g.fillRect(115 + cursorCol, 68 + cursorRow, 2, 8);
        g.fillRect(156 + cursorCol, 68 + cursorRow, 8, 2);
        g.fillRect(162 + cursorCol, 68 + cursorRow, 2, 8);
        g.fillRect(115 + cursorCol, 95 + cursorRow, 8, 2);
        g.fillRect(115 + cursorCol, 88 + cursorRow, 2, 8);
        g.fillRect(156 + cursorCol, 95 + cursorRow, 8, 2);
        g.fillRect(162 + cursorCol, 88 + cursorRow, 2, 8);
        g.drawImage(bottomHud, centerX - bottomHud.getWidth(), 27, 20);
        g.drawImage(bottomHud, centerX, 27, 20);
        drawSmallText(this.selectedSoldier.iconName, 36, 36, g);
        for (int slot = 0; slot < this.selectedSoldier.sounds.length; slot++) {
            switch (this.selectedSoldier.sounds[slot]) {
                case 0:
                    break;
                default: {
                    // Slot values are 1-based item ids; 0 marks an empty slot.
                    int itemIndex = this.selectedSoldier.sounds[slot] - 1;
                    g.setClip(34, (slot << 5) + 68, 45, 24);
                    // The shift sum is itemIndex * 45 (32+8+4+1), the width of one icon. Item id 3
                    // gives index 2, which shifts the sheet left 90 pixels so the third icon falls
                    // inside the 45-pixel clip.
                    g.drawImage(ammoIcons, 34 - ((itemIndex << 5) + (itemIndex << 3) + (itemIndex << 2) + (itemIndex << 0)), (slot << 5) + 68, 20);
                    drawSmallText("1", 16, (slot << 5) + 76, g);
                    break;
                }
            }
        }
        drawSmallText(currentSoldier.iconName, 90, 36, g);
        for (int slot = 0; slot < currentSoldier.sounds.length; slot++) {
            switch (currentSoldier.sounds[slot]) {
                case 0:
                    break;
                default: {
                    int itemIndex = currentSoldier.sounds[slot] - 1;
                    g.setClip(118, (slot - scrollOffset << 5) + 65, 45, 24);
                    g.drawImage(ammoIcons, 118 - ((itemIndex << 5) + (itemIndex << 3) + (itemIndex << 2) + (itemIndex << 0)), (slot << 5) + 68,
                            20);
                    drawSmallText("1", 100, (slot - scrollOffset << 5) + 76, g);
                    break;
                }
            }
        }
        // cursorCol -82 is the left column (selectedSoldier) and 0 is the right column. cursorRow
        // 0, 32 and 64 are slots 0 to 2. Slot values are item id plus one, hence the -1 into
        // equipment.
        switch (cursorCol) {
            case -82:
                switch (cursorRow) {
                    case 0:
                        if (this.selectedSoldier.sounds[0] > 0) {
                            drawSmallText(equipment[this.selectedSoldier.sounds[0] - 1].label, 4, 6, g);
                        }
                        break;
                    case 32:
                        if (this.selectedSoldier.sounds[1] > 0) {
                            drawSmallText(equipment[this.selectedSoldier.sounds[1] - 1].label, 4, 6, g);
                        }
                        break;
                    case 64:
                        if (this.selectedSoldier.sounds[2] > 0) {
                            drawSmallText(equipment[this.selectedSoldier.sounds[2] - 1].label, 4, 6, g);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 0:
                switch (cursorRow) {
                    case 0:
                        if (currentSoldier.sounds[0] > 0) {
                            drawSmallText(equipment[currentSoldier.sounds[0] - 1].label, 4, 6, g);
                        }
                        break;
                    case 32:
                        if (currentSoldier.sounds[1] > 0) {
                            drawSmallText(equipment[currentSoldier.sounds[1] - 1].label, 4, 6, g);
                        }
                        break;
                    case 64:
                        if (currentSoldier.sounds[2] > 0) {
                            drawSmallText(equipment[currentSoldier.sounds[2] - 1].label, 4, 6, g);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Each handler clears its flag at once, so one press moves the cursor one step. A second
        // right from 0 would give 82 and is clamped back to 0.
        if (keyPressed[10]) {
            keyPressed[10] = false;
            cursorCol += 82;
            if (cursorCol >= 82) {
                cursorCol = 0;
            }
        }
        if (keyPressed[11]) {
            keyPressed[11] = false;
            cursorRow += 32;
            // Going down past the last row in the right column scrolls instead. scrollOffset is
            // capped at availEquipment.size() - 3, so 5 items allow 0 to 2.
            if (cursorRow > 64 && cursorCol == 0) {
                cursorRow = 64;
                // Scroll only if there are more than 3 items
                if (availEquipment.size() > 3) {
                    scrollOffset++;
                    if (scrollOffset > availEquipment.size() - 3) {
                        scrollOffset = availEquipment.size() - 3;
                    }
                }
            } else if (cursorRow > 64 && cursorCol <= -82) {
                cursorRow = 64;
            }
            log("::" + cursorCol + "," + (cursorRow >> 5));
            log("ii:" + availEquipment.size() + "|" + (scrollOffset + 2));
        }
        if (keyPressed[9]) {
            keyPressed[9] = false;
            cursorCol -= 82;
            if (cursorCol < -82) {
                cursorCol = -82;
            }
        }
        if (keyPressed[8]) {
            keyPressed[8] = false;
            cursorRow -= 32;
            // Going up past the top of the right column scrolls back; scrollOffset never drops
            // below 0.
            if (cursorRow < 0 && cursorCol == 0) {
                cursorRow = 0;
                // Scroll up, not below zero
                scrollOffset--;
                if (scrollOffset == -1) {
                    scrollOffset = 0;
                }
            } else if (cursorRow <= -32 && cursorCol <= -82) {
                cursorRow = 0;
            }
        }
        if (keyPressed[4] || keyPressed[14]) {
            keyPressed[4] = false;
            keyPressed[14] = false;
            // Swap the chosen item with the first free slot of the selected soldier
            if (cursorCol == 0 && cursorRow == 0) {
                byte free;
                // Finds the first empty slot (value 0). When every slot is full, free reaches the
                // length and steps back to the last slot, so that item is exchanged rather than
                // lost.
                for (free = 0; free < this.selectedSoldier.sounds.length && this.selectedSoldier.sounds[free] != 0; free++) {}
                if (free >= this.selectedSoldier.sounds.length) {
                    free--;
                }
                // The right-column slot is fixed by cursorRow alone, ignoring scrollOffset, so
                // currentSoldier.sounds needs at least three entries.
                byte temp = this.selectedSoldier.sounds[free];
                this.selectedSoldier.sounds[free] = currentSoldier.sounds[0];
                currentSoldier.sounds[0] = temp;
            } else if (cursorCol == 0 && cursorRow == 32) {
                byte free;
                for (free = 0; free < this.selectedSoldier.sounds.length && this.selectedSoldier.sounds[free] != 0; free++) {}
                if (free >= this.selectedSoldier.sounds.length) {
                    free--;
                }
                byte temp = this.selectedSoldier.sounds[free];
                this.selectedSoldier.sounds[free] = currentSoldier.sounds[1];
                currentSoldier.sounds[1] = temp;
            } else if (cursorCol == 0 && cursorRow == 64) {
                byte free;
                for (free = 0; free < this.selectedSoldier.sounds.length && this.selectedSoldier.sounds[free] != 0; free++) {}
                if (free >= this.selectedSoldier.sounds.length) {
                    free--;
                }
                byte temp = this.selectedSoldier.sounds[free];
                this.selectedSoldier.sounds[free] = currentSoldier.sounds[2];
                currentSoldier.sounds[2] = temp;
            }
            // One group at most runs, since the branches above need cursorCol 0 and these need
            // -82.
            if (cursorCol == -82 && cursorRow == 0) {
                moveItemToSquad(0);
            } else if (cursorCol == -82 && cursorRow == 32) {
                moveItemToSquad(1);
            } else if (cursorCol == -82 && cursorRow == 64) {
                moveItemToSquad(2);
            }
            log("Soldier Inventory 1:" + this.selectedSoldier.sounds[0]);
            log("Soldier Inventory 2:" + this.selectedSoldier.sounds[1]);
            log("Soldier Inventory 3:" + this.selectedSoldier.sounds[2]);
        }
        if (keyPressed[12]) {
            keyPressed[12] = false;
            gameState = 24;
        }
    }

    /**
     * Exchanges the given slot with the first empty slot of currentSoldier, or with its last slot
     * when all are full. An empty source slot returns false and changes nothing.
     */
    private boolean moveItemToSquad(int slot) {
        if (selectedSoldier.sounds[slot] == 0) {
            return false;
        }
        int free;
        for (free = 0; free < currentSoldier.sounds.length && currentSoldier.sounds[free] != 0; free++) {
            // Empty loop body
        }
        byte temp = selectedSoldier.sounds[slot];
        if (free >= currentSoldier.sounds.length) {
            free--;
        }
        selectedSoldier.sounds[slot] = currentSoldier.sounds[free];
        currentSoldier.sounds[free] = (byte) temp;
        return true;
    }

    /**
     * Returns the index of the first soldier on (x, y), or -1. Leaves currentSoldier at the match,
     * or at the last soldier checked.
     */
    private int findSquadAt(int x, int y) {
        for (int index = 0; index < soldierCount; index++) {
            currentSoldier = (Soldier) soldiers2.elementAt(index);
            if (currentSoldier.worldX == x && currentSoldier.worldY == y) {
                return index;
            }
        }
        return -1;
    }

    private void paintBuildingScreen(Graphics graphics) {
        Graphics g = graphics;
        try {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            // buildingIndex is 1-based. A value of 0, or one past the list, throws into the catch
            // below, and no keys are handled for that frame.
            Settings building = (Settings) buildings.elementAt(buildingIndex - 1);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.setColor(0x003D4633);
            g.fillRect(0, 0, 176, 30);
            g.fillRect(0, 178, 176, 30);
            g.setColor(0);
            g.fillRect(0, 20, 176, 3);
            g.fillRect(0, 185, 176, 3);
            g.drawImage(arrowButtons, centerX - arrowButtons.getWidth(), 46, 20);
            g.drawImage(arrowButtons, centerX, 46, 20);
            g.setClip(2, 30, 30, 28);
            g.drawImage(portraitSheet, 2 - ((selectedSoldier.stance << 5) - (selectedSoldier.stance << 1)), 30, 20);
            g.setClip(146, 30, 32, 28);
            g.drawImage(portraitSheet, -96, 30, 20);
            g.setClip(0, 0, 176, 208);
            drawSmallText("5-SELECT", 2, 196, g);
            drawSmallText("#-EXIT", centerX - 22, 196, g);
            g.setColor(0x00FF0000);
            g.fillRect(115 + cursorCol, 68 + cursorRow, 8, 2);
            g.fillRect(115 + cursorCol, 68 + cursorRow, 2, 8);
            g.fillRect(156 + cursorCol, 68 + cursorRow, 8, 2);
            g.fillRect(162 + cursorCol, 68 + cursorRow, 2, 8);
            g.fillRect(115 + cursorCol, 95 + cursorRow, 8, 2);
            g.fillRect(115 + cursorCol, 88 + cursorRow, 2, 8);
            g.fillRect(156 + cursorCol, 95 + cursorRow, 8, 2);
            g.fillRect(162 + cursorCol, 88 + cursorRow, 2, 8);
            g.drawImage(bottomHud, centerX - bottomHud.getWidth(), 27, 20);
            g.drawImage(bottomHud, centerX, 27, 20);
            drawSmallText(selectedSoldier.iconName, 36, 36, g);
            for (int slot = 0; slot < selectedSoldier.sounds.length; slot++) {
                switch (selectedSoldier.sounds[slot]) {
                    case 0:
                        break;
                    default: {
                        g.setClip(34, (slot << 5) + 68, 45, 24);
                        g.drawImage(ammoIcons, 34 - (selectedSoldier.sounds[slot] - 1) * 45, (slot << 5) + 68, 20);
                        drawSmallText("1", 16, (slot << 5) + 76, g);
                        break;
                    }
                }
            }
            drawSmallText("BUILDING " + building.col, 90, 36, g);
            for (int slot = 0; slot < building.values.length; slot++) {
                switch (building.values[slot]) {
                    case 0:
                        break;
                    default: {
                        drawSmallText("1", 100, (slot - scrollOffset << 5) + 76, g);
                        g.setClip(118, (slot - scrollOffset << 5) + 65, 45, 24);
                        g.drawImage(ammoIcons, 118 - (building.values[slot] - 1) * 45, (slot << 5) + 68, 20);
                        break;
                    }
                }
            }
            switch (cursorCol) {
                case -82:
                    switch (cursorRow) {
                        case 0:
                            if (selectedSoldier.sounds[0] > 0) {
                                drawSmallText(equipment[selectedSoldier.sounds[0] - 1].label, 4, 6, g);
                            }
                            break;
                        case 32:
                            if (selectedSoldier.sounds[1] > 0) {
                                drawSmallText(equipment[selectedSoldier.sounds[1] - 1].label, 4, 6, g);
                            }
                            break;
                        case 64:
                            if (selectedSoldier.sounds[2] > 0) {
                                drawSmallText(equipment[selectedSoldier.sounds[2] - 1].label, 4, 6, g);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 0:
                    switch (cursorRow) {
                        case 0:
                            if (building.values[0] > 0) {
                                drawSmallText(equipment[building.values[0] - 1].label, 4, 6, g);
                            }
                            break;
                        case 32:
                            if (building.values[1] > 0) {
                                drawSmallText(equipment[building.values[1] - 1].label, 4, 6, g);
                            }
                            break;
                        case 64:
                            if (building.values[2] > 0) {
                                drawSmallText(equipment[building.values[2] - 1].label, 4, 6, g);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            if (keyPressed[10]) {
                keyPressed[10] = false;
                cursorCol += 82;
                if (cursorCol >= 82) {
                    cursorCol = 0;
                }
            }
            if (keyPressed[11]) {
                keyPressed[11] = false;
                cursorRow += 32;
                // This screen does not scroll: the cursor stops on row 64 and scrollOffset keeps
                // its value.
                if (cursorRow > 64) {
                    cursorRow = 64;
                }
                log("::" + cursorCol + "," + (cursorRow >> 5));
                log("ii:" + availEquipment.size() + "|" + (scrollOffset + 2));
            }
            if (keyPressed[9]) {
                keyPressed[9] = false;
                cursorCol -= 82;
                if (cursorCol < -82) {
                    cursorCol = -82;
                }
            }
            if (keyPressed[8]) {
                keyPressed[8] = false;
                cursorRow -= 32;
                if (cursorRow <= -32) {
                    cursorRow = 0;
                }
            }
            if (keyPressed[4] || keyPressed[14]) {
                keyPressed[4] = false;
                keyPressed[14] = false;
                // Swap the chosen building item with the first free slot of the selected soldier
                if (cursorCol == 0 && cursorRow == 0) {
                    int free;
                    for (free = 0; free < selectedSoldier.sounds.length && selectedSoldier.sounds[free] != 0; free++) {}
                    if (free >= selectedSoldier.sounds.length) {
                        free--;
                    }
                    byte temp = selectedSoldier.sounds[free];
                    selectedSoldier.sounds[free] = building.values[0];
                    building.values[0] = (byte) temp;
                } else if (cursorCol == 0 && cursorRow == 32) {
                    log("2");
                    int free;
                    for (free = 0; free < selectedSoldier.sounds.length && selectedSoldier.sounds[free] != 0; free++) {}
                    if (free >= selectedSoldier.sounds.length) {
                        free--;
                    }
                    byte temp = selectedSoldier.sounds[free];
                    selectedSoldier.sounds[free] = building.values[1];
                    building.values[1] = (byte) temp;
                } else if (cursorCol == 0 && cursorRow == 64) {
                    log("3");
                    int free;
                    for (free = 0; free < selectedSoldier.sounds.length && selectedSoldier.sounds[free] != 0; free++) {}
                    if (free >= selectedSoldier.sounds.length) {
                        free--;
                    }
                    byte temp = selectedSoldier.sounds[free];
                    selectedSoldier.sounds[free] = building.values[2];
                    building.values[2] = (byte) temp;
                }
                if (cursorCol == -82 && cursorRow == 0) {
                    moveItemToBuilding(0);
                } else if (cursorCol == -82 && cursorRow == 32) {
                    moveItemToBuilding(1);
                } else if (cursorCol == -82 && cursorRow == 64) {
                    moveItemToBuilding(2);
                }
                log("Soldier Inventory 1:" + selectedSoldier.sounds[0]);
                log("Soldier Inventory 2:" + selectedSoldier.sounds[1]);
                log("Soldier Inventory 3:" + selectedSoldier.sounds[2]);
            }
            if (keyPressed[12]) {
                keyPressed[12] = false;
                gameState = 24;
            }
        } catch (Exception ex) {
            // Any failure while painting ends here as text instead of leaving paint.
            g.drawString("E:" + ex, -30, 20, 20);
        }
    }

    /**
     * The same exchange as moveItemToSquad, with the current building's values as the target.
     */
    private boolean moveItemToBuilding(int slot) {
        Settings building = (Settings) buildings.elementAt(buildingIndex - 1);
        if (selectedSoldier.sounds[slot] == 0) {
            return false;
        }
        int free;
        for (free = 0; free < building.values.length && building.values[free] != 0; free++) {
            // Empty loop body
        }
        byte temp = selectedSoldier.sounds[slot];
        if (free >= building.values.length) {
            free--;
        }
        selectedSoldier.sounds[slot] = building.values[free];
        building.values[free] = (byte) temp;
        return true;
    }

    /**
     * Every soldier gets healthBarWidth 30 and every enemy range 20; enemies must hold no null
     * entries.
     */
    private static void resetUnits() {
        for (int index = 0; index < soldierCount; index++) {
            Soldier soldier;
            (soldier = (Soldier) soldiers2.elementAt(index)).actionPoints = 30;
        }
        for (int index = 0; index < enemies.length; index++) {
            enemies[index].range = 20;
        }
    }

    /**
     * Takes the first soldier in list order that has health left and a clear line between the given
     * points. Returns 1 if that soldier is within currentEnemy.fireRate tiles of currentEnemy and
     * 0 if farther. Returns -1 if no soldier qualifies. Needs currentEnemy set, and overwrites
     * currentSoldier.
     */
    private int checkAttackTarget(int startX, int startY, int endX, int endY) {
        for (byte soldierIdx = 0; soldierIdx < soldierCount; soldierIdx++) {
            currentSoldier = (Soldier) soldiers2.elementAt(soldierIdx);
            int dist = tileDistance(currentEnemy.worldX, currentEnemy.worldY, currentSoldier.worldX, currentSoldier.worldY);
            if (isLineClear(startX, startY, currentSoldier.worldX, currentSoldier.worldY, endX, endY) && currentSoldier.health > 0) {
                // A soldier standing on tile values 8 to 15 in phase 3 returns -1 at once. The
                // search then ends, even if a later soldier would qualify.
                if (map.tiles[currentSoldier.worldY][currentSoldier.worldX] >= 8 && map.tiles[currentSoldier.worldY][currentSoldier.worldX] <= 15 && currentSoldier.phase == 3) {
                    return -1;
                }
                // This is set before the range check, so it names the soldier for both 1 and 0. On
                // -1 it keeps its earlier value.
                activeSoldierIndex = soldierIdx;
                if (dist <= currentEnemy.fireRate) {
                    return 1;
                }
                return 0;
            }
        }
        return -1;
    }

    // Counts tile steps along the dominant axis between two points
    private static int tileDistance(int x1, int y1, int x2, int y2) {
        int dy = y2 - y1;
        int dx = x2 - x1;
        int steps = 0;
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int cmp;
        // Comparing doubled values is the same as dx > dy, so the result is the larger of |dx| and
        // |dy|. From (0,0) to (3,5) it returns 5. On a tie it counts along y with the same result.
        if ((cmp = dx << 1) > dy << 1) {
            for (; x1 != x2; x1 += stepX) {
                steps++;
            }
        } else {
            for (; y1 != y2; y1 += stepY) {
                steps++;
            }
        }
        return steps;
    }

    public final void keyPressed(int key) {
        // Numeric keys
        if (key == 49) { // '1'
            this.keyPressed[0] = true;
        }
        if (key == -6) { // Left soft key
            this.keyPressed[1] = true;
        }
        if (key == 51) { // '3'
            this.keyPressed[2] = true;
        }
        if (key == -7) { // Right soft key
            this.keyPressed[3] = true;
        }
        if (key == 53) { // '5'
            this.keyPressed[4] = true;
        }
        if (key == 54) { // '6'
            this.keyPressed[6] = true;
        }
        // The game actions map to flags: UP 1 to 8, LEFT 2 to 9, RIGHT 5 to 10, DOWN 6 to 11 and
        // FIRE 8 to 14.
        int gameAction = getGameAction(key);
        switch (gameAction) {
            case 5:
                this.keyPressed[10] = true;
                break;
            case 1:
                this.keyPressed[8] = true;
                break;
            case 8:
                this.keyPressed[14] = true;
                break;
            case 2:
                this.keyPressed[9] = true;
                break;
            case 6:
                this.keyPressed[11] = true;
                break;
            default:
                break;
        }
        // Raw codes set the same flags, so '2', '4', '6' and '8' also steer; '6' sets both flag 6
        // and flag 10.
        if (key == -1 || key == 50) {
            this.keyPressed[8] = true;
        }
        if (key == -3 || key == 52) {
            this.keyPressed[9] = true;
        }
        if (key == -4 || key == 54) {
            this.keyPressed[10] = true;
        }
        if (key == -2 || key == 56) {
            this.keyPressed[11] = true;
        }
        if (key == 35) {
            this.keyPressed[12] = true;
        }
        if (key == 42 || key == 42) {
            this.keyPressed[13] = true;
        }
        if (key == -5) { // Center/Select key
            this.keyPressed[14] = true;
        }
    }

    /**
     * Flags 2 and 6 are not cleared on release, so the code that reads them must clear them.
     */
    protected final void keyReleased(int key) {
        if (key == 49) {
            keyPressed[0] = false;
        }
        if (key == 50) {
            keyPressed[8] = false;
        }
        if (key == 35) {
            keyPressed[12] = false;
        }
        if (key == 42 || key == 42) {
            keyPressed[13] = false;
        }
        if (key == 53) {
            keyPressed[4] = false;
        }
        if (key == -5) {
            keyPressed[14] = false;
        }
        if (key == -6) {
            keyPressed[1] = false;
        }
        if (key == -7) {
            keyPressed[3] = false;
        }
        int gameAction = getGameAction(key);
        if (key == -1 || gameAction == 1) {
            switch (gameState) {
                // In state 24 the release goes through the enable methods, which may leave the
                // flag set.
                case 24:
                    enableUpKey();
                    break;
                // In state 32, releasing up also clears flag 1, and releasing down also clears
                // flag 7.
                case 32:
                    keyPressed[1] = false;
                    keyPressed[8] = false;
                    break;
                default:
                    keyPressed[8] = false;
                    break;
            }
        }
        if (key == -3 || gameAction == 2) {
            switch (gameState) {
                case 24:
                    enableLeftKey();
                    break;
                default:
                    keyPressed[9] = false;
                    break;
            }
        }
        if (key == -2 || gameAction == 6) {
            switch (gameState) {
                case 24:
                    enableDownKey();
                    break;
                case 32:
                    keyPressed[7] = false;
                    keyPressed[11] = false;
                    break;
                default:
                    keyPressed[11] = false;
                    break;
            }
        }
        if (key == -4 || gameAction == 5) {
            switch (gameState) {
                case 24:
                    enableRightKey();
                    break;
                default:
                    keyPressed[10] = false;
                    break;
            }
        }
    }

    /**
     * In state 24 a released direction stays set while stepCounter is 1 to 4, so a step already
     * begun keeps going.
     */
    private void enableUpKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[8] = true;
        } else {
            keyPressed[8] = false;
        }
    }

    private void enableRightKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[10] = true;
        } else {
            keyPressed[10] = false;
        }
    }

    private void enableDownKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[11] = true;
        } else {
            keyPressed[11] = false;
        }
    }

    private void enableLeftKey() {
        if (selectedSoldier.stepCount <= 4 && selectedSoldier.stepCount > 0) {
            keyPressed[9] = true;
        } else {
            keyPressed[9] = false;
        }
    }

    /**
     * Direction 1 is +x, 2 is +y, 3 is -x and 4 is -y; any other value tests the start tile
     * itself. A move is blocked by a soldier with health above 0, an enemy with startY2 above 0, or
     * a tile of 36 or more. Overwrites currentSoldier and tempEnemy.
     */
    private final boolean canMoveTo(int dir, int x, int y) {
        int nx = x;
        int ny = y;
        switch (dir) {
            case 1:
                nx++;
                break;
            case 2:
                ny++;
                break;
            case 3:
                nx--;
                break;
            case 4:
                ny--;
                break;
            default:
                break;
        }
        for (int index = 0; index < soldierCount; index++) {
            currentSoldier = (Soldier) soldiers2.elementAt(index);
            if (nx == currentSoldier.worldX && ny == currentSoldier.worldY && currentSoldier.health > 0) {
                return false;
            }
        }
        for (int index = 0; index < enemies.length; index++) {
            tempEnemy = enemies[index];
            if (nx == tempEnemy.worldX && ny == tempEnemy.worldY && tempEnemy.startY2 > 0) {
                return false;
            }
        }
        // Rows are indexed by y first. Nothing checks bounds, so the target tile must lie inside
        // map.tiles.
        if (map.tiles[ny][nx] >= 36) {
            return false;
        }
        return true;
    }
}
