package archive;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class PopupMenuHandler implements PopupMenuListener {

	private final Console console;

	PopupMenuHandler(final Console console) {
		super();
		this.console = console;
	}

	public final void popupMenuCanceled(final PopupMenuEvent e) {
		// NOP
	}

	public final void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
		// NOP
	}

	public final void popupMenuWillBecomeVisible(final PopupMenuEvent event) {

		//
		// enable copy / cut only with a selection, paste only if text available in clipboard
		//
		if (this.console.textArea.getSelectedText() == null) {
			// Without a selection both copy and cut are disabled.
			this.console.copyItem.setEnabled(false);
			this.console.cutItem.setEnabled(false);
		} else {
			this.console.copyItem.setEnabled(true);

			// prevent cut if not on the last line
			this.console.cutItem.setEnabled(this.console.isCaretOnLastLine());
		}

		// Paste is enabled only when the clipboard offers string data.
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
			this.console.pasteItem.setEnabled(true);
		}
	}

}
