/*
 * Names three fixed int values so other code can refer to each one by field name.
 */
package app.res;

public final class ResourceIds {
	public static final int styleOne = 2131820549;
	public static final int styleTwo = 2131820889;
	public static final int styleThree = 2131820901;
}
