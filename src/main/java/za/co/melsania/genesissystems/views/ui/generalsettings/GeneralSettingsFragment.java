/*
 * Lets a user view and edit system parameters stored in the local database, grouped into sections
 * for general, network, unit, message-queue and payment-provider settings, each with its own save
 * button. onCreateView creates the dialog helper and database, then SetupControls binds the views,
 * wires the handlers and fills the form through reset. For S2S or GENESIS profiles with no stored
 * queue records, SetupControls first downloads them in the background. Each save method reads its
 * section's widgets, writes the parameters, logs UPDATE triggers and calls GENESIS.ini. The reset
 * button copies selected parameter rows back from a bundled XML asset and refills the form.
 */
package za.co.melsania.genesissystems.views.ui.generalsettings;

import static za.co.melsania.genesissystems.control.Utils.Number_Map_String;
import static za.co.melsania.genesissystems.control.Utils.SetInputType;
import static za.co.melsania.genesissystems.control.Utils.String2Int;
import static za.co.melsania.genesissystems.control.Utils.StripCode;
import static za.co.melsania.genesissystems.control.Utils.containsValue;
import static za.co.melsania.genesissystems.control.Utils.fromHtml;
import static za.co.melsania.genesissystems.control.Utils.getIndex;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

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
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.AppParam;
import za.co.melsania.genesissystems.model.SysRabbitMQMaster;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.SpRabbitQUEUEProfiles;

/**
 * onCreateView must run before any other method here, because every one of them reads myDB, dlg or
 * curActivity, and those are only set there.
 */
public class GeneralSettingsFragment extends Fragment {

    /**
     * Host activity cast in onCreateView; its own dlg shows the reset and queue-fetch dialogs,
     * while this fragment's dlg field serves the save methods.
     */
    MyAppActivity   curActivity;
    /**
     * Local database opened in onCreateView and closed in onDestroy; every parameter read and
     * write on this screen goes through it.
     */
    hubDB           myDB;
    /**
     * Dialog helper built for this fragment in onCreateView; all save methods report success and
     * failure through it.
     */
    DialogUtils     dlg ;

    /**
     * Text inputs for general and network values; reset passes each one's stored FieldDetails to
     * SetInputType before showing the stored value.
     */
    private TextInputEditText edtDEFgenChatSupplier, edtNetTimeout, edtServerCheck, edtTriggerIntervals, edtCardResponseWait, edtTimeZone, edtDialogTimeout;
    /**
     * Message-queue connection inputs, filled by reset from parameters 80 to 85 and written back
     * by RabbitSave.
     */
    private TextInputEditText edtRabbitHOST, edtRabbitPortalPort, edtRabbitPort, edtRabbitPWD,edtRabbitVirtual, edtRabbitUser;

    private TextInputEditText edtEcentricMerchantID, edtEcentricSecretKey, edtEcentricAccessKey;
    private TextInputEditText edtPayCloudMerchantID, edtPayCloudAppID, edtPayCloudStoreNo, edtPayCloudGatewayPublicKey, edtPayCloudGatewayBaseURL, edtPayCloudAppPublicKey;

    /**
     * The first three spinners take their items from a parameter's semicolon list; spS2SQueue
     * takes its items from QUEUE_MASTERS through LoadAdapters.
     */
    private Spinner     spDimensionLength, spDimensionWeight, spServerRelation, spS2SQueue;
    /**
     * Section containers that reset hides first and then shows according to the current profile
     * group.
     */
    private View        vwWizzit, vwEcentric, vwPayCloud, vwRabbitMQ, vwS2S;
    /**
     * Each switch maps to a parameter stored as "Y" or "N"; reset turns a switch on only when the
     * stored value equals "Y" ignoring case.
     */
    private SwitchCompat        swtStandaloneTillCashUp, swtEnableRabbit, swtActivatePayCloud, swtActivateEcentric, swtActivateShop2Shop, swtActivateWizzit,
                                swtContinuousCheckConnection, swtOneSupplierOrdering;

    /**
     * Starts empty and is replaced by each searchSysRabbitMQMaster call. LoadAdapters wraps
     * whatever list this holds at call time, so the spinner only shows newer records after
     * LoadAdapters runs again.
     */
    List<SysRabbitMQMaster> QUEUE_MASTERS = new ArrayList<>();

    /**
     * Popping the parent manager's back stack closes this screen; the power icon is wired to it.
     */
    void Out(){
        getParentFragmentManager().popBackStack();
    }

    void loadHeader_Controls(View v){
        ImageView btnPower  = v.findViewById(R.id.btnPower);
        TextView txtHeader  = v.findViewById(R.id.txtHeader);

        // The title was set to "General Settings" in onCreateView just before this runs, and it
        // passes through fromHtml before display.
        txtHeader.setText(fromHtml(curActivity.getTitle().toString()));

        btnPower.setOnClickListener(view -> Out());
    }

