import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each draw method paints a full 176x208 frame and moves the sequence on by setting sequence2,
 * mode and the frame counters. World tiles are 32 pixels, so tile offsets are shifted left by 5.
 */
public final class GameScreen extends Canvas implements Runnable {
   private Game game;
   private Soldier currentUnit;
   private Guard currentEnemy;
   private Soldier selectedUnit;
   Player musicPlayer;
   Player alarmSound;
   Player alarmSound2;
   Player alarm3Sound;
   Player pBoom;
   private byte menuState = (byte)0;
   private static byte inputTimer = (byte)10;
   private Image iconCoinsImage;
   private Image mapBlocksImage;
   private Image soldierSheetImage;
   private Image unitImage;
   private Image unitStillImage;
   private Image selectedUnitImage;
   private Image enemyImage;
   private Image commandSelectImage;
   private Image iconBarsImage;
   private Image explosionImage;
   private Image enemyMarkerImage;
   private static int drawMode;
   private static int targetIndex;
   private static int targetScreenX;
   private static int targetScreenY;
   private static int cursorX2 = 9;
   private static int cursorY2 = 9;
   int counter;
   private static int selectionGridX;
   private static int selectionGridY;
   private static long timer1;
   private static long timer2;
   private static int frameTicks;
   private static byte frameCounter;
   private static byte frameCounter2;
   private static Guard[] enemySpawnPoints;
   private static int enemySighted;
   private static boolean soundEnabled = true;
   private Vector buildings;
   private static int unitCount;
   private static int centerX;
   private static int centerY;
   private static int missionNumber = 1;
   private static int matrixWidth;
   private static int matrixHeight;
   private static Vector squad;
   private static int sequence2 = 0;
   boolean[] keyPressed = new boolean[15];
   private static int cameraX2;
   private static int cameraY2;
   private static int focusLayer;
   private static int focusRotation;
   private static int cameraX;
   private static int cameraY;
   private Image strikeImage;
   private static byte aimLineMode;
   private static int shotDelay;
   private static String floatingText;
   private static int airstrikeTextX = 8;
   private static int airstrikeTextMoveDelay = 100;
   private static int[] attackStart = {8, 4};
   public static byte strikeTicks = 0;
   private TileMap map = new TileMap(176, 208);

   private void drawAttackMap(Graphics graphics) {
      graphics.setColor(13146999);
      graphics.fillRect(0, 0, 176, 208);
      this.map.render(graphics);
      // The random offset from randomInRange(0, 4) shakes the camera during the barrage.
      cameraX = (cameraX2 << 5) + 8 + randomInRange(0, 4);
      cameraY = (cameraY2 << 5) + 8 + randomInRange(0, 4);
      this.scrollMapToCamera();
      this.drawAllSoldiers(graphics);

      for(int i = 0; i < enemies.length; ++i) {
         this.selectedSoldier.blocked[i] = false;
         this.currentEnemy = enemies[i];
         if (isLineClear(this.selectedSoldier.worldX, this.selectedSoldier.worldY, this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.rotation, this.selectedSoldier.aimX[1])) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            // The subtraction binds before the shift. An enemy two tiles right of the camera lands
            // at 96 + 64 = 160.
            targetScreenX = 96 + (this.currentEnemy.worldX - cameraX2 << 5);
            targetScreenY = 80 + (this.currentEnemy.worldY - cameraY2 << 5);
            switch(this.currentEnemy.stepSize) {
            case 8:
               this.currentEnemy.drawAt(graphics, this.enemySheet, targetX, targetY, actorFrame, actorDirection, 4, this.overlayImage);
               break;
            default:
               this.currentEnemy.drawAt(graphics, this.enemySheet, targetX, targetY, actorFrame, actorDirection, animFrame, this.overlayImage);
            }

            // Flags are cleared by array position but set by the enemy's id.
            this.selectedSoldier.blocked[this.currentEnemy.startX] = true;
            targetVisible = 1;
         }
      }

      if (currentTime() - lastFrameTime > 400L) {
         lastFrameTime = currentTime();
         ++animFrame2;
      }

