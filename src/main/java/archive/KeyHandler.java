package archive;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Keeps editing on the last console line: keys that would edit earlier lines, or move the caret
 * past the prompt or the end of input, beep and are consumed.
 */
final class KeyHandler implements KeyListener {
	private final Console console;

	public KeyHandler(final Console console) {
		super();
		this.console = console;
	}

	//
	// triggering events
	//

	public final void keyPressed(final KeyEvent e) {

		//
		// if console not ready, consume all events
		//
		if (this.console.busy) {
			// While the console is busy every key press beeps and is consumed, so nothing reaches
			// the text area.
			Toolkit.getDefaultToolkit().beep();
			e.consume();
			return;
		}

		//
		// CTRL key mask -> special key combinations
		if ((e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {

			// paste from system clipboard
			if (e.getKeyCode() == KeyEvent.VK_V) {
				final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				final Transferable content = clipboard.getContents(this);
				if (content != null) {
					try {
						final String data = content.getTransferData(DataFlavor.stringFlavor).toString();
						if ((data != null) && (data.length() > 0)) {
							console.insert(data);
						}
					} catch (Throwable t) {
						// ignore, no text available
					}
				}
				// Consumed even when nothing was pasted, so the text area's own paste never runs.
				e.consume();
			}

			// delete to end of the current line
			if (e.getKeyCode() == KeyEvent.VK_K) {
				if (!this.console.deleteToEnd())
					Toolkit.getDefaultToolkit().beep();
				e.consume();
				// Ctrl+K returns here; the other Ctrl keys reach the shared return below.
				return;
			}

			// copy text to clipboard
			if (e.getKeyCode() == KeyEvent.VK_C)
				console.copy();

			// move caret to the start of the input line
			if (e.getKeyCode() == KeyEvent.VK_A) {
				this.console.moveCaretToInputStart();
				e.consume();
			}

			// move caret to end of the console buffer
			if (e.getKeyCode() == KeyEvent.VK_E) {
				this.console.moveCaretToEnd();
				e.consume();
			}

			// command history search key sequences
			if (e.getKeyCode() == KeyEvent.VK_P) {
				// Ctrl+P and Ctrl+N search the history in opposite directions; a false result
				// means no match and beeps.
				if (!this.console.searchHistory(false))
					Toolkit.getDefaultToolkit().beep();
				e.consume();
			}

			if (e.getKeyCode() == KeyEvent.VK_N) {
				if (!this.console.searchHistory(true))
					Toolkit.getDefaultToolkit().beep();
				e.consume();
			}

			// Every Ctrl combination ends here and keeps the search prefix. Unhandled ones, such
			// as Ctrl+C, are left unconsumed for the text area.
			return;
		}

		//
		// multi-line editing is not allowed, consume all keystrokes before the current line
		//
		try {
			// Consuming here does not stop the branches below, so Enter, history, Tab and Home
			// still act off the last line. A failed line lookup is ignored for the same reason.
			if (this.console.getCaretLine() != this.console.getLastLine()) {
				e.consume();
			}
		} catch (Exception ex) {
			; // ignore
		}

		//
		// special keys
		//

		// execute
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// Enter is always consumed, so no newline is inserted into the buffer.
			console.execute(null);
			e.consume();
		}

		// prev command from history
		else if (e.getKeyCode() == KeyEvent.VK_UP) {

			if (!this.console.navigateHistory(-1))
				Toolkit.getDefaultToolkit().beep();
			e.consume();


		}

		// next command from history
		else if (e.getKeyCode() == KeyEvent.VK_DOWN) {

			if (!this.console.navigateHistory(1))
				Toolkit.getDefaultToolkit().beep();
			e.consume();

		}

		// consume caret left if prompt is reached
		else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
			// Column 0 is the prompt boundary.
			if (this.console.getCaretColumn() <= 0) {
				Toolkit.getDefaultToolkit().beep();
				e.consume();
			}
		}

		// beep to signal that only the command line is editable
		else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
			// At the end of the typed input, moving right beeps instead.
			if (this.console.getCaretColumn() == this.console.getLineInputLength()) {
				Toolkit.getDefaultToolkit().beep();
				e.consume();
			}
		}

		// command autocompletion
		else if (e.getKeyCode() == KeyEvent.VK_TAB) {
			this.console.complete();
			e.consume();
		}

		// home key -> on prompt
		else if (e.getKeyCode() == KeyEvent.VK_HOME) {
			console.moveCaretToInputStart();
			e.consume();
		}

		// backspace
		else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			// An input caret at 0 or less means nothing before it belongs to the command.
			if (this.console.getInputCaret() <= 0)
				e.consume(); // prevent removing any characters after the prompt
		}

		// the next history search takes its prefix from the input again
		this.console.resetSearchPrefix();
	}

	public final void keyReleased(final KeyEvent e) {
		return;
	}

	public final void keyTyped(final KeyEvent e) {

		//
		// multi-line editing is not allowed, consume all keystrokes before the current line
		//
		if (this.console.getCaretLine() != this.console.getLastLine()) {
			// Typed characters arrive in their own event, so the last-line check is repeated here.
			e.consume();
		}

		//
		// beep if user presses backspace at the start of the input
		//
		if ((e.getKeyChar() == KeyEvent.VK_BACK_SPACE) && (this.console.getCaretColumn() <= 0)) {
			// VK_BACK_SPACE equals the '\b' character, so the key code can be compared with
			// getKeyChar().
			Toolkit.getDefaultToolkit().beep();
			e.consume();
		}
	}
}
