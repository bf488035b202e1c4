/*
 * Menu action that pastes clipboard text through the console's insert rules, which keep it within
 * the input line, then disables Paste.
 */
package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PasteAction implements ActionListener {
	
	private Console terminal;
	
	PasteAction(Console terminal) {
		this.terminal = terminal;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.terminal.pasteFromClipboard();
		this.terminal.pasteItem.setEnabled(false);
	}

}
