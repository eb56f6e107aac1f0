/*
 * Lets the player edit either the stored name or the stored phone number in GameState on a
 * one-field form, then switches the display back to the game canvas. show builds the form and
 * registers this object as its listener. commandAction writes the text back only on OK and
 * discards the form on either command.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class InputScreen implements CommandListener {
    Form form;
    TextField inputField;
    Command okCommand;
    Command backCommand;
    /**
     * Set by show and read by commandAction to choose which GameState field OK overwrites.
     */
    boolean nameMode;

    public void show(boolean isNameInput) {
        nameMode = isNameInput;
        if (nameMode) {
            form = new Form("请输入姓名");
            // The name field takes at most 10 characters and starts with the current name.
            inputField = new TextField("姓名", GameState.playerName, 10, TextField.ANY);
        } else {
            form = new Form("请输入手机号码");
            // At most 15 characters, prefilled with the stored number.
            inputField = new TextField("手机号", GameState.phoneNumber, 15, TextField.PHONENUMBER);
        }
        form.append(inputField);
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.BACK, 1);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(GMidlet.instance).setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable d) {
        // Commands are matched against the objects created in the latest show call.
        if (cmd.equals(okCommand)) {
            if (nameMode) {
                GameState.playerName = inputField.getString();
            } else {
                GameState.phoneNumber = inputField.getString();
            }
            Display.getDisplay(GMidlet.instance).setCurrent(GMidlet.gameCanvas);
            // References are dropped here, so the next show call starts from a fresh form.
            inputField = null;
            okCommand = null;
            backCommand = null;
            form = null;
        } else if (cmd.equals(backCommand)) {
            Display.getDisplay(GMidlet.instance).setCurrent(GMidlet.gameCanvas);
            inputField = null;
            okCommand = null;
            backCommand = null;
            form = null;
        }
    }
}