      // explosions flash at random cells of a 5x5 grid
      for(int col = 0; col < 5; ++col) {
         for(int row = 0; row < 5; ++row) {
            int roll = randomInRange(0, 2);
            switch(roll) {
            case 1:
               graphics.setClip(16 + (col << 5), row << 5, 32, 32);
               // explosionImage is a strip of 32-pixel frames. The clip shows one cell and the x
               // shift picks frame frameCounter2.
               graphics.drawImage(this.explosionImage, 16 + (col << 5) - (animFrame2 << 5), row << 5, 20);
            }
         }
      }

      // frameCounter2 steps every 400 ms, so the barrage ends after about 1.6 s. It is then left
      // at 2 for the next step.
      if (animFrame2 >= 4) {
         if (soundEnabled) {
            try {
               this.grenadeSound.stop();
            } catch (Exception e) {
               log("Error stopping mission briefing sound for player pGrenade:" + e);
            }
         }

         animFrame2 = 2;
         lastFrameTime = currentTime();
         phase2 = (byte)1;
         gameState = 46;
      }

   }

   private void drawGridSelect(Graphics graphics) {
      // matrixWidth must be above zero. A width of 20 gives 8-pixel cells and a 160-pixel map.
      int gridSize = 160 / mapWidth;
      graphics.setColor(189, 137, 13);
      graphics.fillRect(0, 0, 176, 208);
      int gridOffsetX = centerX - (mapWidth * gridSize >> 1);
      int gridOffsetY = centerY - (mapHeight * gridSize >> 1) - 0;
      drawSmallText("ARTILLERY STRIKE AGAINST TROOPS", centerX - 80, 3, graphics);
      drawSmallText("*-CLOSE    5-FIRE     1 PER MISSION", 2, 200, graphics);

      for(int row = 0; row < mapHeight; ++row) {
         for(int col = 0; col < mapWidth; ++col) {
            if (this.map.tiles[row][col] >= 36) {
               graphics.setColor(16777215);
            } else if (this.map.tiles[row][col] == 0) {
               graphics.setColor(16776960);
            } else {
               graphics.setColor(0);
            }

            graphics.fillRect(col * gridSize + gridOffsetX, row * gridSize + gridOffsetY, gridSize, gridSize);
         }
      }

      for(int i = 0; i < this.buildings.size(); ++i) {
         Settings building;
         if ((building = (Settings)this.buildings.elementAt(i)).enabled) {
            graphics.setColor(16711680);
         } else {
            graphics.setColor(16711830);
         }

         int endX = building.row + building.height;
         int endY = building.width + building.depth;

         for(int x = building.row; x < endX; ++x) {
            for(int y = building.width; y < endY; ++y) {
               graphics.fillRect(x * gridSize + gridOffsetX, y * gridSize + gridOffsetY, gridSize, gridSize);
            }
         }
      }

      graphics.setColor(453632);
      // Sectors are 5x5 tiles, rounded up. A width of 22 gives 4 full sectors and 1 partial one,
      // so 5 columns.
      int gridColumns = mapWidth / 5;
      if (mapWidth % 5 != 0) {
         ++gridColumns;
      }

      int gridRows = mapHeight / 5;
      if (mapHeight % 5 != 0) {
         ++gridRows;
      }

      for(int row = 0; row < gridRows; ++row) {
         for(int col = 0; col < gridColumns; ++col) {
            graphics.drawRect(col * gridSize * 5 + gridOffsetX, row * gridSize * 5 + gridOffsetY, gridSize * 5, gridSize * 5);
         }
      }

      graphics.setColor(16711680);
      graphics.drawRect(cursorX2 * gridSize * 5 + gridOffsetX, cursorY2 * gridSize * 5 + gridOffsetY, gridSize * 5, gridSize * 5);
      int lineY = cursorY2 * gridSize * 5 + gridOffsetY;
      graphics.drawLine(14, lineY + (gridSize * 5 >> 1), 162, lineY + (gridSize * 5 >> 1));
      int lineX = cursorX2 * gridSize * 5 + gridOffsetX;
      graphics.drawLine(lineX + (gridSize * 5 >> 1), 14, lineX + (gridSize * 5 >> 1), 194);
      graphics.setColor(255);

      for(int i = 0; i < soldierCount; ++i) {
         Soldier unit = (Soldier)soldiers2.elementAt(i);
         graphics.fillArc(unit.worldX * gridSize + gridOffsetX + 1, unit.worldY * gridSize + gridOffsetY + 1, gridSize - 2, gridSize - 2, 0, 360);
      }

      if (this.keyPressed[13]) {
         this.keyPressed[13] = false;
         gameState = 24;
      }

      if (this.keyPressed[8]) {
         this.keyPressed[8] = false;
         // Bounds are checked only when the cursor moves. The starting value of 9 is not checked
         // against gridColumns or gridRows.
         if (cursorY2 > 0) {
            --cursorY2;
         }
      }

      if (this.keyPressed[9]) {
         this.keyPressed[9] = false;
         if (cursorX2 > 0) {
            --cursorX2;
         }
      }

      if (this.keyPressed[10]) {
         this.keyPressed[10] = false;
         if (cursorX2 < gridColumns - 1) {
            ++cursorX2;
         }
      }

      if (this.keyPressed[11]) {
         this.keyPressed[11] = false;
         if (cursorY2 < gridRows - 1) {
            ++cursorY2;
         }
      }

      if (this.keyPressed[4] || this.keyPressed[14]) {
         this.keyPressed[4] = false;
         this.keyPressed[14] = false;
         log("TOTAL SQUARES:" + gridColumns * gridRows);
         log("GRID SELECTED:" + cursorX2 + "," + cursorY2);
         // The aim point is tile (3, 2) inside the chosen sector. Sector (2, 1) gives tile (13,
         // 7).
         targetX = cursorX2 * 5 + 3;
         targetY = cursorY2 * 5 + 2;
         cameraX2 = targetX;
         cameraY2 = targetY;
         lastFrameTime = currentTime();
         animFrame2 = 0;
         // Setting this flag together with sequence2 45 starts the barrage drawn by drawAttackMap.
         this.selectedSoldier.dying = true;
         if (soundEnabled) {
            startSound(this.grenadeSound);
         }

         gameState = 45;
      }

   }

   private void drawUnitsAt(int viewX, int viewY, int viewRotation, Graphics graphics) {
      switch(attackTimer) {
      case 0:
         targetVisible = 0;

         for(int i = 0; i < enemies.length; ++i) {
            this.selectedSoldier.blocked[i] = false;
            // The last argument of the line-of-sight test is aimX[1] of the selected unit,
            // whichever viewpoint is passed in.
            if (isLineClear(viewX, viewY, enemies[i].worldX, enemies[i].worldY, viewRotation, this.selectedSoldier.aimX[1])) {
               graphics.setColor(16711680);
               graphics.setClip(0, 0, 176, 208);
               targetScreenX = 96 + (enemies[i].worldX - viewX << 5);
               targetScreenY = 80 + (enemies[i].worldY - viewY << 5);
               switch(missionNumber) {
               case 2:
                  switch(enemies[i].startY2) {
                  case 12:
                     if (enemies[i].startY2 <= 0) {
                        drawSmallText("DEAD DUCK", centerX - 16, 54, graphics);
                        break;
                     }

                     drawSmallText("SIGHTED TARGET", centerX - 16, 54, graphics);
                  }
               }

               // State 8 is the state drawHitResult sets together with health 0. It draws with
               // fixed frame 4, gets no aim line and does not set enemySighted.
               switch(enemies[i].stepSize) {
               case 8:
                  enemies[i].drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, 4, this.overlayImage);
                  break;
               default:
                  targetVisible = 1;
                  graphics.setStrokeStyle(1);
                  graphics.drawLine(centerX + 8, centerY - 8, targetScreenX, targetScreenY + 16);
                  enemies[i].drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, animFrame, this.overlayImage);
               }

               this.selectedSoldier.blocked[enemies[i].startX] = true;
            }
         }
         break;
      case 1:
         graphics.setColor(16711680);
         graphics.setClip(0, 0, 176, 208);
         // In this mode the aim line runs from screen centre to the selected unit, not to the
         // enemy.
         targetScreenX = 96 + (this.selectedSoldier.worldX - viewX << 5);
         targetScreenY = 80 + (this.selectedSoldier.worldY - viewY << 5);
         switch(aimLineMode) {
         case 0:
            graphics.setStrokeStyle(1);
            graphics.drawLine(centerX + 8, centerY - 8, targetScreenX, targetScreenY + 16);
         }

         switch(this.currentEnemy.stepSize) {
         case 6:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, animFrame2, this.overlayImage);
            break;
         case 7:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, animFrame2, this.overlayImage);
            break;
         case 8:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, 4, this.overlayImage);
            break;
         default:
            this.currentEnemy.drawAt(graphics, this.enemySheet, viewX, viewY, actorFrame, viewRotation, animFrame, this.overlayImage);
         }

         // Animation advances only every 51 calls, not by time. frameCounter alternates 0 and 1,
         // but frameCounter2 keeps growing and is what drawHitResult waits on.
         ++frameTicks;
         if (frameTicks > 50) {
            ++animFrame;
            frameTicks = 0;
            ++animFrame2;
            animFrame %= 2;
         }
      }

   }

   private void playWeaponSound(int weaponType) {
      // Types are shifted by one, so weaponType 3 to 5 uses alarmSound2 and 0 to 2 uses
      // alarmSound. Anything else plays nothing and leaves shotDelay as it was.
      int soundType = weaponType + 1;
      log("Sound type:" + soundType + "," + weaponType);
      if (soundType >= 4 && soundType <= 6) {
         if (soundEnabled) {
            startSound(this.alarmSound2);
         }

         shotDelay = 800;
      } else if (soundType >= 1 && soundType <= 3) {
         if (soundEnabled) {
            startSound(this.alarmSound);
         }

         shotDelay = 900;
      }
   }

   private void drawHitResult(Graphics graphics) {
      try {
         graphics.setColor(13146999);
         graphics.fillRect(0, 0, 176, 208);
         this.map.render(graphics);
         graphics.setClip(0, 0, 176, 208);
         // The camera is not shaken here. The hit view keeps the current drawMode, and the
         // branches below reset it to 0.
         cameraX = (cameraX2 << 5) + 8;
         cameraY = (cameraY2 << 5) + 8;
         this.drawAllSoldiers(graphics);
         this.drawUnitsAt(cameraX2, cameraY2, actorDirection, graphics);
         int offsetX = this.currentEnemy.worldX - cameraX2 << 5;
         int offsetY = this.currentEnemy.worldY - cameraY2 << 5;
         int textX = 80 + offsetX;
         int textY = 64 + offsetY;
         // the text floats upwards as time passes
         long rise = (currentTime() - lastFrameTime) / 200L;
         drawSmallText(bannerText, textX, textY - (int)rise, graphics);
         if (currentTime() - lastFrameTime > 500L) {
            lastFrameTime = currentTime();
            ++animFrame2;
         }

         // Each step of frameCounter2 is 500 ms. State 6 returns to 1 after 4 steps, state 1 ends
         // after 2, and state 7 ends after 5 steps with the enemy set to state 8.
         if (this.currentEnemy.stepSize == 6) {
            if (animFrame2 >= 4) {
               attackTimer = 0;
               gameState = 24;
               animFrame2 = 0;
               this.currentEnemy.stepSize = 1;
            }
         } else if (this.currentEnemy.stepSize == 1) {
            if (animFrame2 >= 2) {
               attackTimer = 0;
               gameState = 24;
               animFrame2 = 0;
            }
         } else if (this.currentEnemy.stepSize == 7 && animFrame2 >= 5) {
            attackTimer = 0;
            gameState = 24;
            animFrame2 = 0;
            this.currentEnemy.startY2 = 0;
            this.currentEnemy.stepSize = 8;
            // Only the state 7 ending kills the enemy and awards the 2 XP.
            this.selectedSoldier.experience += 2;
            log(this.selectedSoldier.iconName + " XP is now " + this.selectedSoldier.experience);
         }

         this.scrollMapToCamera();
      } catch (Exception e) {
         // a failed frame is skipped
      }
   }

   private void drawIntroEnemyAction(Graphics graphics) {
      try {
         graphics.setColor(13146999);
         graphics.fillRect(0, 0, 176, 208);
         this.map.render(graphics);
         graphics.setClip(0, 0, 176, 208);
         this.drawSoldierOverlays(graphics);
         targetVisible = 0;

         for(int i = 0; i < enemies.length; ++i) {
            this.selectedSoldier.blocked[i] = false;
            this.currentEnemy = enemies[i];
            if (isLineClear(cameraX2, cameraY2, this.currentEnemy.worldX, this.currentEnemy.worldY, actorDirection, this.selectedSoldier.aimX[1])) {
               graphics.setColor(16711680);
               graphics.setClip(0, 0, 176, 208);
               targetScreenX = 96 + (this.currentEnemy.worldX - cameraX2 << 5);
               targetScreenY = 80 + (this.currentEnemy.worldY - cameraY2 << 5);
               switch(this.currentEnemy.stepSize) {
               case 8:
                  this.currentEnemy.drawAt(graphics, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, this.overlayImage);
                  break;
               default:
                  this.currentEnemy.drawAt(graphics, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, this.overlayImage);
               }

               this.selectedSoldier.blocked[this.currentEnemy.startX] = true;
               targetVisible = 1;
            }
         }

         // shotDelay comes from playWeaponSound: 800 ms for weapon types 3 to 5 and 900 ms for 0
         // to 2. Other types keep the previous value.
         if (currentTime() - lastFrameTime > shotDelay) {
            lastFrameTime = currentTime();
            ++animFrame;
         }

         // Phase 1 waits two steps and phase 3 four. Phase 3 with an 800 ms delay waits about 3.2
         // s before the camera jumps to the target.
         if (this.selectedSoldier.phase == 1 && animFrame >= 2) {
            // The sight loop above leaves currentEnemy on the last enemy, so the target has to be
            // fetched again.
            this.currentEnemy = enemies[enemyListIndex];

            // An out-of-range targetIndex throws here. The catch leaves sequence2 unchanged, so
            // the wait is tried again on the next frame.
            try {
               if (this.currentEnemy.stepSize == 1) {
                  animFrame2 = 0;
               } else {
                  animFrame2 = 2;
               }

               animFrame = 0;
               cameraX2 = this.currentEnemy.worldX;
               cameraY2 = this.currentEnemy.worldY;
               actorFrame = this.currentEnemy.speed;
               actorDirection = this.currentEnemy.facing;
               lastFrameTime = currentTime();
               animFrame2 = 0;
               gameState = 42;
            } catch (Exception e) {
            }
         } else if (this.selectedSoldier.phase == 3 && animFrame >= 4) {
            try {
               this.currentEnemy = enemies[enemyListIndex];
               if (this.currentEnemy.stepSize == 1) {
                  animFrame2 = 0;
               } else {
                  animFrame2 = 2;
               }

               animFrame = 0;
               cameraX2 = this.currentEnemy.worldX;
               cameraY2 = this.currentEnemy.worldY;
               actorFrame = this.currentEnemy.speed;
               actorDirection = this.currentEnemy.facing;
               lastFrameTime = currentTime();
               animFrame2 = 0;
               gameState = 42;
            } catch (Exception e) {
            }
         }

         this.selectedSoldier.drawWithHealthBar(graphics, this.cursorImage, animFrame);
         this.scrollMapToCamera();
      } catch (Exception e) {
      }
   }

   private int sightChange(int weaponIndex, boolean hurried) {
      // Range is measured to enemySpawnPoints[targetIndex], while the state factor below reads
      // currentEnemy. Both are read as they stand when this is called.
      int range = tileDistance(enemies[enemyListIndex].worldX, enemies[enemyListIndex].worldY, this.selectedSoldier.worldX, this.selectedSoldier.worldY) - equipment[weaponIndex].slots;
      log("initial range:" + range);
      int stateFactor;
      if (this.currentEnemy.stepSize == 1) {
         stateFactor = 100;
      } else {
         stateFactor = 50;
      }

      int aimFactor;
      if (hurried) {
         aimFactor = 50;
      } else {
         aimFactor = 100;
      }

      // The +2 puts only a tile distance smaller than the weapon's rangeModifier under 2, and that
      // branch gives range*5, which can be zero or negative.
      range += 2;
      log("Range:" + range);
      long baseChance;
      if (range < 2) {
         baseChance = range * 5;
      } else {
         // Example: accuracy 70 at state 1, not hurried, gives 70*100*100/10000 = 70. Any other
         // state and hurried gives 70*50*50/10000 = 17.
         baseChance = equipment[weaponIndex].maxValue * stateFactor * aimFactor / 10000;
      }

      long toHit = baseChance - (this.selectedSoldier.recoil[1] >> 1);
      int roll = randomInRange(0, 100);
      // Any value of 5 or less, including negatives from the short-range branch, is raised to 15.
      if (toHit <= 5L) {
         toHit = 15L;
      }

      log(this.selectedSoldier.iconName + " shooting enemy " + this.currentEnemy.startX + " with a " + equipment[weaponIndex].label + " with toHit " + toHit + " and shoots " + roll);
      // returns the damage dealt, or 0 on a miss
      return roll >= toHit ? randomInRange(equipment[weaponIndex].rank, equipment[weaponIndex].tier) : 0;
   }

   private void drawTargetLabel(Graphics graphics) {
      switch(missionNumber) {
      case 2:
         switch(this.currentEnemy.startX) {
         case 4:
            if (this.currentEnemy.startY2 > 0) {
               drawSmallText("COLONEL", centerX - 16, 54, graphics);
               return;
            }

            drawSmallText("DEAD DUCK", centerX - 16, 54, graphics);
         }
      }
   }

   private void drawIncomingStrike(Graphics graphics) {
      graphics.setColor(13146999);
      graphics.fillRect(0, 0, 176, 208);
      this.map.render(graphics);
      graphics.setClip(0, 0, 176, 208);
      cameraX2 = cameraStart[0];
      cameraY2 = cameraStart[1];
      cameraX = (cameraX2 << 5) + 8;
      cameraY = (cameraY2 << 5) + 8;

      for(int i = 0; i < soldierCount; ++i) {
         this.currentUnit = (Soldier)soldiers2.elementAt(i);
         // Only phases 1, 3 and 8 are drawn. Soldiers in any other phase do not appear in this
         // view.
         switch(this.currentUnit.phase) {
         case 1:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
            break;
         case 3:
            this.currentUnit.drawAt(graphics, this.actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
            break;
         case 8:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
         }
      }

      for(int i = 0; i < enemies.length; ++i) {
         this.selectedSoldier.blocked[i] = false;
         this.currentEnemy = enemies[i];
         if (isLineClear(this.selectedSoldier.worldX, this.selectedSoldier.worldY, this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.rotation, this.selectedSoldier.aimX[1])) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            targetScreenX = 96 + (this.currentEnemy.worldX - cameraX2 << 5);
            targetScreenY = 80 + (this.currentEnemy.worldY - cameraY2 << 5);
            switch(this.currentEnemy.stepSize) {
            case 8:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, this.overlayImage);
               break;
            default:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, this.overlayImage);
            }

            this.selectedSoldier.blocked[this.currentEnemy.startX] = true;
            targetVisible = 1;
         }
      }

      if (currentTime() - lastFrameTime > 500L) {
         lastFrameTime = currentTime();
         ++animFrame2;
         // strikeTicks moves every 500 ms and is not reset here, so the switch comes after about
         // 6.5 s counted from zero.
         ++strikeTicks;
      }

      graphics.setClip(64, 64, 80, 96);
      graphics.drawImage(this.backdropImage, 64, 64, 20);
      graphics.setClip(80, 64, 32, 32);
      graphics.drawImage(this.explosionImage, 80 - (animFrame2 << 5), 64, 20);
      // The wrap comes after drawing, so frame 3 can show for one frame before the counter returns
      // to 0.
      animFrame2 %= 3;
      if (strikeTicks > 12) {
         // pick a random living unit to focus on
         for(int i = 0; i < soldiers2.size(); ++i) {
            this.selectedSoldier = (Soldier)soldiers2.elementAt(randomInRange(0, soldierCount - 1));
            if (this.selectedSoldier.health > 0) {
               cameraX2 = this.selectedSoldier.worldX;
               cameraY2 = this.selectedSoldier.worldY;
               actorFrame = this.selectedSoldier.stepCount;
               actorDirection = this.selectedSoldier.rotation;
               lastFrameTime = currentTime();
               gameState = 51;
               break;
            }
         }
      }

      this.scrollMapToCamera();
   }

   private void drawFlyover(Graphics graphics) {
      graphics.setColor(13146999);
      graphics.fillRect(0, 0, 176, 208);
      this.map.render(graphics);
      graphics.setClip(0, 0, 176, 208);
      cameraY2 = cameraStart[1];
      // Horizontal scroll comes from airstrikeTextX, while cameraX2 keeps the tile
      // drawIncomingStrike set from attackStart[0].
      cameraX = (cameraX2 << 5) + airstrikeTextX;
      cameraY = (cameraY2 << 5) + 8;

      for(int i = 0; i < soldierCount; ++i) {
         this.currentUnit = (Soldier)soldiers2.elementAt(i);
         switch(this.currentUnit.phase) {
         case 1:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame);
            break;
         case 3:
            this.currentUnit.drawAt(graphics, this.actorImageAlt, cameraX2, cameraY2, actorFrame, actorDirection, 0);
            break;
         case 8:
            this.currentUnit.drawAt(graphics, this.soldierSheet, cameraX2, cameraY2, actorFrame, actorDirection, 4);
         }
      }

      for(int i = 0; i < enemies.length; ++i) {
         this.selectedSoldier.blocked[i] = false;
         this.currentEnemy = enemies[i];
         if (isLineClear(this.selectedSoldier.worldX, this.selectedSoldier.worldY, this.currentEnemy.worldX, this.currentEnemy.worldY, this.selectedSoldier.rotation, this.selectedSoldier.aimX[1])) {
            graphics.setColor(16711680);
            graphics.setClip(0, 0, 176, 208);
            targetScreenX = 96 + (this.currentEnemy.worldX - cameraX2 << 5);
            targetScreenY = 80 + (this.currentEnemy.worldY - cameraY2 << 5);
            switch(this.currentEnemy.stepSize) {
            case 8:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, 4, this.overlayImage);
               break;
            default:
               this.currentEnemy.drawAt(graphics, this.enemySheet, cameraX2, cameraY2, actorFrame, actorDirection, animFrame, this.overlayImage);
            }

            this.selectedSoldier.blocked[this.currentEnemy.startX] = true;
            targetVisible = 1;
         }
      }

      // airstrikeTextX, airstrikeTextMoveDelay and attackStart are static and are not reset here.
      // A second flyover starts from where the last one stopped.
      if (currentTime() - lastFrameTime > airstrikeTextMoveDelay) {
         lastFrameTime = currentTime();
         // Once past 104 the delay becomes 1000 ms and frameCounter2 steps through 80-pixel frames
         // of strikeImage. The strike fires when it reaches 3.
         if (airstrikeTextX > 104) {
            airstrikeTextMoveDelay = 1000;
            ++animFrame2;
         } else {
            animFrame2 = 0;
            airstrikeTextX += 2;
            // move the view one tile on after every 32 pixels
            if ((airstrikeTextX - 8) % 32 == 0) {
               ++cameraStart[0];
            }
         }
      }

      graphics.setClip(64, 64, 80, 96);
      graphics.drawImage(this.backdropImage, 64 - animFrame2 * 80, 64, 20);
      // The strike target comes from nextTargetPosition, not from the grid picked in
      // drawGridSelect.
      if (airstrikeTextX >= 104 && animFrame2 == 3) {
         int[] target = this.getSearchBounds();
         targetX = target[0];
         targetY = target[1];
         animTimer = currentTime();
         this.menuState = (byte)10;
         animFrame2 = 0;
         phase2 = (byte)1;
         if (soundEnabled) {
            startSound(this.grenadeSound);
         }

         gameState = 39;
      }

      this.scrollMapToCamera();
   }

}
