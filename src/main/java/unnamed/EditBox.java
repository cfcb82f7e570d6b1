package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import ru.calravo.mobile.Yapp;

/**
 * Editor of a text field. By itself it writes the text back into the field on sendCommand; the
 * chat sets ChatController as its listener instead.
 */
public final class EditBox extends TextBox implements CommandListener {
	public final Command sendCommand = new Command("OK", Command.OK, 1);

	// keeps the text as a draft (EditorScreen) and goes back
	public final Command editCommand = new Command("Назад", Command.BACK, 2);

	private final FooterItem field;

	public EditBox(FooterItem field) {
		super(field.hint, field.text, field.maxSize, field.constraints);
		this.field = field;
		addCommand(sendCommand);
		addCommand(editCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == sendCommand) {
			field.text = getString();
		} else if (c == editCommand) {
			AppState.editor = new EditorScreen(this);
		}
		Yapp.display.setCurrent(AppState.mainScreen);
		KeyHandler.redrawPending = true;
	}
}
