/*
 * Menu action that moves the text area's selection to the clipboard and then disables the Cut
 * item.
 */
package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CutAction implements ActionListener {
	
	private Console terminal;
	
	CutAction(Console terminal) {
		this.terminal = terminal;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.terminal.textArea.cut();
		this.terminal.cutItem.setEnabled(false);
	}

}
