package galvedex;

/**
 * This class logs messages to the system console.
 */
public class Log {
	/**
	 * Writes the message to standard output, one line per call.
	 */
	public static void d(String message){
		System.out.println(message);
	}
}
