/*
 * Maps action type names to factories that turn an XML configuration element into an action
 * object. create reads the element's type attribute, looks up the registered factory and delegates
 * to its build method. The static block registers the two built-in types once, when the class
 * loads.
 */
package arc.gui.toolkit;

import archive.QueryParser;
import archive.StyleActionFactory;
import archive.ToNewActionFactory;
import archive.XmlElement;
import arc.xml.xpath.ExSyntaxError;

import java.util.HashMap;
import java.util.Map;

public abstract class ActionFactory {

	public static class ExUnknownAction extends Exception {
		public ExUnknownAction(String type) {
			super("Unknown action type: " + type);
		}
	}

	public static class ExExists extends Exception {
		public ExExists(String type) {
			super("Action type already registered: " + type);
		}
	}

	public static QueryParser create(XmlElement config) throws ActionFactory.ExUnknownAction,
																														 ExSyntaxError {
		String type = config.selectString("@type");
		ActionFactory factory = (ActionFactory) registry.get(type);
		if(factory == null) {
			throw new ActionFactory.ExUnknownAction(type);
		}
		return factory.build(config);
	}

	private static synchronized void register(String type, ActionFactory factory)
			throws ActionFactory.ExExists {
		if(registry.containsKey(type)) {
			throw new ActionFactory.ExExists(type);
		}
		registry.put(type, factory);
	}


	/**
	 * Must stay above the static block, since static initializers run in source order and register
	 * would otherwise see a null map.
	 */
	private static Map registry = new HashMap();

	static {
		// One try covers both calls, so a failure in the first leaves the second unregistered;
		// errors are printed, not rethrown.
		try {
			register("navigate", new ToNewActionFactory());
			register("style", new StyleActionFactory());
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public abstract QueryParser build(XmlElement config) throws ExSyntaxError;

}
