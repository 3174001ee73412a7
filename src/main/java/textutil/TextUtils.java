/*
 * Encodes text as single-line Base64 of its UTF-8 bytes, such as the chat address passed to a
 * chat.
 */
package textutil;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextUtils {

	/** Base64, with no line breaks, of the text's UTF-8 bytes. */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
