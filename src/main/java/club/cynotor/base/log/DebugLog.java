/*
 * Static front for RemoteLogger: error calls are always forwarded and any failure is printed,
 * while debug and info are forwarded only when enabled is true.
 */
package club.cynotor.base.log;

public class DebugLog {
	private static boolean enabled = false;
	
	public static void debug(String key,String value){
		if(enabled){
			RemoteLogger.debug(key, value);
		}
	}
	
	public static void error(String key,String value){
		try {
			RemoteLogger.error(key, value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static void info(String key,String value){
		if(enabled){
			RemoteLogger.info(key, value);
		}
	}
	
}
