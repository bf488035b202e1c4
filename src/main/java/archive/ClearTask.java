/*
 * Runnable that Console.clear posts to empty the text area on the event dispatch thread.
 */
package archive;

final class ClearTask implements Runnable {
	
	private Console terminal;
	
	ClearTask(Console term) {
		this.terminal = term;
	}
	
	public final void run() {
		this.terminal.clearText();
	}

}
