/*
 * Converts between integer durations and fixed-width clock strings.
 */
package roman10.utils;

public class TimeUtils {
	public static String formatTime(int timeInSecs)
	{
		// Example: 3725 s gives 1 h with 125 s left, then 2 min 5 s, so "01:02:05".
		int hh = timeInSecs/3600;
		timeInSecs = timeInSecs%3600;
		int mm = timeInSecs/60;
		int ss = timeInSecs%60;
		return String.format("%02d:%02d:%02d", hh,mm,ss);
	}
	
	/**
	 * @return Return "MM:SS:MS"
	 */
	public static String formatMSTime(int timeInMS)
	{
		// Example: 125042 ms gives 125 s and 42 ms, then "02:05:042"; minutes never wrap into
		// hours.
		int secs = timeInMS / 1000;
		int ms = timeInMS % 1000;
		int mi = secs/60;
		int ss = secs%60;
		return String.format("%02d:%02d:%03d", mi,ss,ms);
	}
	
	public static int getTimeInMS(String pTime)
	{
		// Expects the form formatMSTime writes, with minutes at 0-1, seconds at 3-4 and ms from 6
		// on. Shorter text throws StringIndexOutOfBoundsException and non-digits throw
		// NumberFormatException.
		String mis = pTime.substring(0, 2);
		String ss = pTime.substring(3, 5);
		String ms = pTime.substring(6);
		int res = Integer.valueOf(mis)*60*1000+Integer.valueOf(ss)*1000+Integer.valueOf(ms);
		return res;
	}
}
