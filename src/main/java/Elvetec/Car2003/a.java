package Elvetec.Car2003;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/// Form for the name entry, instructions, records and options screens.
// The layout depends on menuState:
// STATE_ONE_PLAYER/STATE_TWO_PLAYERS - name entry fields
// STATE_INSTRUCTIONS - instructions text
// STATE_RECORDS / STATE_NEW_RECORD - top 3 records
// STATE_OPTIONS - sound/vibration checkboxes
public class a extends Form implements CommandListener
{
    // Title and command label pairs, indexed by menuState * 2.
    public final String[] labels =
        {
            Constants.menuLabels[0], Constants.buttonLabels[1],
            Constants.menuLabels[1], Constants.buttonLabels[1],
            Constants.menuLabels[2], Constants.buttonLabels[1],
            Constants.menuLabels[4], Constants.buttonLabels[0],
            Constants.menuLabels[3], Constants.buttonLabels[1],
            Constants.menuLabels[5], Constants.buttonLabels[0]
        };
    
    // Name entry fields, one per player.
    public TextField[] nameFields;
    
    // 176x2 strip used to draw colored bars.
    public static Image barImage;
    
    // Copy of the strip appended to the form.
    public Image rowImage;
    
    public Graphics barGraphics;
    
    public Command backCommand;
    // Sound/vibration checkboxes (STATE_OPTIONS only).
    public ChoiceGroup optionGroup;
    
    public a()
    {
        super("");
        build();
    }
    
    /// Handles the commands of all form screens.
    public void commandAction(Command c, Displayable d)
    {
        // On the records forms only the OK (clear) command acts here. The cancel command falls
        // through to the main menu.
        if ((MainClass.menuState == Constants.STATE_RECORDS) || (MainClass.menuState == Constants.STATE_NEW_RECORD))
        {
            // Clears the records.
            if (c.getCommandType() == Command.OK)
            {
                // Record 1 is overwritten with the defaults, then the form is rebuilt to show
                // them.
                MainClass.resetRecords();
                MainClass.instance.saveRecords(0);
                MainClass.instance.showScreen(Constants.STATE_RECORDS);
                
                return;
            }
        }
        else if ((MainClass.menuState == Constants.STATE_ONE_PLAYER) || (MainClass.menuState == Constants.STATE_TWO_PLAYERS))
        {
            // Saves the player names and starts the game screen.
            for (int i = 0; i < RaceCanvas.playerCount; i++)
                MainClass.playerNames[i] = nameFields[i].getString();
            
            // The names are stored in the same record as the top 3 and the settings, so the whole
            // record is rewritten.
            MainClass.instance.saveRecords(0);
            
            for (int j = size() - 1; j >= 0; j--)
                delete(j);
            
            removeCommand(backCommand);
            nameFields = null;
            
            System.gc();
            MainClass.instance.showScreen(Constants.STATE_RESET);
            return;
        }
        else if (MainClass.menuState == Constants.STATE_OPTIONS)
        {
            // Saves the sound and vibration settings.
            MainClass.soundOn = optionGroup.isSelected(0);
            MainClass.vibrationOn = optionGroup.isSelected(1);
            MainClass.instance.saveRecords(0);
        }
        
        // Returns to the main menu.
        MainClass.instance.showScreen(Constants.STATE_MENU);
    }
    
    /// Builds the form for the current menuState.
    private void build()
    {
        System.gc();
        
        // labels holds six pairs, so this form serves only menuState 0-5. For STATE_OPTIONS (4)
        // the pair is "Opciones" and "Volver".
        setTitle(labels[MainClass.menuState * 2]);
        
        backCommand = new Command(labels[MainClass.menuState * 2 + 1], Command.CANCEL, 1);
        addCommand(backCommand);
        
        if (MainClass.menuState == Constants.STATE_INSTRUCTIONS)
            append(Constants.instructionsText);
        else if ((MainClass.menuState == Constants.STATE_ONE_PLAYER) || (MainClass.menuState == Constants.STATE_TWO_PLAYERS))
        {
            // One name field per player, each followed by a bar in the player's color.
            nameFields = new TextField[RaceCanvas.playerCount];

            for (int j = 0; j < RaceCanvas.playerCount; j++)
            {
                // barImage is shared and redrawn for each row. Image.createImage(barImage) makes
                // an immutable copy, so each appended row keeps its own color.
                barGraphics = barImage.getGraphics();
                
                // Names are limited to 3 characters, the length of the defaults Pl1 and Pl2.
                nameFields[j] = new TextField("", MainClass.playerNames[j], 3, TextField.ANY);
                append(nameFields[j]);
                barGraphics.setColor(Constants.barColors[j]);
                
                // Width 176 matches Constants.SCREEN_WIDTH, the width of barImage.
                barGraphics.fillRect(0, 0, 176, 2);
                rowImage = Image.createImage(barImage);
                append(rowImage);
            }
        }
        else if ((MainClass.menuState == Constants.STATE_RECORDS) || (MainClass.menuState == Constants.STATE_NEW_RECORD))
        {
            addCommand(new Command(Constants.buttonLabels[2], Command.OK, 1)); 

            for (int j = 0; j < 3; j++)
            {
                barGraphics = barImage.getGraphics();
                // With the default 312 seconds the first row reads "1 ### --- 5'12''0": rank,
                // name, separator, minutes, seconds, tenths.
                int min = MainClass.recordTimes[j] / 60; 
                int sec = MainClass.recordTimes[j] % 60; 
                append("\n" + Constants.playerTags[j] + MainClass.recordNames[j] + Constants.playerTags[3] + Integer.toString(min) + "\'" + Integer.toString(sec) + "\'\'" + Integer.toString(MainClass.recordTenths[j]));
                
                // Marks the rows reached by the players.
                if (MainClass.menuState == Constants.STATE_NEW_RECORD)
                {
                    // recordRanks holds a 1-based row per player: values 1-3 mark rows 0-2, and
                    // any other value marks none. If both players match a row, player 1's color
                    // wins.
                    if (RaceCanvas.recordRanks[0] - 1 == j)
                        barGraphics.setColor(Constants.barColors[0]);
                    else if (RaceCanvas.recordRanks[1] - 1 == j)
                        barGraphics.setColor(Constants.barColors[1]);
                    else
                        barGraphics.setColor(0xff000000);
                    
                    barGraphics.fillRect(0, 0, 176, 2);
                    rowImage = Image.createImage(barImage);
                    append(rowImage);
                }
            }
        }
        else
        {
            // STATE_OPTIONS: sound/vibration checkboxes.
            optionGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, Constants.optionLabels, null);
            // Every menuState not handled above gets this layout. Index 0 is sound and 1 is
            // vibration, in the order of Constants.optionLabels, and commandAction() reads them
            // back the same way.
            optionGroup.setSelectedIndex(0, MainClass.soundOn);
            optionGroup.setSelectedIndex(1, MainClass.vibrationOn);
            append(optionGroup);
        }
        
        setCommandListener(this);
    }
}
