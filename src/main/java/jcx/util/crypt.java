package jcx.util;

/**
 * Decodes the "[ENC:kkkkXXXX]" password form of talk.cfg and of talk's constructors.
 * Plain form: kkkk is the key; XXXX is hex, two digits a byte, each byte XORed with the key's
 * characters in turn; the resulting bytes (UTF-8) are the password.
 */
public class crypt
{
	public static String decrypt(String key, String text)
	{
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int b = Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
			bytes[i] = (byte) (b ^ key.charAt(i % key.length()));
		}
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}
}
