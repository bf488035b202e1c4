package archive;

import java.io.PrintStream;

/**
 * One candidate offered for completing typed input.
 */
public class Completion {

	private final String name;

	public Completion(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	public int length() {
		return name.length();
	}

	public void print(PrintStream out) {
		out.println(name);
	}
}
