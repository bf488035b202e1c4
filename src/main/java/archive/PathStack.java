package archive;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

/** Per-thread stack of script locations. A relative entry is resolved against the
 * directory of the entry below it; an entry containing ':' or starting with '/' is absolute.
 */
public final class PathStack {
	/**
	 * One stack per thread, so nested source commands on a thread share it and other threads never
	 * see it.
	 */
	private static ThreadLocal INSTANCES = new ThreadLocal();
	private Stack pathStack;
	
	private PathStack() {
		pathStack = new Stack();
	}
	
	public static PathStack current() {
		PathStack pathStack = (PathStack) INSTANCES.get();
		
		if (pathStack == null) {
			pathStack = new PathStack();
			INSTANCES.set(pathStack);
		}
		
		return pathStack;
	}
	
	/**
	 * Backslashes become '/' before storage, so resolution deals only with '/'.
	 */
	public final void push(String path) {
		/* Normalize path to Unix format */
		path = path.replace('\\','/');
		
		pathStack.push(path);
	}
	
	/**
	 * Resolves entry i against the directories below it, e.g. ["/s/main", "lib/a"] gives
	 * "/s/lib/a"; a relative bottom entry is taken as it is.
	 */
	private String resolveAt(int i) {
		String loc = (String) pathStack.elementAt(i);
		
		/* If absolute, return immediately */
		if (isAbsolute(loc)) {
			return loc;
		}
		
		/* A relative path at the bottom of the stack is taken as it is */
		if (i == 0) {
			return loc;
		}
		
		/* Otherwise recurse back and attempt resolution */
		String initial = resolveAt(i-1);
		
		int lastSlash = initial.lastIndexOf('/');
		
		// The parent has no directory part, so loc is used as it is.
		if (lastSlash == -1) {
			return loc;
		}
		
		String dir = initial.substring(0, lastSlash);
		String ret = PathNormalizer.joinPath(dir, loc, "/");
		
		/* Compress out "." and ".." */
		ret = PathNormalizer.normalizePath(ret, "/", ".", "..");
		
		return ret;
	}
	
	public final String resolveCurrent() {		
		/* Empty stack */
		if (pathStack.isEmpty()) {
			return null;
		}
		
		int idx = pathStack.size()-1;
		String loc = (String) pathStack.elementAt(idx);
		
		/* Absolute? */
		if (isAbsolute(loc)) {
			return loc;
		}
		
		/* If it is at the initial script, return as is */
		if (idx == 0) {
			return loc;
		}
		
		String initial = resolveAt(idx-1);
		
		int lastSlash = initial.lastIndexOf('/');
		
		if (lastSlash == -1) {
			return loc;
		}
		
		String dir = initial.substring(0, lastSlash);
		String ret = PathNormalizer.joinPath(dir, loc, "/");
		
		/* Compress out "." and ".." */
		ret = PathNormalizer.normalizePath(ret, "/", ".", "..");

		return ret;
	}
	
	public final ArchiveInput open(boolean isRemote) throws IOException {
		String resolved = resolveCurrent();
		
		ArchiveInput ret = null;
		
		if (isRemote) {
			ret = ResourceLoader.open(resolved);
		} else {
			ret = new FileAttachment(new File(resolved));
		}
		
		return ret;
	}
	
	/**
	 * Must pair with push, or later entries resolve against a stale parent.
	 */
	public final void pop() {
		pathStack.pop();
	}
	
	private static boolean isAbsolute(String path) {
		int colon = path.indexOf(':');
		
		if (colon != -1) {
			return true;
		}
		
		if (path.startsWith("/")) {
			return true;
		}
		
		return false;
	}
}
