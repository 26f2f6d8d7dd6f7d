package cpsc441.a4.shared;

/**
 * Levelled debug printing. A message is printed when its level is at least
 * the level that was set.
 */
public class Debug
{
	/**
	 * lowest level of the messages that are printed
	 */
	private static int level = 2;

	/**
	 * Set the lowest level of the messages that are printed.
	 * @param level 1 prints all messages, 2 only those of level 2
	 */
	public static void setLevel(int level)
	{
		Debug.level = level;
	}

	/**
	 * Print a formatted message on a line of its own if its level is high enough.
	 * @param level level of the message
	 * @param format printf format of the message
	 * @param args arguments of the format
	 */
	public static void print(int level, String format, Object... args)
	{
		if (level >= Debug.level)
			System.out.printf(format + "%n", args);
	}

	/**
	 * Print a formatted message of level 1, shown only in verbose mode.
	 * @param format printf format of the message
	 * @param args arguments of the format
	 */
	public static void print(String format, Object... args)
	{
		print(1, format, args);
	}
}
