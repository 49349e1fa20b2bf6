package Elvetec.Car2003;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/// The MIDlet entry point.
// Loads the game resources once in startApp() and switches between
// the screens listed in screenClasses.
public class MainClass extends MIDlet
{
    /**
     * Set by the constructor and cleared by quit(). Screens reach the MIDlet through it, so
     * nothing may use it after quit().
     */
    public static MainClass instance;
    
    // Index of the current screen in screenClasses.
    public static byte menuState;
    
    // Player names and the top 3 records, kept in the "HighScore" record store.
    public static String[] playerNames;
    public static String[] recordNames;
    public static short[] recordTimes;          // in seconds
    public static byte[] recordTenths;
    
    public static boolean soundOn;
    public static boolean vibrationOn;
    
    // Set once startApp() has loaded everything.
    private boolean started;
    
    public RecordStore recordStore;
    
    public static final int[][] carSettings;
    
    // Pairs of {emptyTile, spriteSet} per level.
    private final byte[] levelParams = {
        0, 0, 0, 0, 20, 1, 0, 1, 0, 0};
    
    // Number of shorts per stage in lineas.bin.
    private final short[] lineLengths = {
        417, 465, 419, 390, 469};
    
    // Screen classes, created by name and indexed by menuState.
    private String[] screenClasses = {
        "Elvetec.Car2003.a",
        "Elvetec.Car2003.a",
        "Elvetec.Car2003.a",
        "Elvetec.Car2003.a",
        "Elvetec.Car2003.a",
        "Elvetec.Car2003.a",
        "Elvetec.Car2003.c",
        "Elvetec.Car2003.RaceCanvas"
    };
    
    
    // The screen currently shown.
    private Displayable currentScreen;
    
    public MainClass()
    {
        // No screen has been shown yet.
        menuState = 15;
        started = false;
        
        instance = this;
    }
    
    /// Loads all game resources on the first startApp() call.
    public void startApp()
    {
        // The platform calls startApp() again after each resume from pauseApp(). This guard keeps
        // the resources from loading twice.
        if (started)
            return;
        
        // These buffers must exist before loadStages() reads into them: five stages of 4032 bytes
        // each.
        for (int i = 0; i < 5; i++)
            RaceCanvas.trackTiles[i] = new byte[4032];
        
        RaceCanvas.tileImages[0] = RaceCanvas.loadImage(
            "asfatier.png");
        
        // Off-screen drawing buffer (176x152 pixels).
        RaceCanvas.backBuffer = Image.createImage(
            Constants.PANEL_WIDTH,
            Constants.PANEL_HEIGHT);
        
        RaceCanvas.carImage = RaceCanvas.loadImage("citroen.png");

        RaceCanvas.frames[0] = RaceCanvas.loadImage(
            "topgam.png");
        
        RaceCanvas.frames[1] = RaceCanvas.loadImage(
            "screen-csainz.png");
        
        RaceCanvas.tileImages[1] = RaceCanvas.loadImage(
            "nieve.png");
        
        RaceCanvas.shadowImage = RaceCanvas.loadImage(
            "citroenshadow.png");
        
        RaceCanvas.arrowImage = RaceCanvas.loadImage(
            "flechas.png");
        
        RaceCanvas.frameImage = RaceCanvas.loadImage(
            "linecover.png");
        
        RaceCanvas.skidImage = RaceCanvas.loadImage(
            "frenada.png");
        
        RaceCanvas.timeDigits = RaceCanvas.loadImage(
            "numtiempo.png");
        
        RaceCanvas.speedDigits = RaceCanvas.loadImage(
            "numvelocidad.png");
        
        RaceCanvas.smokeImage = RaceCanvas.loadImage(
            "smoke.png");
        
        // Strip used to draw the colored bars in the forms.
        a.barImage = Image.createImage(Constants.SCREEN_WIDTH, 2);
        
        // Loads the binary data files.
        loadBlocks();
        loadStages();
        loadLines();
        loadSineTable();
        
        RaceCanvas.car = new Car();
        
        // Loads the MIDI players.
        try
        {
            // An exception on any player skips the ones after it, so those sounds are not created.
            // realize() runs here so a later start does not pay that cost.
            RaceCanvas.titleSound = Manager.createPlayer(
                getClass().getResourceAsStream(
                "/Elvetec/Car2003/Images/topgam.mid"),
                "audio/midi");
            RaceCanvas.titleSound.realize();
            RaceCanvas.presentationSound = Manager.createPlayer(
                getClass().getResourceAsStream(
                "/Elvetec/Car2003/Images/presentacion.mid"),
                "audio/midi");
            RaceCanvas.presentationSound.realize();
            RaceCanvas.timeOutSound = Manager.createPlayer(
                getClass().getResourceAsStream(
                "/Elvetec/Car2003/Images/outtime.mid"),
                "audio/midi");
            RaceCanvas.timeOutSound.realize();
            RaceCanvas.goSound = Manager.createPlayer(
                getClass().getResourceAsStream(
                "/Elvetec/Car2003/Images/go.mid"),
                "audio/midi");
            RaceCanvas.goSound.realize();
        }
        catch (IOException ex)
        {
        }
        catch (MediaException ex)
        {
        }
        
        // Reads the saved records, or writes the defaults on first launch.
        // Layout: recordNames[i], recordTimes[i], recordTenths[i] for i=0-2,
        // followed by playerNames[0], playerNames[1], soundOn, vibrationOn.
        try
        {
            // Opened with create set, so on first launch the store is empty and the else branch
            // runs.
            recordStore = RecordStore.openRecordStore("HighScore", true);
            if (recordStore.getNumRecords() != 0)
            {
                // Only record 1 holds data. See the else branch for why its ID is 1.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for (int i = 0; i < 3; i++)
                {
                    recordNames[i] = in.readUTF();
                    recordTimes[i] = in.readShort();
                    recordTenths[i] = in.readByte();
                }
                playerNames[0] = in.readUTF();
                playerNames[1] = in.readUTF();
                soundOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                in.close();
                
                // The store is closed on both branches: here directly, and in the other branch
                // inside saveRecords().
                recordStore.closeRecordStore();
            }
            else
            {
                resetRecords();
                soundOn = true;
                vibrationOn = true;
                // In a new store addRecord() returns ID 1, the ID that every later saveRecords(0)
                // overwrites.
                saveRecords(1);
            }
        }
        catch (Exception e)
        {
        }
        
        // Each array has one entry per player. a.build() reads recordRanks[0] and [1] for players
        // 1 and 2.
        RaceCanvas.stageMillis = new short[2];
        RaceCanvas.stageSeconds = new byte[2];
        RaceCanvas.totalTenths = new byte[2];
        RaceCanvas.totalSeconds = new short[2];
        RaceCanvas.recordRanks = new byte[2];
        RaceCanvas.state = 0;
        
        // trackTimes[0] (0x15E = 350) is the starting timer value.
        RaceCanvas.timer = Constants.trackTimes[0];
        
        System.gc();
        
        showScreen(Constants.STATE_RESET);
        started = true;
    }
    
