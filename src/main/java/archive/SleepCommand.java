/*
 * Pauses the calling thread for a time given as "10s", "2000ms" or a bare number of seconds, and
 * returns null.
 */
package archive;

import arc.shell.Shell;
import lombok.SneakyThrows;

import java.io.PrintStream;

public final class SleepCommand implements Command {
	public final void printUsage(PrintStream out) {
		out.println("Causes the shell to pause/sleep for a specified number of seconds or milli-seconds. E.g. 'sleep 10s' or 'sleep 2000ms' - if the unit of time is ommitted, then defaults to seconds.");
	}
	
	@Override
	@SneakyThrows
	final public String execute(
		Shell shell, 
		String name, 
		String[] params,
		PrintStream out) {
	
		if (params.length != 1) {
			throw new Exception("Expected time to sleep.");
		}
		
		String timeRaw = params[0];
		long delay = 0;
		boolean isMillis = false;
		
		String time = timeRaw;
		
		// "ms" must be tested first because it also ends with "s"; "2000ms" leaves "2000", taken
		// as milliseconds.
		if (timeRaw.endsWith("ms")) {
			isMillis = true;
			time = time.substring(0,time.length()-2);
		} else if (timeRaw.endsWith("s")) {
			isMillis = false;
			time = time.substring(0,time.length()-1);
		}
		
		try {
			delay = Long.parseLong(time);
			
			// A bare "10" or "10s" becomes 10 * 1000 = 10000 milliseconds.
			if (!isMillis) {
				/** Seconds... */
				delay *= 1000;
			}
		} catch (NumberFormatException e) {
			throw new Exception("Invalid time specification '" + timeRaw + "' - expected time of the form '<number>[s|ms]'");
		}
		
		Thread.sleep(delay);		
	
		return null;
	}
}
