/*
 * Runnable posted by Console.print so printLine runs on the event dispatch thread.
 */
package archive;

final class PrintLineTask implements Runnable {
	
	private String text;
	private Console terminal;
	
	PrintLineTask(Console terminal, String text) {
		this.terminal = terminal;
		this.text = text;
	}
	
	public final void run() {
		this.terminal.printLine(this.text);
	}
	
}
