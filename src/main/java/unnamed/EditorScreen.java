package unnamed;

import ru.calravo.mobile.Yapp;

/**
 * A text box kept as a draft: fire reopens it, the right soft key drops it.
 */
public final class EditorScreen {
	private final EditBox box;

	public EditorScreen(EditBox box) {
		this.box = box;
		Flags2.editing = true;
	}

	public void reopen() {
		drop();
		Yapp.display.setCurrent(box);
	}

	public void drop() {
		AppState.editor = null;
		Flags2.editing = false;
		KeyHandler.redrawPending = true;
	}
}
