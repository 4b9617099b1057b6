package jcx.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Lines values up by a mask of 9s, with optional ',' grouping and '.' decimals.
 */
public class format
{
	public static String format(int value, String mask)
	{
		return format(String.valueOf(value), mask);
	}

	/**
	 * A number is rounded to the mask's decimals, grouped with ',' when the mask has one and
	 * right-aligned with spaces to the mask's width, never cut: (1234567, "99,999,999") gives
	 * " 1,234,567". Any other value is left-aligned and padded to the mask's width.
	 */
	public static String format(String value, String mask)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			int dot = mask.indexOf('.');
			int decimals = dot == -1 ? 0 : mask.length() - dot - 1;
			StringBuffer pattern = new StringBuffer(mask.indexOf(',') == -1 ? "0" : "#,##0");
			if (decimals > 0) pattern.append('.');
			for (int i = 0; i < decimals; i++) pattern.append('0');
			DecimalFormat df = new DecimalFormat(pattern.toString());
			df.setRoundingMode(RoundingMode.HALF_UP);
			sb.append(df.format(new BigDecimal(value.trim())));
			while (sb.length() < mask.length()) sb.insert(0, ' ');
		}
		catch (NumberFormatException e)
		{
			sb.setLength(0);
			sb.append(value);
			while (sb.length() < mask.length()) sb.append(' ');
		}
		return sb.toString();
	}
}
