package arc.mf.client;

import archive.Describable;

import java.util.Collection;

public class ServerClient$ExServer extends Exception
	implements
		Describable
{
	private String target;
	private Collection details;
	private String code;
	private String reason;
	private ServerClient$ExServer cause;
	public ServerClient$ExServer(String service, String code, Collection details,
			String message, String help, ServerClient$ExServer cause)
	{
		super(message(service, code, message));
		this.target = code;
		this.details = details;
		this.code = help;
		this.reason = message;
		this.cause = cause;
	}
	/**
	 * For example, service "svc", code "E1" and message "not found" give "executing svc: [E1]: not
	 * found". A null code or message leaves its part out.
	 */
	private static String message(String service, String code, String message) {
		String msg;
		String msg2 = message;
		String id = code;
		String svc_name = service;
		msg = new StringBuilder().append("executing ").append(svc_name)
				.toString();
		if (id != null) {
			msg = msg + ": [" + id + "]";
		}
		if (msg2 != null) {
			msg = msg + ": " + msg2;
		}
		return msg;
	}
	/**
	 * Returns the code argument. getHelp returns help, getLabel returns message, and getOwner
	 * returns cause.
	 */
	public final String getName() {
		return this.target;
	}
	public final Collection getItems() {
		return this.details;
	}
	public final String getHelp() {
		return this.code;
	}
	public final String getLabel() {
		return this.reason;
	}
	public final Describable getOwner() {
		return this.cause;
	}
}
