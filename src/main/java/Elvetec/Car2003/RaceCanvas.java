/*
 * Runs a five-stage, top-down racing game on a MIDP Canvas as a tick-driven state machine selected
 * by the static field state. The constructor calls initGame, which calls run once. run waits out
 * what is left of a 100 ms period, runs the handler for the current state and requests a repaint,
 * and paint ends with Display.callSerially(this), so each finished paint queues the next run. In
 * state 7 each tick advances the stage clock, the Car and the camera, and paint scrolls a tiled
 * back buffer over a map of 1152 by 8064 pixels that wraps at both edges. Between stages
 * prepareRace builds random opponent times, the stage results and the cumulative standings, and
 * after the last stage updateStageEnd ranks each player's total against the three-entry record
 * table in MainClass. Key and command callbacks synchronize on the canvas with the tick, and most
 * game data lives in static fields.
 */
package Elvetec.Car2003;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class RaceCanvas extends Canvas
    implements Runnable, CommandListener
{

    /**
     * Sets the clock step for each stage and two identity orderings, then hands off to initGame,
     * which also starts the tick loop. rankOrderCopy holds opponent ids 0..4, and rankIds holds
     * the standings ids 0..6, where 5 and 6 are players 0 and 1.
     */
    public RaceCanvas()
    {
        menuMode = 0;
        clockSteps = (new short[] {
            105, 114, 129, 135, 122
        });
        tempCounter = 0;
        offsetX = 0;
        offsetY = 0;
        keyPending = false;
        rankOrderCopy = (new byte[] {
            0, 1, 2, 3, 4
        });
        rankIds = (new byte[] {
            0, 1, 2, 3, 4, 5, 6
        });
        stopped = false;
        initGame();
    }

    /**
     * Resolves name under the package's Images resource folder. On IOException it prints a message
     * and returns null, so a missing image reaches the caller as null.
     */
    public static Image loadImage(String name)
    {
        try
        {
            return Image.createImage((new StringBuffer()).append("/Elvetec/Car2003/Images/").append(name).toString());
        }
        catch(IOException e)
        {
            System.out.println((new StringBuffer()).append("Can't load ").append(name).toString());
        }
        return null;
    }

    /**
     * Cuts one frame from a sheet laid out row by row. A sheet 40 pixels wide with 8-pixel frames
     * has 5 frames per row, so frame 7 comes from (16, frameHeight). The anchor 4 | 0x10 is LEFT |
     * TOP.
     */
    public static void drawSpriteFrame(Graphics g, Image image, int x, int y, int frameWidth, int frameHeight, int 
            frameIndex)
    {
        int framesPerRow = image.getWidth() / frameWidth;
        g.drawRegion(image, (frameIndex % framesPerRow) * frameWidth, (frameIndex / framesPerRow) * frameHeight, frameWidth, frameHeight, 0, x, y, 4 | 0x10);
    }

    /**
     * The remainder of nextInt() by max + 1 lies in -max..max, and negative values are flipped, so
     * the result is 0..max. randomUpTo(3) gives 0, 1, 2 or 3. The value 0 comes from only one
     * remainder and each other value from two.
     */
    public static int randomUpTo(int max)
    {
        int r = random.nextInt() % (max + 1);
        if(r < 0)
            r = -1 * r;
        return r;
    }

    /**
     * Does nothing when MainClass.soundOn is off. Otherwise it prefetches and starts the player,
     * and a MediaException is swallowed so a failed sound does not stop the tick.
     */
    public static void playSound(Player player)
    {
        if(!MainClass.soundOn)
            return;
        if(player != null)
            try
            {
                player.prefetch();
                player.start();
            }
            catch(MediaException e) { }
    }

    /**
     * Unlike playSound and stopSound, this ignores soundOn, so players are released even while
     * sound is off.
     */
    public static void closePlayer(Player player)
    {
        if(player != null)
            try
            {
                player.stop();
                player.close();
            }
            catch(MediaException e) { }
    }

    /**
     * Stops the player without closing it, so playSound can start the same Player again later. It
     * is skipped while sound is off.
     */
    public static void stopSound(Player player)
    {
        if(!MainClass.soundOn)
            return;
        if(player != null)
            try
            {
                player.stop();
            }
            catch(MediaException e) { }
    }

    /**
     * Vibrates only when MainClass.vibrationOn is set, and an IllegalStateException from the
     * display is ignored. A duration of 0 turns the vibrator off, which the quit command uses.
     */
    public static void vibrateDevice(int duration)
    {
        if(!MainClass.vibrationOn)
            return;
        try
        {
            Display.getDisplay(MainClass.instance).vibrate(duration);
        }
        catch(IllegalStateException e) { }
    }

    /**
     * Adds on a circle of 1152, the map width in pixels (96 cells of 12). Only one wrap is
     * applied, so the result is in range only while a + b < 2304. For example, addWrap1152(1150,
     * 12) gives 10.
     */
    public static int addWrap1152(int a, int b)
    {
        int sum = a + b;
        if(sum >= 1152)
            sum -= 1152;
        return sum;
    }

    /**
     * Subtracts on the same circle for a - b > -1152. For example, subWrap1152(5, 12) gives 1145.
     */
    public static int subWrap1152(int a, int b)
    {
        int diff = a - b;
        if(diff < 0)
            diff += 1152;
        return diff;
    }

    /**
     * Applies the same single wrap for the map height of 8064 pixels (672 cells of 12).
     */
    public static int addWrap8064(int a, int b)
    {
        int sum = a + b;
        if(sum >= 8064)
            sum -= 8064;
        return sum;
    }

    /**
     * Builds the fonts, then branches on the static state. When state is 0 it sets up the first
     * full-screen backdrop. Any other value restarts the game at stage 0 with cleared totals and
     * standings and begins a round through resetRound. Both paths end by calling run.
     */
    private void initGame()
    {
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        resultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        if(state != 0)
        {
            Car.emptyTile = 15;
            loadedLevel = 15;
            spriteSet = 15;
            totalSeconds[1] = 0;
            totalSeconds[0] = 0;
            totalTenths[1] = 0;
            totalTenths[0] = 0;
            stage = 0;
            currentPlayer = 0;
            arrowVisible = false;
            // finishRank 15 means no place. In single-player games finishRank[1] stays 15, so
            // drawStageResults never highlights a second player.
            finishRank[1] = 15;
            eliminated[0] = false;
            eliminated[1] = false;
            car.bouncing = false;
            car.airborne = false;
            car.drifting = false;
            // Puts rankOrderCopy (5 opponents) and rankIds (5 opponents plus 2 players) back to
            // identity and zeroes rankTimes, which holds two shorts per entry. The loop runs to 7
            // to cover the longer arrays.
            for(int i = 0; i < 7; i++)
            {
                if(i < 5)
                    rankOrderCopy[i] = (byte)i;
                rankIds[i] = (byte)i;
                rankTimes[i * 2] = 0;
                rankTimes[i * 2 + 1] = 0;
            }

            // Drops the reference to the first backdrop and requests a collection before setLevel
            // runs for stage 0.
            frames[0] = null;
            System.gc();
            MainClass.instance.setLevel(stage);
            resetRound();
            // Pause and resume both use Command.STOP, and commandAction relies on this to toggle
            // between them. Only pause and quit are shown at first.
            setCommandListener(this);
            pauseCommand = new Command(Constants.buttonLabels[5], Command.STOP, 1);
            quitCommand = new Command(Constants.buttonLabels[6], Command.EXIT, 1);
            resumeCommand = new Command(Constants.buttonLabels[7], Command.STOP, 1);
            addCommand(pauseCommand);
            addCommand(quitCommand);
        } else
        {
            // On the first start the canvas runs full screen on backdrop 0 with no soft commands.
            setFullScreenMode(true);
            screenIndex = 0;
            prepareFrame();
        }
        // run is called directly only here. After that, each paint re-queues it through
        // callSerially.
        run();
    }

    /**
     * Runs under the canvas lock, so it cannot interleave with the key handlers. run and paint
     * read the menuMode it sets.
     */
    public synchronized void commandAction(Command c, Displayable d)
    {
        // Command.STOP is shared by pause and resume, so one branch toggles between them.
        // Resuming sets needRedraw so the full track is drawn over the dialog.
        if(c.getCommandType() == Command.STOP)
            if(menuMode != 0)
            {
                removeCommand(resumeCommand);
                addCommand(pauseCommand);
                menuMode = 0;
                needRedraw = true;
            } else
            {
                removeCommand(pauseCommand);
                addCommand(resumeCommand);
                menuMode = 1;
            }
        else
        if(c.getCommandType() == Command.EXIT)
        {
            // Removes whichever of pause or resume is showing, plus quit, then stops any vibration
            // and returns to the menu screen.
            if(menuMode != 0)
                removeCommand(resumeCommand);
            else
                removeCommand(pauseCommand);
            removeCommand(quitCommand);
            vibrateDevice(0);
            MainClass.instance.showScreen(Constants.STATE_MENU);
        }
    }

    private void changeScreen(byte screen)
    {
        MainClass.instance.showScreen(screen);
    }

    /**
     * Starts a run of the current stage for currentPlayer. The car is placed at the stage's start
     * pair from startPositions; stage 1, for example, starts at (420, 8004). updateCarPosition
     * then places the camera, and lastCarX/Y copy it so the first tick has zero movement. Only the
     * current player's stage time and place are cleared, so the other player's values remain for
     * prepareRace. The method ends in state 2 with timer set to trackTimes[1].
     */
    private void resetRound()
    {
        car.setStart(startPositions[stage * 2], startPositions[stage * 2 + 1]);
        updateCarPosition();
        lastCarX = carX;
        lastCarY = carY;
        deltaX = 0;
        deltaY = 0;
        Car.routeIndex = 0;
        stageSeconds[currentPlayer] = 0;
        stageMillis[currentPlayer] = 0;
        finishRank[currentPlayer] = 15;
        prevTileA = -1;
        prevTileB = -1;
        prevTileC = -1;
        prevTileD = -1;
        prevTileE = -1;
        prevTileF = -1;
        car.brakeMode = 0;
        car.driftState = 0;
        car.blinking = false;
        timeOutBlink = 0;
        screenIndex = 1;
        prepareFrame();
        timer = Constants.trackTimes[1];
        setFullScreenMode(true);
        state = 2;
    }

    private void prepareFrame()
    {
        // Nothing to prepare.
    }

    /**
     * Draws the full-screen image for screenIndex at the top left. screenIndex is 0 only on the
     * first start; every other path in this class sets it to 1.
     */
    private void drawBackdrop(Graphics g)
    {
        g.drawImage(frames[screenIndex], 0, 0, 4 | 0x10);
    }

    public void run()
    {
        // One game tick every 100 ms: sleeps for what is left of the period.
        long wait = lastTick + 100 - System.currentTimeMillis();
        if(wait > 0)
            try
            {
                Thread.sleep(wait);
            }
            catch(InterruptedException e) { }
        // The time is taken after the sleep and before the update, so update and paint time counts
        // against the next 100 ms wait. A tick longer than 100 ms is not made up. On the first
        // call lastTick is 0, so there is no sleep.
        lastTick = System.currentTimeMillis();
label0:
        {
            // While paused nothing advances, but repaint still runs, so the pause dialog is drawn
            // and the callSerially loop keeps going.
            if(menuMode != 0)
                break label0;
            synchronized(this)
            {
                // A key pressed on a timed screen sets timer to 1, so the handler below counts it
                // to 0 on this tick and moves on at once. The flag is read under the same lock
                // keyPressed holds.
                if(keyPending)
                {
                    keyPending = false;
                    timer = 1;
                }
            }
            // At most one handler runs per tick, chosen by state. Each break leaves the block, so
            // repaint always follows.
            if(state == 6)
            {
                updateStageEnd();
                break label0;
            }
            if(state == 4)
            {
                updateStartMessage();
                break label0;
            }
            if(state == 5)
            {
                updateFinishMessage();
                break label0;
            }
            if(state == 2)
            {
                updateStageTitle();
                break label0;
            }
            if(state == 3)
            {
                updateStageResults();
                break label0;
            }
            if(state == 0)
            {
                updateTitle();
                break label0;
            }
            if(state == 1)
            {
                updatePresentation();
                break label0;
            }
            if(state == 7)
                updateRace();
        }
        repaint();
    }

    /**
     * The order matters. The clock runs first, then Car.update, then updateCamera, which reads the
     * car's new position and wraps it.
     */
    private void updateRace()
    {
        updateClock();
        car.update();
        updateCamera();
    }

    /**
     * State 1 counts timer down from trackTimes[4], which updateTitle sets, and plays
     * presentationSound three ticks in. At 0 it releases the player and shows the menu.
     */
    private void updatePresentation()
    {
        timer--;
        if(timer == 0)
        {
            closePlayer(presentationSound);
            presentationSound = null;
            changeScreen(Constants.STATE_MENU);
        } else
        if(timer == Constants.trackTimes[4] - 3)
            playSound(presentationSound);
    }

    /**
     * State 0 plays titleSound when timer equals trackTimes[0] - 3. At 0 it releases the player,
     * switches to backdrop 1 and enters state 1 with timer set to trackTimes[4].
     */
    private void updateTitle()
    {
        timer--;
        if(timer == 0)
        {
            screenIndex = 1;
            prepareFrame();
            closePlayer(titleSound);
            titleSound = null;
            setFullScreenMode(true);
            state = 1;
            timer = Constants.trackTimes[4];
        } else
        if(timer == Constants.trackTimes[0] - 3)
            playSound(titleSound);
    }

    /**
     * State 3 shows the stage results for trackTimes[3] ticks, then gives state 6 the same length
     * for the standings.
     */
    private void updateStageResults()
    {
        timer--;
        if(timer == 0)
        {
            timer = Constants.trackTimes[3];
            screenIndex = 1;
            prepareFrame();
            state = 6;
        }
    }

    /**
     * Moves from state 2 to state 4 with the first message and forces a full redraw, so the first
     * track paint rebuilds the back buffer. It also leaves full-screen mode.
     */
    private void updateStageTitle()
    {
        timer--;
        if(timer == 0)
        {
            timer = Constants.trackTimes[2];
            message = Constants.messages[0];
            messageIndex = 0;
            needRedraw = true;
            stopped = true;
            setFullScreenMode(false);
            state = 4;
        }
    }

    /**
     * When state 5 ends, the finished run is added to the current player's totals. Then either
     * player 1 gets the same stage, or the results are built and state 3 begins.
     */
    private void updateFinishMessage()
    {
        timer--;
        if(timer == 0)
        {
            // Reaching 70 marks the player as eliminated. That player then gets no time in results
            // and no record, and rankPlayer returns 0.
            if(stageSeconds[currentPlayer] == 70)
                eliminated[currentPlayer] = true;
            totalSeconds[currentPlayer] += stageSeconds[currentPlayer];
            // stageMillis / 100 is a single tenths digit 0..9, so one carry at 10 is enough.
            totalTenths[currentPlayer] += stageMillis[currentPlayer] / 100;
            // For example, totalTenths 8 plus 450 ms gives 8 + 4 = 12, which is stored as 2 tenths
            // and one more second.
            if(totalTenths[currentPlayer] >= 10)
            {
                totalTenths[currentPlayer] -= 10;
                totalSeconds[currentPlayer]++;
            }
            // Player 1 runs only after player 0 in a two-player game, and only while not
            // eliminated. resetRound puts the game back into state 2 for that run.
            if(playerCount == 2 && currentPlayer == 0 && !eliminated[1])
            {
                currentPlayer = 1;
                resetRound();
            } else
            {
                prepareRace();
                timer = Constants.trackTimes[3];
                screenIndex = 1;
                prepareFrame();
                state = 3;
            }
        }
    }

    /**
     * In state 4, goSound starts three ticks in and is stopped when the race, state 7, begins.
     * keyPressed leaves keyPending unset in this state, so this countdown cannot be skipped.
     */
    private void updateStartMessage()
    {
        timer--;
        if(timer == 0)
        {
            state = 7;
            stopSound(goSound);
        } else
        if(timer == Constants.trackTimes[2] - 3)
            playSound(goSound);
    }

    /**
     * When state 6 ends, stage advances. The game then either finishes, with a check against the
     * record table, or the next stage begins.
     */
    private void updateStageEnd()
    {
        timer--;
        if(timer != 0)
            return;
        stage++;
        // The game ends after stage 5, or as soon as every player has been marked eliminated.
        if(stage == 5 || playerCount == 2 && eliminated[0] && eliminated[1] || playerCount == 1 && eliminated[0])
        {
            // rankPlayer writes into MainClass's record table. Player 0 is therefore ranked first,
            // and player 1 is ranked against a table that may already hold player 0.
            recordRanks[0] = rankPlayer((byte)0);
            if(playerCount == 1)
            {
                if(recordRanks[0] != 0)
                {
                    MainClass.instance.saveRecords(0);
                    changeScreen(Constants.STATE_NEW_RECORD);
                } else
                {
                    changeScreen(Constants.STATE_MENU);
                }
            } else
            {
                recordRanks[1] = rankPlayer((byte)1);
                // If player 1 went in at or above player 0's place, player 0's entry moved down
                // one. Ranks 2 and 1 make player 0 third, and ranks 3 and 2 push player 0 off the
                // three-entry table, giving 0.
                if(recordRanks[1] <= recordRanks[0] && recordRanks[1] != 0)
                {
                    recordRanks[0]++;
                    if(recordRanks[0] > 3)
                        recordRanks[0] = 0;
                }
                // The new-record screen appears if either player entered the table, with
                // saveRecords called before the screen change.
                if(recordRanks[0] != 0 || recordRanks[1] != 0)
                {
                    MainClass.instance.saveRecords(0);
                    changeScreen(Constants.STATE_NEW_RECORD);
                } else
                {
                    changeScreen(Constants.STATE_MENU);
                }
            }
        } else
        {
            MainClass.instance.setLevel(stage);
            // The next stage starts with player 0, unless player 0 has already been marked
            // eliminated.
            if(playerCount == 1 || !eliminated[0])
                currentPlayer = 0;
            else
                currentPlayer = 1;
            resetRound();
        }
    }

    /**
     * Runs after Car.update. It recomputes the camera, stores this tick's camera movement in
     * deltaX/deltaY so drawTrack can choose its scroll direction, and wraps the camera. Once the
     * car has finished, the camera stays still and both deltas are zero.
     */
    private void updateCamera()
    {
        updateCarPosition();
        if(car.finished)
        {
            deltaX = 0;
            deltaY = 0;
        } else
        {
            deltaX = carX - lastCarX;
            deltaY = carY - lastCarY;
        }
        // Wrap the camera around the map and shift the car's 16.16 position with it.
        if(carX >= 1152)
        {
            carX -= 1152;
            // 75497472 is 1152 << 16 and 0x1f800000 is 8064 << 16, so the camera and the car's
            // 16.16 position move by exactly one map size and the car's screen position is
            // unchanged.
            car.posX -= 75497472L;
        } else
        if(carX < 0)
        {
            carX += 1152;
            car.posX += 75497472L;
        }
        if(carY >= 8064)
        {
            carY -= 8064;
            car.posY -= 0x1f800000L;
        } else
        if(carY < 0)
        {
            carY += 8064;
            car.posY += 0x1f800000L;
        }
        lastCarX = carX;
        lastCarY = carY;
    }

    private void updateCarPosition()
    {
        // Turn the view heading towards the car heading in steps of 6 on a 320-step circle.
        int result = car.angleTenths - car.viewAngle;
        byte direction = 0;
        if(result < 0)
        {
            result = -result;
            direction = 1;
        }
        // This takes the shorter way round. Heading 10 with view 300 gives -290, which becomes 30
        // with direction 1, so the view moves +6 to 306 and crosses 0 on a later step. Heading 100
        // with view 90 gives 10; direction flips to 1 and the view becomes 96.
        if(result > 160)
            result = 320 - result;
        else
            direction ^= 1;
        // Within 6 steps the view snaps to the heading, so it cannot overshoot and swing back.
        if(result < 6)
        {
            car.viewAngle = car.angleTenths;
        } else
        if(direction != 0)
        {
            car.viewAngle += 6;
            if(car.viewAngle >= 320)
                car.viewAngle -= 320;
        } else
        {
            car.viewAngle -= 6;
            if(car.viewAngle < 0)
                car.viewAngle += 320;
        }
        setViewOffset(car.viewAngle);
        // The camera's top left is the car's pixel position minus 12, minus a per-frame offset
        // from Car.carOffsets scaled by 12/8, minus 24 plus the view offset. While the car has
        // finished, carX/carY are left unchanged.
        int extraX = 24 + offsetX;
        int extraY = 24 + offsetY;
        if(!car.finished)
        {
            carX = (car.posX >> 16) - 12 - Car.carOffsets[car.frame * 2] * 12 / 8 - extraX;
            carY = (car.posY >> 16) - 12 - Car.carOffsets[car.frame * 2 + 1] * 12 / 8 - extraY;
        }
        // These hold the car's pixel position relative to the camera's top left.
        car.screenX = (short)((car.posX >> 16) - carX);
        car.screenY = (short)((car.posY >> 16) - carY);
    }

    // Camera look-ahead offset for the given view heading.
    private void setViewOffset(short angle)
    {
        int step = 80;
        short scaledWidth = (short)(8000 / step);
        short scaledHeight = (short)(4800 / step);
        int quadrant;
        // The 320-step circle splits into four quadrants of 80. scaledWidth is 100 and
        // scaledHeight is 60, so offsetX stays in 0..80 and offsetY in 0..48.
        for(quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * 80; quadrant++);
        short remainder = (short)(angle % 80);
        // Angle 100 is quadrant 1 with remainder 20, which gives offsetX 0 and offsetY 20 * 60 /
        // 100 = 12. Angle 200 is quadrant 2 with remainder 40, which gives offsetX 40 and offsetY
        // 79 * 60 / 100 = 47.
        if(quadrant == 0)
        {
            offsetX = (short)(((step - remainder) * scaledWidth) / 100);
            offsetY = 0;
        } else
        if(quadrant == 1)
        {
            offsetX = 0;
            offsetY = (short)((remainder * scaledHeight) / 100);
        } else
        if(quadrant == 2)
        {
            offsetX = (short)((remainder * scaledWidth) / 100);
            offsetY = (short)(((step - 1) * scaledHeight) / 100);
        } else
        {
            offsetX = (short)(((step - 1) * scaledWidth) / 100);
            offsetY = (short)(((step - remainder) * scaledHeight) / 100);
        }
    }

    private void updateClock()
    {
        if(stageSeconds[currentPlayer] < 70)
        {
            if(!car.finished)
            {
                // The stage clock: each tick adds clockSteps[stage] to stageMillis and carries
                // into stageSeconds at 1000. On stage 0 that is 105 per tick, about 9.5 ticks per
                // unit. It stops at 70.
                stageMillis[currentPlayer] += clockSteps[stage];
                if(stageMillis[currentPlayer] >= 1000)
                {
                    stageMillis[currentPlayer] -= 1000;
                    stageSeconds[currentPlayer]++;
                }
            }
        } else
        if(timeOutBlink == 0)
        {
            // Once the clock has reached 70, timeOutBlink runs a 12-tick cycle. It is set to 13,
            // counted down, and reset to 13 with timeOutSound when it reaches 1. paint shows the
            // message for values 13 to 7 and hides it for 6 to 2.
            timeOutBlink = 13;
            messageIndex = 2;
            message = Constants.messages[2];
        } else
        {
            timeOutBlink--;
            if(timeOutBlink == 1)
            {
                timeOutBlink = 13;
                playSound(timeOutSound);
            }
        }
    }

    /**
     * The back buffer holds 14 by 12 cells of 12 pixels, 168 by 144 in all. That covers the 152 by
     * 128 viewport at (12, 42) for any offset of 0..11 inside a cell. A full redraw rebuilds the
     * whole grid from the camera's cell. Otherwise, outside state 4, the buffer is scrolled by
     * whole cells and only the cells that came into view are drawn.
     */
    private void drawTrack(Graphics g)
    {
        if(needRedraw)
        {
            scrollCellX = carX / 12;
            scrollCellY = carY / 12;
            drawTileRows(scrollCellX * 12, scrollCellY * 12, 14, 12, 0, 0);
            int tileOffsetX = carX % 12;
            int tileOffsetY = carY % 12;
            g.setClip(12, 42, 152, 128);
            g.drawImage(backBuffer, 12 - tileOffsetX, 42 - tileOffsetY, 4 | 0x10);
        } else
        if(state != 4)
        {
            int newCellX = carX / 12;
            int newCellY = carY / 12;
            int colsToShift;
            int destX;
            int newColX;
            int srcX;
            if(newCellX != scrollCellX)
            {
                // Moving left shifts the old content right and draws the new columns at buffer x
                // 0. Moving right shifts it left and draws them at the right edge; one column
                // gives srcX 12, destX 0 and a new column at (14 - 1) * 12 = 156. Adding 96
                // handles the map edge, so going from cell 95 to cell 0 counts as 1 column.
                if(deltaX < 0)
                {
                    colsToShift = scrollCellX - newCellX;
                    if(colsToShift < 0)
                        colsToShift += 96;
                    destX = 12 * colsToShift;
                    newColX = 0;
                    srcX = 0;
                } else
                {
                    colsToShift = newCellX - scrollCellX;
                    if(colsToShift < 0)
                        colsToShift += 96;
                    newColX = (14 - colsToShift) * 12;
                    destX = 0;
                    srcX = 12 * colsToShift;
                }
                scrollCellX = newCellX;
            } else
            {
                colsToShift = 0;
                newColX = 0;
                srcX = 0;
                destX = 0;
            }
            int rowsToShift;
            int destY;
            int newRowY;
            int srcY;
            if(newCellY != scrollCellY)
            {
                // Rows work the same way, with 12 rows in the buffer and 672 map rows for the
                // wrap.
                if(deltaY < 0)
                {
                    rowsToShift = scrollCellY - newCellY;
                    if(rowsToShift < 0)
                        rowsToShift += 672;
                    destY = 12 * rowsToShift;
                    newRowY = 0;
                    srcY = 0;
                } else
                {
                    rowsToShift = newCellY - scrollCellY;
                    if(rowsToShift < 0)
                        rowsToShift += 672;
                    newRowY = (12 - rowsToShift) * 12;
                    destY = 0;
                    srcY = 12 * rowsToShift;
                }
                scrollCellY = newCellY;
            } else
            {
                rowsToShift = 0;
                newRowY = 0;
                srcY = 0;
                destY = 0;
            }
            Graphics bufferG = backBuffer.getGraphics();
            // copyArea moves the kept part of the buffer in both directions at once. New columns
            // are then drawn over all 12 rows, and new rows over all 14 columns, so the corner
            // where they meet is drawn twice.
            bufferG.copyArea(srcX, srcY, 176 - 12 * colsToShift, 152 - 12 * rowsToShift, destX, destY, 4 | 0x10);
            if(colsToShift > 0)
                drawTileCols(newCellX * 12 + newColX, newCellY * 12, colsToShift, 12, newColX, 0);
            if(rowsToShift > 0)
                drawTileRows(newCellX * 12, newCellY * 12 + newRowY, 14, rowsToShift, 0, newRowY);
            // The skid marks are drawn into the back buffer after the tiles, so the next copyArea
            // carries them along as well.
            car.drawSkidMarks(bufferG);
            // The buffer starts on whole cells, so it is drawn shifted left and up by the camera's
            // offset inside a cell and clipped to the viewport.
            int tileOffsetX = carX % 12;
            int tileOffsetY = carY % 12;
            g.setClip(12, 42, 152, 128);
            g.drawImage(backBuffer, 12 - tileOffsetX, 42 - tileOffsetY, 4 | 0x10);
        }
    }

    /**
     * Finds the 48-pixel map tile under pixel column x in tile row row. trackTiles has 24 tiles
     * per row (24 * 48 = 1152), and the signed byte is read as 0..255. tileTypes turns that byte
     * into the block number used to index mapData.
     */
    private int tileAtMapX(int x, int row)
    {
        int column = x / 48;
        byte tileIndexByte = trackTiles[stage][row * 24 + column];
        int tileIndex = tileIndexByte;
        if(tileIndex < 0)
            tileIndex += 256;
        return tileTypes[stage][tileIndex];
    }

    /**
     * Does the same lookup for a known tile column and a pixel y.
     */
    private int tileAtMapY(int col, int y)
    {
        int row = y / 48;
        byte tileIndexByte = trackTiles[stage][row * 24 + col];
        int tileIndex = tileIndexByte;
        if(tileIndex < 0)
            tileIndex += 256;
        return tileTypes[stage][tileIndex];
    }

    /**
     * Each block in mapData holds 16 shorts, 4 by 4 cell values. The index is the block, offset by
     * mapRow, times 16, plus rowOffset (row in block times 4), plus the cell column taken from x.
     */
    private short mapValueAt(int x, int rowOffset, int trackRow)
    {
        int column = (x % 48) / 12;
        return mapData[(trackRow + mapRow) * 4 * 4 + rowOffset + column];
    }

    /**
     * The column form of mapValueAt: col is the cell column in the block, and the row comes from
     * y.
     */
    private short mapValueShifted(int col, int y, int trackRow)
    {
        int row = (y % 48) / 12;
        return mapData[(trackRow + mapRow) * 4 * 4 + row * 4 + col];
    }

    /**
     * Draws a grid of rows by cols 12-pixel cells into backBuffer at (destX, destY), starting from
     * map pixel (startX, startY) and wrapping x and y per cell. Adding 0 first folds a start just
     * past the map edge back inside.
     */
    private void drawTileRows(int startX, int startY, int cols, int rows, int destX, int destY)
    {
        int x = startX;
        int y = startY;
        int baseX = destX;
        int baseY = destY;
        x = addWrap1152(x, 0);
        y = addWrap8064(y, 0);
        for(int row = 0; row < rows; row++)
        {
            int rowBaseX = x;
            int rowBaseDestX = baseX;
            int tileRow = y / 48;
            int rowSelector = ((y % 48) / 12) * 4;
            for(int col = 0; col < cols; col++)
            {
                int tileValue = mapValueAt(x, rowSelector, tileAtMapX(x, tileRow));
                // After the low 5 bits are dropped, a cell value gives a 3-bit index into
                // frameMap, used as the drawRegion transform, and an 8-bit tile number. The tile
                // sheet has 16 tiles per row, so tile 0x23 is cut from (36, 24).
                tileValue >>= 5;
                byte frameFlip = (byte)(tileValue & 7);
                tileValue >>= 3;
                int tileIndex = tileValue & 0xff;
                // Anchor 20 is TOP | LEFT.
                backBuffer.getGraphics().drawRegion(tileImages[spriteSet], (tileIndex & 0xf) * 12, (tileIndex >> 4) * 12, 12, 12, frameMap[frameFlip], baseX, baseY, 20);
                baseX += 12;
                x = addWrap1152(x, 12);
            }

            baseY += 12;
            y = addWrap8064(y, 12);
            baseX = rowBaseDestX;
            x = rowBaseX;
        }

    }

    /**
     * Column-by-column version of drawTileRows, used for newly exposed columns. The block column
     * and cell column are worked out once per column from x.
     */
    private void drawTileCols(int startX, int startY, int cols, int rows, int destX, int destY)
    {
        int x = startX;
        int y = startY;
        x = addWrap1152(x, 0);
        y = addWrap8064(y, 0);
        int baseX = destX;
        int baseY = destY;
        for(int col = 0; col < cols; col++)
        {
            int colBaseY = y;
            int colBaseBaseY = baseY;
            int tileCol = x / 48;
            int colSelector = (x % 48) / 12;
            for(int row = 0; row < rows; row++)
            {
                int tileValue = mapValueShifted(colSelector, y, tileAtMapY(tileCol, y));
                tileValue >>= 5;
                byte frameFlip = (byte)(tileValue & 7);
                tileValue >>= 3;
                int tileIndex = tileValue & 0xff;
                backBuffer.getGraphics().drawRegion(tileImages[spriteSet], (tileIndex & 0xf) * 12, (tileIndex >> 4) * 12, 12, 12, frameMap[frameFlip], baseX, baseY, 20);
                baseY += 12;
                y = addWrap8064(y, 12);
            }

            baseX += 12;
            x = addWrap1152(x, 12);
            baseY = colBaseBaseY;
            y = colBaseY;
        }

    }

    /**
     * Draws frame arrowFrame of the 16 by 16 arrow sheet at (80, 83), but only while arrowVisible
     * is set.
     */
    private void drawArrow(Graphics g)
    {
        if(arrowVisible)
            drawSpriteFrame(g, arrowImage, 80, 83, 16, 16, arrowFrame);
    }

    /**
     * Shows speed / 128 as three 8 by 8 digits placed 5 pixels apart. A speed of 12800 gives 100,
     * drawn as 1, 0 and 0.
     */
    private void drawSpeedGauge(Graphics g)
    {
        short scaledSpeed = (short)((car.speed * 200) / 25600);
        int x = 146;
        int y = 11;
        byte digit = (byte)(scaledSpeed / 100);
        drawSpriteFrame(g, speedDigits, x, y, 8, 8, digit);
        x += 5;
        digit = (byte)((scaledSpeed % 100) / 10);
        drawSpriteFrame(g, speedDigits, x, y, 8, 8, digit);
        x += 5;
        digit = (byte)((scaledSpeed % 100) % 10);
        drawSpriteFrame(g, speedDigits, x, y, 8, 8, digit);
    }

    private void drawTimeGauge(Graphics g)
    {
        int x = 129;
        int y = 11;
        // The rightmost digit is stageMillis / 100 (0..9). The two digits to its left are
        // stageSeconds (0..70).
        byte digit = (byte)(stageMillis[currentPlayer] / 100);
        drawSpriteFrame(g, timeDigits, x, y, 8, 16, digit);
        // The tenths digit goes at x 129, the tens at 108 and the units at 115, so 45 s and 300 ms
        // read 4, 5 and 3.
        x -= 21;
        digit = (byte)(stageSeconds[currentPlayer] / 10);
        drawSpriteFrame(g, timeDigits, x, y, 8, 16, digit);
        x += 7;
        digit = (byte)(stageSeconds[currentPlayer] % 10);
        drawSpriteFrame(g, timeDigits, x, y, 8, 16, digit);
    }

    /**
     * Checks the three record entries in order for the first whose time the player's total equals
     * or beats, comparing seconds and then tenths. The player is inserted there and the place 1..3
     * is returned; 0 means eliminated or not fast enough. A tie places the new time above the
     * stored one.
     */
    private byte rankPlayer(byte player)
    {
        if(eliminated[player])
            return 0;
        if(totalSeconds[player] < MainClass.recordTimes[0] || totalSeconds[player] == MainClass.recordTimes[0] && totalTenths[player] <= MainClass.recordTenths[0])
        {
            insertRank((byte)0, player);
            return 1;
        }
        if(totalSeconds[player] < MainClass.recordTimes[1] || totalSeconds[player] == MainClass.recordTimes[1] && totalTenths[player] <= MainClass.recordTenths[1])
        {
            insertRank((byte)1, player);
            return 2;
        }
        if(totalSeconds[player] < MainClass.recordTimes[2] || totalSeconds[player] == MainClass.recordTimes[2] && totalTenths[player] <= MainClass.recordTenths[2])
        {
            insertRank((byte)2, player);
            return 3;
        } else
        {
            return 0;
        }
    }

    /**
     * Shifts the entries from position down by one, dropping the third, then writes the player's
     * total and name. Names shorter than three characters are padded with spaces, so a two-letter
     * name gets one space.
     */
    private void insertRank(byte position, byte player)
    {
        String name = MainClass.playerNames[player];
        String pad = "   ";
        if(MainClass.playerNames[player].length() < pad.length())
        {
            String extra = new String(pad.toCharArray(), 0, pad.length() - name.length());
            name = MainClass.playerNames[player].concat(extra);
        }
        for(int i = 2; i > position; i--)
        {
            MainClass.recordTimes[i] = MainClass.recordTimes[i - 1];
            MainClass.recordTenths[i] = MainClass.recordTenths[i - 1];
            MainClass.recordNames[i] = MainClass.recordNames[i - 1];
        }

        MainClass.recordTimes[position] = totalSeconds[player];
        MainClass.recordTenths[position] = totalTenths[player];
        MainClass.recordNames[position] = name;
    }

    /**
     * Runs after the last run of a stage. It sets the opponents' times for each finishing slot,
     * shuffles which opponent takes each slot, adds the stage to the standings and sorts them,
     * places each player, and fills the rows drawStageResults shows.
     */
    private void prepareRace()
    {
        // Each slot starts from the stage's time in opponentTimes and moves 0..3 tenths up or
        // down, with one borrow or carry. Stage 0 slot 4 is 59.1, and minus 3 tenths gives -2,
        // stored as 58 seconds and 8 tenths.
        for(int i = 0; i < 5; i++)
        {
            opponentDelays[i * 2] = opponentTimes[stage][i * 2];
            if(randomUpTo(1) == 0)
                opponentDelays[i * 2 + 1] = (byte)(opponentTimes[stage][i * 2 + 1] - randomUpTo(3));
            else
                opponentDelays[i * 2 + 1] = (byte)(opponentTimes[stage][i * 2 + 1] + randomUpTo(3));
            if(opponentDelays[i * 2 + 1] < 0)
            {
                opponentDelays[i * 2 + 1] += 10;
                opponentDelays[i * 2]--;
            }
            if(opponentDelays[i * 2 + 1] > 9)
            {
                opponentDelays[i * 2 + 1] -= 10;
                opponentDelays[i * 2]++;
            }
        }

        // 15 marks a free slot.
        for(int i = 0; i < 5; i++)
        {
            rankOrder[i] = 15;
        }

        // Randomly distribute the opponents over the finishing slots.
        for(byte order = 0; order < 5; order++)
        {
            // Each opponent, taken in the order left by the last stage, is offered the free slots
            // from slot 0 upward. It takes a slot when a roll of 0..100 is below rankProbability
            // for that slot, and the while loop keeps retrying until it has one. Slot 4 refuses
            // only a roll of 100, so an opponent can need more than one pass.
            boolean placed = false;
            while(!placed) 
            {
                byte driverRank = 0;
                do
                {
                    if(driverRank >= 5)
                        break;
                    if(rankOrder[driverRank] == 15 && (byte)randomUpTo(100) < rankProbability[driverRank])
                    {
                        rankOrder[driverRank] = rankOrderCopy[order];
                        placed = true;
                        break;
                    }
                    driverRank++;
                } while(true);
            }
        }

        // The new order is kept for the next stage, so each shuffle starts from the previous
        // result.
        for(byte order = 0; order < 5; order++)
            rankOrderCopy[order] = rankOrder[order];

        // Adds this stage to every standings entry. rankIds[i] 0..4 is an opponent, who gets the
        // time of the slot it took in rankOrder. Ids 5 and 6 are players 0 and 1, who add their
        // stage time plus 600 seconds if eliminated.
        for(int i = 0; i < playerCount + 5; i++)
            if(rankIds[i] <= 4)
            {
                byte driverRank;
                for(driverRank = 0; driverRank < 5 && rankOrder[driverRank] != rankIds[i]; driverRank++);
                rankTimes[i * 2] += opponentDelays[driverRank * 2];
                rankTimes[i * 2 + 1] += opponentDelays[driverRank * 2 + 1];
            } else
            {
                rankTimes[i * 2] += stageSeconds[rankIds[i] - 5];
                if(eliminated[rankIds[i] - 5])
                    rankTimes[i * 2] += 600;
                rankTimes[i * 2 + 1] += stageMillis[rankIds[i] - 5] / 100;
            }

        // Tenths sums are at most 9 + 9, so a single carry keeps them in 0..9.
        for(int i = 0; i < playerCount + 5; i++)
            if(rankTimes[i * 2 + 1] > 9)
            {
                rankTimes[i * 2 + 1] -= 10;
                rankTimes[i * 2]++;
            }

        sortRanking();
        computeRank((byte)0);
        // In two-player games the players share seven places. If both count the same opponents
        // ahead, the slower one moves down one place, and a tie goes to player 0. Otherwise the
        // player already behind moves down one, so places 2 and 4 become 2 and 5.
        if(playerCount == 2)
        {
            computeRank((byte)1);
            if(finishRank[0] == finishRank[1])
            {
                if(stageSeconds[0] >= stageSeconds[1] && (stageSeconds[0] != stageSeconds[1] || stageMillis[0] / 100 > stageMillis[1] / 100))
                    finishRank[0]++;
                else
                    finishRank[1]++;
            } else
            if(finishRank[0] < finishRank[1])
                finishRank[1]++;
            else
                finishRank[0]++;
        }
        // Fills the result rows in place order. A place held by a player takes that player's name
        // and stage time. Any other place takes the next opponent slot, targetRank minus the
        // number of players placed so far. Setting player to 127 ends the inner scan and tells the
        // check below that this place is already filled.
        byte driverIdx = 0;
        byte targetRank = 0;
        while(targetRank < 5 + playerCount) 
        {
            byte player = 0;
            while(player < playerCount) 
                if(targetRank == finishRank[player])
                {
                    rankNames[targetRank] = MainClass.playerNames[player];
                    resultTimes[targetRank * 2] = stageSeconds[player];
                    resultTimes[targetRank * 2 + 1] = (byte)(stageMillis[player] / 100);
                    driverIdx++;
                    targetRank++;
                    player = 127;
                } else
                {
                    player++;
                }
            if(player != 127)
            {
                rankNames[targetRank] = driverNames[rankOrder[targetRank - driverIdx]];
                resultTimes[targetRank * 2] = opponentDelays[2 * (targetRank - driverIdx)];
                resultTimes[targetRank * 2 + 1] = opponentDelays[2 * (targetRank - driverIdx) + 1];
                targetRank++;
            }
        }

    }

    /**
     * Counts opponent slots from slot 0 while the slot's time is below the player's, and stops at
     * the first slot that is equal or slower, so a tie puts the player ahead. With the player at
     * 57.0 and slots 55.5, 56.4 and 57.3, the place is 2.
     */
    private void computeRank(byte player)
    {
        byte otherRank;
        for(otherRank = 0; otherRank < 5 && (stageSeconds[player] >= opponentDelays[otherRank * 2] && (stageSeconds[player] != opponentDelays[otherRank * 2] || stageMillis[player] / 100 > opponentDelays[otherRank * 2 + 1])); otherRank++);
        finishRank[player] = otherRank;
    }

    /**
     * Bubble sort of the 5 + playerCount standings entries by seconds and then tenths, with
     * rankIds moved alongside. It makes 4 + playerCount passes over adjacent pairs, and because
     * the test is >=, equal times are swapped as well.
     */
    private void sortRanking()
    {
label0:
        for(int pass = 0; pass < 4 + playerCount; pass++)
        {
            int i = 0;
            do
            {
                // When i reaches the last pair, continue label0 ends this pass.
                if(i >= 4 + playerCount)
                    continue label0;
                if(rankTimes[i * 2] > rankTimes[(i + 1) * 2] || rankTimes[i * 2] == rankTimes[(i + 1) * 2] && rankTimes[i * 2 + 1] >= rankTimes[(i + 1) * 2 + 1])
                {
                    short timeA = rankTimes[(i + 1) * 2];
                    rankTimes[(i + 1) * 2] = rankTimes[i * 2];
                    rankTimes[i * 2] = timeA;
                    timeA = rankTimes[(i + 1) * 2 + 1];
                    rankTimes[(i + 1) * 2 + 1] = rankTimes[i * 2 + 1];
                    rankTimes[i * 2 + 1] = timeA;
                    timeA = rankIds[i + 1];
                    rankIds[i + 1] = rankIds[i];
                    rankIds[i] = (byte)timeA;
                }
                i++;
            } while(true);
        }

    }

    private void drawPauseDialog(Graphics g)
    {
        // Uses row 4 of messageBoxes and the title messages[10]. The dialog is drawn over the last
        // frame, because while paused paint calls only this method.
        byte centerX = 88;
        byte colorIndex = 4;
        String title = Constants.messages[10];
        g.setClip(0, 0, 176, 182);
        g.setColor(0);
        // messageBoxes rows are read as (colour, width, x, y) for the box. Text anchor 17 is TOP |
        // HCENTER, centred at x 88, half of 176.
        g.fillRoundRect(Constants.messageBoxes[colorIndex][2], Constants.messageBoxes[colorIndex][3], Constants.messageBoxes[colorIndex][1], 20, 8, 8);
        g.setColor(Constants.messageBoxes[colorIndex][0]);
        g.fillRoundRect(Constants.messageBoxes[colorIndex][2] + 1, Constants.messageBoxes[colorIndex][3] + 1, Constants.messageBoxes[colorIndex][1] - 2, 18, 8, 8);
        g.setColor(0);
        g.setFont(labelFont);
        g.drawString(title, centerX, Constants.messageBoxes[colorIndex][3] + 1, 17);
    }

    /**
     * When the canvas is hidden during the countdown or the race, this pauses the game just as the
     * pause command does and asks for a full redraw for when it returns.
     */
    protected void hideNotify()
    {
        if(state == 7 || state == 4)
        {
            needRedraw = true;
            if(menuMode == 0)
            {
                pauseFlag = 0;
                menuMode = 1;
                removeCommand(pauseCommand);
                addCommand(resumeCommand);
            }
        }
    }

    /**
     * Any full track paint after this rebuilds the back buffer and the border.
     */
    protected void showNotify()
    {
        needRedraw = true;
    }

    /**
     * States 0, 1, 2, 3 and 6 draw the backdrop and their overlay across the full 176 by 208
     * screen, and states 4, 5 and 7 draw the track. Each paint ends with callSerially(this), which
     * queues run after this paint and keeps the tick going.
     */
    protected void paint(Graphics g)
    {
        if(state == 1 || state == 2 || state == 3 || state == 0 || state == 6)
        {
            g.setClip(0, 0, 176, 208);
            drawBackdrop(g);
            if(state == 2)
                drawStageTitle(g);
            else
            if(state == 3)
                drawStageResults(g);
            else
            if(state == 6)
                drawStandings(g);
        } else
        if(state == 7 || state == 4 || state == 5)
            if(menuMode != 0 && !needRedraw)
            {
                // Paused with no full redraw pending, only the dialog is drawn. If a redraw is
                // pending, the track is drawn first and the dialog follows on the next paint.
                drawPauseDialog(g);
            } else
            {
                drawTrack(g);
                g.setClip(0, 0, 176, 182);
                g.drawImage(frameImage, 0, 0, 0);
                // The border around the 152 by 128 viewport is filled: a 2-pixel band above it,
                // 12-pixel strips at each side, and a strip below down to y 182.
                if(needRedraw)
                {
                    g.setColor(0x2d, 0x44, 145);
                    g.fillRect(0, 40, 176, 2);
                    g.fillRect(0, 42, 12, 140);
                    g.fillRect(164, 42, 12, 140);
                    g.fillRect(0, 170, 176, 12);
                    needRedraw = false;
                }
                // These are drawn after the track and frame image, in this order, so each later
                // item covers the ones before it.
                car.draw(g);
                car.drawSmoke(g);
                drawArrow(g);
                drawSpeedGauge(g);
                drawTimeGauge(g);
                // The message box shows in states 4 and 5, and during the visible half of the
                // time-out blink.
                if(state == 4 || state == 5 || timeOutBlink > 6)
                {
                    g.setClip(0, 0, 176, 182);
                    g.setColor(0);
                    g.fillRoundRect(Constants.messageBoxes[messageIndex][2], Constants.messageBoxes[messageIndex][3] + 2, Constants.messageBoxes[messageIndex][1] - 8, 22, 8, 8);
                    g.setColor(Constants.messageBoxes[messageIndex][0]);
                    g.fillRoundRect(Constants.messageBoxes[messageIndex][2] + 1, Constants.messageBoxes[messageIndex][3] + 3, Constants.messageBoxes[messageIndex][1] - 8 - 2, 20, 8, 8);
                    g.setColor(0);
                    g.setFont(labelFont);
                    g.drawString(message, 88, Constants.messageBoxes[messageIndex][3] + 3, 17);
                }
            }
        Display.getDisplay(MainClass.instance).callSerially(this);
    }

    /**
     * Lists the cumulative standings, adding one row per tick: the count is trackTimes[3] - timer,
     * capped at 5 + playerCount. Player rows get a bar in barColors, and an eliminated player
     * shows messages[6] in place of a time. Times read minutes'seconds''tenths, so 125 s and 4
     * tenths show as 2'05''4.
     */
    private void drawStandings(Graphics g)
    {
        int baseX = 21;
        int baseY = 48;
        int spacing = 16;
        g.setColor(0);
        g.fillRect(0, 42, 176, 140);
        g.setFont(resultFont);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString(Constants.messages[5], 64 + baseX, baseY, 17);
        short shownDriversCount = (short)(Constants.trackTimes[3] - timer);
        if(shownDriversCount > playerCount + 5)
            shownDriversCount = (short)(playerCount + 5);
        baseY += 22;
        for(int i = 0; i < shownDriversCount; i++)
        {
            String name;
            String zeroPad;
            byte driverIndex = 15;
            if(rankIds[i] > 4)
            {
                driverIndex = (byte)(rankIds[i] - 5);
                g.setColor(Constants.barColors[driverIndex]);
                g.fillRect(0, baseY + i * spacing + 2, 176, 18);
                g.setColor(0xff, 0xff, 0xff);
                name = MainClass.playerNames[driverIndex];
            } else
            {
                name = driverNames[rankIds[i]];
            }
            zeroPad = rankTimes[i * 2] % 60 >= 10 ? "" : "0";
            g.drawString((new StringBuffer()).append(Integer.toString(i + 1)).append(" ").append(name).toString(), 14 + baseX, baseY + i * spacing, 20);
            if(driverIndex != 15 && eliminated[driverIndex])
                g.drawString(Constants.messages[6], 74 + baseX, baseY + i * spacing, 20);
            else
                g.drawString((new StringBuffer()).append(Integer.toString(rankTimes[i * 2] / 60)).append("'").append(zeroPad).append(Integer.toString(rankTimes[i * 2] % 60)).append("''").append(Integer.toString(rankTimes[i * 2 + 1])).toString(), 74 + baseX, baseY + i * spacing, 20);
        }

    }

    /**
     * Uses the same layout for the stage just run, taken from rankNames and resultTimes. A row is
     * highlighted when its index equals finishRank[0] or finishRank[1]; a value of 15 matches no
     * row.
     */
    private void drawStageResults(Graphics g)
    {
        String name;
        String zeroPad;
        int baseX = 21;
        int baseY = 48;
        int spacing = 16;
        g.setColor(0);
        g.fillRect(0, 42, 176, 140);
        g.setFont(resultFont);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString((new StringBuffer()).append(Constants.messages[7]).append(Integer.toString(stage + 1)).toString(), 64 + baseX, baseY, 17);
        short displayCount = (short)(Constants.trackTimes[3] - timer);
        if(displayCount > playerCount + 5)
            displayCount = (short)(playerCount + 5);
        baseY += 22;
        for(int i = 0; i < displayCount; i++)
        {
            byte driverIndex = 15;
            if(i == finishRank[0])
            {
                driverIndex = 0;
                g.setColor(Constants.barColors[0]);
                g.fillRect(0, baseY + i * spacing + 2, 176, 18);
                g.setColor(0xff, 0xff, 0xff);
            } else
            if(i == finishRank[1])
            {
                driverIndex = 1;
                g.setColor(Constants.barColors[1]);
                g.fillRect(0, baseY + i * spacing + 2, 176, 18);
                g.setColor(0xff, 0xff, 0xff);
            }
            name = rankNames[i];
            zeroPad = resultTimes[i * 2] % 60 >= 10 ? "" : "0";
            g.drawString((new StringBuffer()).append(Integer.toString(i + 1)).append(" ").append(name).toString(), 14 + baseX, baseY + i * spacing, 20);
            if(driverIndex != 15 && eliminated[driverIndex])
                g.drawString(Constants.messages[6], 74 + baseX, baseY + i * spacing, 20);
            else
                g.drawString((new StringBuffer()).append(Integer.toString(resultTimes[i * 2] / 60)).append("'").append(zeroPad).append(Integer.toString(resultTimes[i * 2] % 60)).append("''").append(Integer.toString(resultTimes[i * 2 + 1])).toString(), 74 + baseX, baseY + i * spacing, 20);
        }

    }

    /**
     * Draws a white panel with messages[8] and the stage number, the current player's name on a
     * bar in that player's colour, and messages[9] below, all at fixed positions offset by (28,
     * 68).
     */
    private void drawStageTitle(Graphics g)
    {
        int baseX = 28;
        int baseY = 68;
        g.setColor(0xff, 0xff, 0xff);
        g.fillRect(64 + baseX, 32 + baseY, 64, 33);
        g.setFont(bigFont);
        g.setColor(0);
        g.drawString((new StringBuffer()).append(Constants.messages[8]).append(Integer.toString(stage + 1)).toString(), 94 + baseX, 32 + baseY, 17);
        g.setColor(Constants.barColors[currentPlayer]);
        g.fillRect(80 + baseX, 51 + baseY, 32, 15);
        g.setFont(smallFont);
        g.setColor(0xff, 0xff, 0xff);
        g.drawString(MainClass.playerNames[currentPlayer], 96 + baseX, 50 + baseY, 17);
        g.setColor(0);
        g.drawString(Constants.messages[9], 92 + baseX, 64 + baseY, 17);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        // Outside the race any key sets keyPending, and run turns that into skipping the timed
        // screen. State 4 is the exception: there keys are ignored.
        if(state != 7)
        {
            if(state != 4)
                keyPending = true;
            return;
        }
        // Keycodes 52, 54 and 53 are the '4', '6' and '5' number keys. They are mapped to 2, 5 and
        // 8, the values the check below accepts. Code 8 is ignored while paused, and every key is
        // ignored while blinking is set.
        if(keyCode == KEY_NUM4)
            keyCode = 2;
        if(keyCode == KEY_NUM6)
            keyCode = 5;
        if(keyCode == KEY_NUM5)
            keyCode = 8;
        if((keyCode == 2 || keyCode == 5 || keyCode == 8) && (keyCode != 8 || menuMode == 0) && !car.blinking)
            keyCommand = (byte)keyCode;
        else
            keyCommand = 0;
    }

    /**
     * Any release clears keyCommand, even if it is a different key from the one held.
     */
    protected synchronized void keyReleased(int keyCode)
    {
        keyCommand = 0;
    }

    /**
     * Shared source for randomUpTo, which drives the opponent time changes and the slot shuffle.
     */
    public static Random random = new Random();
    public static byte pauseFlag = 0;
    Command pauseCommand;
    Command quitCommand;
    Command resumeCommand;
    public static byte loadedLevel;
    public static byte spriteSet;
    /**
     * The current stage, 0..4. It indexes clockSteps, startPositions, opponentTimes, trackTiles
     * and tileTypes.
     */
    public static byte stage;
    public static int scrollX = 0;
    /**
     * Offset in blocks added to every mapData lookup.
     */
    public static int mapRow = 0;
    public static Player presentationSound;
    public static Player titleSound;
    public static Player timeOutSound;
    public static Player goSound;
    /**
     * Full-screen backdrops, indexed by screenIndex.
     */
    public static Image frames[] = new Image[2];
    public static Image tileImages[] = new Image[2];
    public static Image carImage;
    public static Image shadowImage;
    public static Image speedDigits;
    public static Image skidImage;
    public static Image smokeImage;
    public static Image arrowImage;
    public static Image timeDigits;
    public static Image frameImage;
    /**
     * The scrolling track buffer, filled by drawTileRows and drawTileCols and drawn by drawTrack.
     */
    public static Image backBuffer;
    /**
     * The camera cell (carX / 12, carY / 12) that the buffer was last drawn for.
     */
    private int scrollCellX;
    private int scrollCellY;
    public static int sinCosTable[] = new int[64];
    public static final byte laneOffsets[] = {
        80, 0, 0, 0, 0, 80, 80, 80
    };
    /**
     * Per stage, 24 tile bytes for each row of 48-pixel tiles.
     */
    public static byte trackTiles[][] = new byte[5][];
    public static short tileTypes[][] = new short[5][];
    public static short mapData[] = new short[13168];
    public static short routeData[][] = new short[5][];
    /**
     * Standings and stage results hold 5 + playerCount entries.
     */
    public static byte playerCount;
    public static byte currentPlayer;
    /**
     * Per player, the current stage time: seconds 0..70 and milliseconds 0..999 as counted by
     * updateClock.
     */
    public static byte stageSeconds[];
    public static short stageMillis[];
    /**
     * Per player, the running total over all stages in seconds and tenths 0..9.
     */
    public static short totalSeconds[];
    public static byte totalTenths[];
    /**
     * Record places 1..3 for each player, or 0, set at the end of the game.
     */
    public static byte recordRanks[];
    public static String message;
    /**
     * Ticks left on the current timed screen; each state handler counts it down.
     */
    public static int timer = 0;
    public static byte messageIndex;
    /**
     * The camera's top left in map pixels, kept in 0..1151 and 0..8063 by updateCamera.
     */
    public static int carX;
    public static int carY;
    /**
     * Selects the tick handler: 0 updateTitle, 1 updatePresentation, 2 updateStageTitle, 3
     * updateStageResults, 4 updateStartMessage, 5 updateFinishMessage, 6 updateStageEnd, 7
     * updateRace.
     */
    public static byte state;
    /**
     * Requests a full back-buffer rebuild and border fill on the next track paint; paint clears
     * it.
     */
    public static boolean needRedraw;
    public static Car car;
    /**
     * The last accepted key code, 2, 5 or 8, or 0 when none is held.
     */
    public static byte keyCommand;
    public static byte timeOutBlink;
    public static boolean arrowVisible;
    public static byte arrowFrame;
    public static final byte tileMap[] = {
        0, 1, 2, 39, 3, 4, 40, 41, 5, 6, 
        7, 8, 42, 9, 10, 43, 11, 12, 44, 45, 
        13, 46, 14, 15, 16, 47, 48, 17, 18, 49, 
        50, 19, 51, 52, 20, 53, 21, 54, 55, 56, 
        22, 23, 57, 58, 59, 24, 60, 25, 26, 61, 
        27, 62, 28, 29, 30, 31, 32, 63, 33, 34, 
        35, 36, 37, 38
    };
    /**
     * Maps the 3-bit field of a cell value to a drawRegion transform.
     */
    public static final byte frameMap[] = {
        0, 2, 1, 3, 6, 7, 4, 5
    };
    /**
     * The (x, y) start pixel for each stage, read by resetRound.
     */
    public static final short startPositions[] = {
        120, 7968, 420, 8004, 132, 7908, 108, 7980, 252, 7980
    };
    /**
     * Per stage, five (seconds, tenths) slot times in ascending order; stage 0 runs from 55.5 to
     * 59.1.
     */
    public static final byte opponentTimes[][] = {
        {
            55, 5, 56, 4, 57, 3, 58, 2, 59, 1
        }, {
            58, 9, 59, 8, 60, 7, 61, 6, 62, 5
        }, {
            63, 9, 64, 8, 65, 7, 66, 6, 67, 5
        }, {
            65, 4, 66, 2, 67, 0, 67, 8, 68, 6
        }, {
            66, 5, 67, 1, 67, 7, 68, 3, 68, 9
        }
    };
    /**
     * Opponent names, indexed by opponent id 0..4.
     */
    public static final String driverNames[] = {
        "C Sainz", "R Burds", "M Grunl", "S Loube", "C McRea"
    };
    /**
     * The cumulative standings as (seconds, tenths) for 7 entries in sorted order; rankIds records
     * whose entry each one is.
     */
    public static short rankTimes[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0
    };
    /**
     * The opponent id in each finishing slot of the current stage, or 15 while the slots are being
     * filled.
     */
    public static byte rankOrder[] = new byte[5];
    /**
     * Per slot, the threshold a roll of 0..100 must fall below for the slot to be taken.
     */
    public static final byte rankProbability[] = {
        65, 75, 85, 95, 100
    };
    /**
     * This stage's (seconds, tenths) for each finishing slot, after the random change.
     */
    public static byte opponentDelays[] = new byte[10];
    /**
     * Each player's place in the stage results, 0..6, or 15 for none.
     */
    public static byte finishRank[] = new byte[2];
    public static boolean eliminated[] = new boolean[2];
    /**
     * The stage result rows in place order, filled by prepareRace.
     */
    public static String rankNames[] = new String[7];
    public static byte resultTimes[] = new byte[14];
    /**
     * The camera's movement this tick; its sign picks drawTrack's scroll direction.
     */
    private int deltaX;
    private int deltaY;
    private int lastCarX;
    private int lastCarY;
    private int scrollPhase;
    private int tempCounter;
    private Font bigFont;
    private Font smallFont;
    private Font labelFont;
    private Font resultFont;
    private byte screenIndex;
    /**
     * 0 while running, 1 while paused.
     */
    private byte menuMode;
    /**
     * Milliseconds added to the stage clock per tick, one value per stage.
     */
    private final short clockSteps[];
    /**
     * The view offsets from setViewOffset, in 0..80 and 0..48.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Set by keyPressed on timed screens and consumed by run.
     */
    private boolean keyPending;
    /**
     * The opponent order carried from stage to stage as input to the next shuffle.
     */
    private byte rankOrderCopy[];
    /**
     * The id behind each sorted standings entry: 0..4 are opponents, 5 and 6 are players 0 and 1.
     */
    private byte rankIds[];
    private byte prevTileA;
    private byte prevTileB;
    private byte prevTileC;
    private byte prevTileD;
    private byte prevTileE;
    private byte prevTileF;
    private boolean stopped;
    /**
     * The time the current tick began, used by run to keep a 100 ms period.
     */
    private long lastTick;
}
