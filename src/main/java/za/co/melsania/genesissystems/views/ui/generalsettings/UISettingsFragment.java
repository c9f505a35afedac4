/*
 * Shows and edits a fixed set of "SYS"/"SYS" app parameters numbered 900 to 942 through switches,
 * two number fields and three spinners. When the view is created, the controls are bound and
 * reset() fills them from hubDB. Each of the three OK buttons reads only its own group of controls
 * and writes those parameters one at a time, stopping at the first failed write. After all of a
 * group's writes succeed, it creates one APP_PARAM/UPDATE app trigger per written parameter,
 * re-runs GENESIS.ini and shows a success dialog. The Reset button copies the TEMP_PARAMS rows for
 * 900 to 942 from the bundled db/coredb.xml asset over the stored rows and then refreshes the
 * screen through reset().
 */
package za.co.melsania.genesissystems.views.ui.generalsettings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import java.io.InputStream;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class UISettingsFragment extends Fragment {
    /**
     * Host activity, set in onCreateView. It supplies the title, the assets and the shared dlg
     * dialog helper that every save, reset and error path reports through. It stays null if the
     * fragment is not attached to an activity.
     */
    MyAppActivity curActivity;
    /**
     * Database helper created in onCreateView and closed in onDestroy. reset(), the Reset button
     * and the three save methods all read and write parameters through it, so none of them can run
     * before onCreateView has assigned it.
     */
    hubDB myDB;
    /**
     * Free-text numeric inputs for parameters 912 (LCD width), 913 (LCD height) and 933 (dynamic
     * max items). Their text goes through Utils.String2Int before it is saved.
     */
    private TextInputEditText edtLCDwidth,edtLCDheight,edtDynamicMaxItems;
    /**
     * Each switch maps to exactly one parameter number, which is stored as "Y" when checked and
     * "N" when not. The mapping is spread over reset() and the three save methods, so a new switch
     * needs an entry in both places.
     */
    private Switch swtUseGIFAnimationOnStatusProgress,swtBackToMenuTrans,swtAllowQuickSale,swtPlaySoundOnSuccess,swtPlaySoundOnKeyPress,swtPlaySoundOnError,swtVibrateOnKeyPress,swtKeepScreenOn,swtAllowCashSale,swtAllowAccountSale,swtAllowCreditNote,swtAllowGRV,swtAllowExpenses,swtAllowPickups,swtAllowPurchasing,swtAllowDebtorPayment, swtRequestLoyaltyNumberBeforeTransaction,swtAllowOrder,swtForceLineInput,swtForceLineScanItem,swtShowParentItems,swtShowGridImages,swtEnableSecondaryScreen,swtUseStoreImage,swtShowOnlyItemsWithPricesOnBrowser,swtAllowAllocatedReturns,swtAllowAccountReturns,swtKeyboard,swtAllowStockTake,swtAllowStockAdj,swtAllowDynamicPromotionMenu,swtEnrollProductOnTransactionIfNotExist,swtAllowDynamicNewStockMenu,swtAllowDynamicBestSellerMenu,swtAllowVAS,swtPromptToPrintSlip;
    /**
     * Option pickers whose choices come from the FieldDetails of parameters 905, 919 and 934.
     * Their selected item text is passed through Utils.StripCode before it is stored.
     */
    private Spinner spTerminalWindowStockMenu,spTerminalQuickSaleMenu,spEOD;
    /**
     * Leaves the screen by popping the parent fragment manager's back stack. Nothing unsaved is
     * written first.
     */
    void Out(){ getParentFragmentManager().popBackStack(); }
    /**
     * Fills the shared header layout. It must run after the activity title is set, because the
     * header text is read from curActivity.getTitle().
     */
    void loadHeader_Controls(View v)
    {
        TextView txtHeader;
        ImageView btnPower;

        btnPower = v.findViewById(R.id.btnPower);
        txtHeader = v.findViewById(R.id.txtHeader);
        // The title goes through Utils.fromHtml, so a title that contains markup is shown
        // formatted rather than as raw tags.
        txtHeader.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        // The power icon in the header works as a back/exit button for this screen.
        btnPower.setOnClickListener(v1 -> Out());
    }
    /**
     * Binds every control by id, wires the four buttons, sets the loyalty switch's visibility and
     * then fills the controls. findViewById returns null for an id that is missing from the
     * layout, and the first use of that field would then throw.
     */
    void SetupControls(View v)
    {
        edtLCDheight = v.findViewById(R.id.edtLCDheight);
        edtLCDwidth = v.findViewById(R.id.edtLCDwidth);
        edtDynamicMaxItems = v.findViewById(R.id.edtDynamicMaxItems);
        swtAllowVAS = v.findViewById(R.id.swtAllowVAS);
        swtAllowDynamicBestSellerMenu = v.findViewById(R.id.swtAllowDynamicBestSellerMenu);
        swtAllowDynamicPromotionMenu = v.findViewById(R.id.swtAllowDynamicPromotionMenu);
        swtAllowDynamicNewStockMenu = v.findViewById(R.id.swtAllowDynamicNewStockMenu);
        swtAllowAccountReturns = v.findViewById(R.id.swtAllowAccountReturns);
        swtAllowAllocatedReturns = v.findViewById(R.id.swtAllowAllocatedReturns);
        swtRequestLoyaltyNumberBeforeTransaction = v.findViewById(R.id.swtRequestLoyaltyNumberBeforeTransaction);
        swtAllowOrder = v.findViewById(R.id.swtAllowOrder);
        swtEnrollProductOnTransactionIfNotExist = v.findViewById(R.id.swtEnrollProductOnTransactionIfNotExist);
        swtKeyboard = v.findViewById(R.id.swtKeyboard);
        swtAllowStockTake = v.findViewById(R.id.swtAllowStockTake);
        swtAllowStockAdj = v.findViewById(R.id.swtAllowStockAdj);
        swtBackToMenuTrans = v.findViewById(R.id.swtBackToMenuTrans);
        swtPlaySoundOnSuccess = v.findViewById(R.id.swtPlaySoundOnSuccess);
        swtPlaySoundOnError = v.findViewById(R.id.swtPlaySoundOnError);
        swtPlaySoundOnKeyPress = v.findViewById(R.id.swtPlaySoundOnKeyPress);
        swtVibrateOnKeyPress = v.findViewById(R.id.swtVibrateOnKeyPress);
        swtForceLineInput = v.findViewById(R.id.swtForceLineInput);
        swtForceLineScanItem = v.findViewById(R.id.swtForceLineScanItem);
        swtShowParentItems = v.findViewById(R.id.swtShowParentItems);
        swtShowGridImages = v.findViewById(R.id.swtShowGridImages);
        swtEnableSecondaryScreen = v.findViewById(R.id.swtEnableSecondaryScreen);
        swtUseStoreImage = v.findViewById(R.id.swtUseStoreImage);
        spTerminalWindowStockMenu = v.findViewById(R.id.spTerminalWindowStockMenu);
        swtShowOnlyItemsWithPricesOnBrowser = v.findViewById(R.id.swtShowOnlyItemsWithPricesOnBrowser);
        swtAllowCashSale = v.findViewById(R.id.swtAllowCashSale);
        swtAllowAccountSale = v.findViewById(R.id.swtAllowAccountSale);
        swtAllowCreditNote = v.findViewById(R.id.swtAllowCreditNote);
        swtAllowGRV = v.findViewById(R.id.swtAllowGRV);
        swtAllowExpenses = v.findViewById(R.id.swtAllowExpenses);
        swtAllowPickups = v.findViewById(R.id.swtAllowPickups);
        swtUseGIFAnimationOnStatusProgress = v.findViewById(R.id.swtUseGIFAnimationOnStatusProgress);
        swtPromptToPrintSlip = v.findViewById(R.id.swtPromptToPrintSlip);
        swtAllowPurchasing = v.findViewById(R.id.swtAllowPurchasing);
        swtKeepScreenOn = v.findViewById(R.id.swtKeepScreenOn);
        swtAllowDebtorPayment = v.findViewById(R.id.swtAllowDebtorPayment);
        swtAllowQuickSale = v.findViewById(R.id.swtAllowQuickSale);
        spTerminalQuickSaleMenu = v.findViewById(R.id.spTerminalQuickSaleMenu);
        spEOD = v.findViewById(R.id.spEOD);
        // The settings are saved in three independent groups, each with its own OK button.
        // Pressing one button writes only that group's parameters, so edits made in another group
        // stay unsaved until that group's button is pressed.
        Button btnOk_Device = v.findViewById(R.id.btnOk_Device);
        Button btnOk_Behavior = v.findViewById(R.id.btnOk_Behavior);
        Button btnOkParam = v.findViewById(R.id.btnOkParam);
        // btnOkParam saves the permission-style switches (920 to 941 and 933), btnOk_Device saves
        // the display, sound and keyboard settings, and btnOk_Behavior saves the item-entry and
        // menu behaviour settings.
        btnOkParam.setOnClickListener(v1 -> GeneralSave());
        btnOk_Device.setOnClickListener(v1 -> DeviceSave());
        btnOk_Behavior.setOnClickListener(v1 -> BehaviorSave());
        // Restores this screen's parameters from the defaults shipped in the app assets. Only rows
        // that already exist in the database are overwritten; no new rows are inserted.
        Button btnReset = v.findViewById(R.id.btnReset);
        btnReset.setOnClickListener(v1 -> {
            try
            {
                // Reads the core database definition XML from the APK assets. A missing asset or a
                // parse error ends in the catch below, which shows the exception message in an
                // error dialog.
                InputStream is = curActivity.getAssets().open("db/coredb.xml");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db .parse(is);
                // We need to get all the Records nodes in the XML
                XPathFactory xpf = XPathFactory.newInstance();
                XPath xp = xpf.newXPath();
                // Selects every RECORDS element that is a direct child of a DATABASE element
                // anywhere in the document. Each RECORDS element holds child elements named after
                // tables, which in turn hold one element per row.
                String re = "//DATABASE/RECORDS";

                // If no RECORDS element matches, getLength() is 0 and the loop is skipped. The
                // screen still reports success and reloads, with no parameter changed.
                NodeList nodes = (NodeList) xp.evaluate(re, doc, XPathConstants.NODESET);
                for(int i=0;i<nodes.getLength();i++)
                {
                    // Children of a RECORDS element include whitespace text nodes between the
                    // tags. The ELEMENT_NODE test below skips those, so only real table elements
                    // are processed.
                    NodeList node_list = nodes.item(i).getChildNodes();

                    for(int n = 0; n<node_list.getLength();n++)
                    {
                        Node n2 = node_list.item(n);
                        String tableOrTagName;
                        // The element's tag name is treated as the table name. For example, a
                        // <TEMP_PARAMS> element under RECORDS holds the parameter rows that this
                        // screen cares about.
                        if ((n2 != null)&&(n2.getNodeType() == Node.ELEMENT_NODE))
                        {
                            tableOrTagName = n2.getNodeName();
                            if (( tableOrTagName != null))
                            {
                                // Each element child of a table element is one row, and its values
                                // are stored as attributes rather than child text.
                                NodeList original_node_list = n2.getChildNodes();
                                for(int r_elem = 0; r_elem<original_node_list.getLength();r_elem++)
                                {
                                    Node n3 = original_node_list.item(r_elem);
                                    if ((n3 != null)&&(n3.getNodeType() == Node.ELEMENT_NODE))
                                    {
                                        Element e3 = (Element) n3;
                                        // Rows of any other table are walked but ignored. Only
                                        // TEMP_PARAMS rows can change anything here.
                                        if (tableOrTagName.equals("TEMP_PARAMS"))
                                        {
                                            // The num attribute is converted by Utils.String2Int
                                            // and then used both for the range filter and as the
                                            // database key.
                                            int ParamNum = Utils.String2Int(e3.getAttribute("num"));
                                            String ParamName = e3.getAttribute("name");
                                            String ParamValue = e3.getAttribute("value");
                                            String FieldType = e3.getAttribute("fieldtype");
                                            String FieldDetails = e3.getAttribute("fielddetails");
                                            String IsSystem = e3.getAttribute("issystem");

                                            // Only the parameters 900 to 942 shown on this screen are restored
                                            if (Utils.containsValue(new int[]{900, 901, 902, 903, 904, 905, 906, 907
                                                    , 908, 909, 910, 911, 912, 913, 914, 915, 916, 917, 918, 919, 920
                                                    , 921, 922, 923, 924, 925, 926, 927, 928, 929, 930, 931, 932, 933
                                                    , 934, 935, 936, 937, 938, 939, 940, 941, 942},ParamNum))
                                            {
                                                // The stored row is fetched first so that only the
                                                // value and metadata fields copied below are
                                                // replaced on the existing object before it is
                                                // written back.
                                                AppParam appParam = myDB.getAppParam("SYS", "SYS", ParamNum);
                                                // A parameter that is absent from the database is
                                                // skipped, and continue moves on to the next row of
                                                // the same table.
                                                if (appParam == null) continue;
                                                // The value, name, field type, field details and
                                                // system flag are all taken from the asset row.
                                                // After a reset, a changed spinner option list in
                                                // FieldDetails also comes back to the shipped one.
                                                appParam.ParamValue = ParamValue;
                                                appParam.ParamName = ParamName;
                                                appParam.FieldType = FieldType;
                                                appParam.FieldDetails = FieldDetails;
                                                appParam.IsSystem = IsSystem;
                                                // This is the AppParam overload of updateAppParam.
                                                // Its result is not checked, so a failed row write
                                                // does not stop the reset or change the success
                                                // message.
                                                myDB.updateAppParam(appParam);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Re-runs the same GENESIS.ini call as the save paths, after all restored rows
                // have been written.
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                // Both callbacks call reset(), so the switches, fields and spinners are reloaded
                // from the database once the dialog closes or reports an error. Without this, the
                // screen would keep showing the values from before the reset.
                curActivity.dlg.SuccessDialog("Reset was successful!!",new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onError(Throwable err) { reset(); }
                    @Override
                    public void onClose() { reset(); }
                });
            }
            catch (Exception io){ curActivity.dlg.ErrorDialog(io.getMessage()); io.fillInStackTrace(); }
        });

        // The loyalty-number switch is shown only when company parameter 73, read through
        // Utils.Number_Map_String, equals "Y" in any case. When hidden, the switch still holds the
        // state that reset() gave it, and GeneralSave still writes that state to 936.
        if (Utils.Number_Map_String(GENESIS.CO_Param, 73).equalsIgnoreCase("Y"))
            swtRequestLoyaltyNumberBeforeTransaction.setVisibility(View.VISIBLE);
        else
            swtRequestLoyaltyNumberBeforeTransaction.setVisibility(View.GONE);
        // Called last so that every control field has been bound before reset() touches it.
        reset();
    }
    /**
     * Loads the current value of each parameter shown on the screen and pushes it into its
     * control. It is called on setup and after a Reset from the XML defaults. Every read and write
     * sits in one try block, so a single failure leaves the remaining controls unfilled.
     */
    void reset()
    {
        try
        {
            // Every parameter is looked up under company "SYS" and branch "SYS", the same key the
            // save methods write to. Each lookup can return null when the row does not exist.
            AppParam aParam900 = myDB.getAppParam("SYS", "SYS", 900);
            AppParam aParam901 = myDB.getAppParam("SYS", "SYS", 901);
            AppParam aParam902 = myDB.getAppParam("SYS", "SYS", 902);
            AppParam aParam903 = myDB.getAppParam("SYS", "SYS", 903);
            AppParam aParam904 = myDB.getAppParam("SYS", "SYS", 904);
            AppParam aParam905 = myDB.getAppParam("SYS", "SYS", 905);
            AppParam aParam906 = myDB.getAppParam("SYS", "SYS", 906);
            AppParam aParam907 = myDB.getAppParam("SYS", "SYS", 907);
            AppParam aParam910 = myDB.getAppParam("SYS", "SYS", 910);
            AppParam aParam911 = myDB.getAppParam("SYS", "SYS", 911);
            AppParam aParam912 = myDB.getAppParam("SYS", "SYS", 912);
            AppParam aParam913 = myDB.getAppParam("SYS", "SYS", 913);
            AppParam aParam914 = myDB.getAppParam("SYS", "SYS", 914);
            AppParam aParam915 = myDB.getAppParam("SYS", "SYS", 915);
            AppParam aParam916 = myDB.getAppParam("SYS", "SYS", 916);
            AppParam aParam917 = myDB.getAppParam("SYS", "SYS", 917);
            AppParam aParam918 = myDB.getAppParam("SYS", "SYS", 918);

            AppParam aParam921 = myDB.getAppParam("SYS", "SYS", 921);
            AppParam aParam922 = myDB.getAppParam("SYS", "SYS", 922);
            AppParam aParam923 = myDB.getAppParam("SYS", "SYS", 923);
            AppParam aParam924 = myDB.getAppParam("SYS", "SYS", 924);
            AppParam aParam925 = myDB.getAppParam("SYS", "SYS", 925);
            AppParam aParam926 = myDB.getAppParam("SYS", "SYS", 926);
            AppParam aParam927 = myDB.getAppParam("SYS", "SYS", 927);
            AppParam aParam928 = myDB.getAppParam("SYS", "SYS", 928);
            AppParam aParam919 = myDB.getAppParam("SYS", "SYS", 919);
            AppParam aParam920 = myDB.getAppParam("SYS", "SYS", 920);
            AppParam aParam909 = myDB.getAppParam("SYS", "SYS", 909);
            AppParam aParam933 = myDB.getAppParam("SYS", "SYS", 933);
            AppParam aParam929 = myDB.getAppParam("SYS", "SYS", 929);
            AppParam aParam930 = myDB.getAppParam("SYS", "SYS", 930);
            AppParam aParam931 = myDB.getAppParam("SYS", "SYS", 931);
            AppParam aParam932 = myDB.getAppParam("SYS", "SYS", 932);
            AppParam aParam934 = myDB.getAppParam("SYS", "SYS", 934);
            AppParam aParam935 = myDB.getAppParam("SYS", "SYS", 935);
            AppParam aParam936 = myDB.getAppParam("SYS", "SYS", 936);
            AppParam aParam937 = myDB.getAppParam("SYS", "SYS", 937);
            AppParam aParam938 = myDB.getAppParam("SYS", "SYS", 938);
            AppParam aParam939 = myDB.getAppParam("SYS", "SYS", 939);
            AppParam aParam940 = myDB.getAppParam("SYS", "SYS", 940);
            AppParam aParam941 = myDB.getAppParam("SYS", "SYS", 941);
            AppParam aParam942 = myDB.getAppParam("SYS", "SYS", 942);
            // Each control is updated only if its parameter row exists. A missing row leaves the
            // control at its layout default or at whatever an earlier reset() set.
            if (aParam942 != null)
                swtEnrollProductOnTransactionIfNotExist.setChecked(aParam942.ParamValue.equalsIgnoreCase("Y"));
            if (aParam939 != null)
                swtKeyboard.setChecked(aParam939.ParamValue.equalsIgnoreCase("Y"));
            if (aParam940 != null)
                swtAllowStockAdj.setChecked(aParam940.ParamValue.equalsIgnoreCase("Y"));
            if (aParam941 != null)
                swtAllowStockTake.setChecked(aParam941.ParamValue.equalsIgnoreCase("Y"));
            if (aParam938 != null)
                swtAllowAllocatedReturns.setChecked(aParam938.ParamValue.equalsIgnoreCase("Y"));
            if (aParam937 != null)
                swtAllowAccountReturns.setChecked(aParam937.ParamValue.equalsIgnoreCase("Y"));
            if (aParam935 != null)
                swtAllowOrder.setChecked(aParam935.ParamValue.equalsIgnoreCase("Y"));
            if (aParam936 != null)
                swtRequestLoyaltyNumberBeforeTransaction.setChecked(aParam936.ParamValue.equalsIgnoreCase("Y"));
            // Parameter 934 holds the EOD choice. Its FieldDetails lists the allowed options
            // separated by semicolons, and its ParamValue is the one currently chosen.
            if (aParam934 != null)
            {
                // For example, FieldDetails "A;B;C" gives the option array {"A","B","C"}. The
                // array and the spinner are then handed to Utils.SetInputType.
                String[] eod = aParam934.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spEOD, eod);
                // Utils.getIndex finds the position of the stored value in the same option array,
                // and the spinner is set to that position. If the options or the stored value
                // change format, the lookup may not find the intended entry.
                int index_Main = Utils.getIndex(eod, aParam934.ParamValue);
                spEOD.setSelection(index_Main);
            }
            if (aParam933 != null)
            {
                // The text field's input settings come from Utils.SetInputType with the
                // parameter's FieldDetails before the stored value is written into it.
                Utils.SetInputType(edtDynamicMaxItems, aParam933.FieldDetails);
                edtDynamicMaxItems.setText(String.valueOf(aParam933.ParamValue));
            }
            if (aParam929 != null)
                swtAllowVAS.setChecked(aParam929.ParamValue.equalsIgnoreCase("Y"));
            if (aParam930 != null)
                swtAllowDynamicBestSellerMenu.setChecked(aParam930.ParamValue.equalsIgnoreCase("Y"));
            if (aParam931 != null)
                swtAllowDynamicPromotionMenu.setChecked(aParam931.ParamValue.equalsIgnoreCase("Y"));
            if (aParam932 != null)
                swtAllowDynamicNewStockMenu.setChecked(aParam932.ParamValue.equalsIgnoreCase("Y"));
            if (aParam909 != null)
                swtBackToMenuTrans.setChecked(aParam909.ParamValue.equalsIgnoreCase("Y"));
            if (aParam920 != null)
                swtAllowQuickSale.setChecked(aParam920.ParamValue.equalsIgnoreCase("Y"));
            if (aParam918 != null)
                swtKeepScreenOn.setChecked(aParam918.ParamValue.equalsIgnoreCase("Y"));
            if (aParam917 != null)
                swtPlaySoundOnSuccess.setChecked(aParam917.ParamValue.equalsIgnoreCase("Y"));
            if (aParam914 != null)
                swtVibrateOnKeyPress.setChecked(aParam914.ParamValue.equalsIgnoreCase("Y"));
            if (aParam915 != null)
                swtPlaySoundOnKeyPress.setChecked(aParam915.ParamValue.equalsIgnoreCase("Y"));
            if (aParam916 != null)
                swtPlaySoundOnError.setChecked(aParam916.ParamValue.equalsIgnoreCase("Y"));
            if (aParam928 != null)
                swtAllowDebtorPayment.setChecked(aParam928.ParamValue.equalsIgnoreCase("Y"));
            if (aParam921 != null)
                swtAllowCashSale.setChecked(aParam921.ParamValue.equalsIgnoreCase("Y"));
            if (aParam922 != null)
                swtAllowAccountSale.setChecked(aParam922.ParamValue.equalsIgnoreCase("Y"));
            if (aParam923 != null)
                swtAllowCreditNote.setChecked(aParam923.ParamValue.equalsIgnoreCase("Y"));
            if (aParam924 != null)
                swtAllowGRV.setChecked(aParam924.ParamValue.equalsIgnoreCase("Y"));
            if (aParam925 != null)
                swtAllowExpenses.setChecked(aParam925.ParamValue.equalsIgnoreCase("Y"));
            if (aParam926 != null)
                swtAllowPickups.setChecked(aParam926.ParamValue.equalsIgnoreCase("Y"));
            if (aParam927 != null)
                swtAllowPurchasing.setChecked(aParam927.ParamValue.equalsIgnoreCase("Y"));
            if (aParam900 != null)
                swtForceLineInput.setChecked(aParam900.ParamValue.equalsIgnoreCase("Y"));
            if (aParam901 != null)
                swtForceLineScanItem.setChecked(aParam901.ParamValue.equalsIgnoreCase("Y"));
            if (aParam902 != null)
                swtShowParentItems.setChecked(aParam902.ParamValue.equalsIgnoreCase("Y"));
            if (aParam903 != null)
                swtShowGridImages.setChecked(aParam903.ParamValue.equalsIgnoreCase("Y"));
            if (aParam904 != null)
                swtEnableSecondaryScreen.setChecked(aParam904.ParamValue.equalsIgnoreCase("Y"));
            if (aParam910 != null)
                swtUseStoreImage.setChecked(aParam910.ParamValue.equalsIgnoreCase("Y"));
            if (aParam906 != null)
                swtShowOnlyItemsWithPricesOnBrowser.setChecked(aParam906.ParamValue.equalsIgnoreCase("Y"));
            if (aParam907 != null)
                swtUseGIFAnimationOnStatusProgress.setChecked(aParam907.ParamValue.equalsIgnoreCase("Y"));
            if (aParam911 != null)
                swtPromptToPrintSlip.setChecked(aParam911.ParamValue.equalsIgnoreCase("Y"));
            // Parameter 905 (stock menu) fills its spinner the same way as EOD: options split from
            // FieldDetails on ";" and the stored value selected by index.
            if (aParam905 != null)
            {
                String[] ary = aParam905.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spTerminalWindowStockMenu, ary);
                int index_Main = Utils.getIndex(ary, aParam905.ParamValue);
                spTerminalWindowStockMenu.setSelection(index_Main);
            }

            // Parameter 919 (quick sale menu) follows the same pattern, with its own option list
            // from its FieldDetails.
            if (aParam919 != null)
            {
                String[] qck = aParam919.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spTerminalQuickSaleMenu, qck);
                int index_Main = Utils.getIndex(qck, aParam919.ParamValue);
                spTerminalQuickSaleMenu.setSelection(index_Main);
            }

            // The LCD width and height fields are prepared from their own FieldDetails and then
            // show the stored values as text.
            if (aParam912 != null)
            {
                Utils.SetInputType(edtLCDwidth, aParam912.FieldDetails);
                edtLCDwidth.setText(String.valueOf(aParam912.ParamValue));
            }

            if (aParam913 != null)
            {
                Utils.SetInputType(edtLCDheight, aParam913.FieldDetails);
                edtLCDheight.setText(String.valueOf(aParam913.ParamValue));
            }
        }
        catch (Exception ignored){ ignored.fillInStackTrace(); }
    }
    /**
     * Saves the device group: LCD size, secondary screen, grid and store images, key sounds and
     * vibration, keyboard, GIF progress, keep-screen-on and EOD. All values are read from the
     * controls first, then written in a fixed order.
     */
    void DeviceSave()
    {
        try
        {
            // requireNonNull throws if the field has no Editable, and the outer catch then shows
            // the exception message. The text is converted with Utils.String2Int and stored back
            // through String.valueOf, so the saved value is that int's decimal form rather than
            // the raw text.
            int LCD_width = Utils.String2Int(Objects.requireNonNull(edtLCDwidth.getText()).toString());
            int LCD_height = Utils.String2Int(Objects.requireNonNull(edtLCDheight.getText()).toString());
            // Boolean switches are stored as the strings "Y" or "N", which is the form reset()
            // reads back with equalsIgnoreCase("Y").
            String ShowGridImages = (swtShowGridImages.isChecked()?"Y":"N");
            String EnableSecondaryScreen = (swtEnableSecondaryScreen.isChecked()?"Y":"N");
            String UseStoreImage = (swtUseStoreImage.isChecked()?"Y":"N");
            String useGIFAnimationOnStatusProgress = (swtUseGIFAnimationOnStatusProgress.isChecked()?"Y":"N");
            String vibrateOnKeyPress = (swtVibrateOnKeyPress.isChecked()?"Y":"N");
            String playSoundOnKeyPress = (swtPlaySoundOnKeyPress.isChecked()?"Y":"N");
            String playSoundOnError = (swtPlaySoundOnError.isChecked()?"Y":"N");
            String playSoundOnSuccess = (swtPlaySoundOnSuccess.isChecked()?"Y":"N");
            String keepScreenOn = (swtKeepScreenOn.isChecked()?"Y":"N");
            // The selected spinner item text is reduced by Utils.StripCode before it is stored as
            // 934. reset() later matches that stored value against the FieldDetails options to
            // pick the selection.
            String EOD = Utils.StripCode(spEOD.getSelectedItem().toString());
            String Keyboard = (swtKeyboard.isChecked()?"Y":"N");
            // Writes happen one at a time, and the first false result shows a specific error and
            // returns. Parameters written before that point keep their new values, while the
            // triggers, the GENESIS.ini call and the success dialog are skipped.
            if (!myDB.updateAppParam( "SYS", "SYS", 912,String.valueOf(LCD_width)))
            {
                curActivity.dlg.ErrorDialog("Failed To Update LCD Width!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 913,String.valueOf(LCD_height)))
            {
                curActivity.dlg.ErrorDialog("Failed To Update LCD Height!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 904,EnableSecondaryScreen))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Enable Secondary Screen!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 903,ShowGridImages))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Show Grid Images!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 910,UseStoreImage))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Use Store Image!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 914, vibrateOnKeyPress))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Vibrate On Key Press!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 939, Keyboard))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Activate Internal Keyboard!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 915,playSoundOnKeyPress))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Play Sound On Key Press!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 916,playSoundOnError))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Play Sound On Error!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 917, playSoundOnSuccess))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Play Sound On Success!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 907, useGIFAnimationOnStatusProgress))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Use GIF Animation On Status Progress!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 918,keepScreenOn))
            {
                curActivity.dlg.ErrorDialog("Failed To Update To Keep Screen On!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 934,EOD))
            {
                curActivity.dlg.ErrorDialog("Failed To Update EOD!");
                return;
            }

            //===========TRIGGERS============================
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(939),"");
            // Only reached when all thirteen writes above succeeded. Each written parameter gets
            // one createAppTrigger call under the current profile's CO and BRANCH, with table
            // "APP_PARAM", action "UPDATE" and the parameter number as a string. A parameter added
            // to the writes above also needs a matching call here.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(934),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(904),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(912),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(913),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(903),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(910),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(914),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(915),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(916),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(917),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(907),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(918),"");

            // Called only after every write and trigger for this group has gone through.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            // This is the single-argument SuccessDialog, so nothing is reloaded when it closes;
            // the controls already show what was saved.
            curActivity.dlg.SuccessDialog("Device Settings are saved!!" );
        }
        catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage());  }
    }
    /**
     * Saves the behaviour group: product enrolment, back-to-menu, forced line input and scan,
     * parent items, price-only browsing, stock menu, print-slip prompt and quick sale menu. It
     * uses the same read-all, write-in-order and stop-at-first-failure pattern as DeviceSave.
     */
    void BehaviorSave()
    {
        try
        {
            String EnrollProductOnTransactionIfNotExist = (swtEnrollProductOnTransactionIfNotExist.isChecked()?"Y":"N");
            String ForceLineInput = (swtForceLineInput.isChecked()?"Y":"N");
            String ForceLineScanItem = (swtForceLineScanItem.isChecked()?"Y":"N");
            String ShowParentItems = (swtShowParentItems.isChecked()?"Y":"N");
            String ShowOnlyItemsWithPrices = (swtShowOnlyItemsWithPricesOnBrowser.isChecked()?"Y":"N");
            // Both spinner values pass through Utils.StripCode like EOD. getSelectedItem() returns
            // null for an empty spinner, and calling toString() on it would throw into the catch.
            String TerminalWindowStockMenu = Utils.StripCode(spTerminalWindowStockMenu.getSelectedItem().toString());
            String BackToMenuTrans = (swtBackToMenuTrans.isChecked()?"Y":"N");
            String PromptToPrintSlip = (swtPromptToPrintSlip.isChecked()?"Y":"N");
            String QuickSale = Utils.StripCode(spTerminalQuickSaleMenu.getSelectedItem().toString());
            // Nine parameters are written in this order; a false result stops the save after
            // showing which setting failed.
            if (!myDB.updateAppParam( "SYS", "SYS", 942,EnrollProductOnTransactionIfNotExist))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Enroll Product On Transaction If Not Exist!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 909,BackToMenuTrans))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Back to menu transaction!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 900,ForceLineInput))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Force Line Input!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 901,ForceLineScanItem))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Force Line Scan Item!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 902,ShowParentItems))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Show Parent Items!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 905,TerminalWindowStockMenu))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Terminal Window Stock Menu!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 906,ShowOnlyItemsWithPrices))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Show Only Items With Prices On Browser!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 911,PromptToPrintSlip))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Prompt To Print Slip!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 919,QuickSale))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Quick Sale Menu!");
                return;
            }
            //==========Triggers===========================
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(942),"");
            // These nine trigger calls match the nine parameters written above, one each, and are
            // created only after every write succeeded.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(901),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(902),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(905),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(906),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(900),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(911),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(919),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(909),"");

            // GENESIS.ini is re-run with the current app id and module once the triggers are in
            // place.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            curActivity.dlg.SuccessDialog("App Behavior are saved!!" );
        }
        catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage());  }
    }
    /**
     * Saves the permissions group: allowed transaction types, returns, stock take and adjustment,
     * orders, loyalty prompt, VAS, the dynamic menus and their item limit. It follows the same
     * read-all, write-in-order and stop-at-first-failure pattern as the other save methods.
     */
    void GeneralSave()
    {
        try
        {
            String AllowQuickSale = (swtAllowQuickSale.isChecked()?"Y":"N");
            String AllowCashSale = (swtAllowCashSale.isChecked()?"Y":"N");
            String AllowAccountSale = (swtAllowAccountSale.isChecked()?"Y":"N");
            String AllowCreditNote = (swtAllowCreditNote.isChecked()?"Y":"N");
            String AllowGRV = (swtAllowGRV.isChecked()?"Y":"N");
            String AllowExpenses = (swtAllowExpenses.isChecked()?"Y":"N");
            String AllowPickups = (swtAllowPickups.isChecked()?"Y":"N");
            String AllowPurchasing = (swtAllowPurchasing.isChecked()?"Y":"N");
            String AllowDebtorPayment = (swtAllowDebtorPayment.isChecked()?"Y":"N");
            String AllowVASSelling = (swtAllowVAS.isChecked()?"Y":"N");
            String AllowBestSeller = (swtAllowDynamicBestSellerMenu.isChecked()?"Y":"N");
            String AllowPromotions = (swtAllowDynamicPromotionMenu.isChecked()?"Y":"N");
            String AllowNewStock = (swtAllowDynamicNewStockMenu.isChecked()?"Y":"N");
            // Read even when the switch is hidden by the company parameter check in SetupControls,
            // so the hidden switch's state is still written to 936.
            String ReqLoyaltyNo = (swtRequestLoyaltyNumberBeforeTransaction.isChecked()?"Y":"N");
            String AllowOrderOnTill = (swtAllowOrder.isChecked()?"Y":"N");
            // Handled like the LCD fields: converted by Utils.String2Int and written to 933 as the
            // decimal form of the resulting int.
            int Dyn_MaxItems = Utils.String2Int(Objects.requireNonNull(edtDynamicMaxItems.getText()).toString()) ;
            String AllowAcctReturns = (swtAllowAccountReturns.isChecked()?"Y":"N");
            String AllowInvoiceAllocatedReturns = (swtAllowAllocatedReturns.isChecked()?"Y":"N");
            String AllowStockAdj = (swtAllowStockAdj.isChecked()?"Y":"N");
            String AllowStockTake = (swtAllowStockTake.isChecked()?"Y":"N");
            // Twenty parameters are written in this order. The first false result reports that
            // setting and returns, leaving the earlier ones already saved.
            if (!myDB.updateAppParam( "SYS", "SYS", 920,AllowQuickSale))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Quick Sale!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 921,AllowCashSale))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Cash Sale!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 922,AllowAccountSale))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Account Sale!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 923,AllowCreditNote))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Cash Returns!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 937,AllowAcctReturns))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Account Returns!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 924,AllowGRV))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow GRV!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 940,AllowStockAdj))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Stock Adjustment!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 941,AllowStockTake))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Stock Take!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 925,AllowExpenses))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Expenses!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 926,AllowPickups))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Pickups!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 927,AllowPurchasing))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Purchasing!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 928,AllowDebtorPayment))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Debtor Payment!");
                return;
            }

            if (!myDB.updateAppParam( "SYS", "SYS", 935,AllowOrderOnTill))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Order on Till!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 936,ReqLoyaltyNo))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Request Loyalty Number Before Transaction!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 929,AllowVASSelling))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow VAS!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 930,AllowBestSeller))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Dynamic Best Seller Menu!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 931,AllowPromotions))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Dynamic Promotion Menu!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 932,AllowNewStock))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Dynamic New Stock Menu!");
                return;
            }
            if (!myDB.updateAppParam( "SYS", "SYS", 938,AllowInvoiceAllocatedReturns))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Allow Invoice Allocated Returns!");
                return;
            }
            // The dynamic max items limit is the last write in this group, so a failure here comes
            // after every switch in the group has already been saved.
            if (!myDB.updateAppParam( "SYS", "SYS", 933,String.valueOf(Dyn_MaxItems)))
            {
                curActivity.dlg.ErrorDialog("Failed To Update Dynamic Max Items!");
                return;
            }
            //==========Triggers===========================
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(940),"");
            // One trigger per written parameter, created only after all twenty writes succeeded.
            // The calls are split into two runs, but together they cover the same twenty numbers
            // as the writes.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(941),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(938),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(937),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(935),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(936),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(929),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(930),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(931),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(932),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(933),"");

            // This second run covers the allowed transaction types (920 to 928); the run above
            // covers 929 to 941 and 933.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(920),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(921),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(922),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(923),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(928),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(927),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(926),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(925),"");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO,GENESIS.CurrentProfile.BRANCH,"APP_PARAM","UPDATE","","","","","", String.valueOf(924),"");

            // GENESIS.ini is re-run after the writes and triggers, as in the other two save
            // methods.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            curActivity.dlg.SuccessDialog("App Permissions are saved!!" );
        }
        catch (Exception e) { curActivity.dlg.ErrorDialog(e.getMessage());  }
    }
    /**
     * Only passes the state to Fragment; all setup happens in onCreateView, where the view exists.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
    /**
     * Inflates the layout and, when hosted by a MyAppActivity, sets up the title, dialog helper,
     * database and controls in the order that the later steps depend on.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_u_i_settings, container, false);
        // A host that is not a MyAppActivity makes this cast throw. A null activity passes the
        // cast and takes the else branch below.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity!=null)
        {
            // The title must be set before loadHeader_Controls, which copies getTitle() into the
            // header.
            curActivity.setTitle("App Settings");
            // Replaces the activity's shared dialog helper with a new one tied to this activity;
            // every dialog on this screen goes through curActivity.dlg.
            curActivity.dlg = new DialogUtils(curActivity);
            // Created before SetupControls because SetupControls ends by calling reset(), which
            // reads from the database.
            myDB = new hubDB(curActivity);
            //===============LOAD HEADER================
            loadHeader_Controls(root);
            // Binds the controls, wires the buttons and loads the stored values in one step.
            SetupControls(root);
        }
        else
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();

        // When the activity check failed, the inflated layout is still returned, but its buttons
        // have no listeners and no values are loaded.
        return root;
    }

    /**
     * Closes the database helper that onCreateView opened, once the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // If onCreateView never created myDB, this call throws on null, and the catch swallows it.
        try { myDB.close();  }
        catch (Exception ex){ ex.fillInStackTrace();  }
    }
}
