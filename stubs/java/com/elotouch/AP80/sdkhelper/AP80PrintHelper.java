/* Stand-in for Elo's AP80 printer SDK (not served by any registry). This host has no AP80
 * printer service: mIPrinterService stays null, so the app's AP80 branches are skipped, and the
 * cash box is reported closed. */
package com.elotouch.AP80.sdkhelper;

import android.content.Context;

public class AP80PrintHelper {
    public static Object mIPrinterService;
    public static int kozenPrinter;
    private static final AP80PrintHelper INSTANCE = new AP80PrintHelper();
    private boolean cashBoxOpen;

    public static AP80PrintHelper getInstance() {
        return INSTANCE;
    }

    public void initPrint(Context context) {
    }

    public void openCashBox() {
        cashBoxOpen = mIPrinterService != null;
    }

    public void clean() {
    }

    public void cutPaper(int mode) {
    }

    public String getCashBoxStatus() {
        return cashBoxOpen ? "open" : "close";
    }
}
