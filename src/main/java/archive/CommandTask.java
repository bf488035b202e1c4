package archive;

final class CommandTask implements Runnable {
	
	String command;
	String message;
	
	private CommandRunner runner;

	public CommandTask(CommandRunner runner, String command, String message) {
		this.runner = runner;
		this.command = command;
		this.message = message;
	}

	/**
	 * Runs on the event dispatch thread. It shows the message as input when there is one, then
	 * re-enables input and requests focus only when the session asked for it.
	 */
	public final void run() {
		if (this.message != null) {
		    this.runner.view.replaceInput(this.message);
		}
	    this.runner.view.enableInputNewline(this.runner.requestFocus);
     	this.runner.view.getOut().flush();
	}

}
