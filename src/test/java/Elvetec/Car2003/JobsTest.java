/*
 * Drives the game end to end in a headless MicroEmulator, one scenario per test, each on a MIDlet
 * started in start and ended in stop. Tests press phone keys, fire commands by label and pick menu
 * entries through Phone, then poll RaceCanvas's state or the shown screen before reading the
 * game's fields by reflection. The helpers chain these steps: toMenu leaves the title for the main
 * menu, onePlayerRace goes from there to a running race, and awaitResults goes from the finish to
 * the stage results. Each wait fails after 60 s, so a scenario that stalls fails instead of
 * hanging.
 */
package Elvetec.Car2003;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/// One test a job, each on a MIDlet started afresh.
public class JobsTest
{
    /**
     * Replaced by restart in the options test, so stop quits whichever MIDlet runs last.
     */
    private Phone phone;

    @Before
    public void start()
    {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception
    {
        // Phone.quit calls MainClass.quit only while MainClass.instance is still set, so a test
        // that already chose Salir ends without a second quit.
        phone.quit();
    }

    private void toMenu() throws Exception
    {
        // Key code 49 is the 1 key: the first press leaves the title for state 1, and the second
        // leaves that for the main menu list.
        phone.key(49);
        phone.awaitState(1);
        phone.key(49);
        phone.awaitMenu();
    }

    private String title()
    {
        return phone.screen().getTitle();
    }

    private String row(int index)
    {
        // The menu screens are Forms of StringItems, and index counts items from 0; the cast fails
        // on any other item type.
        return ((StringItem) ((Form) phone.screen()).get(index)).getText();
    }

    private Object car() throws Exception
    {
        return phone.get("RaceCanvas", "car");
    }

    private int carX() throws Exception
    {
        // Positions are 16.16 fixed point, and the shift keeps the whole-pixel part, so 7968 << 16
        // reads back as 7968.
        return (Integer) Phone.member(car(), "posX") >> 16;
    }

    private int carY() throws Exception
    {
        return (Integer) Phone.member(car(), "posY") >> 16;
    }

    /// From the main menu: a one-player game with the default name, up to the race.
    private void onePlayerRace() throws Exception
    {
        // Entry 0 is the one-player name form, and Ok keeps the name shown, Pl1 on a fresh record
        // store.
        toMenu();
        phone.menu(0);
        phone.command("Ok");
        // startRace skips the stage title and its start message and returns once state 7, the
        // race, is reached.
        phone.startRace();
    }

    /// Skips the finish message and waits for the stage results.
    private void awaitResults() throws Exception
    {
        // State 5 shows the finish message until key 1 is pressed, then state 3 shows the stage
        // results.
        phone.awaitState(5);
        phone.key(49);
        phone.awaitState(3);
    }

    @Test
    public void startLoadsEveryResourceAndAKeySkipsTitleAndPresentation() throws Exception
    {
        // Right after start the RaceCanvas is shown in state 0, the title, with its resources
        // already loaded.
        assertEquals("RaceCanvas", phone.screen().getClass().getSimpleName());
        assertEquals(0, phone.num("RaceCanvas", "state"));
        for (String name : new String[] {"frames", "tileImages"})
            for (Image image : (Image[]) phone.get("RaceCanvas", name))
                assertNotNull(name, image);
        for (String name : new String[] {"carImage", "shadowImage", "speedDigits", "skidImage", "smokeImage", "arrowImage", "timeDigits", "frameImage"})
            assertNotNull(name, phone.get("RaceCanvas", name));
        // The heading table holds two 16.16 entries per heading, so index 16*2+1 is the second
        // entry of heading 16 and 8*2 the first entry of heading 8, both exactly 1.0.
        int[] headings = (int[]) phone.get("RaceCanvas", "sinCosTable");
        assertEquals(65536, headings[16 * 2 + 1]);
        assertEquals(65536, headings[8 * 2]);
        // These assertions each check one word of the map, track, tile and route data, so a change
        // in how those tables are read fails here.
        assertEquals(3 | 1 << 8, ((short[]) phone.get("RaceCanvas", "mapData"))[16]);
        assertEquals(2, ((byte[][]) phone.get("RaceCanvas", "trackTiles"))[4][4031]);
        assertEquals(3, ((short[][]) phone.get("RaceCanvas", "tileTypes"))[2][0]);
        short[][] routes = (short[][]) phone.get("RaceCanvas", "routeData");
        assertEquals(469, routes[4].length);
        assertEquals(1792, routes[4][6]);
        assertNotNull(phone.get("RaceCanvas", "titleSound"));
        // A tick every 100 ms: the title's timer counts about ten a second.
        int timer = phone.num("RaceCanvas", "timer");
        Thread.sleep(1000);
        // timer counts down, so its drop over one second is the tick count; the 5 to 11 range
        // allows for a slow or busy machine.
        int ticks = timer - phone.num("RaceCanvas", "timer");
        assertTrue("ticks " + ticks, ticks >= 5 && ticks <= 11);

        toMenu();
        assertEquals(Constants.title, title());
    }

    @Test
    public void mainMenuEntriesOpenTheirScreensAndSalirEnds() throws Exception
    {
        toMenu();
        // The five entries in menu order, with the title each screen shows and the command that
        // leaves it.
        String[] titles = {"Nombre", "Nombres", "Instrucciones", "Records", "Opciones"};
        String[] back = {"Ok", "Ok", "Ok", "Volver", "Ok"};
        for (int i = 0; i < 5; i++)
        {
            phone.menu(i);
            assertEquals(titles[i], title());
            phone.command(back[i]);
            // The two name forms start a game instead of returning, so the test waits for the
            // stage title and leaves it with Menú.
            if (i < 2)
            {
                phone.awaitState(2);
                phone.command("Men\u00fa");
            }
            phone.awaitMenu();
        }
        // Salir clears MainClass.instance, and the emulator stops reporting this MIDlet as
        // current, so stop has nothing left to quit.
        phone.command("Salir");
        assertNull(phone.get("MainClass", "instance"));
        assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void nameEntryKeepsTheNamesTypedAndStartsTheGame() throws Exception
    {
        toMenu();
        phone.menu(0);
        // nameFields has one field per player, each limited to three characters.
        TextField[] fields = (TextField[]) Phone.member(phone.screen(), "nameFields");
        assertEquals(1, fields.length);
        assertEquals(3, fields[0].getMaxSize());
        fields[0].setString("Ana");
        phone.command("Ok");
        phone.awaitState(2);
        assertEquals("RaceCanvas", phone.screen().getClass().getSimpleName());
        assertEquals("Ana", ((String[]) phone.get("MainClass", "playerNames"))[0]);

        // From the stage title, Menú returns to the menu; the two-player form then shows the name
        // just typed in its first field.
        phone.command("Men\u00fa");
        phone.menu(1);
        fields = (TextField[]) Phone.member(phone.screen(), "nameFields");
        assertEquals(2, fields.length);
        assertEquals("Ana", fields[0].getString());
        fields[1].setString("Bo");
        phone.command("Ok");
        phone.awaitState(2);
        assertEquals(2, phone.num("RaceCanvas", "playerCount"));
        assertArrayEquals(new String[] {"Ana", "Bo"}, (String[]) phone.get("MainClass", "playerNames"));
    }

    @Test
    public void aStageIsRacedTimedAndRankedAndTheNextStartsWithItsLevel() throws Exception
    {
        toMenu();
        phone.menu(0);
        phone.command("Ok");
        phone.awaitState(2);
        // A new stage 0 places the car at (120, 7968) before the race begins.
        assertEquals(120, carX());
        assertEquals(7968, carY());
        phone.startRace();
        Object car = car();

        // Keys 5, 4 and 6 brake, steer left and steer right while held; each step polls the car's
        // fields because they change only as the game ticks.
        Phone.await("speed", () -> ((Short) Phone.member(car, "speed")) > 12000);
        phone.press(53);
        short before = (Short) Phone.member(car, "speed");
        Phone.await("braking", () -> ((Short) Phone.member(car, "speed")) < before);
        phone.release(53);
        // Braking has a floor of 7168, so the speed stays at or above it after the press.
        assertTrue((Short) Phone.member(car, "speed") >= 7168);
        phone.press(52);
        // Heading 16 points up the track: holding 4 raises it, on release the car turns back to
        // 16, and holding 6 lowers it.
        Phone.await("steering left", () -> Phone.number(car, "heading") > 16);
        phone.release(52);
        Phone.await("back on the road heading", () -> Phone.number(car, "heading") == 16);
        phone.press(54);
        Phone.await("steering right", () -> Phone.number(car, "heading") < 16);
        phone.release(54);
        // resetY reaching 7920 shows that the car has passed the route entry that sets the reset
        // point.
        Phone.await("reset point", () -> ((Short) Phone.member(car, "resetY")) == 7920);

        phone.awaitState(5);
        assertTrue((Boolean) Phone.member(car, "finished"));
        assertEquals(Constants.messages[1], phone.get("RaceCanvas", "message"));
        byte seconds = ((byte[]) phone.get("RaceCanvas", "stageSeconds"))[0];
        assertTrue(seconds > 5 && seconds < 30);
        phone.key(49);
        phone.awaitState(3);
        // finishRank holds each player's place on the stage; the place indexes rankNames, and
        // twice the place indexes the seconds in resultTimes.
        int place = ((byte[]) phone.get("RaceCanvas", "finishRank"))[0];
        assertEquals("Pl1", ((String[]) phone.get("RaceCanvas", "rankNames"))[place]);
        assertEquals(seconds, ((byte[]) phone.get("RaceCanvas", "resultTimes"))[place * 2]);

        phone.key(49);
        phone.awaitState(6);
        // State 6 shows the overall table: rankIds lists entrants by id, Pl1 being id 5, and
        // rankTimes has two slots per row, the seconds first.
        byte[] ids = (byte[]) Phone.member(phone.screen(), "rankIds");
        int row = Arrays.asList(ids[0], ids[1], ids[2], ids[3], ids[4], ids[5]).indexOf((byte) 5);
        assertEquals(seconds, ((short[]) phone.get("RaceCanvas", "rankTimes"))[row * 2]);

        // The snow stage follows stage 2.
        phone.set("RaceCanvas", "stage", (byte) 1);
        // stage is zero-based and advances on this key, so setting 1 makes the next stage index 2,
        // which loads its own start point, sprite set, map row and empty tile.
        phone.key(49);
        phone.awaitState(2);
        assertEquals(2, phone.num("RaceCanvas", "stage"));
        assertEquals(132, carX());
        assertEquals(7908, carY());
        assertEquals(1, phone.num("RaceCanvas", "spriteSet"));
        assertEquals(485, phone.num("RaceCanvas", "mapRow"));
        assertEquals(20, phone.num("Car", "emptyTile"));
    }

    @Test
    public void twoPlayersDriveEachStageInTurn() throws Exception
    {
        toMenu();
        phone.menu(1);
        phone.command("Ok");
        phone.startRace();
        // Both players drive stage 0 in turn: player 0 first, then player 1 from the same start
        // point after the finish message.
        assertEquals(0, phone.num("RaceCanvas", "currentPlayer"));
        phone.awaitState(5);
        phone.key(49);
        phone.awaitState(2);
        assertEquals(1, phone.num("RaceCanvas", "currentPlayer"));
        assertEquals(7968, carY());
        phone.startRace();
        awaitResults();
        java.util.List<String> names = Arrays.asList((String[]) phone.get("RaceCanvas", "rankNames"));
        assertTrue(names.contains("Pl1") && names.contains("Pl2"));
        byte[] places = (byte[]) phone.get("RaceCanvas", "finishRank");
        assertNotEquals(places[0], places[1]);
        phone.key(49);
        phone.awaitState(6);
        String ids = Arrays.toString((byte[]) Phone.member(phone.screen(), "rankIds"));
        // Ids 5 and 6 are the two players in the overall table.
        assertTrue(ids, ids.contains("5") && ids.contains("6"));
        phone.key(49);
        phone.awaitState(2);
        // After the table, stage 1 starts again with player 0.
        assertEquals(1, phone.num("RaceCanvas", "stage"));
        assertEquals(0, phone.num("RaceCanvas", "currentPlayer"));
    }

    @Test
    public void timeOutShowsItsMessageAndEliminatesThePlayer() throws Exception
    {
        // With the clock at 69 s 990 ms, the next tick crosses 70 s, the stage's time limit.
        onePlayerRace();
        ((short[]) phone.get("RaceCanvas", "stageMillis"))[0] = 990;
        ((byte[]) phone.get("RaceCanvas", "stageSeconds"))[0] = 69;
        Phone.await("time-out", () -> Constants.messages[2].equals(phone.get("RaceCanvas", "message")));
        // The clock stops at exactly 70.
        assertEquals(70, ((byte[]) phone.get("RaceCanvas", "stageSeconds"))[0]);
        awaitResults();
        assertTrue(((boolean[]) phone.get("RaceCanvas", "eliminated"))[0]);
        // With the only player eliminated, the table leads back to the main menu instead of to the
        // next stage.
        phone.key(49);
        phone.awaitState(6);
        phone.key(49);
        phone.awaitMenu();
    }

    @Test
    public void pauseStopsTheRaceSeguirResumesAndMenuLeaves() throws Exception
    {
        onePlayerRace();
        Object car = car();
        Phone.await("moving", () -> ((Short) Phone.member(car, "speed")) > 5000);
        phone.command("Pausa");
        // menuMode 1 marks the pause; the 150 ms sleep lets a tick already under way finish before
        // y is sampled, and 400 ms later y must be unchanged.
        Object canvas = phone.screen();
        assertEquals(1, Phone.number(canvas, "menuMode"));
        Thread.sleep(150);
        int y = carY();
        Thread.sleep(400);
        assertEquals(y, carY());
        // Seguir clears menuMode at once, and the car then moves up again, its y falling below the
        // paused value.
        phone.command("Seguir");
        assertEquals(0, Phone.number(canvas, "menuMode"));
        Phone.await("moving again", () -> (Integer) Phone.member(car, "posY") >> 16 < y);
        phone.command("Men\u00fa");
        phone.awaitMenu();
    }

    @Test
    public void recordsShowBorrarRestoresAndANewRecordLandsInItsRow() throws Exception
    {
        toMenu();
        phone.menu(3);
        // The default records are ### at 312, 320 and 340 s, shown as minutes'seconds''tenths,
        // each text starting with a newline.
        assertEquals("\n1 ### --- 5'12''0", row(0));
        assertEquals("\n3 ### --- 5'40''0", row(2));
        phone.command("Volver");

        // After stage 0 is raced, setting stage to 3 makes the key advance to stage 4, the last
        // one, whose table leads to the record screen.
        phone.menu(0);
        ((TextField[]) Phone.member(phone.screen(), "nameFields"))[0].setString("Ana");
        phone.command("Ok");
        phone.startRace();
        awaitResults();
        phone.key(49);
        phone.awaitState(6);
        phone.set("RaceCanvas", "stage", (byte) 3);
        phone.key(49);
        phone.startRace();
        awaitResults();
        phone.key(49);
        phone.awaitState(6);
        phone.key(49);
        Phone.await("new record", () -> phone.screen() instanceof Form);
        assertEquals("Nuevo Record", title());
        // Two short stages total well under a minute, so Ana takes rank 1 and the row shows 0
        // minutes.
        short total = ((short[]) phone.get("RaceCanvas", "totalSeconds"))[0];
        byte tenths = ((byte[]) phone.get("RaceCanvas", "totalTenths"))[0];
        assertEquals(1, ((byte[]) phone.get("RaceCanvas", "recordRanks"))[0]);
        assertEquals("\n1 Ana --- 0'" + total + "''" + tenths, row(0));
        // On this screen the old first record appears in item 2 as rank 2.
        assertEquals("\n2 ### --- 5'12''0", row(2));

        // Borrar restores the default records and opens the Records screen.
        phone.command("Borrar");
        Phone.await("records", () -> "Records".equals(title()));
        assertEquals("\n1 ### --- 5'12''0", row(0));
        assertArrayEquals(new short[] {312, 320, 340}, (short[]) phone.get("MainClass", "recordTimes"));
    }

    @Test
    public void optionsAreSavedAndReadAtTheNextStart() throws Exception
    {
        Player music = (Player) phone.get("RaceCanvas", "titleSound");
        // Sound is on by default, so the title music starts.
        Phone.await("title music", () -> music.getState() == Player.STARTED);
        toMenu();
        phone.menu(4);
        ChoiceGroup options = (ChoiceGroup) Phone.member(phone.screen(), "optionGroup");
        assertTrue(options.isSelected(0) && options.isSelected(1));
        // Clearing both choices turns off sound and vibration; Ok saves them to the in-memory
        // record store, which restart keeps.
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, false);
        phone.command("Ok");
        phone.awaitMenu();
        phone.command("Salir");

        phone = phone.restart();
        assertFalse((Boolean) phone.get("MainClass", "soundOn"));
        assertFalse((Boolean) phone.get("MainClass", "vibrationOn"));
        Player silent = (Player) phone.get("RaceCanvas", "titleSound");
        // Lets the title run for a while before checking that its player never started.
        Phone.await("title ticks", () -> phone.num("RaceCanvas", "timer") < 340);
        assertNotEquals(Player.STARTED, silent.getState());
        toMenu();
        phone.menu(4);
        options = (ChoiceGroup) Phone.member(phone.screen(), "optionGroup");
        assertFalse(options.isSelected(0) || options.isSelected(1));
    }

    @Test
    public void instructionsShowTheTextAndReturnToTheMenu() throws Exception
    {
        toMenu();
        phone.menu(2);
        assertEquals(Constants.instructionsText, row(0));
        phone.command("Ok");
        phone.awaitMenu();
    }
}
