package jcx.util;

/**
 * Text conversions for SQL statements and numbers.
 */
public class convert
{
	/**
	 * Doubles each single quote, so the text can stand inside an SQL string literal.
	 */
	public static String ToSql(String s)
	{
		return replace(s, "'", "''");
	}

	/**
	 * Replaces every occurrence of from with to.
	 */
	public static String replace(String s, String from, String to)
	{
		return s.replace(from, to);
	}

	/**
	 * Writes a number in E notation as plain decimal text: "1.5E7" gives 15000000.
	 */
	public static String E2O(String s)
	{
		return new java.math.BigDecimal(s.trim()).toPlainString();
	}
}
