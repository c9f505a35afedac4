/*
 * Keeps no state; every method builds a fresh String or byte array from its arguments.
 */
package za.co.melsania.genesissystems.control.printers;

import java.nio.charset.StandardCharsets;

/**
 * ESC/POS commands used to build slips. The mode commands come back as Strings, one char per
 * command byte, so they can be appended straight into the slip text that is later encoded with
 * Cp1252. Line feeds, bold, barcodes and QR codes come back as byte arrays; callers wrap them in
 * new String(...) or Utils.Cp1252String(...). Every byte of these is below 0x80, so either
 * decoding keeps them unchanged.
 */
public class PrinterCommands {
    /**
     * ESC and GS are chars so they concatenate into the String commands; inside the byte arrays
     * they narrow to their byte values.
     */
    private static final char ESC = 0x1B;
    private static final char GS = 0x1D;
    private static final byte LF = 0x0A;

    /**
     * One char holding the given byte value.
     */
    public static String chr(int value) {
        // Only the low 16 bits of value survive the cast; values 0-127 come out as the same byte
        // after Cp1252 encoding.
        return String.valueOf((char) value);
    }

    /**
     * ESC @: clears the buffer and returns every print mode to its power-on default.
     */
    public static String RESET() {
        return "" + ESC + '@';
    }

    /**
     * ESC ! n: print mode bits. 1 = font B, 8 = emphasized, 16 = double height, 32 = double
     * width, 128 = underline; 0 is the normal font.
     */
    public static String MASTER_SELECT(int mode) {
        return "" + ESC + '!' + (char) mode;
    }

    /**
     * ESC a n: justification of the lines that follow. 0 = left, 1 = centre, 2 = right.
     */
    public static String V_ALIGN(int align) {
        return "" + ESC + 'a' + (char) align;
    }

    /**
     * GS B n: white-on-black printing when n is 1, normal when 0.
     */
    public static String BACKGROUND_MODE(int mode) {
        return "" + GS + 'B' + (char) mode;
    }

    public static String CARRIAGE_RETURN() {
        return "\r";
    }

    /**
     * GS V 65 0: feeds the paper up to the cutter and cuts it.
     */
    public static String CUT_PAPER() {
        return "" + GS + 'V' + (char) 65 + (char) 0;
    }

    /**
     * ESC p 0 60 120: pulse on drawer pin 2, 120 ms on and 240 ms off.
     */
    public static String OPEN_CASHDRAWER() {
        return "" + ESC + 'p' + (char) 0 + (char) 60 + (char) 120;
    }

    /**
     * The given number of line feeds.
     */
    public static byte[] nextLine(int lines) {
        // Negative counts are clamped to zero: nextLine(3) is three 0x0A bytes, and nextLine(-1)
        // is an empty array.
        byte[] result = new byte[Math.max(lines, 0)];
        for (int i = 0; i < result.length; i++) {
            result[i] = LF;
        }
        return result;
    }

    /**
     * ESC E 1: emphasized on.
     */
    public static byte[] boldOn() {
        return new byte[]{ESC, 'E', 1};
    }

    /**
     * ESC E 0: emphasized off.
     */
    public static byte[] boldOff() {
        return new byte[]{ESC, 'E', 0};
    }

    /**
     * Barcode in CODE128 (code set B), 80 dots high, module width 2, readable text below.
     */
    public static byte[] PrintBarcode(String data) {
        return getPrintBarCode(data, 8, 80, 2, 2);
    }

    /**
     * Barcode with the symbology numbered as the integrated printers number it: 0 UPC-A, 1 UPC-E,
     * 2 EAN13, 3 EAN8, 4 CODE39, 5 ITF, 6 CODABAR, 7 CODE93, 8 CODE128. Height is in dots
     * (GS h), width is the module width 2-6 (GS w) and textPosition places the readable text
     * (GS H: 0 none, 1 above, 2 below, 3 both). The barcode itself is GS k in its counted form
     * (m = 65 + symbology), with CODE128 data prefixed by its code set B selector.
     */
    public static byte[] getPrintBarCode(String data, int symbology, int height, int width, int textPosition) {
        // Example: data "123" as CODE128 becomes "{B123", which is 5 bytes. The 13 setting bytes
        // end with m = 73 and n = 5, giving 18 bytes in all.
        String content = symbology == 8 ? "{B" + data : data;
        // Characters outside ASCII are replaced by '?' in the barcode data.
        byte[] code = content.getBytes(StandardCharsets.US_ASCII);
        byte[] settings = {GS, 'h', (byte) height, GS, 'w', (byte) width, GS, 'H', (byte) textPosition,
                GS, 'k', (byte) (65 + symbology), (byte) code.length};
        byte[] result = new byte[settings.length + code.length];
        System.arraycopy(settings, 0, result, 0, settings.length);
        System.arraycopy(code, 0, result, settings.length, code.length);
        return result;
    }

    /**
     * QR code (model 2) through GS ( k: module size 1-16 dots, error correction 0 = L, 1 = M,
     * 2 = Q, 3 = H, then the data stored in the symbol buffer and printed.
     */
    public static byte[] getPrintQRCode(String data, int moduleSize, int errorLevel) {
        byte[] code = data.getBytes(StandardCharsets.UTF_8);
        // The stored length also counts the three bytes 49 80 48 that come before the data.
        int storeLength = code.length + 3;
        byte[] model = {GS, '(', 'k', 4, 0, 49, 65, 50, 0};
        byte[] size = {GS, '(', 'k', 3, 0, 49, 67, (byte) moduleSize};
        // Adding 48 turns the level 0-3 into the ASCII digits '0'-'3'.
        byte[] level = {GS, '(', 'k', 3, 0, 49, 69, (byte) (48 + errorLevel)};
        // The length goes low byte first: 3 data bytes give 6, sent as (6, 0); 300 data bytes give
        // 303, sent as (47, 1).
        byte[] store = {GS, '(', 'k', (byte) (storeLength % 256), (byte) (storeLength / 256), 49, 80, 48};
        byte[] print = {GS, '(', 'k', 3, 0, 49, 81, 48};
        // The total is 41 fixed bytes plus the data length.
        byte[] result = new byte[model.length + size.length + level.length + store.length + code.length + print.length];
        int i = 0;
        // The parts are copied in the order model, size, level, store, data, print; i tracks the
        // next free offset in result.
        for (byte[] part : new byte[][]{model, size, level, store, code, print}) {
            System.arraycopy(part, 0, result, i, part.length);
            i += part.length;
        }
        return result;
    }
}
