/*
 * Runs JUnit's assertFalse only while enabled is true.
 */
package club.cynotor.base.util;

import junit.framework.Assert;

public class DebugAssert {
	private static boolean enabled = false;
	
	public static void assertFalse(boolean condition){
		if(enabled){
			Assert.assertFalse(condition);
		}
	}
}
