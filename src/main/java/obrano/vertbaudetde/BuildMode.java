/*
 * Holds a single compile-time flag that is false in this build.
 */
package obrano.vertbaudetde;

public class BuildMode {
	public static final boolean DEBUG = false;
}
