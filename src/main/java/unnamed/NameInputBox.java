/*
 * Collects a name of up to 8 characters and handles its two commands: OK checks the text and sends
 * it through the owner's session, and Cancel shows screen 21. Both hand the display back to the
 * owner canvas.
 */
package unnamed;

import Main.Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NameInputBox extends TextBox implements CommandListener {
    private static final Command okCommand = new Command(Main.readString(79), Command.OK, 1);
    private static final Command cancelCommand = new Command(Main.readString(80), Command.CANCEL, 1);
    private GameCanvas owner;

    public NameInputBox(GameCanvas owner) {
        super(Main.readString(81), "", 8, TextField.ANY);
        this.owner = owner;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable d) {
        String value = getString();

        // An empty name under OK matches neither branch, so the box stays on screen.
        if (command == okCommand && value.length() != 0) {
            boolean valid = true;

            // Only character codes 65 to 122 or digits 48 to 57 pass, so "ab12" is accepted while
            // "a b" fails on the space (code 32).
            for (int i = 0; i < value.length(); i++)
                if ((value.charAt(i) < 65 || value.charAt(i) > 122) && (value.charAt(i) < 48 || value.charAt(i) > 57))
                    valid = false;

            if (valid) {
                try {
                    owner.session.sendCommand(3, 0, value, false, true);
                } catch (Exception e) {}
            } else
                owner.screenManager.showScreen(31, null);

            Main.display.setCurrent(owner);
        } else if (command == cancelCommand) {
            owner.screenManager.showScreen(21, null);
            Main.display.setCurrent(owner);
        }
    }
}
