/*
 * Holds the Spanish texts, player colors, screen indices and numeric settings shared by the MIDlet
 * loader, the main menu list and the form screens. Text arrays are read by position: the form
 * pairs menuLabels with buttonLabels per screen, the menu appends mainMenuItems in order, and
 * resetRecords fills default names from playerTags. The STATE_ values have to stay in the same
 * order as MainClass.screenClasses, and the first five also in the order of mainMenuItems, because
 * the menu passes the selected position straight to showScreen.
 */
package Elvetec.Car2003;

/// Text strings and constants used by the game.
public class Constants
{
    // Game title displayed on the menu header.
    public static final String title = "Carlos Sainz";
    
    // Command labels.
    public static final String[] buttonLabels =
    {
        "Volver", "Ok", "Borrar", "Salir", "Selecci\u00f3n", "Pausa", "Men\u00fa", "Seguir"
    };
    
    // Form titles.
    public static final String[] menuLabels = {
        "Nombre", "Nombres", "Instrucciones", "Opciones", "Records", "Nuevo Record"
    };
    
    // Checkbox labels of the options form.
    public static final String[] optionLabels = {
        "Sonido", "Vibracion"
    };
    
    // Text of the instructions form.
    public static final String instructionsText = "CONTROLES:\n" +
            "\'4\' izquierda\n\'6\' derecha\n\'5\' freno\nel acelerador es autom\u00e1tico.\n\n" +
            "COMO JUGAR:\nCompleta cada tramo dentro del tiempo m\u00e1ximo permitido. " +
            "Cuidado con los saltos y estrechamientos.\n\nMODO 2 JUGADORES:\n" +
            "Ambos jugadores corren cada tramo por turnos.";
    
    public static final String namePrompt = "\u00bfNombre? ";
    
    // Main menu items.
    public static final String[] mainMenuItems = {
        "1 Jugador", "2 Jugadores", "Instrucciones", "Records", "Opciones"
    };
    

    // In-game messages.
    public static final String[] messages =
        {
            "\u00a1adelante!",
            "final de tramo",
            "tiempo agotado",
            "seguir",
            "nueva partida",
            "Clasificaci\u00f3n Rally",
            "eliminado",
            "Resultados Tramo ",
            "Tramo ",
            "\u00a1preparado!",
            "Pausa"
        };
    
    // Colors marking player 1 and player 2.
    public static final int[] barColors =
        {
            0xffff0000, 0xff2060ff
        };
    // Record row prefixes, separator and default names.
    public static final String[] playerTags = {
        "1 ", "2 ", "3 ", " --- ", "###", "Pl1", "Pl2"
    };
    
