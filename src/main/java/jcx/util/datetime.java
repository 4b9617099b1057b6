package jcx.util;

import java.util.Calendar;

/**
 * Today's date and the time of day as text.
 */
public class datetime
{
	/**
	 * Today as YYYY/mm/dd.
	 */
	public static String getToday()
	{
		return getToday("YYYY/mm/dd");
	}

	/**
	 * Fills YYYY (year), yy (two-digit year), mm (month) and dd (day) in pattern:
	 * "YYYYmmdd" gives 20261216, "yymmdd" 261216.
	 */
	public static String getToday(String pattern)
	{
		Calendar now = Calendar.getInstance();
		String year = String.valueOf(now.get(Calendar.YEAR));
		pattern = convert.replace(pattern, "YYYY", year);
		pattern = convert.replace(pattern, "yy", year.substring(year.length() - 2));
		pattern = convert.replace(pattern, "mm", two(now.get(Calendar.MONTH) + 1));
		return convert.replace(pattern, "dd", two(now.get(Calendar.DAY_OF_MONTH)));
	}

	/**
	 * Fills h, m and s in pattern with the two-digit hour (0-23), minute and second:
	 * "h:m:s" gives 15:04:09, "hms" 150409.
	 */
	public static String getTime(String pattern)
	{
		Calendar now = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == 'h') sb.append(two(now.get(Calendar.HOUR_OF_DAY)));
			else if (c == 'm') sb.append(two(now.get(Calendar.MINUTE)));
			else if (c == 's') sb.append(two(now.get(Calendar.SECOND)));
			else sb.append(c);
		}
		return sb.toString();
	}

	private static String two(int n)
	{
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
