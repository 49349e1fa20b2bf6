package Elvetec.Car2003;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/// Main menu with five options.
public class c extends List implements CommandListener
{
    public Displayable previous;
    
    public c()
    {
        super(Constants.title, List.IMPLICIT);
        buildMenu();
    }
    
    /// Handles the exit and selection commands of the main menu.
    public void commandAction(Command c, Displayable d)
    {
        // An IMPLICIT list reports a selection as List.SELECT_COMMAND, whose type is SCREEN, so
        // both OK and SCREEN start the chosen option.
        int command = c.getCommandType();
        
        if (command == Command.EXIT)
            MainClass.quit();
        else if ((command == Command.OK) || (command == Command.SCREEN))
        {
            // Menu positions 0-4 equal the screen indices STATE_ONE_PLAYER to STATE_OPTIONS, so
            // the index goes straight to showScreen().
            byte option = (byte) getSelectedIndex();
            
            if (MainClass.menuState != option)
            {
                // The first two options set the number of players.
                if (option < 2)
                    RaceCanvas.playerCount = (byte) (1 + option);
                
                // playerCount must be set before the form is built, since a.build() sizes
                // nameFields from it.
                MainClass.instance.showScreen(option);
            }
        }
    }
    
    /// Adds the five menu choices and the exit and select commands.
    private void buildMenu()
    {
        append(Constants.mainMenuItems[0], null);
        append(Constants.mainMenuItems[1], null);
        append(Constants.mainMenuItems[2], null);
        append(Constants.mainMenuItems[3], null);
        append(Constants.mainMenuItems[4], null);
        setCommandListener(this);
        addCommand(new Command(Constants.buttonLabels[3], Command.EXIT, 1));
        addCommand(new Command(Constants.buttonLabels[4], Command.OK, 1));

        try
        {
            // Any exception here is ignored, so building the menu does not depend on the store's
            // state.
            MainClass.instance.recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }
}
