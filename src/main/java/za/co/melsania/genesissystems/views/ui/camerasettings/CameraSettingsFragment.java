/*
 * Shows and edits six camera parameters that are stored as app params 50 to 55 under "SYS"/"SYS"
 * in hubDB. onCreateView sets the activity, dialogs and database, wires the header, binds the
 * controls and fills them through reset(). The save button writes the controls back in the fixed
 * order 50 to 55 and re-runs GENESIS.ini once every write succeeds. The reset button copies the
 * values for those params from the bundled coredb.xml asset into existing database rows, re-runs
 * GENESIS.ini, and refills the form once the success dialog finishes.
 */
package za.co.melsania.genesissystems.views.ui.camerasettings;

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

public class CameraSettingsFragment extends Fragment{
    /**
     * Assigned only in onCreateView; every other method reads these two, so they stay null if the
     * fragment has no activity.
     */
    MyAppActivity curActivity;
    hubDB myDB;
    /**
     * Bound in SetupControls; reset() writes into them and GeneralSave() reads from them, so
     * binding must happen first.
     */
    private TextInputEditText edtImageHeight,edtImageWidth,edtCompressQuality,edtMaxFileSize;
    private Spinner spCameraTypes;
    private Switch swtPhotoCompress;
    void Out(){
        // Popping the back stack leaves this screen and returns to the previous fragment.
        getParentFragmentManager().popBackStack();

    }
    //Application Header
    void loadHeader_Controls(View vw) {
        ImageView imageView = vw.findViewById(R.id.btnPower);
        TextView textView =  vw.findViewById(R.id.txtHeader);
        // The title read here is the "Camera Settings" text that onCreateView sets before this
        // runs, passed through Utils.fromHtml.
        textView.setText(Utils.fromHtml(curActivity.getTitle().toString()));
        imageView.setOnClickListener(v -> Out());
    }
    /**
     * Binds the views, attaches the save and reset handlers, and finally fills the form, so
     * reset() must come after every findViewById.
     */
    void SetupControls(View vw){
        spCameraTypes = vw.findViewById (R.id.spCameraTypes);
        edtCompressQuality = vw.findViewById (R.id.edtCompressQuality);
        edtMaxFileSize = vw.findViewById (R.id.edtMaxFileSize);
        Button btnSaveCameraSettings = vw.findViewById (R.id.btnOkImageParam);
        edtImageHeight = vw.findViewById (R.id.edtImageHeight);
        edtImageWidth = vw.findViewById (R.id.edtImageWidth);
        swtPhotoCompress = vw.findViewById (R.id.swtPhotoCompress);
        btnSaveCameraSettings.setOnClickListener(v -> GeneralSave());
        Button btnReset = vw.findViewById (R.id.btnReset);
        btnReset.setOnClickListener(v -> {
            try{
                // The asset is expected to hold DATABASE/RECORDS elements, each containing table
                // elements whose child elements carry one param each as attributes.
                InputStream myXML = curActivity.getAssets().open("db/coredb.xml");
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder;

                dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(myXML);
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xPath = xPathFactory.newXPath();
                // The leading // matches DATABASE at any depth, so every RECORDS block in the file
                // is visited.
                NodeList dbNodeList = (NodeList) xPath.evaluate("//DATABASE/RECORDS",doc, XPathConstants.NODESET);
                for(int i = 0; i < dbNodeList.getLength(); i++){
                    Node table = dbNodeList.item(i);
                    NodeList tableRows = table.getChildNodes();
                    for(int j = 0; j < tableRows.getLength(); j++){
                        Node tableRow = tableRows.item(j);
                        if(tableRow != null){
                            // getChildNodes also returns whitespace text nodes; only element nodes
                            // are treated as tables or fields.
                            if(tableRow.getNodeType() == Node.ELEMENT_NODE){
                                String tableName = tableRow.getNodeName();
                                if(tableName != null){
                                    NodeList fieldNodes = tableRow.getChildNodes();
                                    for(int y = 0; y < fieldNodes.getLength(); y++){
                                        Node fieldNode = fieldNodes.item(y);
                                        if(fieldNode != null) {
                                            if (fieldNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element element = (Element)fieldNode;
                                                // The table name is tested for every field, so
                                                // fields of tables other than TEMP_PARAMS are walked
                                                // but ignored.
                                                if(tableName.equals("TEMP_PARAMS")){
                                                    int ParamNum = Utils.String2Int(element.getAttribute("num"));
                                                    String ParamName = element.getAttribute("name");
                                                    String ParamValue = element.getAttribute("value");
                                                    String FieldType = element.getAttribute("fieldtype");
                                                    String FieldDetails = element.getAttribute("fielddetails");
                                                    String IsSystem = element.getAttribute("issystem");
                                                    // camera type, compress, max size, quality, width, height
                                                    int[] cCamaSettings = new int[]{50, 51, 52, 53, 54, 55};
                                                    if (Utils.containsValue(cCamaSettings, ParamNum)){
                                                        // The existing row is loaded so its keys stay as
                                                        // they are and only the attributes from the XML are
                                                        // overwritten.
                                                        AppParam appParam = myDB.getAppParam("SYS", "SYS", ParamNum);
                                                        // A param missing from the database is not created;
                                                        // continue moves on to the next field node.
                                                        if (appParam == null) continue;
                                                        appParam.ParamValue = ParamValue;
                                                        appParam.ParamName = ParamName;
                                                        appParam.FieldType = FieldType;
                                                        appParam.FieldDetails = FieldDetails;
                                                        appParam.IsSystem = IsSystem;
                                                        myDB.updateAppParam(appParam);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                }
                // Runs once, after all matching rows have been updated.
                GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                // Both callbacks refill the form, so the controls show the reset values however
                // the dialog ends.
                curActivity.dlg.SuccessDialog("Reset was successful!!", new DialogUtils.DialogListenerCallback() {
                    @Override
                    public void onClose() {
                        reset();
                    }
                    @Override
                    public void onError(Throwable cause) {
                        reset();
                    }
                });

            }catch(Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
                e.fillInStackTrace();
            }
        });
        reset();

    }
    /**
     * Reads all six params, and each control is touched only when its param exists, so a missing
     * row leaves that control as it was. FieldDetails decides each input type through
     * Utils.SetInputType.
     */
    void reset(){
        try{
            AppParam cam_type = myDB.getAppParam("SYS", "SYS", 50);
            AppParam compress_type = myDB.getAppParam("SYS", "SYS", 51);
            AppParam max_photo_size = myDB.getAppParam("SYS", "SYS", 52);
            AppParam compress_quality = myDB.getAppParam("SYS", "SYS", 53);
            AppParam photo_width = myDB.getAppParam("SYS", "SYS", 54);
            AppParam photo_height = myDB.getAppParam("SYS", "SYS", 55);

            if(photo_width != null) {
                Utils.SetInputType(edtImageWidth, photo_width.FieldDetails);
                edtImageWidth.setText(photo_width.ParamValue);
            }
            if(photo_height != null) {
                Utils.SetInputType(edtImageHeight, photo_height.FieldDetails);
                edtImageHeight.setText(photo_height.ParamValue);
            }
            if(compress_quality != null){
                Utils.SetInputType(edtCompressQuality, compress_quality.FieldDetails);
                edtCompressQuality.setText(compress_quality.ParamValue);
            }
            if(max_photo_size != null) {
                Utils.SetInputType(edtMaxFileSize, max_photo_size.FieldDetails);
                edtMaxFileSize.setText(max_photo_size.ParamValue);
            }
            String[] cam_type_items;
            if(cam_type != null){
                // FieldDetails for the camera type holds the spinner choices separated by ';',
                // e.g. "A;B;C" gives three items, and the stored value is matched against them
                // with Utils.getIndex to choose the selection.
                cam_type_items = cam_type.FieldDetails.split(";");
                Utils.SetInputType(curActivity, spCameraTypes, cam_type_items);
                int index = Utils.getIndex(cam_type_items, cam_type.ParamValue);
                spCameraTypes.setSelection(index);
            }
            if(compress_type != null){
                // The switch is on only for "Y" in any case and off for anything else, matching
                // the Y/N that GeneralSave writes.
                swtPhotoCompress.setChecked(compress_type.ParamValue.equalsIgnoreCase("Y"));
            }

        }catch(Exception e){
            // An exception, such as a null FieldDetails or ParamValue, stops the filling part way
            // through without telling the user.
            e.fillInStackTrace();
        }
    }
    /**
     * Reads every control first, then writes params 50 to 55 in order. The first write that
     * returns false shows an error and returns, so earlier params stay saved and later ones are
     * left as they were.
     */
    void GeneralSave(){
        try{
            // getText() returning null throws here; the exception is caught below and its message
            // is shown in the error dialog.
            String ImageHeight = Objects.requireNonNull(edtImageHeight.getText()).toString();
            String ImageWidth = Objects.requireNonNull(edtImageWidth.getText()).toString();
            String CompressQuality = Objects.requireNonNull(edtCompressQuality.getText()).toString();
            String MaxPhotoSize = Objects.requireNonNull(edtMaxFileSize.getText()).toString();
            // With no spinner selection an empty string is stored as the camera type.
            String CameraType = (spCameraTypes.getSelectedItem() != null)? spCameraTypes.getSelectedItem().toString():"";
            // The stored value is the spinner text after Utils.StripCode, and reset() later looks
            // that value up among the FieldDetails items.
            CameraType = Utils.StripCode(CameraType);
            String PhotoCompressionType = (swtPhotoCompress.isChecked()) ? "Y" : "N";
            if(!myDB.updateAppParam("SYS", "SYS", 50, CameraType)){
                curActivity.dlg.ErrorDialog("Failed To Update Camera Type!");
                return;
            }
            if(!myDB.updateAppParam("SYS", "SYS", 51, PhotoCompressionType)){
                curActivity.dlg.ErrorDialog("Failed To Update Compress Image!");
                return;
            }
            if(!myDB.updateAppParam("SYS", "SYS", 52, MaxPhotoSize)){
                curActivity.dlg.ErrorDialog("Failed To Update Image Max File Size!");
                return;
            }
            if(!myDB.updateAppParam("SYS", "SYS", 53, CompressQuality)){
                curActivity.dlg.ErrorDialog("Failed To Update Image Quality!");
                return;
            }
            if(!myDB.updateAppParam("SYS", "SYS", 54, ImageWidth)){
                curActivity.dlg.ErrorDialog("Failed To Update Image Width!");
                return;
            }
            if(!myDB.updateAppParam("SYS", "SYS", 55, ImageHeight)){
                curActivity.dlg.ErrorDialog("Failed To Update Image Height!");
                return;
            }
            // Re-initialisation happens only after all six updates report success.
            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
            curActivity.dlg.SuccessDialog("Camera's Setting are saved!!");
        } catch (Exception e) {
            curActivity.dlg.ErrorDialog(e.getMessage());
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_camera_settings, container, false);
        // getActivity() is null when the fragment is not attached, and the cast throws if the host
        // activity is not a MyAppActivity.
        curActivity = (MyAppActivity)getActivity();

        if(curActivity != null){
            curActivity.setTitle("Camera Settings");
            // A new DialogUtils replaces the activity's dlg, and all dialogs from this fragment go
            // through it.
            curActivity.dlg = new DialogUtils(curActivity);
            // This fragment opens its own hubDB, and onDestroy closes it.
            myDB = new hubDB(curActivity);
            loadHeader_Controls(vw);
            SetupControls(vw);
        }else{
            // Without an activity the view is still returned, but nothing is wired, so its buttons
            // do nothing.
            Toast.makeText(getContext(), "Invalid Parent Activity", Toast.LENGTH_LONG).show();
        }
        return vw;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // myDB is null when onCreateView found no activity; the resulting exception is caught
            // here.
            myDB.close();
        }catch(Exception e){
            e.fillInStackTrace();
        }
    }
}
