/* Stand-in for Sunmi's customer sub-LCD library (not served by any registry). This host has no
 * sub-display: the helper keeps what was last sent to it and answers each command through the
 * callback with the command number, as the device would after showing it. */
package com.android.sublcdlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Layout;

public class SubLcdHelper {
    public interface CalBack {
        void datatrigger(String result, int cmd);
    }

    private static final SubLcdHelper INSTANCE = new SubLcdHelper();
    private CalBack calBack;
    public String lastText = "";
    public Bitmap lastBitmap;

    public static SubLcdHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        lastText = "";
        lastBitmap = null;
    }

    public void SetCalBack(CalBack back) {
        calBack = back;
    }

    public void sendText(String text, Layout.Alignment alignment, int size) {
        lastText = text;
        answer(33);
    }

    public void sendBitmap(Bitmap bitmap) {
        lastBitmap = bitmap;
        answer(33);
    }

    public void contentToConvertQRCode(String text) {
        lastText = text;
        answer(33);
    }

    public void sendScan() {
        answer(49);
    }

    public void readData() {
    }

    public void release() {
        calBack = null;
    }

    private void answer(int cmd) {
        if (calBack != null) {
            calBack.datatrigger("", cmd);
        }
    }
}
