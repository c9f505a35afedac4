/*
 * Null gives "". URLEncoder writes a space as "+" and a real plus as %2B, so the replace touches
 * only spaces: "a b+c" gives "a%20b%2Bc".
 */
package za.co.melsania.genesissystems.control;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for a URL query parameter (UTF-8, spaces as %20).
 */
public class URLParamEncoder {
    public static String encode(String input) {
        if (input == null) return "";
        try {
            return URLEncoder.encode(input, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return input;
        }
    }
}
