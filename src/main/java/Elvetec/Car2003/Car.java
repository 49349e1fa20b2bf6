/*
 * Simulates and draws one car on a track that wraps horizontally every 1152 pixels, using 16.16
 * fixed-point positions and 32 headings. Each call to update runs a fixed sequence. It samples the
 * tiles under the car, advances or starts a drift, rebuilds speed from velocity, applies steering,
 * acceleration and braking, moves the car, then aims it at the current corner and runs any route
 * commands the car has crossed. Route position and several flags are static, so every Car shares
 * them. Movement follows heading, while frame picks the sprite and can lean past heading during
 * slides or hold a pose table row during drifts.
 */
package Elvetec.Car2003;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {

   static final int FLAG_ONE = 1;  // <<0
   static final int FLAG_TWO = 2;  // <<1
   static final int FLAG_FOUR = 4;  // <<2
   static final int FLAG_EIGHT = 8; // <<3
   static final int FLAG_SIXTEEN = 16; // <<4

   public static Image sprites[] = new Image[14];
   /**
    * 0 is free driving with auto-return to homeHeading, 1 follows a corner command and 2 turns
    * toward a commanded targetHeading; update chooses steerStep from it.
    */
   private byte phase;
   /**
    * Normally a heading 0..31 that indexes spriteCells, carOffsets and the offset tables; during a
    * drift it holds a cellSectorMap row, paired with the flag bits in shadowFrame.
    */
   public byte frame;
   /**
    * 16.16 fixed point, so the high 16 bits are pixels; readers fold x values of 1152 or more back
    * by 1152.
    */
   public int posX;
   public int posY;
   private int velX;
   private int velY;
   public short speed;
   private short pixelVelX;
   private short pixelVelY;
   /**
    * Direction of travel, 0..31 round the circle; sinCosTable is read at heading*2 and
    * heading*2+1.
    */
   private byte heading;
   private byte targetHeading;
   private byte homeHeading;
   /**
    * Steering amount in tenths of a direction per call: 5 in phase 0, otherwise the
    * collisionResult that updateCornerSteering set on the previous update.
    */
   private byte steerStep;
   private byte collisionResult;
   private byte steerSide;
   public boolean finished;
   public static byte emptyTile;
   /**
    * Static, so all cars read and advance one position in RaceCanvas.routeData; it points at a
    * boundary word, and the command sits in the word after it.
    */
   public static short routeIndex;
   private byte cornerType;
   private short targetX;
   private short targetY;
   /**
    * Heading in tenths, 0..319, so steering can turn by less than a whole direction per call; e.g.
    * 163 rounds back to heading 16.
    */
   public short angleTenths;
   public short screenX;
   public short screenY;
   private byte rightTurnCount;
   private byte leftTurnCount;
   private byte contactSide;
   private byte stepCountA;
   private byte stepCountB;
   private byte stepAccumulator;
   private byte stepAccumulatorB;
   /**
    * Number of directions frame leans past heading during a slide.
    */
   private byte stepIndex;
   private byte lastFrame;
   private byte skidFlag;
   private byte blinkTimer;
   private short brakeForce;
   /**
    * Four smoke slots of five words each; spawnSmoke describes the layout.
    */
   private short particles[][] = { {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
   private byte brakeStep;
   private byte accelStep;
   private byte tileType;
   private byte lastTile;
   private byte neighborIndex;
   private byte exitHeading;
   /**
    * Set when a drift tile is entered during a spin, so the spin keeps its side and schedule.
    */
   private boolean turnLocked;
   private byte frameCounter;
   private byte sideOfRoad;
   private byte segment;
   /**
    * Flag bits that lookupSprite combines with frame to draw the car layer during a drift.
    */
   private short shadowFrame;
   private byte stageLength;
   private byte stageLimit;
   private short brakeRate;
   private byte spinTimer;
   private byte stageTick;
   private byte stageIndex;
   private byte startHeading;
   private short resetX;
   private short resetY;
   private short resetRoute;
   public boolean drifting;
   /**
    * 0 none, 1 a spin that slows in stages and then, unless finished, respawns the car, 2 a
    * three-update glance that cuts speed by a third.
    */
   public byte driftState;
   /**
    * Shared counter for wobbleTable and bounceHeights; computeStage seeds it from speed.
    */
   private byte tick;
   private byte driftTimer;
   /**
    * 0 normal, 1 sliding with a steering key held (frame leans past heading), 2 frame easing back
    * to heading.
    */
   public byte brakeMode;
   public boolean airborne;
   public boolean bouncing;
   public boolean blinking;
   public static boolean flashOn;
   public static boolean shiftFlag;
   public static boolean raceStarted;
   public static byte mode;

   public static final byte carOffsets[] = {-3, 3, -3, 3, -2, 3, -1, 4, 0, 4, 1, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3, 2, 4, 1, 4, 0, 4, -1, 3, -2, 3, -3, 3, -3, 3, -3, 2, -3, 1, -4, 0, -4, -1, -4, -2, -3, -3, -3, -3, -3, -3, -3, -3, -2, -4, -1, -4, 0, -4, 1, -3, 2, -3, 3};

   /**
    * Acceleration per update by accelStep/3, scaled by 12/8 when used; the table grows, so holding
    * the throttle speeds up faster.
    */
   public static final short accelTable[] = {8, 12, 18, 27, 42, 73, 128, 225, 393, 650};
   /**
    * Braking per update by brakeStep, scaled by 12/8: 192 on the first update, up to 5100.
    */
   public static final short brakeTable[] = {128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400};
   public static final byte frameOffsetsA[] = {0, -6, -1, -7, -2, -6, -3, -6, -4, -5, -5, -4, -6, -3, -6, -3, -6, 0, -7, 1, -6, 2, -6, 3, -5, 4, -4, 5, -3, 6, -3, 6, 0, 6, 1, 7, 2, 6, 3, 6, 4, 5, 5, 4, 6, 3, 6, 3, 6, 0, 7, -1, 6, -2, 6, -3, 5, -4, 4, -5, 3, -6, 3, -6};
   public static final byte frameOffsetsB[] = {6, 0, 6, -3, 6, -3, 5, -4, 4, -5, 3, -6, 3, -6, 2, -6, 1, -7, 0, -6, -3, -6, -4, -5, -5, -4, -6, -3, -6, -2, -7, -1, -6, 0, -6, 3, -6, 3, -5, 4, -4, 5, -3, 6, -2, 6, -1, 7, 0, 6, 3, 6, 3, 6, 4, 5, 5, 4, 6, 3, 6, 2, 7, 1};
   public static final byte skidOffsets[] = {5, -5,4, -6,3, -6,1, -7,0, -8,-1, -7,-3, -6,-4, -6,-5, -5,-6, -4,-6, -3,-7,     -1,-8, 0,-7,1, -6,3, -6,4, -5,5, -4,6, -3,6, -1,7,    0, 8,1, 7,3, 6,4, 6,5, 5,6, 4,6, 3,7, 1,8, 0,7, -1,6, -3,6, -4};
   public static final byte tileScore[] = {0, 2, 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 3, 1};
   /**
    * Per drift segment, a (row, flags) pair for sideOfRoad 1 followed by one for side 2, used for
    * a glance.
    */
   public static final short turnTiles[][] = {{7, 1, 7, 8}, {5, 1, 5, 17}, {7, 2, 7, 17}, {5, 2, 5, 16}, {7, 4, 7, 16}, {5, 4, 5, 20}, {7, 0, 7, 9}, {5, 0, 5, 8}};
   public static final byte driftFrames[] = {8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 28, 12, 0, 16, 4, 20};
   /**
    * Row segment*2 serves sideOfRoad 1 and row segment*2+1 side 2; each holds four (row, flags)
    * poses that a spin steps through.
    */
   public static final short steerFrames[][] = {{7, 2, 8, 2, 8, 17, 7, 17}, {7, 9, 8, 9, 8, 0, 7, 0}, {5, 8, 6, 8, 6, 0, 5, 0}, {5, 2, 6, 2, 6, 16, 5, 16}, {7, 4, 8, 4, 8, 16, 7, 16}, {7, 8, 8, 8, 8, 1, 7, 1}, {5, 4, 6, 4, 6, 20, 5, 20}, {5, 17, 6, 17, 6, 1, 5, 1}, {7, 0, 8, 0, 8, 9, 7, 9}, {7, 17, 8, 17, 8, 2, 7, 2}, {5, 0, 6, 0, 6, 8, 5, 8}, {5, 16, 6, 16, 6, 2, 5, 2}, {7, 1, 8, 1, 8, 8, 7, 8}, {7, 16, 8, 16, 8, 4, 7, 4}, {5, 1, 6, 1, 6, 17, 5, 17}, {5, 20, 6, 20, 6, 4, 5, 4}};
   /**
    * Three values per computeStage result: updates per stage step, maximum steps, and the divisor
    * that turns speed into brakeRate.
    */
   public static final byte stageTable[] = {2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 20, 30};
   /**
    * Four rows of eight, one per computeStage result, peaking at 12, 8, 4 and 4.
    */
   public static final byte wobbleTable[] = {0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1};
   public static final byte bounceHeights[] = {0, 2, 3, 2};
   /**
    * exitHeading for drift tile types 3..18; A serves headings below 4 or from 21 up, B the rest,
    * and they differ only for types 9 and 10.
    */
   public static final byte entryAnglesA[] = {15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 17, 3, 21, 7, 25, 11};
   public static final byte entryAnglesB[] = {15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 17, 3, 21, 7, 25, 11};
   private boolean nearMiss;
   /**
    * Static, filled by scanTiles: 0 is the top-left cell, 1 the one to its right, 2 the one below,
    * 3 the diagonal.
    */
   public static byte neighborTiles[] = new byte[4];
   /**
    * Per heading, the (row, flags) pair that lookupSprite turns into a sprite cell.
    */
   public static final short spriteCells[][] = {{4, 1}, {3, 1}, {2, 1}, {1, 1}, {0, 1}, {1, 17}, {2, 17}, {3, 17}, {4, 2}, {3, 2}, {2, 2}, {1, 2}, {0, 2}, {1, 10}, {2, 10}, {3, 10}, {4, 4}, {3, 4}, {2, 4}, {1, 4}, {0, 4}, {1, 20}, {2, 20}, {3, 20}, {4, 0}, {3, 0}, {2, 0}, {1, 0}, {0, 0}, {1, 8}, {2, 8}, {3, 8}};
   /**
    * Three squared distances per cornerType: 48, 72 and 96 for type 0, 144, 168 and 192 for type
    * 1, 240, 264 and 288 for type 2.
    */
   public static final int distanceThresholds[] = {2304, 5184, 9216, 20736, 28224, 36864, 57600, 69696, 82944};
   public static final short slopeThresholds[] = {25, 78, 137, 210, 312, 479, 844, 2599, 32767};
   /**
    * Four 18-entry blocks, one per quadrant; even entries are headings for steerSide 0 and odd
    * entries for steerSide 1.
    */
   public static final byte steerIndexTable[] = {16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 11, 27, 10, 26, 9, 25, 8, 24, 16, 0, 17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 30, 14, 29, 13, 28, 12, 27, 11, 26, 10, 25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 8, 24};

   /**
    * Rows 0..8 by the flag columns 0..9 chosen in lookupSprite; -1 marks a combination with no
    * cell.
    */
   public static final short cellSectorMap[][] = {{0, 24, 16, 8, -1, -1, -1, -1, -1, -1},
      {1, 25, 17, 9, -1, 31, 23, -1, 15, 7},
      {2, 26, 18, 10, -1, 30, 22, -1, 14, 6},
      {3, 27, 19, 11, -1, 29, 21, -1, 13, 5},
      {4, 28, 20, 12, -1, -1, -1, -1, -1, -1},
      {32, 56, 48, 40, 51, 35, 59, -1, -1, 43},
      {33, 57, 49, 41, 50, 34, 58, -1, -1, 42},
      {36, 60, 52, 44, 47, 63, 55, 39, -1, -1},
      {37, 61, 53, 45, 46, 62, 54, 38, -1, -1}};

   /**
    * Places the car at a pixel position facing heading 16 and stopped; updateVelocity then zeroes
    * the velocity.
    */
   public void setStart(short x, short y) {
      posX = x << 16;
      posY = y << 16;
      frame = 16;
      heading = 16;
      targetHeading = 16;
      homeHeading = 16;
      angleTenths = (short) (heading * 10);
      viewAngle = angleTenths;
      speed = 0;
      updateVelocity();
      finished = false;
   }

   public void update() {
      scanTiles();
      updateDrift();
      tryStartDrift();
      // Phase 0 steers by a fixed 5 tenths; the other phases use the rate from the previous corner
      // evaluation.
      if ( phase == 0 ) {
         steerStep = 5;
      } else {
         steerStep = collisionResult;
      }
      // Taken before steering, so drawSkidMarks uses the heading from the start of this update.
      lastFrame = heading;
      // Pixel velocity from before this update's speed change; spawnSmoke uses it for particle
      // drift.
      pixelVelX = (short) (velX >> 16);
      pixelVelY =  (short) (velY >> 16);
      // Speed is rebuilt from velocity before steering and throttle adjust it.
      computeSpeed();
      updateContact();
      steerToTarget();
      updateSpeed();
      updateSmoke();
      applyCollisionSlowdown();
      updateJump();
      spawnSmoke();
      // Movement uses the velocity after all steering, throttle and jump changes of this call, so
      // updateCornerSteering and runTrackCommands see the new position.
      posX += velX;
      posY += velY;
      updateCornerSteering();
      runTrackCommands();

   }

   /**
    * Each branch draws a shadow layer, then the car layer, from a 24x24 cell anchored at
    * screenX+12, screenY+42 less the frame's carOffsets scaled by 12/8.
    */
   public void draw(Graphics g) {
      byte frameIdx;
      short sprite;
      byte bob;
      if (drifting) {
         // A spin draws the shadow from the driftFrames entry for its segment and side, while a
         // glance uses heading segment*4.
         if (driftState == 1) {
            if (sideOfRoad == 1) {
               frameIdx = driftFrames[segment * 2];
            } else {
               frameIdx = driftFrames[segment * 2 + 1];
            }
            // Spin wobble scaled by 12/8, held at 0 once the car has stopped.
            bob = (byte) (wobbleTable[tick] * 12 / 8);
            if (speed == 0) {
               bob = 0;
            }
            if (tick % 8 == 0) {
                RaceCanvas.vibrateDevice(200);
            }
         } else {
            frameIdx = (byte) (segment * 4);
            bob = 0;
         }
         sprite = lookupSprite(spriteCells[frameIdx][0], spriteCells[frameIdx][1]);
         // Two layers from the same cell: shadowImage 2 pixels further right and down, plus bob,
         // then carImage drawn over it without bob.
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.shadowImage, screenX + 12 - 10 - (carOffsets[frameIdx * 2] * 12 / 8) + bob, screenY + 42 - 10 - (carOffsets[frameIdx * 2 + 1] * 12 / 8) + bob, 24, 24, sprite);
         // The car layer uses the pose row and flags set by the drift, not spriteCells.
         sprite = lookupSprite(frame, shadowFrame);
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.carImage, screenX + 12 - 12 - (carOffsets[frameIdx * 2] * 12 / 8), screenY + 42 - 12 - (carOffsets[frameIdx * 2 + 1] * 12 / 8), 24, 24, sprite);

      } else if (airborne) {

         frameIdx = 0;
         // A bounce after a jump uses the small bounceHeights arc; the jump itself uses the
         // wobbleTable row chosen by computeStage.
         if (bouncing) {
            bob = bounceHeights[tick];
         } else {
            bob = (byte) (wobbleTable[tick] * 12 / 8);
         }
         if (tick % 8 == 0) {
                RaceCanvas.vibrateDevice(200);
         }
         sprite = lookupSprite(spriteCells[frame][0], spriteCells[frame][1]);
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.shadowImage, screenX + 12 - 10 - (carOffsets[frame * 2] * 12 / 8) + bob, screenY + 42 - 10 - (carOffsets[frame * 2 + 1] * 12 / 8) + bob, 24, 24, sprite);
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.carImage, screenX + 12 - 12 - (carOffsets[frame * 2] * 12 / 8), screenY + 42 - 12 - (carOffsets[frame * 2 + 1] * 12 / 8), 24, 24, sprite);

      } else {
         sprite = lookupSprite(spriteCells[frame][0], spriteCells[frame][1]);
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.shadowImage, screenX + 12 - 10 - (carOffsets[frame * 2] * 12 / 8), screenY + 42 - 10 - (carOffsets[frame * 2 + 1] * 12 / 8), 24, 24, sprite);
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.carImage, screenX + 12 - 12 - (carOffsets[frame * 2] * 12 / 8), screenY + 42 - 12 - (carOffsets[frame * 2 + 1] * 12 / 8), 24, 24, sprite);

      }

   }
   /**
    * Draws one mark per offset table, placed by the current frame's offsets plus lastFrame's
    * skidOffsets; the sprite index is lastFrame's cell masked to 0..15.
    */
   public void drawSkidMarks(Graphics g) {
      int sx = RaceCanvas.carX % 12;
      int sy = RaceCanvas.carY % 12;

      // Skid marks show only on tile 0, while sliding, skidding, or creeping below 7168 without
      // drifting.
      if ((brakeMode == 1 || skidFlag == 1 || speed < 7168 && speed > 0 && !drifting) && tileType == 0) {
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.skidImage, sx + screenX - 8 + (frameOffsetsA[frame * 2] * 12 / 8) + skidOffsets[lastFrame * 2], sy + screenY - 8 + (frameOffsetsA[frame * 2 + 1] * 12 / 8) + skidOffsets[lastFrame * 2 + 1], 16, 16, lookupSprite(spriteCells[lastFrame][0], spriteCells[lastFrame][1]) & 15);
         RaceCanvas.drawSpriteFrame(g, RaceCanvas.skidImage, sx + screenX - 8 + (frameOffsetsB[frame * 2] * 12 / 8) + skidOffsets[lastFrame * 2], sy + screenY - 8 + (frameOffsetsB[frame * 2 + 1] * 12 / 8) + skidOffsets[lastFrame * 2 + 1], 16, 16, lookupSprite(spriteCells[lastFrame][0], spriteCells[lastFrame][1]) & 15);

      }
   }
   public void drawSmoke(Graphics g) {
      for (int i = 0; i < 4; i++ )
      {
         if ((particles[i][0] & 0x8000) != 0) {
            // The low bits run 0 then 1, or 2 then 3, over a puff's life, so each puff shows one
            // of two two-frame animations within the spriteSet block.
            RaceCanvas.drawSpriteFrame(g, RaceCanvas.smokeImage, particles[i][1] - RaceCanvas.carX, particles[i][2] - RaceCanvas.carY, 8, 8, (particles[i][0] & 0x3fff) + RaceCanvas.spriteSet * 4);
         }
      }
   }

   public void runTrackCommands() {

      if (finished) {
         return;
      }
      // Commands are only processed once the car has crossed the current route boundary
      short wrappedX = (short) (posX >> 16);
      if (wrappedX >= 1152) {
         wrappedX -= 1152;
      }
      short centerY = (short) (posY >> 16);
      // Rotated coordinates along the two diagonals, used by diagonal boundaries and by corner
      // targets.
      short diagA = (short) (centerY + wrappedX);
      short diagB = (short) (centerY - wrappedX);
      short tileA = RaceCanvas.routeData[RaceCanvas.stage][routeIndex];
      short tileB = RaceCanvas.routeData[RaceCanvas.stage][routeIndex + 1];
      // The top two bits of the boundary word pick its axis: 0 is x, 0x4000 the y+x diagonal,
      // 0x8000 y, 0xC000 the y-x diagonal.
      if ((tileA & 0xc000) == 0) {
         if (!isPassable(wrappedX, tileA, tileB)) {
            return;
         }
      } else if ((tileA & 0xc000) == 16384) {
         if (!isPassable(diagA, tileA, tileB)) {
            return;
         }
      } else if ((tileA & 0xc000) == 32768) {
         if (!isPassable(centerY, tileA, tileB)) {
            return;
         }
      } else if (!isPassable(diagB, tileA, tileB)) {
         return;
      }
      short cmd;
      short cmdType;
      boolean done = false;

      while (!done) {

         cmd = RaceCanvas.routeData[RaceCanvas.stage][routeIndex + 1];
         cmdType = (short) (cmd & 0x1f00);

         // Bits 13-14 both set restart the route at 0, and 0x4000 alone skips this two-word
         // record; otherwise bits 8-12 give the command type.
         if ((cmd & 0x6000) == 24576) {
            routeIndex = 0;
            done = true;
         } else if ((cmd & 0x6000) == 16384) {
            routeIndex += 2;
            done = true;
         } else if (cmdType == 512) { // Set target heading
            // startHeading is also the heading a respawn restores.
            targetHeading = (byte) (cmd & 255);
            startHeading = targetHeading;
            phase = 2;
            raceStarted = true;
            done = advanceCommand(cmd, (byte) 2);
         } else if (cmdType == 768) { // Corner
            // shiftFlag is raised only when a corner is entered from another phase, not for
            // back-to-back corners.
            if (phase != 1) {
               shiftFlag = true;
            }
            phase = 1;
            cornerType = (byte) (cmd & 3);
            if ((cmd & 128) == 0) {
               steerSide = 0;
            } else {
               steerSide = 1;
            }
            // Corner target scaled by 12/8 into the same y+x, y-x coordinates that
            // updateCornerSteering measures.
            targetX = (short) (RaceCanvas.routeData[RaceCanvas.stage][routeIndex + 2] * 12 / 8);
            targetY = (short) (RaceCanvas.routeData[RaceCanvas.stage][routeIndex + 3] * 12 / 8);
            done = advanceCommand(cmd, (byte) 4);
         } else if (cmdType == 1280) { // Start a jump
            // A jump is ignored during a spin, but the command is consumed either way.
            if (driftState != 1) {

               // Speed lost per update while airborne, scaled by 12/8.
               brakeForce = (short) ((cmd & 255) * 12 / 8);

               brakeMode = 0;
               drifting = false;
               heading = targetHeading;
               angleTenths = (short) (heading * 10);
               frame = heading;
               bouncing = false;
               // computeStage returns the speed stage and seeds tick at the start of that stage's
               // wobbleTable row, and tick then moves one past it. blinkTimer = stage-1 holds the
               // mid-jump blink for 2 updates at stage 3 and one otherwise.
               blinkTimer = (byte) (computeStage() - 1);

               tick = (byte) (tick + 1);
               blinking = false;
               airborne = true;
               updateVelocity();

            }
            done = advanceCommand(cmd, (byte) 2);
         } else if (cmdType == 1792) { // Finish
            finished = true;
            done = advanceCommand(cmd, (byte) 2);
         } else if (cmdType == 2304) { // Skipped
            done = advanceCommand(cmd, (byte) 2);
         } else if (cmdType == 0) {  // Show arrow
            RaceCanvas.arrowVisible = true;
            RaceCanvas.arrowFrame = (byte) (cmd & 255);
            done = advanceCommand(cmd, (byte) 2);
         } else if (cmdType == 256) { // Hide arrow
            RaceCanvas.arrowVisible = false;
            done = advanceCommand(cmd, (byte) 2);
         } else if (cmdType == 2048) { // Set reset data
            resetX = (short) (RaceCanvas.routeData[RaceCanvas.stage][routeIndex + 2] * 12 / 8);
            resetY = (short) (RaceCanvas.routeData[RaceCanvas.stage][routeIndex + 3] * 12 / 8);
            done = advanceCommand(cmd, (byte) 4);
            // resetRoute is the index after this command, so a respawn resumes reading the route
            // from there.
            resetRoute = routeIndex;
         }
      }
   }

   private void scanTiles() {
      // Top-left of the car's cell; the frame offset is scaled by 12/8, e.g. -3 becomes -4.
      short left = (short) ((posX >> 16) - 12 - (carOffsets[frame * 2] * 12 / 8));
      if (left >= 1152) {
         left -= 1152;
      } else if (left < 0)  {
         left += 1152;
      }
      short top = (short) ((posY >> 16) - 12 - (carOffsets[frame * 2 + 1] * 12 / 8));
      // Above the top edge the car is halted and tileType keeps its previous value.
      if (top < 0) {
         speed = 0;
         updateVelocity();
         return;
      }
      byte col = (byte) (left % 12);
      byte row = (byte) (top % 12);
      short cellX = (short) (left / 12 * 12);
      short cellY = (short) (top / 12 * 12);
      // Rounds to the nearest 12-pixel grid line; e.g. left 30 has col 6, so cellX becomes 36 and
      // the cells at 36 and 48 are sampled.
      if (row >= 6) {
         cellY += 12;
      }
      if (col >= 6) {
         cellX = (short) RaceCanvas.addWrap1152(cellX, 12);
      }
      neighborTiles[0] = tileAt(cellX, cellY);
      neighborTiles[1] = tileAt((short) RaceCanvas.addWrap1152(cellX, 12), cellY);
      neighborTiles[2] = tileAt(cellX, (short) (cellY + 12));
      neighborTiles[3] = tileAt((short) RaceCanvas.addWrap1152(cellX, 12), (short) (cellY + 12));
      // tileType starts from emptyTile and takes the neighbor with the highest tileScore, with
      // ties keeping the earlier one, so any drift tile (score 10) beats types 0, 1, 2, 19 and 20.
      tileType = emptyTile;
      for (int i = 0; i < 4; i++) {
         if (tileScore[neighborTiles[i]] > tileScore[tileType]) {
            tileType = neighborTiles[i];
         }
      }
   }

   /**
    * Track blocks are 48 pixels, 24 per row; e.g. x 60, y 30 is block 1, column 1, row offset 8
    * within its 4x4 sector.
    */
   private byte tileAt(short worldX, short worldY) {
      int col = worldX % 48 / 12;
      int rowOff = worldY % 48 / 12 * 4;
      int mapIndex = RaceCanvas.trackTiles[RaceCanvas.stage][worldY / 48 * 24 + worldX / 48];
      // trackTiles entries are bytes and are read here as 0..255.
      if (mapIndex < 0) {
         mapIndex += 256;
      }
      int sectorIdx = RaceCanvas.tileTypes[RaceCanvas.stage][mapIndex] + RaceCanvas.mapRow;
      // Only the low 5 bits are the tile type.
      return (byte) (RaceCanvas.mapData[sectorIdx * 4 * 4 + rowOff + col] & 31);
   }

   /**
    * Advances a jump: tick walks along its wobbleTable row, then the car lands or bounces.
    */
   private void updateJump() {
      if (airborne) {
         if (blinking) {
            blinkTimer = (byte) (blinkTimer - 1);
            if (blinkTimer <= 0) {
               blinking = false;
            }
         } else {
            tick = (byte) (tick + 1);
            // A bounce shows ticks 1..3 of bounceHeights, pausing one update at 2, and ends the
            // jump at 4.
            if (bouncing) {
               if (tick == 2) {
                  blinking = true;
                  blinkTimer = 1;
               } else if (tick == 4) {
                  bouncing = false;
                  airborne = false;
               }
            } else {
               // tick%4 == 0 with odd tick/4 is tick%8 == 4, the middle of the row; blinking then
               // freezes tick for blinkTimer updates, at least one.
               if (tick%4 == 0) {
                  if ((tick/4&1) != 0)
                     blinking = true;
               }
               // Each 8-tick row ends the wobble. Above 12800 it continues as a bounce, with tick
               // running 1..3 into bounceHeights before the jump ends at 4; otherwise the jump
               // stops here.
               if (tick%8 == 0) {
                  flashOn = true;
                  if (speed >  25600/2) {
                     bouncing = true;
                     tick = 0;
                  } else {
                     airborne = false;
                  }
               }
            }
         }
      }
   }
   /**
    * Advances a drift: a glance counts down driftTimer, and a spin runs stage steps, then a
    * 7-update hold, then the respawn.
    */
   private void updateDrift() {
      if (drifting) {
         if (driftState == 2) {
            driftTimer = (byte) (driftTimer - 1);
            if (driftTimer == 0) {
               drifting = false;
               driftState = 0;
               frame = heading;
            }
         } else {
            // Each spin update removes brakeRate from speed; every stageLength updates one step
            // shows the next of four steerFrames poses.
            if (spinTimer == 0) {
               speed -= brakeRate;
               if (speed < 0) {
                  speed = 0;
               }
               updateVelocity();
               stageTick = (byte) (stageTick + 1);
               if (stageTick == stageLength) {
                  stageTick = 0;
                  stageIndex = (byte) (stageIndex + 1);
                  tick = (byte) (tick + 1);
                  if (tick%8 == 0) {
                     flashOn = true;
                  }
                  // Every 8 steps make later steps one update longer, so the spin visibly slows;
                  // e.g. stageLength 1 becomes 2 after step 8.
                  if (stageIndex % 8 == 0) {
                     stageLength = (byte) (stageLength + 1);
                  }
                  frameCounter = (byte) (frameCounter + 1);
                  if (frameCounter == 4) {
                     frameCounter = 0;
                  }
                  setFrameFromSteer(frameCounter);
                  // The spin stops after stageLimit steps or at standstill, and spinTimer then
                  // holds the pose for 7 updates.
                  if (stageIndex == stageLimit || speed == 0) {
                     spinTimer = 7;
                     speed = 0;
                     updateVelocity();
                  }
               }
            } else {
               spinTimer = (byte) (spinTimer - 1);
               if (spinTimer == 0) {
                  drifting = false;
                  if (!finished) {

                     // Put the car back at the last reset point
                     homeHeading = startHeading;
                     heading = startHeading;
                     angleTenths = (short) (heading * 10);
                     viewAngle = angleTenths;
                     frame = startHeading;
                     driftState = 0;
                     turnLocked = false;
                     phase = 0;
                     RaceCanvas.arrowVisible = false;
                     routeIndex = resetRoute;
                     posX = resetX << 16;
                     posY = resetY << 16;
                     scanTiles();
                     RaceCanvas.needRedraw = true;
                  }
               }
            }
         }
      }
   }

   private void tryStartDrift() {
      if (airborne) {
         return;
      }
      // Resets neighborIndex so findNextTile scans from the first neighbor.
      neighborIndex = 0;

      // Only tile types 3..18 start a drift.
      if (tileType < 3 || tileType >= 19) {
         return;
      }

      // Drift only once per tile unless a new tile can be found
      if (drifting && tileType == lastTile && !findNextTile(neighborIndex)) {
         return;
      }

      // Tries tileType and then, in order, each other drift tile among the neighbors (findNextTile
      // replaces tileType) until one is entered from the accepted side; a break leaves without
      // drifting.
      do {
         if (checkEntryAngle()) {
            flashOn = true;
            lastTile = tileType;

            if (driftState == 1) {
               turnLocked = true;
            } else {
               frameCounter = 0;
            }

            // Angular distance between heading and exit heading
            byte diff = (byte) Math.abs(heading - exitHeading);
            // E.g. heading 30 and exitHeading 1 give |29|, which is 16 or more, so diff becomes 3.
            if (diff >= 16) {
               diff = (byte) ((byte) (diff - 32) * -1);
            }

            // diff 8..15 also reverses exitHeading by half a circle. 4..11 always spin, 1..3 and
            // 12..15 glance unless a spin is already locked in, and 0 gives no drift.
            if (diff >= 8) {
               if (diff < 12) {
                  driftState = 1;
               } else if (diff < 16) {
                  if (turnLocked) {
                     driftState = 1;
                  } else {
                     driftState = 2;
                  }
               } else {
                  break;
               }
               exitHeading += 16;
               if (exitHeading >= 32) {
                  exitHeading -= 32;
               }
            } else if (diff >= 4) {
               driftState = 1;
            } else if (diff > 0) {
               if (turnLocked) {
                  driftState = 1;
               } else {
                  driftState = 2;
               }
            } else {
               break;
            }

            drifting = true;

            // exitHeading 16 or more directions above heading, counting upward, gives side 1,
            // otherwise side 2; a locked spin keeps its side.
            byte offset = (byte) (exitHeading - heading);
            if (offset < 0) {
               offset += 32;
            }

            if (!turnLocked) {
               if (offset >= 16) {
                  sideOfRoad = 1;
               } else {
                  sideOfRoad = 2;
               }
            }

            // Precompute segment index for angle
            byte low = 30;
            byte high = 2;
            // Sector k covers headings 4k-2..4k+1, counted round the circle, so sector 0 is 30,
            // 31, 0 and 1; exit heading 9 lands in sector 2 (6..9).
            for (byte sector = 0; sector < 8; sector++) {
               if (((exitHeading - low) & 31) < ((high - low) & 31)) {
                  segment = sector;
                  break;
               }
               low += 4;
               if (low > 31) {
                  low -= 32;
               }
               high += 4;
            }

            // A glance shows a fixed turnTiles pose for 3 updates.
            if (driftState == 2) {
               RaceCanvas.vibrateDevice(200);
               if (sideOfRoad == 2) {
                  frame = (byte) turnTiles[segment][2];
                  shadowFrame = turnTiles[segment][3];
               } else {
                  frame = (byte) turnTiles[segment][0];
                  shadowFrame = turnTiles[segment][1];
               }
               driftTimer = 3;
               // E.g. speed 24000 drops to 16000.
               speed -= speed / 3;
            } else {
               RaceCanvas.vibrateDevice(500);
               // A new spin sets its schedule from the speed stage; a locked one keeps its
               // schedule and redraws the current pose.
               if (!turnLocked) {
                  setFrameFromSteer((byte) 0);
                  byte stageIdx = computeStage();
                  stageLength = stageTable[stageIdx * 3];
                  stageLimit = stageTable[stageIdx * 3 + 1];
                  // E.g. speed 24000 is stage 3: steps of 1 update, at most 20 steps, and 24000/30
                  // = 800 lost per update.
                  brakeRate = (short) (speed / stageTable[stageIdx * 3 + 2]);
                  stageTick = 0;
                  stageIndex = 0;
               } else {
                  setFrameFromSteer(frameCounter);
               }
            }

            // The car now travels along exitHeading, and resetStep ends any slide in progress.
            heading = exitHeading;
            angleTenths = (short) (heading * 10);
            resetStep();
            updateVelocity();
            return;
         }
      } while (findNextTile(neighborIndex));
   }

   /**
    * Stage thresholds sit at 5/6, 2/3 and 1/2 of the 25600 cap, and tick is seeded at 0, 8, 16 or
    * 24, the start of the matching wobbleTable row.
    */
   private byte computeStage() {
      int stage = 0;
      tick = 24;
      if (speed > 21333) {
         stage = 3;
         tick = 0;
      } else if (speed > 17066) {
         stage = 2;
         tick = 8;
      } else if (speed > 12800) {
         stage = 1;
         tick = 16;
      }
      return (byte) stage;
   }

   /**
    * Loads pose step (0..3) from the steerFrames row for this segment and side: frame gets the
    * cellSectorMap row and shadowFrame the flags.
    */
   private void setFrameFromSteer(byte step) {
      if (sideOfRoad == 1) {
         frame = (byte) steerFrames[segment * 2][step * 2];
         shadowFrame = steerFrames[segment * 2][step * 2 + 1];
      } else {
         frame = (byte) steerFrames[segment * 2 + 1][step * 2];
         shadowFrame = steerFrames[segment * 2 + 1][step * 2 + 1];
      }
   }

   /**
    * Loads exitHeading for tileType, which must be 3..18, and accepts only headings 0..15
    * directions above it. E.g. with exit 15, heading 20 gives 5 and is accepted, while heading 10
    * gives 42-15 = 27 and is refused.
    */
   private boolean checkEntryAngle() {
      byte head = heading;
      if (heading < 4 || heading >= 21) {
         exitHeading = entryAnglesA[tileType - 3];
      } else {
         exitHeading = entryAnglesB[tileType - 3];
      }
      if (head < exitHeading) {
         head += 32;
      }
      if ((byte) (head - exitHeading) < 16) {
         return true;
      }
      return false;
   }

   /**
    * Searches neighborTiles from start for a drift tile other than the current one. On success it
    * becomes tileType and neighborIndex points just past it, so the next call resumes there; on
    * failure neighborIndex ends at 4.
    */
   private boolean findNextTile(byte start) {
      int idx;
      for (idx = start; idx < 4; idx++) {
         byte candidate = neighborTiles[idx];
         if (candidate != tileType && candidate >= 3 && candidate < 19) {
            tileType = candidate;
            neighborIndex = (byte) (idx + 1);
            return true;
         }
      }
      neighborIndex = (byte) idx;
      return false;
   }

   // Advance route
   private boolean advanceCommand(short cmd, byte count) {
      // With bits 13-14 clear the record ends and the loop stops. Otherwise another command
      // follows in the same record, and routeIndex moves count-1 so the next command, read at
      // routeIndex+1, is the word after this one's operands. E.g. from 10, a 2-word command ends
      // at 12, or chains with the next command read at 12.
      if ((cmd & 0x6000) == 0x0000) {
         routeIndex = (short) (routeIndex + count);
         return true;
      }
      routeIndex = (short) (routeIndex + count - 1);
      return false;
   }

   private void updateVelocity() {
      // sinCosTable holds an x,y pair per heading, scaled by 1024. velX and velY come out in the
      // same 16.16 units as posX and posY. y is negated, so a positive y component decreases posY.
      velX = (speed * RaceCanvas.sinCosTable[heading * 2] / 1024);
      velY = (-(speed * RaceCanvas.sinCosTable[(heading * 2) + 1]) / 1024);
   }

   /**
    * Inverts updateVelocity on the stronger axis; truncation on the way in and out can leave speed
    * slightly below the value that built the velocity.
    */
   private void computeSpeed() {
      int tmp;
      // The axis with the larger velocity also has the larger sinCosTable entry, so dividing by it
      // avoids the other axis's small divisor. A zero entry falls back to a shift instead of
      // dividing by zero.
      int absX = Math.abs(velX);
      int absY = Math.abs(velY);
      if (absX > absY) {
         tmp = Math.abs(RaceCanvas.sinCosTable[heading * 2]);
         if (tmp != 0) {
            speed = (short) (absX * 1024 / tmp);
         } else {
            speed = (short) (absX * 1024 >> 16);
         }
      } else {
         tmp = Math.abs(RaceCanvas.sinCosTable[heading * 2 + 1]);
         if (tmp != 0) {
            speed = (short) (absY * 1024 / tmp);
         } else {
            speed = (short) (absY * 1024 >> 16);
         }
      }
   }

   /**
    * nearMiss comes from the previous update's corner evaluation; each such update costs 405
    * speed, but never below 7168.
    */
   private void applyCollisionSlowdown() {
      if (phase == 1 && !drifting && nearMiss) {
         accelStep = 0;
         speed -= 405;
         if (speed < 7168) {
            speed = 7168;
         }
         updateVelocity();
      }
   }

   private void updateSpeed() {
      // The brake key (keyCommand 8) acts only from 7168 up and never takes speed below 7168.
      // Finishing and jumps slow the car whatever the keys, and drifting blocks both braking
      // and acceleration.
      if (!drifting && (RaceCanvas.keyCommand == 8 && speed >= 7168 || finished || airborne)) {
         accelStep = 0;
         // After finishing, speed falls by 3900 per update regardless of keys.
         if (finished) {
            speed -= 3900;
            if (speed <= 0) {
               speed = 0;
               RaceCanvas.timer = Constants.trackTimes[5];
               // Because finished stays set, every later update subtracts again and repeats these
               // assignments.
               if (RaceCanvas.timeOutBlink == 0) {
                  RaceCanvas.messageIndex = 1;
               } else {
                  RaceCanvas.messageIndex = 3;
               }
               RaceCanvas.message = Constants.messages[1];
               RaceCanvas.state = 5;
            }
            // As speed passes below 11264 while frame is 16, frame turns to 15 and, if the car is
            // still moving, skidFlag is raised so skid marks show.
            if (speed < 11264 && frame == 16) {
               if (speed != 0) {
                  this.skidFlag++;
               }
               frame = 15;
            }
         } else if (airborne) {
            speed -= brakeForce;
         } else {
            // brakeStep climbs to 9, so braking strengthens from 192 per update to 5100.
            speed -= brakeTable[brakeStep] * 12 / 8;
            brakeStep++;
            if (brakeStep > 9) {
               brakeStep = 9;
            }
            if (speed < 7168) {
               speed = 7168;
            }
         }
         updateVelocity();
      } else if (!nearMiss && !drifting && !airborne) {
         brakeStep = 0;
         if (accelStep == 0) {
            // accelStep 0 means not yet started, and it is seeded from speed, e.g. 12800 gives
            // (5-2)*3 = 9, so accelTable[3]: 40, then 63 on the next update.
            accelStep = (byte) ((5 - speed * 5 / 25600) * 3);
         }
         short step;
         step = (short) (accelTable[accelStep / 3] * 12 / 8);
         // While sliding the step is cut to 80% and the table advances more slowly; while
         // recovering, to 90%.
         if ( brakeMode == 1 ) {
            step = (short) (step * 8 / 10);
            accelStep += 2;
         } else if ( brakeMode == 2 ) {
            step = (short) (step * 9 / 10);
            accelStep += 3;
         } else {
            accelStep += 3;
         }

         speed += step;

         if (speed > 25600) {
            speed = 25600;
         }
         if (accelStep > 27) {
            accelStep = 27;
         }
         updateVelocity();
      }
   }

   private void steerToTarget() {
      if (brakeMode == 0 && speed != 0 && !drifting && !airborne) {
         if (RaceCanvas.keyCommand == 5 && !finished) {
            steerLeft(steerStep);
         } else if (RaceCanvas.keyCommand == 2 && !finished) {
            steerRight(steerStep);
         } else if (phase == 0 && heading != homeHeading) {
            if (heading > homeHeading) {
               if (heading - homeHeading < 16) {
                  steerLeft((short) 7);
               } else {
                  steerRight((short) 7);
               }
            } else if (homeHeading - heading < 16) {
               steerRight((short) 7);
            } else {
               steerLeft((short) 7);
            }
         }
      }
   }

   private void steerLeft(short amount) {
      rotateLeft(amount);
      updateHeading();
   }

   /**
    * Wraps within 0..319 for any amount below 320.
    */
   private void rotateLeft(short amount) {
      angleTenths -= amount;
      if (angleTenths < 0) {
         angleTenths += 320;
      }
   }

   private void steerRight(short amount) {
      rotateRight(amount);
      updateHeading();
   }

   private void rotateRight(short amount) {
      angleTenths += amount;
      if (angleTenths >= 320) {
         angleTenths -= 320;
      }
   }

   /**
    * Rounds to the nearest direction, and 315..319 give 32, which wraps to 0. frame is set equal
    * to heading, dropping any lean.
    */
   private void updateHeading() {
      heading = (byte) ((angleTenths + 5) / 10);
      if (heading >= 32) {
         heading = 0;
      }
      frame = heading;
      updateVelocity();
   }

   private void resetStep() {
      brakeMode = 0;
      stepAccumulatorB = 0;
      stepAccumulator = 0;
      stepIndex = 0;
   }

   /**
    * Slide state machine. In brakeMode 1 the key matching contactSide (1 left, 2 right) keeps
    * sliding; any other input starts brakeMode 2 unless frame already equals heading.
    */
   private void updateContact() {
      if (brakeMode == 1) {
         if (RaceCanvas.keyCommand == 5) {
            if (contactSide == 1) {
               stepLeft();
            } else if (heading == frame) {
               resetStep();
            } else {
               brakeMode = 2;
               stepLeftOnce();
            }
         } else if (RaceCanvas.keyCommand == 2) {
            if (contactSide == 2) {
               stepRight();
            } else if (heading == frame) {
               resetStep();
            } else {
               brakeMode = 2;
               stepRightOnce();
            }
         } else if (heading == frame) {
            resetStep();
         } else {
            brakeMode = 2;
            stepTowardsSide();
         }
      } else if (brakeMode == 2) {
         if (RaceCanvas.keyCommand == 5) {
            if (contactSide == 1) {
               leftTurnCount = 19;
               brakeMode = 0;
               updateSideSteps();
            } else {
               stepLeftOnce();
            }
         } else if (RaceCanvas.keyCommand == 2) {
            if (contactSide == 2) {
               rightTurnCount = 19;
               brakeMode = 0;
               updateSideSteps();
            } else {
               stepRightOnce();
            }
         } else {
            stepTowardsSide();
         }
      } else if (phase == 0) {
         leftTurnCount = 0;
         rightTurnCount = 0;
      } else {
         updateSideSteps();
      }
   }

   /**
    * Each call with the key held adds 10 against a threshold of 8, so the first such call already
    * starts the slide, as does the 19 preset by updateContact.
    */
   private void updateSideSteps() {
      if (RaceCanvas.keyCommand == 5 && !drifting && !airborne) {
         rightTurnCount = 0;
         leftTurnCount += 10;
         if (leftTurnCount >= 8) {
            leftTurnCount = 0;
            contactSide = 1;
            brakeMode = 1;
            stepCountA = 0;
            stepCountB = 0;
            stepIndex = 0;
            stepLeft();
         }
      } else if (RaceCanvas.keyCommand == 2 && !drifting && !airborne) {
         leftTurnCount = 0;
         rightTurnCount += 10;
         if (rightTurnCount >= 8) {
            rightTurnCount = 0;
            contactSide = 2;
            brakeMode = 1;
            stepCountA = 0;
            stepCountB = 0;
            stepIndex = 0;
            stepRight();
         }
      } else {
         leftTurnCount = 0;
         rightTurnCount = 0;
      }
   }

   /**
    * Slides left: angleTenths turns by steerStep, cur is its rounded heading and heading follows
    * cur, then frame is drawn stepIndex directions below heading.
    */
   private void stepLeft() {
      rotateLeft(steerStep);
      byte cur = (byte) ((angleTenths + 5) / 10);
      if (cur == 32) {
         cur = 0;
      }

      byte adv;
      // In phase 2, heading may follow cur only while targetHeading is still 1..15 directions
      // below it; otherwise heading lands exactly on targetHeading.
      if (phase == 2) {
         byte steps = countStepsBackward(cur, targetHeading);
         if (steps < 16 && steps != 0) {
            if (cur != heading) {
               heading = cur;
               updateVelocity();
               adv = 1;
            } else {
               adv = (byte) steerStep;
               if (adv == 0) {
                  adv = 1;
               }
            }
         } else {
            heading = targetHeading;
            angleTenths = (short) (heading * 10);
            updateVelocity();
            adv = 1;
         }
      } else if (cur != heading) {
         heading = cur;
         updateVelocity();
         if ( phase == 2 ) {
            adv = 1;
         } else {
            adv = 4;
         }
      } else {
         adv = (byte) steerStep;
         if (adv == 0) {
            if ( phase == 2 ) {
               adv = 1;
            } else {
               adv = 4;
            }
         }
      }
      // adv is 4 when heading changed outside phase 2, 1 in phase 2, and otherwise steerStep. Each
      // 4 accumulated adds one lean step, but only while frame sits fewer than 4 directions below
      // cur.
      stepAccumulator += adv;
      byte diff = (byte) (cur - frame);
      if (diff < 0) {
         diff += 32;
      }
      if (diff < 4 && stepAccumulator >= 4) {
         stepAccumulator = 0;
         stepIndex++;
      }

      frame = decrementHeading(heading, stepIndex);
   }

   /**
    * Mirror of stepLeft: turns upward, uses stepAccumulatorB, and draws frame stepIndex directions
    * above heading.
    */
   private void stepRight() {
      rotateRight(steerStep);
      byte cur = (byte) ((angleTenths + 5) / 10);
      if (cur == 32) {
         cur = 0;
      }
      byte adv;
      if (phase == 2) {
         byte steps = countStepsForward(cur, targetHeading);
         if (steps < 16 && steps != 0) {
            if (cur != heading) {
               heading = cur;
               updateVelocity();
               adv = 1;
            } else {
               adv = (byte) steerStep;
               if (adv == 0) {
                  adv = 1;
               }
            }
         } else {
            heading     = targetHeading;
            angleTenths   = (short) (heading * 10);
            updateVelocity();
            adv = 1;
         }
      } else if (cur != heading) {
         heading = cur;
         updateVelocity();
         if ( phase == 2 ) {
            adv = 1;
         } else {
            adv = 4;
         }
      } else {
         adv = (byte) steerStep;
         if (adv == 0) {
            if ( phase == 2 ) {
               adv = 1;
            } else {
               adv = 4;
            }
         }
      }

      stepAccumulatorB += adv;
      byte diff = (byte) (frame - cur);
      if (diff < 0) {
         diff += 32;
      }
      if (diff < 4 && stepAccumulatorB >= 4) {
         stepAccumulatorB = 0;
         stepIndex++;
      }

      frame = incrementHeading(heading, stepIndex);
   }

   /**
    * Moves frame one direction down per call, since stepCountB reaches 1 at once; meeting heading
    * ends the slide and clears both accumulators.
    */
   private void stepLeftOnce() {
      stepCountA = 0;
      stepCountB++;
      if (stepCountB >= 1) {
         stepCountB = 0;
         frame = decrementHeading(frame, (byte) 1);
         if (frame == heading) {
            brakeMode = 0;
            stepAccumulatorB = 0;
            stepAccumulator = 0;
         }
      }
   }

   private void stepRightOnce() {
      stepCountB = 0;
      stepCountA++;
      if (stepCountA >= 1) {
         stepCountA = 0;
         frame = incrementHeading(frame, (byte) 1);
         if (frame == heading) {
            brakeMode = 0;
            stepAccumulatorB = 0;
            stepAccumulator = 0;
         }
      }
   }

   /**
    * A left slide left frame below heading, so it steps back up, and a right slide steps down.
    */
   private void stepTowardsSide() {
      if (contactSide == 1) {
         stepRightOnce();
      } else {
         stepLeftOnce();
      }
   }

   /**
    * Counts upward steps from 'from' to 'to', giving 0..31; both must lie in 0..31 or the loop
    * never meets. E.g. 30 to 2 is 4 forward and 28 backward.
    */
   private byte countStepsForward(byte from, byte to) {
      byte count = 0;
      while (from != to) {
         from = incrementHeading(from, (byte) 1);
         count++;
      }
      return count;
   }

   private byte countStepsBackward(byte from, byte to) {
      byte count = 0;
      while (from != to) {
         from = decrementHeading(from, (byte) 1);
         count++;
      }
      return count;
   }

   /**
    * Runs after the car has moved and sets collisionResult, which becomes the next update's
    * steerStep, and nearMiss, which the next update reads.
    */
   private void updateCornerSteering() {
      nearMiss = false;
      if (phase == 0) {
         return;
      } else if (phase == 2) {
         // With no slide in progress the commanded turn hands over to phase 0, whose auto-return
         // then steers to the new homeHeading at 7 tenths per update.
         if (brakeMode == 0) {
            phase = 0;
            homeHeading = targetHeading;
         } else if (steerSide == 0) {
            byte steps = countStepsForward(heading, targetHeading);
            if (steps < 16 && steps != 0) {
               if (RaceCanvas.keyCommand == 5) {
                  collisionResult = 1;
               } else {
                  collisionResult = 10;
               }
            } else if (RaceCanvas.keyCommand == 5) {
               collisionResult = 3;
            } else {
               collisionResult = 0;
               heading = targetHeading;
               angleTenths   = (short) (heading * 10);
               updateVelocity();
            }
         } else {
            byte steps = countStepsBackward(heading, targetHeading);
            if (steps < 16 && steps != 0) {
               if (RaceCanvas.keyCommand == 2) {
                  collisionResult = 1;
               } else {
                  collisionResult = 10;
               }
            } else if (RaceCanvas.keyCommand == 2) {
               collisionResult = 3;
            } else {
               collisionResult = 0;
               heading = targetHeading; angleTenths = (short) (heading * 10); updateVelocity();
            }
         }
      } else {
         short wrappedX = (short) (posX >> 16);
         if (wrappedX >= 1152) {
            wrappedX -= 1152;
         }
         short centerY = (short) (posY >> 16);
         short diagA = (short) (centerY + wrappedX);
         short diagB = (short) (centerY - wrappedX);
         int dx = diagA - targetX;
         int dy = diagB - targetY;
         int distSq = dx * dx + dy * dy;
         int distBand;
         // Bands by squared distance in diagonal units; band 0 is the closest.
         if (distSq < distanceThresholds[cornerType * 3]) {
            distBand = 0;
         } else if (distSq < distanceThresholds[cornerType * 3 + 1]) {
            distBand = 1;
         } else if (distSq < distanceThresholds[cornerType * 3 + 2]) {
            distBand = 2;
         } else {
            distBand = 3;
         }
         // A dx of 0 would divide by zero in the slope, and the previous collisionResult stays.
         if (dx == 0) {
            return;
         }
         // Pick the octant of the direction to the corner target
         short dirIndex = 0;
         // Quadrant bases: dx > 0 starts at 0 with dy >= 0 or 18 with dy < 0, and dx < 0 starts at
         // 36 with dy < 0 or 54 with dy >= 0; both deltas are then made positive.
         if (dx > 0) {
            if (dy < 0) {
               dy = -dy;
               dirIndex += 18;
            }
         } else {
            dx = -dx;
            dirIndex += 36;
            if (dy < 0) {
               dy = -dy;
            } else {
               dirIndex += 18;
            }
         }
         // slope is dy/dx in 1/256 units, and each threshold it reaches moves two entries along.
         // dy == dx gives 256, which passes 25, 78, 137 and 210, adding 8. It is capped below the
         // 32767 sentinel, so a steep aim stays in the last entry instead of wrapping negative.
         short slope = (short) Math.min(dy * 256 / dx, 32766);
         for (int s = 0; s < 9 && slope >= slopeThresholds[s]; s++) {
            dirIndex += 2;
         }
         byte wordIndex;
         byte nextDir;
         // Nearer bands turn the aim back from the table heading (down for steerSide 0) by up to 2
         // directions, and farther bands turn it forward by up to 2.
         if ( steerSide == 0 ) {
            wordIndex = steerIndexTable[dirIndex];
            if (distBand == 0) {
               nextDir = decrementHeading(wordIndex, (byte) 2);
            } else if (distBand == 1) {
               nextDir = decrementHeading(wordIndex, (byte) 1);
            } else if (distBand == 3) {
               nextDir = incrementHeading(wordIndex, (byte) 2);
            } else {
               nextDir = incrementHeading(wordIndex, (byte) 1);
            }
            // With the aim 1..15 directions up, the next steerStep is 14 without the left key or 3
            // with it; more than 2 directions off also sets nearMiss.
            byte steps = countStepsForward(heading, nextDir);
            if (steps < 16 && steps != 0) {
               if (RaceCanvas.keyCommand == 5) {
                  collisionResult = 3;
               } else {
                  if ( steps > 2 )
                  {
                        nearMiss = true;
                  }
                  collisionResult = 14;
               }
            } else if (RaceCanvas.keyCommand == 5) {
               collisionResult = 3;
            } else {
               collisionResult = 0;
            }
         } else {
            // steerSide 1 mirrors this with the odd table entry, the opposite band adjustments,
            // backward counting and the right key.
            wordIndex = steerIndexTable[dirIndex + 1];
            if (distBand == 0) {
               nextDir = incrementHeading(wordIndex, (byte) 2);
            } else if (distBand == 1) {
               nextDir = incrementHeading(wordIndex, (byte) 1);
            } else if (distBand == 3) {
               nextDir = decrementHeading(wordIndex, (byte) 2);
            } else {
               nextDir = decrementHeading(wordIndex, (byte) 1);
            }
            byte steps = countStepsBackward(heading, nextDir);
            if (steps < 16 && steps != 0) {
               if (RaceCanvas.keyCommand == 2) {
                  collisionResult = 3;
               } else {
                 if ( steps > 2 )
                  {
                        nearMiss = true;
                  }
                  collisionResult = 14;
               }
            } else if (RaceCanvas.keyCommand == 2) {
               collisionResult = 3;
            } else {
               collisionResult = 0;
            }
         }
      }
   }

   /**
    * Steps value down count times, wrapping from below 0 to 31.
    */
   private byte decrementHeading(byte value, byte count) {
      for (int n = 0; n < count; n++) {
         value--;
         if (value < 0) {
            value += 32;
         }
      }
      return value;
   }

   private byte incrementHeading(byte value, byte count) {
      for (int n = 0; n < count; n++) {
         value++;
         if (value >= 32) {
            value = 0;
         }
      }
      return value;
   }

   /**
    * limit is the low 14 bits, sign-extended from bit 13, e.g. 0x3FF0 gives -16. With dirFlags bit
    * 15 clear only values below limit pass, and with it set only values above.
    */
   private boolean isPassable(short value, short tileWord, short dirFlags) {
      short limit;
      if ((tileWord & 0x2000) != 0) {
         limit = (short) (tileWord | 0xc000);
      } else {
         limit = (short) (tileWord & 0x3fff);
      }
      if ((dirFlags & 0x8000) == 0) {
         if (value >= limit) {
            return false;
         }
      } else if (value <= limit) {
         return false;
      }
      return true;
   }

   /**
    * Emits up to two puffs, only while moving on tile types 2 and 20; during a jump or a spin only
    * when tick is a multiple of 8.
    */
   private void spawnSmoke() {
      byte cur;
      if (speed <= 0 || tileType != 2 && tileType != 20 || (airborne && tick % 8 != 0) || driftState == 1 && tick % 8 != 0) {
         return;
      }
      cur = frame;
      if (driftState == 1) {
         if (sideOfRoad == 1) {
            cur = driftFrames[segment * 2];
         } else {
            cur = driftFrames[segment * 2 + 1];
         }
      }
      // One pass per offset table (frameOffsetsA, then B). Each takes the first free of the 4
      // slots; with none free, that puff is dropped.
      for (int pass = 0; pass < 2; pass++) {
         int slot = 0;
         while (slot < 4) {
            if ((particles[slot][0] & 0x8000) != 0) {
               slot++;
               continue;
            }
            // Word 0: bit 15 marks a live particle, and the low bits are a counter starting at 0
            // or 2. updateSmoke clears it when the low 3 bits reach 2 or 4, so every particle
            // lives two updates. Words 1,2 are world position and 3,4 per-update drift.
            particles[slot][0] = (short)(RaceCanvas.randomUpTo(1) == 0 ? -32768 : -32766);
            if (pass == 0) {
               // The offset is scaled by 12/8, -4 is half the 8-pixel smoke sprite, and +12/+42
               // match the anchor that draw adds.
               particles[slot][1] = (short)((posX >> 16) + (frameOffsetsA[frame * 2] * 12 / 8) - 4 + 12);
               particles[slot][2] = (short)((posY >> 16) + (frameOffsetsA[frame * 2 + 1] * 12 / 8) - 4 + 42);
            } else {
               particles[slot][1] = (short)((posX >> 16) + (frameOffsetsB[frame * 2] * 12 / 8) - 4 + 12);
               particles[slot][2] = (short)((posY >> 16) + (frameOffsetsB[frame * 2 + 1] * 12 / 8) - 4 + 42);
            }
            // E.g. pixelVelX 3 gives a drift of 2 per update and a head start of 1.
            particles[slot][3] = (short)(pixelVelX  * 2 / 3);
            particles[slot][4] = (short)(pixelVelY  * 2 / 3);
            particles[slot][1] += (short)(pixelVelX  * 1 / 3);
            particles[slot][2] += (short)(pixelVelY  * 1 / 3);
            break;
         }
      }
   }


   private void updateSmoke() {
      for (int i = 0; i < 4; i++) {
         if ((particles[i][0] & 0x8000) != 0) {
            particles[i][0]++;
            particles[i][1] += particles[i][3];
            particles[i][2] += particles[i][4];
            // Finishing clears every live puff at once.
            if (((particles[i][0] & 7) == 2) || ((particles[i][0] & 7) == 4) || finished) {
               particles[i][0] = 0;
            }
         }
      }
   }

   /**
    * Bit 16 picks columns 4, 6 or 9, bit 8 columns 5, 7 or 8, and bits 1, 2 and 4 alone columns 1
    * to 3. E.g. spriteCells[5] = {1, 17} has bits 16 and 1, so column 6 and cell 23.
    */
   private short lookupSprite(int row, int flags) {
      int col = 0;
      if ((flags & 16) == 16) {
         if ((flags & 1) == 1) {
            col = 6;
         } else if ((flags & 4) == 4) {
            col = 9;
         } else {
            col = 4;
         }
      } else if ((flags & 8) == 8) {
         if ((flags & 1) == 1) {
            col = 7;
         } else if ((flags & 2) == 2) {
            col = 8;
         } else {
            col = 5;
         }
      } else if ((flags & 1) == 1) {
         col = 1;
      } else if ((flags & 2) == 2) {
         col = 2;
      } else if ((flags & 4) == 4) {
         col = 3;
      }
      return cellSectorMap[row][col];
   }
   /**
    * Set to angleTenths by setStart and by a respawn; nothing else in this class changes it.
    */
   public short viewAngle;

}