    // Resets the player names and the top 3 records to their defaults.
    public static void resetRecords()
    {
        playerNames[0] = Constants.playerTags[5];
        playerNames[1] = Constants.playerTags[6];
        
        recordNames[0] = Constants.playerTags[4];
        // Default times in seconds, best first: 0x138 = 312 shows as 5'12'', 0x140 = 320 as
        // 5'20'', 0x154 = 340 as 5'40''.
        recordTimes[0] = 0x138;
        recordTenths[0] = 0;
        
        recordNames[1] = Constants.playerTags[4];
        recordTimes[1] = 0x140;
        recordTenths[1] = 0;
        
        recordNames[2] = Constants.playerTags[4];
        recordTimes[2] = 0x154;
        recordTenths[2] = 0;
    }
    
    /// Saves records and settings to RMS.
    // mode 0 = reopen the store and overwrite record #1,
    // otherwise add a new record to the store that is still open.
    // The layout matches the loader in startApp().
    public void saveRecords(int mode)
    {
        // Fields must be written in exactly the order startApp() reads them. DataInput has no
        // field markers, so any change misreads stores saved earlier.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        
        try
        {
            for (int i = 0; i < 3; i++)
            {
                // writeUTF() throws on null, so all three recordNames must be set by
                // resetRecords() or a load before saving. Any exception skips the save.
                dos.writeUTF(recordNames[i]);
                dos.writeShort(recordTimes[i]);
                dos.writeByte(recordTenths[i]);
            }
            
            dos.writeUTF(playerNames[0]);
            dos.writeUTF(playerNames[1]);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            dos.close();
            
            byte[] data = out.toByteArray();
            
            // Mode 0 writes to the existing record 1. Mode 1 relies on recordStore still being
            // open, as on first launch in startApp().
            if (mode == 0)
            {
                recordStore = RecordStore.openRecordStore("HighScore", true);
                recordStore.setRecord(1, data, 0, data.length);
            }
            else
            {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
    
    /// Sets the current level and its base tile and sprite set.
    public void setLevel(byte level)
    {
        // Nothing changes when level equals RaceCanvas.loadedLevel, so repeated calls with the
        // same level do nothing.
        if (RaceCanvas.loadedLevel != level)
        {
            RaceCanvas.loadedLevel = level;
            // levelParams holds five pairs, so level must be 0-4. For level 2 the pair is {20, 1}:
            // base tile 20, sprite set 1, mapRow 485.
            RaceCanvas.spriteSet = levelParams[level * 2 + 1];
            RaceCanvas.mapRow = RaceCanvas.spriteSet * 485;
            Car.emptyTile = levelParams[level * 2];
        }
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(boolean unconditional)
    {
        currentScreen = null;
        RaceCanvas.car = null;
        System.gc();
    }
    
    /// Terminates the MIDlet.
    public static void quit()
    {
        // destroyApp() runs first because the platform does not call it when the MIDlet ends
        // itself through notifyDestroyed().
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    /// Creates and shows the screen screenClasses[screen].
    public void showScreen(byte screen)
    {
        // Set before the screen is created, because a() builds its form from menuState.
        menuState = screen;
        
        try
        {
            // The old screen is dropped and collected first, so it can be freed before the new one
            // is allocated.
            currentScreen = null;
            System.gc();
            // Each class must have a public no-argument constructor. screen must be 0-7; otherwise
            // the exception is swallowed and no new screen is shown.
            currentScreen = (Displayable)Class.forName(screenClasses[menuState]).newInstance();
            Display.getDisplay(instance).setCurrent(currentScreen);
        }
        catch (Exception ex)
        {
        }
    }
    
    /// Loads the 64-entry table from tabCosSen.bin.
    private void loadSineTable()
    {
        try
        {
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/tabCosSen.bin"));
            
            // 0x40 = 64 ints, 256 bytes of the file.
            for (int i = 0; i < 0x40; i++)
                RaceCanvas.sinCosTable[i] = in.readInt();
            
            in.close();
            in = null;
            System.gc();
        }
        catch (IOException ex)
        {
        }
    }
    
    /// Loads the per-stage line data from lineas.bin.
    private void loadLines()
    {
        try
        {
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/lineas.bin"));
            
            // The stage counts total 417+465+419+390+469 = 2160 shorts, 4320 bytes read in stage
            // order.
            for (int i = 0; i < 5; i++)
            {
                RaceCanvas.routeData[i] = new short[lineLengths[i]];
                for (int j = 0; j < lineLengths[i]; j++)
                    RaceCanvas.routeData[i][j] = in.readShort();
            }
            
            in.close();
            in = null;
        }
        catch (IOException ex)
        {
        }
    }
    
    /// Loads the stage data from STAGES.bin and STAGEST.bin.
    // STAGES.bin is read into trackTiles[], STAGEST.bin gives 256 shorts
    // per stage for tileTypes[].
    private void loadStages()
    {
        try
        {
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/STAGES.bin"));
            DataInputStream in2 = new DataInputStream(new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/STAGEST.bin"));
            
            // The two files are read interleaved by stage: 4032 bytes from STAGES.bin, then 256
            // shorts (512 bytes) from STAGEST.bin. Five stages take 20160 and 2560 bytes.
            for (int i = 0; i < 5; i++)
            {
                RaceCanvas.tileTypes[i] = new short[256];
                
                in.readFully(RaceCanvas.trackTiles[i]);
                
                for (int j = 0; j < 256; j++)
                {
                    RaceCanvas.tileTypes[i][j] = in2.readShort();
                }
            }
            
            in.close();
            in = null;
            in2.close();
            in2 = null;
        }
        catch (IOException ex)
        {
        }
    }
    
    
    /// Loads the tile blocks from bloques.bin.
    private void loadBlocks()
    {
        try
        {
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/bloques.bin"));
            
            // 13168 shorts, 26336 bytes. RaceCanvas.mapData must hold at least that many entries.
            for (int i = 0; i < 13168; i++)
                RaceCanvas.mapData[i] = in.readShort();
            
            in.close();
            in = null;
        }
        catch (IOException ex)
        {
        }
    }
    
    static
    {
        System.gc();
        
        // The record arrays are created here so they exist before startApp() or resetRecords()
        // fills them.
        playerNames = new String[2];
        recordNames = new String[3];
        recordTimes = new short[3];
        recordTenths = new byte[3];
        carSettings = new int[][]{
            {
                4, 0x180, 0x190
            }
            ,
            {
                4, 0x180, 0x190
            }
            ,
            {
                2, 0x180, 0x180
            }
            ,
            {
                2, 0x180, 0x180
            }
            ,
            {
                4, 0x180, 0x180
            }
        };
    }
}
