/*
 * Menu action that copies the text area's selection to the system clipboard and then disables the
 * Copy item.
 */
package archive;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CopyAction implements ActionListener {
	
	private Console terminal;
	
	CopyAction(Console terminal) {
		this.terminal = terminal;
	}
	
	public final void actionPerformed(ActionEvent e) {
		this.terminal.textArea.copy();
		this.terminal.copyItem.setEnabled(false);
	}

}
