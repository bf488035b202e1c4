/*
 * Mouse listener for the console: opens its context menu at the pointer, and on middle-button
 * clicks either copies the text area selection (with Ctrl) or shows server details.
 */
package archive;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class MouseHandler implements MouseListener {
	private final Console console;

	MouseHandler(final Console console) {
		super();
		this.console = console;
	}

	/**
	 * The popup trigger is checked on both press and release because platforms differ on which of
	 * the two reports it.
	 */
	public final void mousePressed(final MouseEvent e) {

		//
		// pop-up menu
		//
		if (e.isPopupTrigger()) {
			this.console.contextMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public final void mouseEntered(final MouseEvent e) {
		// NOP
	}

	public final void mouseReleased(final MouseEvent e) {

		//
		// pop-up menu
		//
		if (e.isPopupTrigger()) {
			this.console.contextMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	public final void mouseClicked(final MouseEvent e) {

		//
		// middle button + ctrl -> copy mode
		//
		if ((e.getModifiers() & (InputEvent.BUTTON2_MASK + InputEvent.CTRL_MASK)) == (InputEvent.BUTTON2_MASK + InputEvent.CTRL_MASK)) {
			// Both bits must be set; the return keeps a Ctrl+middle click from also showing server
			// info.
			this.console.textArea.copy();
			return;
		}

		//
		// show detailed server info
		//
		else if ((e.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK) {
			this.console.displayServerInfo();
		}
	}

	public final void mouseExited(final MouseEvent e) {
		//
		// NOP
		//
	}
}
