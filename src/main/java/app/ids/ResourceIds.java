/*
 * Declares two fixed integer view ids as shared constants.
 */
package app.ids;

/**
 * Holds resource ids.
 */
public abstract class ResourceIds {
	/**
	 * Compile-time constant, so callers inline it and need recompiling after changes.
	 */
	public static final int firstViewId = 2131362347;
	public static final int secondViewId = 2131362476;
}
