/*
 * Holds a shared default reveal mode value for the animation code.
 */
package app.animation;

public class AnimationConstants {

	public static final int defaultRevealMode = 2;


}
