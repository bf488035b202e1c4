package archive;

/** Loads the native library 'arcplatform' once and remembers whether
 * loading succeeded.
 */
public final class NativeLoader {
	private static boolean attempted = false;
	private static boolean loaded = false;
	
	/**
	 * Synchronized so only one thread attempts the load; a failure is cached too, so later calls
	 * return false without retrying.
	 */
	synchronized public static boolean loadNativeLibrary() {
		if (attempted) {
			return loaded;
		}
		
		attempted = true;
		
		try {
			System.loadLibrary("arcplatform");
			loaded = true;
		} catch (Throwable t) {
			System.out.println("Cannot load native library, " +  
				"'arcplatform': " + t.getMessage());
			loaded = false;
		}
		
		return loaded;
	}
}
