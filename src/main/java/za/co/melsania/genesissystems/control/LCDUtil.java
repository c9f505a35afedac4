/*
 * Shows customer-display text on the secondary LCD through a ThirdPartyUtil made for the activity.
 */
package za.co.melsania.genesissystems.control;

import android.app.Activity;

import za.co.melsania.standalonestock.control.ThirdPartyUtil;

/**
 * Customer display text: the lines are shown, one per row, on the device's secondary LCD through
 * ThirdPartyUtil.
 */
public class LCDUtil {
    private final ThirdPartyUtil thirdPartyUtil;

    public LCDUtil(Activity activity) {
        thirdPartyUtil = new ThirdPartyUtil(activity);
    }

    public void SetLCDTextLines(String[] lines) {
        // Nothing is sent when there is no sub-LCD or no lines; {"Total", "12.00"} is shown as two
        // rows.
        if (thirdPartyUtil.subLCD != null && lines != null) {
            thirdPartyUtil.showLCDText(String.join("\n", lines));
        }
    }
}
