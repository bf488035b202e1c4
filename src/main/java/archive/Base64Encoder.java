package archive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Base64Encoder
{
	/**
	 * With wrap, the text is broken into lines of 64 characters, as PEM wants.
	 */
	public static String encode(byte[] bytes, boolean wrap)
	{
		Base64.Encoder encoder = wrap ? Base64.getMimeEncoder(64, new byte[] { '\n' }) : Base64.getEncoder();
		return encoder.encodeToString(bytes);
	}

	public static String encode(String text)
	{
		return encode(text.getBytes(StandardCharsets.UTF_8), false);
	}
}
