/*
 * Parses CSS colour text into an Android colour int: the rgb and rgba forms are split into
 * numbers, three-digit hex is widened to six digits, and everything else goes to Color.parseColor.
 */
package za.co.melsania.genesissystems.control;

import android.graphics.Color;

/**
 * Turns a CSS colour value ("#rgb", "#rrggbb", "rgb(r, g, b)", "rgba(r, g, b, a)" or a colour
 * name) into an Android colour int. Throws IllegalArgumentException for anything else.
 */
public class CssColorConverter {
    public static int cssColorToAndroidColor(String css) {
        String c = css.trim().toLowerCase();
        if (c.startsWith("rgb")) {
            String[] p = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
            int r = Integer.parseInt(p[0].trim()), g = Integer.parseInt(p[1].trim()), b = Integer.parseInt(p[2].trim());
            // Alpha is a 0..1 fraction scaled to 0..255, so 0.5 gives round(127.5) = 128; with no
            // fourth part the colour is opaque (255).
            int a = p.length > 3 ? Math.round(Float.parseFloat(p[3].trim()) * 255) : 255;
            return Color.argb(a, r, g, b);
        }
        if (c.startsWith("#") && c.length() == 4) {
            // Each digit is doubled, so "#f0a" becomes "#ff00aa".
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        if (c.equals("transparent")) return Color.TRANSPARENT;
        return Color.parseColor(c);
    }
}