    /**
     * Binds every view and wires one handler per button. It then fills the form right away through
     * reset, or, when an S2S or GENESIS profile has no stored queue records, waits for a
     * background download and calls reset from onNext.
     */
    void SetupControls(View v){
        vwS2S                   = v.findViewById(R.id.vwS2S);
        TextView lblS2SQueue    = v.findViewById(R.id.lblS2SQueue);
        // Tapping the queue label forces a fresh download and spinner rebuild even when queue
        // records already exist.
        lblS2SQueue.setOnClickListener(v1 -> actImportRecord());
        swtActivateShop2Shop    = v.findViewById(R.id.swtActivateShop2Shop);
        spS2SQueue              = v.findViewById(R.id.spS2SQueue);

        vwWizzit                = v.findViewById(R.id.vwWizzit);
        swtActivateWizzit       = v.findViewById(R.id.swtActivateWizzit);

        vwPayCloud              = v.findViewById(R.id.vwPayCloud);
        swtActivatePayCloud     = v.findViewById(R.id.swtActivatePayCloud);
        edtPayCloudAppID        = v.findViewById(R.id.edtPayCloudAppID);
        edtPayCloudMerchantID   = v.findViewById(R.id.edtPayCloudMerchantID);
        edtPayCloudStoreNo      = v.findViewById(R.id.edtPayCloudStoreNo);
        edtPayCloudGatewayPublicKey = v.findViewById(R.id.edtPayCloudGatewayPublicKey);
        edtPayCloudAppPublicKey         = v.findViewById(R.id.edtPayCloudAppPublicKey);
        edtPayCloudGatewayBaseURL       = v.findViewById(R.id.edtPayCloudGatewayBaseURL);

        vwEcentric              = v.findViewById(R.id.vwEcentric);
        swtActivateEcentric     = v.findViewById(R.id.swtActivateEcentric);
        edtEcentricAccessKey    = v.findViewById(R.id.edtEcentricAccessKey);
        edtEcentricSecretKey    = v.findViewById(R.id.edtEcentricSecretKey);
        edtEcentricMerchantID   = v.findViewById(R.id.edtEcentricMerchantID);

        vwRabbitMQ              = v.findViewById(R.id.vwRabbitMQ);
        edtRabbitHOST           = v.findViewById(R.id.edtRabbitHOST);
        edtRabbitPortalPort     = v.findViewById(R.id.edtRabbitPortalPort);
        edtRabbitPort           = v.findViewById(R.id.edtRabbitPort);
        edtRabbitUser           = v.findViewById(R.id.edtRabbitUser);
        edtRabbitPWD            = v.findViewById(R.id.edtRabbitPWD);
        edtRabbitVirtual        = v.findViewById(R.id.edtRabbitVirtual);
        swtEnableRabbit         = v.findViewById(R.id.swtEnableRabbit);

        spServerRelation        = v.findViewById(R.id.spServerRelation);
        edtTimeZone             = v.findViewById(R.id.edtTimeZone);
        edtNetTimeout           = v.findViewById(R.id.edtNetTimeout);
        edtServerCheck          = v.findViewById(R.id.edtServerCheck);
        edtTriggerIntervals     = v.findViewById(R.id.edtTriggerIntervals);
        edtCardResponseWait     = v.findViewById(R.id.edtCardResponseWait);
        spDimensionLength       = v.findViewById(R.id.spDimensionLength);
        spDimensionWeight       = v.findViewById(R.id.spDimensionWeight);
        swtOneSupplierOrdering  = v.findViewById(R.id.swtOneSupplierOrdering);
        edtDEFgenChatSupplier   = v.findViewById(R.id.edtDEFgenChatSupplier);
        swtContinuousCheckConnection    = v.findViewById(R.id.swtContinuousCheckConnection);
        swtStandaloneTillCashUp         = v.findViewById(R.id.swtStandaloneTillCashUp);
        edtDialogTimeout                = v.findViewById(R.id.edtDialogTimeout);

        Button btnOk_Dimension  = v.findViewById(R.id.btnOk_Dimension);
        Button btnOk_Network    = v.findViewById(R.id.btnOk_Network);
        Button btnOk_General    = v.findViewById(R.id.btnOk_General);
        Button btnReset         = v.findViewById(R.id.btnReset);
        Button btnOk_Rabbit     = v.findViewById(R.id.btnOk_Rabbit);
        Button btnOk_Ecentric   = v.findViewById(R.id.btnOk_Ecentric);
        Button btnOk_PayCloud   = v.findViewById(R.id.btnOk_PayCloud);
        Button btnOk_Wizzit     = v.findViewById(R.id.btnOk_Wizzit);
        Button btnOk_Shop2Shop  = v.findViewById(R.id.btnOk_Shop2Shop);

        // Each button saves only its own section, so edits in other sections stay on screen and
        // are not written.
        btnOk_General.setOnClickListener(v1 -> GeneralSave());
        btnOk_Network.setOnClickListener(v1 -> NetworkSave());
        btnOk_Dimension.setOnClickListener(v1 -> DimensionSave());
        btnOk_Rabbit.setOnClickListener(v1 -> RabbitSave());
        btnOk_Ecentric.setOnClickListener(v1 -> EcentricSave());
        btnOk_PayCloud.setOnClickListener(v1 -> PayCloudSave());
        btnOk_Wizzit.setOnClickListener(v1 -> WizzitSave());
        btnOk_Shop2Shop.setOnClickListener(v1 -> Shop2ShopSave());

        // Restore selected system parameters from the bundled core database
        btnReset.setOnClickListener(v1 -> {
            // Reads db/coredb.xml from the app assets. Any parse or I/O failure jumps to the catch
            // and shows the exception message instead of the success dialog.
            try{
                InputStream inputStream = curActivity.getAssets().open("db/coredb.xml") ;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(inputStream);

                XPath xPath = XPathFactory.newInstance().newXPath();
                // Matches every RECORDS element under a DATABASE element at any depth; the loops
                // below then walk RECORDS to table element to row element.
                String expression = "//DATABASE/RECORDS";
                NodeList nodeList = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);

                for (int pos = 0; pos < nodeList.getLength(); pos++) {
                    Node curNode = nodeList.item(pos);
                    // Children of a RECORDS node are table elements named by their tag; text and
                    // other non-element nodes are skipped at this level and at the row level.
                    NodeList curNodeList = curNode.getChildNodes();
                    for (int cur = 0 ; cur < curNodeList.getLength(); cur++){
                        Node wrkNode = curNodeList.item(cur);
                        if(wrkNode == null){ continue; }
                        if(wrkNode.getNodeType() != Node.ELEMENT_NODE){ continue; }
                        String wrkTag = wrkNode.getNodeName();
                        if(wrkTag == null){ continue; }
                        NodeList paramNodeList = wrkNode.getChildNodes();

                        for (int param = 0 ; param < paramNodeList.getLength(); param++){
                            Node paramNode = paramNodeList.item(param);
                            if(paramNode == null){ continue; }
                            if(paramNode.getNodeType() == Node.ELEMENT_NODE){
                                Element eElement = (Element) paramNode;
                                // The table-name check sits inside the row loop, so rows of other
                                // tables are still visited but each one is skipped.
                                if(!wrkTag.equals("TEMP_PARAMS")){ continue; }

                                // Row fields are XML attributes; getAttribute returns an empty
                                // string for a missing one, and String2Int turns the num text into
                                // the parameter number tested below.
                                int     num         = String2Int(eElement.getAttribute("num"));
                                String  name        = eElement.getAttribute("name");
                                String  value       = eElement.getAttribute("value");
                                String  fieldType   = eElement.getAttribute("fieldtype");
                                String  fieldDetails= eElement.getAttribute("fielddetails");
                                String  isSystem    = eElement.getAttribute("issystem");

                                // Only these parameter numbers are restored; any other row keeps
                                // its current value. For example, a row with num 16 is restored,
                                // while rows with num 13, 80 or 700 are ignored even though this
                                // screen edits them.
                                int[] consts = new int[] {1, 10, 11, 12, 14, 16, 17, 18, 19, 70, 71, 102, 103, 104, 105, 150, 151, 152, 895, 896, 897, 706, 709, 710, 711};
                                if(containsValue(consts, num)) {
                                    // A listed number missing from the database is skipped.
                                    AppParam appParam = myDB.getAppParam("SYS", "SYS", num);
                                    if (appParam == null) continue;
                                    // Name, field type, field details and system flag are
                                    // overwritten along with the value, so the whole row returns
                                    // to the bundled version.
                                    appParam.ParamValue = value;
                                    appParam.ParamName = name;
                                    appParam.FieldType = fieldType;
                                    appParam.FieldDetails = fieldDetails;
                                    appParam.IsSystem = isSystem;
                                    // The save methods log an APP_PARAM trigger for each change,
                                    // but restored rows get no trigger.
                                    myDB.updateAppParam(appParam);
                                }
                            }
                        }
                    }
                }

                // Called only after every matching row is written, so the re-initialisation sees
                // the restored values before the form is refilled.
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                // Both the close and error callbacks call reset, so the form is refilled from the
                // database however the dialog ends.
                curActivity.dlg.SuccessDialog("Reset was successful!!", new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() { reset(); }

                    @Override
                    public void onError(Throwable exception) { reset();
                    }
                });
            }catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
                e.fillInStackTrace();
            }
        });

        //----------------------------------------------<Fetch RabbitMQ Queues>
        if(((GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("S2S")) || (GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS")))) {
            // Stored queue records are read with the same arguments used after each download; only
            // an empty result starts the network fetch.
            QUEUE_MASTERS = myDB.searchSysRabbitMQMaster("", 0, 0);
            if (QUEUE_MASTERS.isEmpty()) {
                // The busy view shown here is hidden in onNext once the download returns.
                curActivity.dlg.StatusView(true, "Please wait...");
                // The callable runs on an io thread and turns each result into a SparseArray: key
                // 0 holds "0" for success or "E-0006", and key 1 holds a message. A caught
                // exception also puts an empty string at key 2.
                Observable<SparseArray<String>> observable = Observable.fromCallable((Callable<SparseArray<String>>) () -> {
                    SparseArray<String> MapResponse = new SparseArray<>();
                    try {
                        if (GENESIS.CurrentProfile != null) {
                            // Saves the global license-skip flag, sets it to "Y" for the download,
                            // then puts the saved value back.
                            String    BackupAPI_License_P1ay = GENESIS.API_LICENSE_SKIP;
                            GENESIS.API_LICENSE_SKIP = "Y";
                            // The download writes queue records into myDB, and the list is then
                            // reloaded from the database rather than taken from the response.
                            GENESIS.connection.getSysRabbitMQMaster(myDB);
                            //-----------------------------
                            QUEUE_MASTERS = myDB.searchSysRabbitMQMaster("", 0, 0);
                            //-----------------------------
                            GENESIS.API_LICENSE_SKIP = BackupAPI_License_P1ay;
                            // This caller ignores the result codes and calls reset on any outcome;
                            // actImportRecord is where the codes are checked.
                            MapResponse.put(0, "0");
                            MapResponse.put(1, "Done");
                            return MapResponse;
                        } else {
                            // Reached when there is no current profile; no download is attempted
                            // and the list keeps its current contents.
                            MapResponse.put(0, "E-0006");
                            MapResponse.put(1, "Sorry, App is Not Registered!");
                            return MapResponse;
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        MapResponse.put(0, "E-0006");
                        MapResponse.put(1, e.getMessage());
                        MapResponse.put(2, "");
                        return MapResponse;
                    } });

                // subscribeOn moves the callable off the main thread; observeOn brings onNext back
                // to it, which it needs because onNext touches views.
                observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            // reset runs LoadAdapters, which picks up QUEUE_MASTERS as reassigned
                            // inside the callable, and then fills all the other fields.
                            @Override public void onNext(SparseArray<String> MapResponse) {
                                try {
                                    curActivity.dlg.StatusView(false, "");
                                    //-----------------------------
                                    reset();

                                } catch (Exception e) {
                                    curActivity.dlg.ErrorDialog(e.getMessage());
                                } }

                            // Empty callbacks; all outcomes, including caught exceptions, arrive
                            // through onNext as a result map.
                            @Override public void onError(Throwable e) { }
                            @Override public void onComplete() { }
                            @Override public void onSubscribe(Disposable d) { } });
                // Returning here keeps reset at the end of the method from running before the
                // download; in this branch the form is filled only from onNext.
                return;
            }
        }
        //----------------------------------------------</Fetch RabbitMQ Queues>
        reset();
    }

    //-------------------------------------------------<actImportRecord()>
    void actImportRecord(){
        // Runs the same background download as SetupControls, but onNext checks the result code
        // and only rebuilds the spinner, leaving all other fields as they are.
        try {
            curActivity.dlg.StatusView(true, "Please wait...");
            Observable<SparseArray<String>> observable = Observable.fromCallable((Callable<SparseArray<String>>) () -> {
                SparseArray<String> MapResponse = new SparseArray<>();
                try {
                    if (GENESIS.CurrentProfile != null) {
                        String    BackupAPI_License_P1ay = GENESIS.API_LICENSE_SKIP;
                        // The license-skip flag is forced to "Y" only for the download and then
                        // restored from the saved copy, as in SetupControls.
                        GENESIS.API_LICENSE_SKIP = "Y";
                        //----------------------------------------------------------------------------------
                        GENESIS.connection.getSysRabbitMQMaster(myDB);
                        //----------------------------------------------------------------------------------
                        QUEUE_MASTERS = myDB.searchSysRabbitMQMaster("", 0, 0);
                        //----------------------------------------------------------------------------------
                        GENESIS.API_LICENSE_SKIP = BackupAPI_License_P1ay;
                        MapResponse.put(0, "0");
                        MapResponse.put(1, "Done");
                        return MapResponse;
                    } else {
                        // Without a current profile the map carries code "E-0006", so onNext shows
                        // the "Not Registered" message.
                        MapResponse.put(0, "E-0006");
                        MapResponse.put(1, "Sorry, App is Not Registered!");
                        return MapResponse;
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    MapResponse.put(0, "E-0006");
                    MapResponse.put(1, e.getMessage());
                    MapResponse.put(2, "");
                    return MapResponse;
                }
            });

            observable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onNext(SparseArray<String> MapResponse) {
                            try {
                                curActivity.dlg.StatusView(false, "");

                                String ErrorNo = "";
                                String ErrorMessage = "";

                                // Number_Map_String reads a key from the result map; key 0 is the
                                // code and key 1 the message written by the callable.
                                ErrorNo = Number_Map_String(MapResponse, 0);
                                ErrorMessage = Number_Map_String(MapResponse, 1);

                                // Only code "0" reloads the adapter; an empty code or any other
                                // code shows the message. For example, after an exception the map
                                // holds "E-0006" and the exception text, so that text is shown.
                                if(!ErrorNo.isEmpty()) {
                                    if(ErrorNo.equalsIgnoreCase("0")) {
                                        // A freshly built adapter replaces the old one, and the
                                        // previously saved queue is not reselected here as it is
                                        // in reset.
                                        LoadAdapters();
                                    }else{
                                        curActivity.dlg.ErrorDialog(ErrorMessage); }
                                }else{
                                    curActivity.dlg.ErrorDialog(ErrorMessage); }

                            } catch (Exception e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        }

                        @Override public void onError(Throwable e) { }
                        @Override public void onComplete() { }
                        @Override public void onSubscribe(Disposable d) { } });
        }catch (Exception e){
            // This catch covers building and subscribing the observable; failures inside the
            // download come back through the result map instead.
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }
    //-------------------------------------------------</actImportRecord()>

    //-------------------------------------------------<LoadAdapters()>
    void LoadAdapters(){
        try {
            // A new adapter is built from the current QUEUE_MASTERS on every call, using
            // combo_item rows with txtTitle as the label view.
            SpRabbitQUEUEProfiles adapter_QueueProfile = new SpRabbitQUEUEProfiles(curActivity, R.layout.combo_item, R.id.txtTitle, QUEUE_MASTERS);
            spS2SQueue.setAdapter(adapter_QueueProfile);
        }catch (Exception e){
            // If the adapter cannot be built, the exception is swallowed and the spinner keeps its
            // previous adapter.
            e.fillInStackTrace();
        }
    }

    //-------------------------------------------------</LoadAdapters()>

    void reset(){
        // LoadAdapters runs first so the queue spinner has its items before its selection is set
        // further down.
        try{
            LoadAdapters();

            // Each parameter is looked up on its own; a missing row leaves its widget unchanged
            // and the rest of the refill carries on.
            AppParam ap = myDB.getAppParam("SYS", "SYS", 1);
            if(ap != null){
                SetInputType(edtTimeZone, ap.FieldDetails);
                // String.valueOf shows a null value as the text "null" instead of throwing.
                edtTimeZone.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 896);
            if(ap != null){
                SetInputType(edtDEFgenChatSupplier, ap.FieldDetails);
                edtDEFgenChatSupplier.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 895);
            if(ap != null){
                // A value other than "Y" in any case leaves the switch off; a null ParamValue
                // would throw and end the whole refill in the outer catch.
                swtOneSupplierOrdering.setChecked(ap.ParamValue.equalsIgnoreCase("Y"));
            }

            ap = myDB.getAppParam("SYS", "SYS", 10);
            if(ap != null){
                SetInputType(edtNetTimeout, ap.FieldDetails);
                edtNetTimeout.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 11);
            if(ap != null){
                // For spinner parameters, FieldDetails holds the choices separated by semicolons.
                // For example, "A;B;C" gives three items, and getIndex locates the stored value
                // among them to choose the selection.
                String[] DimensionLengthItems = ap.FieldDetails.split(";");
                SetInputType(curActivity, spDimensionLength, DimensionLengthItems);
                int SpDimensionLengthSelectedIndex = getIndex(DimensionLengthItems, ap.ParamValue);
                spDimensionLength.setSelection(SpDimensionLengthSelectedIndex);
            }

            ap = myDB.getAppParam("SYS", "SYS", 12);
            if(ap != null){
                String[] DimensionWeightItems = ap.FieldDetails.split(";");
                SetInputType(curActivity, spDimensionWeight, DimensionWeightItems);
                int SpDimensionWeightSelectedIndex = getIndex(DimensionWeightItems, ap.ParamValue);
                spDimensionWeight.setSelection(SpDimensionWeightSelectedIndex);
            }

            // Parameter 13 fills the server-relation spinner; GeneralSave writes it, but the reset
            // button does not restore it.
            ap = myDB.getAppParam("SYS", "SYS", 13);
            if(ap != null){
                String[] ServerRelationItems = ap.FieldDetails.split(";");
                SetInputType(curActivity, spServerRelation, ServerRelationItems);
                int SpServerRelationSelectedIndex = getIndex(ServerRelationItems, ap.ParamValue);
                spServerRelation.setSelection(SpServerRelationSelectedIndex);
            }

            // Parameters 16, 18 and 19 fill the server-check, trigger-interval and card-wait
            // fields that NetworkSave validates and writes back.
            ap = myDB.getAppParam("SYS", "SYS", 16);
            if(ap != null){
                SetInputType(edtServerCheck, ap.FieldDetails);
                edtServerCheck.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 18);
            if(ap != null){
                SetInputType(edtTriggerIntervals, ap.FieldDetails);
                edtTriggerIntervals.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 19);
            if(ap != null){
                SetInputType(edtCardResponseWait, ap.FieldDetails);
                edtCardResponseWait.setText(String.valueOf(ap.ParamValue));
            }

            // Parameter 70 drives the continuous-check switch and 71 the dialog timeout, both
            // written by NetworkSave.
            ap = myDB.getAppParam("SYS", "SYS", 70);
            if(ap != null){
                swtContinuousCheckConnection.setChecked(ap.ParamValue.equalsIgnoreCase("Y"));
            }

            ap = myDB.getAppParam("SYS", "SYS", 71);
            if(ap != null){
                SetInputType(edtDialogTimeout, ap.FieldDetails);
                edtDialogTimeout.setText(String.valueOf(ap.ParamValue));
            }

            // Message-queue values are loaded in the order 84, 80, 81, 85, 83, 82, 89; each lookup
            // is separate, so the order has no effect.
            ap = myDB.getAppParam("SYS", "SYS", 84);
            if(ap != null){
                SetInputType(edtRabbitVirtual, ap.FieldDetails);
                edtRabbitVirtual.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 80);
            if(ap != null){
                SetInputType(edtRabbitHOST, ap.FieldDetails);
                edtRabbitHOST.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 81);
            if(ap != null){
                SetInputType(edtRabbitPortalPort, ap.FieldDetails);
                edtRabbitPortalPort.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 85);
            if(ap != null){
                SetInputType(edtRabbitPort, ap.FieldDetails);
                edtRabbitPort.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 83);
            if(ap != null){
                SetInputType(edtRabbitUser, ap.FieldDetails);
                edtRabbitUser.setText(String.valueOf(ap.ParamValue));
            }

            // The password field, like the provider ID and key fields below, gets no SetInputType
            // call, so it keeps the input type set in the layout.
            ap = myDB.getAppParam("SYS", "SYS", 82);
            if(ap != null){
                edtRabbitPWD.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 89);
            if(ap != null){
                swtEnableRabbit.setChecked(ap.ParamValue.equalsIgnoreCase("Y"));
            }

            // Parameters 700 to 703 fill the first provider section and 705 to 711 the second;
            // each number matches the field its save method writes.
            ap = myDB.getAppParam("SYS", "SYS", 700);
            if(ap != null){
                swtActivateEcentric.setChecked(ap.ParamValue.equalsIgnoreCase("Y"));
            }

            ap = myDB.getAppParam("SYS", "SYS", 701);
            if(ap != null){
                edtEcentricMerchantID.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 702);
            if(ap != null){
                edtEcentricSecretKey.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 703);
            if(ap != null){
                edtEcentricAccessKey.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 705);
            if(ap != null){
                swtActivatePayCloud.setChecked(ap.ParamValue.equalsIgnoreCase("Y"));
            }

            ap = myDB.getAppParam("SYS", "SYS", 706);
            if(ap != null){
                edtPayCloudAppID.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 707);
            if(ap != null){
                edtPayCloudMerchantID.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 708);
            if(ap != null){
                edtPayCloudStoreNo.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 709);
            if(ap != null){
                edtPayCloudGatewayPublicKey.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 710);
            if(ap != null){
                edtPayCloudGatewayBaseURL.setText(String.valueOf(ap.ParamValue));
            }

            ap = myDB.getAppParam("SYS", "SYS", 711);
            if(ap != null){
                edtPayCloudAppPublicKey.setText(String.valueOf(ap.ParamValue));
            }

            // Parameter 715 is the only value for the one-switch provider section.
            ap = myDB.getAppParam("SYS", "SYS", 715);
            if(ap != null){
                swtActivateWizzit.setChecked(ap.ParamValue.equalsIgnoreCase("Y"));
            }

            try {
                // Both values come from the in-memory GENESIS.SYS_Param map (key 203 for the
                // switch, key 209 for the queue name) rather than from APP_PARAM rows. This block
                // has its own catch, so a failure here still lets the visibility setup below run.
                swtActivateShop2Shop.setChecked(Number_Map_String(GENESIS.SYS_Param, 203).equalsIgnoreCase("Y"));
                SysRabbitMQMaster queue = myDB.getSysRabbitMQMaster_NAME(Number_Map_String(GENESIS.SYS_Param, 209));
                if(queue != null){
                    // indexOf compares with equals, so finding the saved queue depends on how
                    // SysRabbitMQMaster defines equality.
                    spS2SQueue.setSelection(QUEUE_MASTERS.indexOf(queue));
                } }catch (Exception e){ e.fillInStackTrace(); }

            //--------------------------------<reset visibility>
            swtStandaloneTillCashUp.setVisibility(View.GONE);

            // All optional sections are hidden first and the switch below reveals some of them; no
            // branch makes vwRabbitMQ visible.
            vwWizzit.setVisibility(View.GONE);
            vwEcentric.setVisibility(View.GONE);
            vwPayCloud.setVisibility(View.GONE);
            vwRabbitMQ.setVisibility(View.GONE);
            vwS2S.setVisibility(View.GONE);
            //--------------------------------</reset visibility>

            //--------------------------------<customize visibility>
            switch ((GENESIS.CurrentProfile.PROFILE_GROUP)){
                // Group names are matched exactly and with case, unlike the case-insensitive
                // checks elsewhere. S2S shows only the queue section, three groups show none, the
                // THRIVE group shows one, and any other group, including GENESIS, shows four
                // sections plus the till switch.
                case "S2S": {
                    vwS2S.setVisibility(View.VISIBLE);  }
                break;

                case "CAPITEC": { }
                break;

                case "FNB": {  }
                break;

                case "NEDBANK": { }
                break;

                case "THRIVE": {
                    vwWizzit.setVisibility(View.VISIBLE);
                } break;

                default: {
                    vwEcentric.setVisibility(View.VISIBLE);
                    vwPayCloud.setVisibility(View.VISIBLE);
                    vwWizzit.setVisibility(View.VISIBLE);
                    vwS2S.setVisibility(View.VISIBLE);
                    swtStandaloneTillCashUp.setVisibility(View.VISIBLE);
                    //---------------------------------------------------------<General Parameters>
                    AppParam STandaloneTill = myDB.getAppParam("SYS", "SYS", 14);
                    if (STandaloneTill != null) {
                        swtStandaloneTillCashUp.setChecked(STandaloneTill.ParamValue.equalsIgnoreCase("Y"));
                    }
                    //---------------------------------------------------------</General Parameters>
                } break;
            }
            //--------------------------------</customize visibility>

        }catch (Exception e){
            // Any exception ends the rest of the refill without a message, so later fields keep
            // their previous content.
            e.fillInStackTrace();
        }
    }

    /**
     * Writes the parameters one at a time and stops at the first write that returns false, naming
     * that parameter in the error; writes already made are not undone. Triggers and
     * re-initialisation happen only after all writes succeed.
     */
    void GeneralSave(){
        try{
            String          TimeZoneValue       = Objects.requireNonNull(edtTimeZone.getText()).toString();
            String          DEFgenChatSupplierValue = Objects.requireNonNull(edtDEFgenChatSupplier.getText()).toString();
            // StripCode is applied to the chosen item text before saving. With an empty spinner,
            // getSelectedItem returns null, and the save ends in the catch with that exception's
            // message.
            String          serverRelationValue = StripCode(spServerRelation.getSelectedItem().toString());
            String          oneSupplierOrdering = swtOneSupplierOrdering.isChecked()? "Y" : "N";
            String          standaloneValue     = swtStandaloneTillCashUp.isChecked()? "Y" : "N";

            if(!myDB.updateAppParam("SYS", "SYS", 1, TimeZoneValue)){
                dlg.ErrorDialog("Failed To Update Timezone!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 13, serverRelationValue)){
                dlg.ErrorDialog("Failed To Update Server Relation!");
                return; }

            // Parameter 14 is written only for the GENESIS group, matched ignoring case; for other
            // groups the till switch is not saved here.
            if(GENESIS.CurrentProfile.PROFILE_GROUP.equalsIgnoreCase("GENESIS")) {
                if (!myDB.updateAppParam("SYS", "SYS", 14, standaloneValue)) {
                    dlg.ErrorDialog("Failed To Update Standalone Till CashUp!");
                    return; } }

            if(!myDB.updateAppParam("SYS", "SYS", 895, oneSupplierOrdering)){
                dlg.ErrorDialog("Failed To Update One-2-One genChat Supplier!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 896, DEFgenChatSupplierValue)){
                dlg.ErrorDialog("Failed To Update Default genChat Ordering Supplier!");
                return; }

            // One APP_PARAM UPDATE trigger is logged per parameter, with the number passed as text
            // in the tenth argument; a trigger for 14 is logged even when 14 was not written.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(1), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "",String.valueOf(13), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "",String.valueOf(14), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "",String.valueOf(895), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "",String.valueOf(896), "");

            // Runs only after all writes and triggers, so the re-initialisation sees the new rows.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("General Settings are saved!!");
        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Parses all five numbers and checks them before writing anything, so a rejected value leaves
     * the database untouched. The checks run in this order: timeout above 0, card wait at least
     * 90, trigger interval above 0, server check at least 15, dialog timeout at least 30.
     */
    void NetworkSave(){
        try{
            int     netTimeoutValue         = String2Int(Objects.requireNonNull(edtNetTimeout.getText()).toString());
            int     triggerIntervalsValue   = String2Int(Objects.requireNonNull(edtTriggerIntervals.getText()).toString());
            int     serverCheckValue        = String2Int(Objects.requireNonNull(edtServerCheck.getText()).toString());
            int     CardResponseWaitValue   = String2Int(Objects.requireNonNull(edtCardResponseWait.getText()).toString());
            int     dialogTimeout           = String2Int(Objects.requireNonNull(edtDialogTimeout.getText()).toString());
            String  continuousCheckValue    = swtContinuousCheckConnection.isChecked()? "Y" : "N";

            // A timeout of 0 or below stops here; whatever String2Int returns for empty or
            // non-numeric text goes through the same check.
            if(netTimeoutValue <= 0){
                //------------------------------<Error>
                dlg.ErrorDialog("Default Network Timeout Cannot Be Zero");
                return; }

            // Example: 89 is rejected and 90 passes; the message gives the unit as seconds.
            if(CardResponseWaitValue < 90){
                //------------------------------<Error>
                dlg.ErrorDialog("Default Card Wait Time Cannot Be Less Than 90 Seconds");
                return; }

            if(triggerIntervalsValue <= 0){
                //------------------------------<Error>
                dlg.ErrorDialog("Default Trigger Intervals Cannot Be Zero");
                return; }

            // Example: 14 is rejected and 15 passes; the message gives the unit as minutes.
            if(serverCheckValue < 15){
                //------------------------------<Error>
                dlg.ErrorDialog("Default Server Check Intervals Cannot Be Less Than 15 Minutes");
                return; }

            if(dialogTimeout < 30){
                //------------------------------<Error>
                dlg.ErrorDialog("Default dialog timeout cannot be less than 30 seconds");
                return; }

            // The switch is written first, then the five numbers. Each number is stored as
            // String.valueOf of the parsed int, not as the raw text typed.
            if(!myDB.updateAppParam("SYS", "SYS", 70, continuousCheckValue)){
                dlg.ErrorDialog("Failed To Update Continuous Network Check Connection!");
                return;}

            if(!myDB.updateAppParam("SYS", "SYS", 10, String.valueOf(netTimeoutValue))){
                dlg.ErrorDialog("Failed To Update Network Timeout!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 19, String.valueOf(CardResponseWaitValue))){
                dlg.ErrorDialog("Failed To Update Card Wait Time!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 18, String.valueOf(triggerIntervalsValue))){
                dlg.ErrorDialog("Failed To Update Trigger Intervals!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 16, String.valueOf(serverCheckValue))){
                dlg.ErrorDialog("Failed To Update Server Check Intervals!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 71, String.valueOf(dialogTimeout))){
                dlg.ErrorDialog("Failed To Update Dialog Timeout!");
                return; }

            // Triggers are logged only after all six writes succeed, one per parameter number.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(70), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(10), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(19), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(18), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(16), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "",String.valueOf(71), "");

            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("Network Settings are saved!!");
        }catch (Exception e){ dlg.ErrorDialog(e.getMessage()); }
    }

    /**
     * Writes seven message-queue parameters in the order 89, 80, 81, 85, 83, 82, 84 without range
     * checks, stopping at the first failed write. The ports are stored as the text of the parsed
     * int; triggers are logged for 80 to 85 but not for 89.
     */
    void RabbitSave(){
            try{
                int     RabbitPort          = String2Int(Objects.requireNonNull(edtRabbitPort.getText()).toString());
                int     RabbitPortalPort    = String2Int(Objects.requireNonNull(edtRabbitPortalPort.getText()).toString());
                String  RabbitHOST          = Objects.requireNonNull(edtRabbitHOST.getText()).toString();
                String  RabbitUser          = Objects.requireNonNull(edtRabbitUser.getText()).toString();
                String  RabbitPWD           = Objects.requireNonNull(edtRabbitPWD.getText()).toString();
                String  RabbitVirtual       = Objects.requireNonNull(edtRabbitVirtual.getText()).toString();
                String  rabbitEnabled       = swtEnableRabbit.isChecked()? "Y" : "N";

                if(!myDB.updateAppParam("SYS", "SYS", 89, rabbitEnabled)){
                    dlg.ErrorDialog("Failed To Update Parameter To Enable RabbitMQ!");
                    return; }

                if(!myDB.updateAppParam("SYS", "SYS", 80, RabbitHOST)){
                    dlg.ErrorDialog("Failed To Update host!");
                    return; }

                if(!myDB.updateAppParam("SYS", "SYS", 81, String.valueOf(RabbitPortalPort))){
                    dlg.ErrorDialog("Failed To Update portal Portal!");
                    return; }

                if(!myDB.updateAppParam("SYS", "SYS", 85, String.valueOf(RabbitPort))){
                    dlg.ErrorDialog("Failed To Update Port!");
                    return; }

                if(!myDB.updateAppParam("SYS", "SYS", 83, RabbitUser)){
                    dlg.ErrorDialog("Failed To Update Username!");
                    return; }

                if(!myDB.updateAppParam("SYS", "SYS", 82, RabbitPWD)){
                    dlg.ErrorDialog("Failed To Update Password!");
                    return; }

                if(!myDB.updateAppParam("SYS", "SYS", 84, RabbitVirtual)){
                    dlg.ErrorDialog("Failed To Update Virtual!");
                    return; }

                myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(80), "");
                myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(81), "");
                myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(82), "");
                myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(83), "");
                myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(84), "");
                myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(85), "");

                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
                dlg.SuccessDialog("RabbitMQ Settings are saved!!");

            }catch (Exception e){
                dlg.ErrorDialog(e.getMessage()); }
    }

    /**
     * Writes the enable flag 700 and the three text values 701 to 703 exactly as typed, without
     * validation, then logs a trigger for each of the four.
     */
    void EcentricSave(){
        try{
            String  EcentricMerchantID  = Objects.requireNonNull(edtEcentricMerchantID.getText()).toString();
            String  EcentricSecretKey   = Objects.requireNonNull(edtEcentricSecretKey.getText()).toString();
            String  EcentricAccessKey   = Objects.requireNonNull(edtEcentricAccessKey.getText()).toString();
            String  EcentricEnabled     = swtActivateEcentric.isChecked()? "Y" : "N";
            //-----------------------------------------------------------------------------------
            if(!myDB.updateAppParam("SYS", "SYS", 700, EcentricEnabled)){
                dlg.ErrorDialog("Failed To Update Parameter To Activate Ecentric MPOS!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 701, EcentricMerchantID)){
                dlg.ErrorDialog("Failed To Update Ecentric Merchant ID!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 702, EcentricSecretKey)){
                dlg.ErrorDialog("Failed To Update Ecentric Secret Key!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 703, EcentricAccessKey)){
                dlg.ErrorDialog("Failed To Update Ecentric Access Key!");
                return; }
            //-----------------------------------------------------------------------------------
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(700), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(701), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(702), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(703), "");
            //-----------------------------------------------------------------------------------
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("Ecentric Settings are saved!!");

        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Writes through updateSysParameter keyed by company and branch rather than APP_PARAM rows,
     * and the results of these writes are not checked.
     */
    void Shop2ShopSave(){
        try{
            String  Shop2ShopEnabled    =  swtActivateShop2Shop.isChecked()? "Y" : "N";
            //--------------------------------------------------------------------------------------------------------<Retrieve Selected Queue>
            SysRabbitMQMaster rabbitMaster = (SysRabbitMQMaster) spS2SQueue.getSelectedItem();

            // A queue is required only when the switch is on, so the feature can be switched off
            // with no queue and still save 203 as "N".
            if(Shop2ShopEnabled.equalsIgnoreCase("Y")) {
                if(rabbitMaster == null){
                    dlg.ErrorDialog("Whoops, Invalid Queue!");
                    return;
                }
            }

            myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,  "SYS", 203, Shop2ShopEnabled);
            // The queue's URLs, token credentials and API key are copied into 204 and 224 to 229,
            // and its name into 209, which reset uses to reselect the spinner.
            if(rabbitMaster != null) {
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 204, rabbitMaster.DEF_Payment_URL);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 224, rabbitMaster.DEF_Payment_Card_URL);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 225, rabbitMaster.DEF_Token_URL);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 228, rabbitMaster.DEF_VAS_URL);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 227, rabbitMaster.DEF_Token_Client_Secret);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 226, rabbitMaster.DEF_Token_Client_ID);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 229, rabbitMaster.DEF_VAS_API_Key);
                myDB.updateSysParameter(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS", 209, rabbitMaster.NAME);
            }

            // Nine SYS_PARAM triggers with section "SYS" are logged whether or not a queue was
            // written, in exactly the reverse order of the keys written above.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","209", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","229", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","226", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","227", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","228", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","225", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","224", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","204", "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "SYS_PARAM", "UPDATE", "SYS", "", "", "", "","203", "");

            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            // Only this save also calls LoadLocalParameters, after ini; reset reads 203 and 209
            // from GENESIS.SYS_Param instead of the database.
            GENESIS.LoadLocalParameters(curActivity);
            dlg.SuccessDialog("Shop2Shop Settings are saved!!");

        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Saves the single flag 715 and logs one trigger; this section has no other fields.
     */
    void WizzitSave(){
        try{
            String  WizzitEnabled   =  swtActivateWizzit.isChecked()? "Y" : "N";
            if(!myDB.updateAppParam("SYS", "SYS", 715, WizzitEnabled)){
                dlg.ErrorDialog("Failed To Update Parameter To Activate Wizzit!");
                return; }

            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "", "",String.valueOf(715), "");
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("Wizzit Settings are saved!!");

        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    /**
     * Writes the enable flag 705 and the six text values 706 to 711 without validation, stopping
     * at the first failed write, then logs seven triggers. Each field maps to the same number
     * reset reads it from, for example edtPayCloudAppID to 706.
     */
    void PayCloudSave(){
        try{
            String  PayCloudMerchantID          = Objects.requireNonNull(edtPayCloudMerchantID.getText()).toString();
            String  PayCloudAppID               = Objects.requireNonNull(edtPayCloudAppID.getText()).toString();
            String  PayCloudStoreNo             = Objects.requireNonNull(edtPayCloudStoreNo.getText()).toString();
            String  PayCloudGatewayPublicKey    = Objects.requireNonNull(edtPayCloudGatewayPublicKey.getText()).toString();
            String  PayCloudGatewayBaseURL      = Objects.requireNonNull(edtPayCloudGatewayBaseURL.getText()).toString();
            String  PayCloudAppPublicKey        = Objects.requireNonNull(edtPayCloudAppPublicKey.getText()).toString();
            String  PayCloudEnabled             = swtActivatePayCloud.isChecked()? "Y" : "N";
            //-----------------------------------------------------------------------------------
            if(!myDB.updateAppParam("SYS", "SYS", 705, PayCloudEnabled)){
                dlg.ErrorDialog("Failed To Update Parameter To Activate PayCloud!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 706, PayCloudAppID)){
                dlg.ErrorDialog("Failed To Update PayCloud App ID!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 707, PayCloudMerchantID)){
                dlg.ErrorDialog("Failed To Update PayCloud Merchant ID!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 708, PayCloudStoreNo)){
                dlg.ErrorDialog("Failed To Update PayCloud Store No!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 709, PayCloudGatewayPublicKey)){
                dlg.ErrorDialog("Failed To Update PayCloud Gateway Public Key!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 710, PayCloudGatewayBaseURL)){
                dlg.ErrorDialog("Failed To Update PayCloud Gateway URL!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 711, PayCloudAppPublicKey)){
                dlg.ErrorDialog("Failed To Update PayCloud App Public Key!");
                return; }
            //-----------------------------------------------------------------------------------
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(705), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(706), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(707), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(708), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(709), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(710), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(711), "");
            //-----------------------------------------------------------------------------------
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("PayCloud Settings are saved!!");

        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    void DimensionSave(){
        try{
            // Both spinners were filled by reset from the semicolon lists of parameters 11 and 12,
            // and StripCode is applied to the chosen item before saving. An empty spinner makes
            // getSelectedItem null, and the catch shows the error.
            String  DimensionLength = StripCode(spDimensionLength.getSelectedItem().toString());
            String  DimensionWeight = StripCode(spDimensionWeight.getSelectedItem().toString());

            if(!myDB.updateAppParam("SYS", "SYS", 11, DimensionLength)){
                dlg.ErrorDialog("Failed To Update Dimension Length!");
                return; }

            if(!myDB.updateAppParam("SYS", "SYS", 12, DimensionWeight)){
                dlg.ErrorDialog("Failed To Update Dimension Weight!");
                return; }

            // The triggers are logged only after both writes succeed.
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(11), "");
            myDB.createAppTrigger(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, "APP_PARAM", "UPDATE", "", "", "", "","", String.valueOf(12), "");

            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID,GENESIS.CURRENT_MODULE);
            dlg.SuccessDialog("Dimension Settings are saved!!");

        }catch (Exception e){
            dlg.ErrorDialog(e.getMessage());
        }
    }

    public GeneralSettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup happens here rather than in onCreate because the view lookups need the inflated
        // layout. The order dlg, myDB, header, controls matters because SetupControls may call
        // reset, which reads myDB.
        View view = inflater.inflate(R.layout.fragment_general_settings, container, false);
        // A host that is not a MyAppActivity throws ClassCastException here; a null host skips all
        // setup.
        curActivity = (MyAppActivity) getActivity();
        if (curActivity != null) {
            // The title is set before loadHeader_Controls, which copies it into the header text.
            curActivity.setTitle("General Settings");

            dlg = new DialogUtils(curActivity);

            myDB = new hubDB(curActivity);

            loadHeader_Controls(view);
            SetupControls(view);

        } else {
            // Without a host, the bare layout is returned with no handlers and no data loaded.
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
            return view;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // When the host was null, myDB was never created, so close throws and the exception is
            // swallowed.
            myDB.close();
        }catch (Exception e){
            e.fillInStackTrace();
        }
    }

}
