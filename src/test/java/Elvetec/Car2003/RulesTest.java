/*
 * Checks single rules of the game by calling its methods and setting its fields directly in a
 * started MIDlet, with a Car created apart from the race's own. Route tests replace stage 0's
 * route with a short word list and run runTrackCommands once per entry, reading Car's static
 * routeIndex to see how many words a pass consumed. Driving tests call update or updateVelocity
 * after setting keyCommand, speed or heading, and the clock and record tests call RaceCanvas
 * methods on the shown canvas. The last test restarts the MIDlet to check that saved records and
 * names survive in the in-memory record store.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/// The rules the jobs rest on, run on the game's own classes in a started MIDlet.
public class RulesTest
{
    private Phone phone;
    private Object car;

    @Before
    public void start()
    {
        phone = Phone.start();
        // The Car's instance fields are its own, but routeIndex and the other fields read with
        // phone.num("Car", …) are static and shared with the race.
        car = phone.create("Car");
    }

    @After
    public void stop()
    {
        phone.quit();
    }

    /// Puts the car at (x, y) heading up, on stage 1.
    private void place(int x, int y)
    {
        phone.set("RaceCanvas", "stage", (byte) 0);
        phone.call(car, null, "setStart", (short) x, (short) y);
    }

    /// Gives stage 1 this route from word 0.
    private void route(int... words)
    {
        // 417 words, zero past the given ones, so reads beyond the entries stay inside the array.
        short[] data = new short[417];
        for (int i = 0; i < words.length; i++)
            data[i] = (short) words[i];
        ((short[][]) phone.get("RaceCanvas", "routeData"))[0] = data;
        // routeIndex is static on Car, so it is reset for every case.
        phone.set("Car", "routeIndex", (short) 0);
    }

    private int routeAfter(int x, int y, int... words)
    {
        place(x, y);
        route(words);
        // The return value is where the index ends after one pass: 0 when the first entry does not
        // pass.
        phone.call(car, null, "runTrackCommands");
        return phone.num("Car", "routeIndex");
    }

    private int field(String name)
    {
        return Phone.number(car, name);
    }

    private void update(int times)
    {
        for (int i = 0; i < times; i++)
            phone.call(car, null, "update");
    }

    private void drive(int speed, int heading)
    {
        Phone.setMember(car, "speed", (short) speed);
        Phone.setMember(car, "heading", (byte) heading);
        Phone.setMember(car, "angleTenths", (short) (heading * 10));
        phone.call(car, null, "updateVelocity");
    }

    @Test
    public void routeBoundaryTestsEachAxisOnEitherSide()
    {
        // At (100, 200): x is 100, y+x 300, y 200 and y-x 100; at (300, 200) y-x is -100.
        int[][] cases = {{0x0000, 100, 200, 100}, {0x4000, 100, 200, 300}, {0x8000, 100, 200, 200}, {0xc000, 100, 200, 100}, {0xc000, 300, 200, -100}};
        // Each case is an axis word, a position and the axis value there. The threshold is masked
        // to 14 bits, so -100 becomes 0x3f9c yet still compares as -100. With the below word, an
        // entry passes only when the value is under its threshold; with the above word, only when
        // it is over; an equal value passes neither, as 101, 100 and 99 against 100 show.
        for (int[] c : cases)
        {
            String axis = Integer.toHexString(c[0]) + " at " + c[3];
            int below = 0x0100;
            int above = 0x8100;
            assertEquals(axis, 2, routeAfter(c[1], c[2], c[0] | (c[3] + 1) & 0x3fff, below));
            assertEquals(axis, 0, routeAfter(c[1], c[2], c[0] | c[3] & 0x3fff, below));
            assertEquals(axis, 2, routeAfter(c[1], c[2], c[0] | (c[3] - 1) & 0x3fff, above));
            assertEquals(axis, 0, routeAfter(c[1], c[2], c[0] | c[3] & 0x3fff, above));
        }
    }

    @Test
    public void routeEntriesChainRestartAndStepOver()
    {
        // y is compared with 0x1fff, and every command word after pass has its top bit clear, so
        // the entry passes at y 200.
        int pass = 0x8000 | 0x1fff;
        // Unchained: one entry a pass, so the arrow shows and the hide waits.
        assertEquals(2, routeAfter(100, 200, pass, 0x0005, pass, 0x0100));
        // The frame is the 5 in the command word after pass.
        assertTrue((Boolean) phone.get("RaceCanvas", "arrowVisible"));
        assertEquals(5, phone.num("RaceCanvas", "arrowFrame"));
        phone.call(car, null, "runTrackCommands");
        assertFalse((Boolean) phone.get("RaceCanvas", "arrowVisible"));
        // Chained: the hide runs in the same pass.
        assertEquals(3, routeAfter(100, 200, pass, 0x2005, 0x0100));
        assertFalse((Boolean) phone.get("RaceCanvas", "arrowVisible"));
        // Restart at word 0, and the two-word step.
        assertEquals(2, routeAfter(100, 200, pass, 0x0900, pass, 0x6000));
        // The entry at word 2 sends the index back to word 0.
        phone.call(car, null, "runTrackCommands");
        assertEquals(0, phone.num("Car", "routeIndex"));
        assertEquals(2, routeAfter(100, 200, pass, 0x4000));
    }

    @Test
    public void routeCommandsSetCornerHeadingJumpResetAndFinish()
    {
        int pass = 0x8000 | 0x1fff;
        // The first entry chains a heading command into a corner command with two argument words,
        // so one pass reads five words; next come a jump, a reset point with two argument words,
        // and the finish.
        assertEquals(5, routeAfter(100, 200, pass, 0x2214, 0x0380 | 2, 40, 80, pass, 0x0528, pass, 0x0800, 80, 5280, pass, 0x0700));
        assertEquals(20, field("targetHeading"));
        assertEquals(20, field("startHeading"));
        assertEquals(1, field("phase"));
        assertEquals(2, field("cornerType"));
        assertEquals(1, field("steerSide"));
        assertEquals(60, field("targetX"));
        assertEquals(120, field("targetY"));

        phone.call(car, null, "runTrackCommands");
        assertTrue((Boolean) Phone.member(car, "airborne"));
        // The jump sets airborne, a brake force of 60 and heading 20, the target heading set just
        // before.
        assertEquals(60, field("brakeForce"));
        assertEquals(20, field("heading"));

        phone.call(car, null, "runTrackCommands");
        assertEquals(120, field("resetX"));
        assertEquals(7920, field("resetY"));
        // resetRoute is the index just past the reset entry, words 7 to 10.
        assertEquals(11, field("resetRoute"));

        phone.call(car, null, "runTrackCommands");
        assertTrue((Boolean) Phone.member(car, "finished"));
        assertEquals(13, phone.num("Car", "routeIndex"));
        phone.call(car, null, "runTrackCommands");
        // Once finished, the route is not read again, so the index stays at 13.
        assertEquals(13, phone.num("Car", "routeIndex"));
    }

    @Test
    public void speedFollowsTheCurveToItsCapBrakesToItsFloorAndSteeringReturnsHome()
    {
        place(120, 7968);
        // Even with keyCommand 8, a car at standstill climbs the start of the speed curve, six
        // updates giving these values; with no key it reaches the cap of 25600 within 30 more
        // updates and holds there.
        phone.set("RaceCanvas", "keyCommand", (byte) 8);
        int[] curve = {109, 301, 638, 1227, 2202, 3177};
        for (int speed : curve)
        {
            update(1);
            assertEquals(speed, field("speed"));
        }
        phone.set("RaceCanvas", "keyCommand", (byte) 0);
        update(30);
        assertEquals(25600, field("speed"));
        update(1);
        assertEquals(25600, field("speed"));

        phone.set("RaceCanvas", "keyCommand", (byte) 8);
        update(1);
        // From the cap, the first brake update removes 192, and 12 more reach the floor of 7168.
        assertEquals(25600 - 192, field("speed"));
        update(12);
        assertEquals(7168, field("speed"));

        // Two updates with keyCommand 5 leave angleTenths at 150 (heading 15), and six with 2
        // bring it to 180; with no key it eases back by 7 on the first update, and heading reads
        // 16 again at 159.
        phone.set("RaceCanvas", "keyCommand", (byte) 5);
        update(2);
        assertEquals(150, field("angleTenths"));
        assertEquals(15, field("heading"));
        phone.set("RaceCanvas", "keyCommand", (byte) 2);
        update(6);
        assertEquals(180, field("angleTenths"));
        phone.set("RaceCanvas", "keyCommand", (byte) 0);
        update(1);
        assertEquals(173, field("angleTenths"));
        update(3);
        assertEquals(16, field("heading"));
        assertEquals(159, field("angleTenths"));
    }

    @Test
    public void edgeTilesSkidOrSpinTheCarAndASpinEndsAtTheResetPoint()
    {
        // The route's first entry sets the reset point and the heading after a reset.
        place(120, 7900);
        phone.call(car, null, "runTrackCommands");

        // Left edge, nearly along it: a short skid back to heading 15, a third of the speed lost.
        Phone.setMember(car, "posX", 56 << 16);
        drive(18000, 16);
        update(1);
        // driftState 2 marks the skid; 18000 less a third is 12000, under the 12500 bound.
        assertEquals(2, field("driftState"));
        assertEquals(15, field("heading"));
        assertTrue(field("speed") < 12500);
        update(3);
        assertFalse((Boolean) Phone.member(car, "drifting"));

        // Right edge, across it: the exit heading flips to 17.
        Phone.setMember(car, "posX", 200 << 16);
        drive(18000, 16);
        update(1);
        assertEquals(2, field("driftState"));
        assertEquals(17, field("heading"));
        update(3);

        // Left edge, steep: a spin, then the reset point.
        Phone.setMember(car, "posX", 56 << 16);
        Phone.setMember(car, "posY", 7000 << 16);
        drive(18000, 20);
        update(1);
        assertEquals(1, field("driftState"));
        // Up to 100 updates for the spin to end; it ends by moving the car to the reset point set
        // above, at heading 16, with the route index back at 5.
        for (int i = 0; i < 100 && (Boolean) Phone.member(car, "drifting"); i++)
            update(1);
        assertEquals(120, field("posX") >> 16);
        // The update that ends the spin already moves the car off again, by under a pixel.
        assertEquals(7920, field("posY") + 0xffff >> 16);
        assertEquals(16, field("heading"));
        assertEquals(5, phone.num("Car", "routeIndex"));

        // Across heading 0: tile 12 skids the car to 31, drawn from sector 0 (30, 31, 0 and 1),
        // and tile 9 taken at heading 2 gives its near-0 exit heading, 27.
        Phone.setMember(car, "tileType", (byte) 12);
        drive(18000, 0);
        phone.call(car, null, "tryStartDrift");
        assertEquals(31, field("heading"));
        assertEquals(0, field("segment"));
        Phone.setMember(car, "tileType", (byte) 9);
        drive(18000, 2);
        phone.call(car, null, "tryStartDrift");
        assertEquals(27, field("heading"));
    }

    @Test
    public void stageClockCarriesIntoSecondsAndStopsAtTheFinishAndAtSeventy()
    {
        Object canvas = phone.screen();
        short[] millis = (short[]) phone.get("RaceCanvas", "stageMillis");
        byte[] seconds = (byte[]) phone.get("RaceCanvas", "stageSeconds");
        Object raceCar = phone.get("RaceCanvas", "car");
        // 950 ms plus one stage-0 tick of 105 ms is 1055, which carries into a fourth second and
        // leaves 55; at stage index 1 the tick adds 114, giving 169.
        millis[0] = 950;
        seconds[0] = 3;
        phone.call(canvas, null, "updateClock");
        assertEquals(4, seconds[0]);
        assertEquals(55, millis[0]);
        phone.set("RaceCanvas", "stage", (byte) 1);
        phone.call(canvas, null, "updateClock");
        assertEquals(169, millis[0]);

        // The clock holds once the car has finished, and also at 70 s, where it shows the time-out
        // message and sets timeOutBlink to 13.
        Phone.setMember(raceCar, "finished", true);
        phone.call(canvas, null, "updateClock");
        assertEquals(169, millis[0]);

        seconds[0] = 70;
        phone.call(canvas, null, "updateClock");
        assertEquals(169, millis[0]);
        assertEquals(Constants.messages[2], phone.get("RaceCanvas", "message"));
        assertEquals(13, phone.num("RaceCanvas", "timeOutBlink"));
    }

    @Test
    public void recordsRankWithTiesPaddingAndTheTwoPlayerSplit()
    {
        Object canvas = phone.screen();
        String[] names = (String[]) phone.get("MainClass", "playerNames");
        short[] totals = (short[]) phone.get("RaceCanvas", "totalSeconds");
        byte[] tenths = (byte[]) phone.get("RaceCanvas", "totalTenths");
        // A 320 s total with 0 tenths ties the second record: rankPlayer returns rank 2, places Al
        // above the old 320, pads the name to three characters and drops 340.
        names[0] = "Al";
        totals[0] = 320;
        assertEquals(2, ((Number) phone.call(canvas, null, "rankPlayer", (byte) 0)).intValue());
        assertArrayEquals(new String[] {"###", "Al ", "###"}, (String[]) phone.get("MainClass", "recordNames"));
        assertArrayEquals(new short[] {312, 320, 320}, (short[]) phone.get("MainClass", "recordTimes"));
        // One tenth more is worse than both 320.0 entries now in the table, so the rank is 0, not
        // placed.
        tenths[0] = 1;
        assertEquals(0, ((Number) phone.call(canvas, null, "rankPlayer", (byte) 0)).intValue());
        // An eliminated player is not placed, even with a 10 s total.
        totals[0] = 10;
        ((boolean[]) phone.get("RaceCanvas", "eliminated"))[0] = true;
        assertEquals(0, ((Number) phone.call(canvas, null, "rankPlayer", (byte) 0)).intValue());
        ((boolean[]) phone.get("RaceCanvas", "eliminated"))[0] = false;

        // Two players: player 2 ranked above player 1 pushes player 1 down a row, or off the table.
        phone.set("RaceCanvas", "playerCount", (byte) 2);
        // Each case gives both totals and the expected ranks: 100 and 90 put player 1 second
        // behind player 2, while 330 no longer fits once 100 takes first place and pushes 312 and
        // 320 down.
        int[][] cases = {{100, 90, 2, 1}, {330, 100, 0, 1}};
        for (int[] c : cases)
        {
            phone.call(null, "MainClass", "resetRecords");
            totals[0] = (short) c[0];
            totals[1] = (short) c[1];
            // With stage 4 and timer 1 set, updateStageEnd fills recordRanks for both players.
            phone.set("RaceCanvas", "stage", (byte) 4);
            phone.set("RaceCanvas", "timer", 1);
            phone.call(canvas, null, "updateStageEnd");
            assertArrayEquals(new byte[] {(byte) c[2], (byte) c[3]}, (byte[]) phone.get("RaceCanvas", "recordRanks"));
        }
        // The table left by the last case: Pl2 first, ahead of the two ### records at 312 and 320.
        assertArrayEquals(new String[] {"Pl2", "###", "###"}, (String[]) phone.get("MainClass", "recordNames"));
    }

    @Test
    public void recordStoreStartsWithDefaultsAndKeepsWhatIsSaved() throws Exception
    {
        // A fresh in-memory store gives these defaults.
        assertArrayEquals(new String[] {"###", "###", "###"}, (String[]) phone.get("MainClass", "recordNames"));
        assertArrayEquals(new short[] {312, 320, 340}, (short[]) phone.get("MainClass", "recordTimes"));
        assertArrayEquals(new String[] {"Pl1", "Pl2"}, (String[]) phone.get("MainClass", "playerNames"));
        assertTrue((Boolean) phone.get("MainClass", "soundOn") && (Boolean) phone.get("MainClass", "vibrationOn"));

        ((String[]) phone.get("MainClass", "recordNames"))[0] = "Zed";
        ((short[]) phone.get("MainClass", "recordTimes"))[0] = 99;
        ((byte[]) phone.get("MainClass", "recordTenths"))[0] = 7;
        ((String[]) phone.get("MainClass", "playerNames"))[1] = "Kim";
        // saveRecords writes the changed arrays; quit then ends the MIDlet, so restart starts it
        // again on the same store.
        phone.call(phone.get("MainClass", "instance"), null, "saveRecords", 0);
        phone.quit();

        phone = phone.restart();
        assertArrayEquals(new String[] {"Zed", "###", "###"}, (String[]) phone.get("MainClass", "recordNames"));
        assertArrayEquals(new short[] {99, 320, 340}, (short[]) phone.get("MainClass", "recordTimes"));
        assertArrayEquals(new byte[] {7, 0, 0}, (byte[]) phone.get("MainClass", "recordTenths"));
        // The records and the player names both come back as saved.
        assertArrayEquals(new String[] {"Pl1", "Kim"}, (String[]) phone.get("MainClass", "playerNames"));
    }
}