    // Screen indices into MainClass.screenClasses.
    public static final byte STATE_ONE_PLAYER = 0;     // 1-player name entry form
    /**
     * Indices 0 and 1 are the positions of "1 Jugador" and "2 Jugadores"; the menu sets
     * playerCount to 1 plus the index, so picking index 1 gives 2 players, and the form then
     * builds that many name fields.
     */
    public static final byte STATE_TWO_PLAYERS = 1;    // 2-player name entry form
    public static final byte STATE_INSTRUCTIONS = 2;   // instructions form
    /**
     * Position 3 in mainMenuItems; the form's label pair at 3 * 2 gives the title menuLabels[4]
     * and the back label buttonLabels[0].
     */
    public static final byte STATE_RECORDS = 3;        // records form
    /**
     * The form shows optionLabels[0] and [1] as checkboxes bound to soundOn and vibrationOn in
     * that order, so reordering optionLabels swaps the saved settings.
     */
    public static final byte STATE_OPTIONS = 4;        // sound/vibration options form
    /**
     * Uses the same row layout as STATE_RECORDS, with the title menuLabels[5]; a colored bar is
     * added under each row whose 1-based rank is held in RaceCanvas.recordRanks.
     */
    public static final byte STATE_NEW_RECORD = 5;     // records form with the new records marked
    /**
     * Values 6 and 7 lie past the five menu items, so the menu list can't select them; the form's
     * labels array has six pairs and covers only indices 0-5.
     */
    public static final byte STATE_MENU = 6;           // main menu
    public static final byte STATE_RESET = 7;          // game screen
    /**
     * Sets the width of the 2-pixel bar strip that the form colors; the form fills it with a fixed
     * width of 176, so that fill does not follow a change here.
     */
    public static final short SCREEN_WIDTH = 176;
    public static final short ROAD_WIDTH = 182;
    public static final short TRACK_WIDTH = 176;
    public static final short VIEW_HEIGHT = 208;
    public static final short CAR_WIDTH = 42;
    public static final short CAR_HEIGHT = 12;
    public static final byte SPRITE_SIZE = 12;
    public static final byte TILE_SHIFT = 8;
    /**
     * Together with PANEL_HEIGHT, sets the size of RaceCanvas.backBuffer, which startApp creates
     * once before any screen is shown.
     */
    public static final short PANEL_WIDTH = 176;     // off-screen buffer width
    public static final short PANEL_HEIGHT = 152;     // off-screen buffer height
    public static final byte FONT_HEIGHT = 14;
    public static final byte LINE_HEIGHT = 12;
    public static final int HORIZON_Y = 168;
    public static final int HUD_HEIGHT = 24;
    public static final short MAX_SPEED = 823;
    public static final short MAX_TILES = 256;
    public static final int SPEED_SCALE = 485;
    public static final int SPRITE_COLS = 4;
    public static final int STEP_FRAMES = 4;
    public static final byte LANE_COUNT = 2;
    public static final int SPRITE_ROWS = 48;
    public static final int FRAME_WORDS = 48;
    public static final int ROAD_BYTES = 1152;
    public static final int FRAME_BUFFER_BYTES = 8064;
    public static final byte TILE_PAD = 24;
    public static final byte BORDER_HEIGHT = 32;
    public static final short STEER_STEP = 10;
    public static final short STEER_LIMIT = 6;
    public static final short BRAKE_LIMIT = 5;
    public static final short WORLD_SIZE = 25600;
    public static final short ROAD_LENGTH = 7168;
    public static final byte DIR_ACCEL = 4;
    public static final byte HIT_DEPTH = 14;
    public static final short START_DISTANCE = 405;
    public static final byte MAX_TILES_UNUSED_PLACEHOLDER = 16;
    public static final byte TILE_SIZE = 8;
    public static final byte HIT_MARGIN_SRC = 16;
    public static final int FINISH_DISTANCE = 469;
    public static final int LAP_COUNT = 5;
    public static final byte DIR_IDLE = 7;
    public static final byte DIR_TURN = 6;
    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_DOWN = 3;
    public static final byte DIR_BRAKE = 4;
    public static final byte DIR_BRAKE_ALT = 5;
    
    public static final long MEM_PAGE_BYTES = 0x4800000L;
    public static final int ROAD_BYTES_ALT = 1152;
    public static final long CLOCK_BASE = 0x1f800000L;
    public static final int FRAME_BUFFER_BYTES_ALT = 8064;
    public static final int COLOR_DEPTH = 4;
    public static final int BYTES_PER_PIXEL = 3;
    public static final byte MODE_NONE = 0x0;
    public static final int[][] messageBoxes = {
        {
            0xFF04FF04, 0x78, 0x1c, 0x64
        }
        ,
        {
            0xFF04FF04, 0x78, 0x1c, 0x64
        }
        ,
        {
            0xFFFF0404, 0x78, 0x1c, 0x64
        }
        , {
            0xFFFF0404, 0x78, 0x1c, 0x64
        }
        ,
        {
            0xFFFFFF00, 0x78, 0x1c, 0x3c
        }
        
    };
    /**
     * startApp copies entry 0 into RaceCanvas.timer before it shows the first game screen.
     */
    public static final short[] trackTimes = {
        0x15E, 0x64, 0x5a, 0x64, 0x186, 0x32
    };
    public static final byte START_SPEED = 0x46;
};
