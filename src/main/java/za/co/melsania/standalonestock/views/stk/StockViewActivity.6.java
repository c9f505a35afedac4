package za.co.melsania.standalonestock.views.stk;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.accountDB;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.db.stockDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.CRDMaster;
import za.co.melsania.genesissystems.model.STKBrand;
import za.co.melsania.genesissystems.model.STKCategory0;
import za.co.melsania.genesissystems.model.STKCategory1;
import za.co.melsania.genesissystems.model.STKCategory2;
import za.co.melsania.genesissystems.model.STKDEPT;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKSUBDEPT;
import za.co.melsania.genesissystems.model.SysTax;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.adapter.spCRDMasterAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKBrandsAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKCategory0Adapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKCategory1Adapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKCategory2Adapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKDEPTAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spSTKSUBDEPTAdapter;
import za.co.melsania.genesissystems.widgets.adapter.spVATadapter;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;

public class StockViewActivity extends MyAppActivity {

    private MyAppActivity curActivity = null;

    GenesisDialog dialog_;

    hubDB  myDB ;
    stockDB stockDB;
    accountDB ACCDB;

    /**
     * This is the record being edited. The save handler writes the dialog values straight into it
     * before it is persisted.
     */
    private STKMaster STOCK;

    /**
     * Opens the edit dialog for STOCK, fills every field and spinner from it, and saves the edited
     * values back on the button press.
     */
    void actEditDetails(){

        CloseActions();

        // The dialog is created once and reused. Each call replaces its content view and attaches
        // fresh listeners to the new views.
        if (dialog_ == null) dialog_ = new GenesisDialog(curActivity, Gravity.TOP, -1, -1);

        dialog_.setContentView(R.layout.dialog_edit_stock);
        TextView title          = dialog_.findViewById(R.id.title);
        final TextInputEditText txtBarcode          = dialog_.findViewById(R.id.txtBarcode);
        final TextInputEditText txtDesc          = dialog_.findViewById(R.id.txtDesc);
        final TextInputEditText txtVariant          = dialog_.findViewById(R.id.txtVariant);
        final TextInputEditText txtPackSize          = dialog_.findViewById(R.id.txtPackSize);
        final TextInputEditText txtUnits          = dialog_.findViewById(R.id.txtUnits);
        final TextInputEditText txtWeight          = dialog_.findViewById(R.id.txtWeight);
        final Spinner spStatus          = dialog_.findViewById(R.id.spStatus);
        final Spinner spVAT          = dialog_.findViewById(R.id.spVAT);
        final Spinner spDepartment          = dialog_.findViewById(R.id.spDepartment);
        final Spinner spSubDepartment          = dialog_.findViewById(R.id.spSubDepartment);
        final Spinner spCategory0          = dialog_.findViewById(R.id.spCategory0);
        final Spinner spCategory1          = dialog_.findViewById(R.id.spCategory1);
        final Spinner spCategory2          = dialog_.findViewById(R.id.spCategory2);
        final Spinner spBrand          = dialog_.findViewById(R.id.spBrand);
        final Spinner spSupplier          = dialog_.findViewById(R.id.spSupplier);
        Spinner spScaleType          = dialog_.findViewById(R.id.spScaleType);
        View vwScaleType          = dialog_.findViewById(R.id.vwScaleType);
        Switch swtScaleItem          = dialog_.findViewById(R.id.swtScaleItem);
        ImageButton btnClose          = dialog_.findViewById(R.id.btnClose);

        btnClose.setOnClickListener((View clickedView) -> dialog_.dismiss());

        txtDesc.setOnClickListener((View clickedView) ->{

            try{

                // Result slot 0 equal to "0" means the entry was accepted. Slot 2 then holds the
                // text and slot 1 holds the message shown on failure.
                Utils.OpenFullKeyboard(curActivity,
                        txtDesc,
                        true,
                        new ActionListenerCallback(){

                            @Override
                            public void onActionComplete(SparseArray<String> result) {
                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtDesc.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);

                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtVariant.setOnClickListener((View clickedView) ->{

            try{

                Utils.OpenFullKeyboard(curActivity,
                        txtVariant,
                        true,
                        new ActionListenerCallback(){

                            @Override
                            public void onActionComplete(SparseArray<String> result) {
                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtVariant.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);

                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtPackSize.setOnClickListener((View clickedView) ->{

            try{

                Utils.OpenFullKeyboard(curActivity,
                        txtPackSize,
                        true,
                        new ActionListenerCallback(){

                            @Override
                            public void onActionComplete(SparseArray<String> result) {
                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtPackSize.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);

                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtUnits.setOnClickListener((View clickedView) ->{

            try{
                // The current field value is parsed to a float and passed as the starting value.
                // The hint supplies the prompt, so a field with no hint or no text makes
                // requireNonNull throw, and the catch below shows the error.
                Utils.OpenNumberKeyboard(curActivity,
                        10,
                        Objects.requireNonNull(txtUnits.getHint()).toString(),
                        true,
                        Utils.String2Float(Objects.requireNonNull(txtUnits.getText()).toString()),
                        new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> result) {

                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtUnits.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        txtWeight.setOnClickListener((View clickedView) ->{

            try{
                Utils.OpenNumberKeyboard(curActivity,
                        18,
                        Objects.requireNonNull(txtWeight.getHint()).toString(),
                        true,
                        Utils.String2Float(Objects.requireNonNull(txtWeight.getText()).toString()),
                        new ActionListenerCallback() {
                            @Override
                            public void onActionComplete(SparseArray<String> result) {

                                String procResult, procResultMsg, procResultCode;

                                procResult= Utils.Number_Map_String(result, 0);
                                procResultMsg= Utils.Number_Map_String(result, 1);
                                procResultCode= Utils.Number_Map_String(result, 2);

                                if(procResult.equalsIgnoreCase("0")){
                                    txtWeight.setText(procResultCode);
                                }
                                else curActivity.dlg.ErrorDialog(procResultMsg);
                            }

                            @Override
                            public void onActionError(Throwable e) {
                                curActivity.dlg.ErrorDialog(e.getMessage());
                            }
                        });
            }
            catch (Exception e){
                curActivity.dlg.ErrorDialog(e.getMessage());
            }

        });

        Button button          = dialog_.findViewById(R.id.button);

        txtBarcode.setText(STOCK.BARCODE);
        txtDesc.setText(STOCK.DESCRIPTION1);
        txtVariant.setText(STOCK.VARIANT);
        txtPackSize.setText(STOCK.PACKSIZE);
        // Units and weight use different formatters when shown, so changing either formatter
        // changes what the keyboard later receives as the starting value.
        txtUnits.setText(Utils.formatDecimal(STOCK.UNITS));
        txtWeight.setText(Utils.formatWeight(STOCK.WEIGHT));

        // The listener is attached before the stored flag is applied. The scale-type row therefore
        // follows the loaded value as well as later toggles.
        swtScaleItem.setOnCheckedChangeListener((buttonView, isChecked) ->{
            vwScaleType.setVisibility(isChecked?View.VISIBLE:View.GONE);
        });

        swtScaleItem.setChecked(STOCK.SCALEITEM.equalsIgnoreCase("Y"));

        // Each scale-type code maps to a fixed spinner position, so this order must match the
        // entries in the scale-type spinner. On save, StripCode turns the selected entry back into
        // the code. An unknown code falls back to position 0, the same position as "N".
        switch (STOCK.SCALETYPE){
            case "N":
                spScaleType.setSelection(0);
                break;
            case "P":
                spScaleType.setSelection(1);
                break;
            case "Q":
                spScaleType.setSelection(2);
                break;
            case "R":
                spScaleType.setSelection(3);
                break;
            case "W":
                spScaleType.setSelection(4);
                break;
            case "S":
                spScaleType.setSelection(5);
                break;
            case "V":
                spScaleType.setSelection(6);
                break;
            case "U":
                spScaleType.setSelection(7);
                break;
            default:
                spScaleType.setSelection(0);
                break;
        }

        // Only "X" selects the second status entry. Any other stored status shows as the first
        // entry.
        if(STOCK.STATUS.equalsIgnoreCase("X")){
            spStatus.setSelection(1);
        }
        else spStatus.setSelection(0);

        final List<SysTax> vatCodes = myDB.getSysTAXes();
        // The blank SysTax at position 0 is the "no VAT code" choice. Saving with it keeps the
        // stored VATCODE.
        vatCodes.add(0, new SysTax(""));
        spVAT.setAdapter(new spVATadapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, vatCodes));
        spVAT.setSelection(vatCodes.indexOf(new SysTax(STOCK.VATCODE)));

        // Suppliers are searched for the current company and branch, with today's date formatted
        // through APFormat and passed as an int.
        final List<CRDMaster> supList = ACCDB.searchCRDMasters(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH,
                new String[]{}, new String[]{}, Utils.String2Int(GENESIS.APFormat.format(new Date())), "", 0, 0);
        // The blank supplier is inserted before the index lookup, so every later position is
        // shifted by one.
        supList.add(0, new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, ""));

        int supIndex = supList.indexOf(new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, STOCK.SUPPLIER));

        // A stored supplier that the search did not return is added at the end so the current
        // value stays visible and selectable. An empty supplier is not added, and indexOf then
        // finds the blank row at position 0. This lookup works only if CRDMaster equality matches
        // on the company, branch and account passed here.
        if (supIndex < 0 && !STOCK.SUPPLIER.isEmpty()) {
            supList.add(new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, STOCK.SUPPLIER));
            supIndex = supList.indexOf(new CRDMaster(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH, STOCK.SUPPLIER));
        }

        spSupplier.setAdapter(new spCRDMasterAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, supList));
        spSupplier.setSelection(supIndex);

        final List<STKDEPT> stkdepts = stockDB.searchSTKDEPT(GENESIS.CurrentProfile.CO, "", 0, 0);
        stkdepts.add(0, new STKDEPT(GENESIS.CurrentProfile.CO, ""));

        int index = stkdepts.indexOf(new STKDEPT(GENESIS.CurrentProfile.CO, STOCK.DEPTCODE));

        // The same rule applies to departments. A stored code missing from the search is added as
        // a placeholder so it is shown and kept, not lost.
        if (index < 0 && !STOCK.DEPTCODE.isEmpty()) {
            stkdepts.add(new STKDEPT(GENESIS.CurrentProfile.CO, STOCK.DEPTCODE));
            index = stkdepts.indexOf(new STKDEPT(GENESIS.CurrentProfile.CO, STOCK.DEPTCODE));
        }

        spSTKDEPTAdapter arrStkdeptAdapter = new spSTKDEPTAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, stkdepts);
        spDepartment.setAdapter(arrStkdeptAdapter);
        spDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try{

                    STKDEPT dept = (STKDEPT)spDepartment.getSelectedItem();

                    if(dept != null){

                        // The sub-department list is rebuilt every time the department changes.
                        // The item's current SUBDEPT is added under whichever department is now
                        // selected if that department does not already list it.
                        final List<STKSUBDEPT> subDepts = stockDB.searchSTKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE,"", 0, 0);
                        subDepts.add(0, new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE,""));

                        int subdeptindex = subDepts.indexOf(new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE, STOCK.SUBDEPT));
                        if(subdeptindex < 0 && !STOCK.SUBDEPT.isEmpty()){
                            subDepts.add(new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE, STOCK.SUBDEPT));
                            subdeptindex = subDepts.indexOf(new STKSUBDEPT(GENESIS.CurrentProfile.CO, dept.DEPTCODE, STOCK.SUBDEPT));
                        }

                        spSTKSUBDEPTAdapter arrSubDepartmentAdapter = new spSTKSUBDEPTAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, subDepts);
                        spSubDepartment.setAdapter(arrSubDepartmentAdapter);

                        spSubDepartment.setSelection(subdeptindex);
                    }

                }
                catch (Exception e){

                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The department is selected after its listener is attached, so the sub-department spinner
        // is filled from the chosen department and positioned on the item's SUBDEPT.
        spDepartment.setSelection(index);

        final List<STKCategory0> categories0 = stockDB.searchSTKCategory0(GENESIS.CurrentProfile.CO, "", 0, 0);
        categories0.add(0, new STKCategory0(GENESIS.CurrentProfile.CO, ""));

        index = categories0.indexOf(new STKCategory0(GENESIS.CurrentProfile.CO, STOCK.CATEGORY0));

        if (index < 0 && !STOCK.CATEGORY0.isEmpty()) {
            categories0.add(new STKCategory0(GENESIS.CurrentProfile.CO, STOCK.CATEGORY0));
            index = categories0.indexOf(new STKCategory0(GENESIS.CurrentProfile.CO, STOCK.CATEGORY0));
        }

        spSTKCategory0Adapter arrCategory0Adapter = new spSTKCategory0Adapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, categories0);
        spCategory0.setAdapter(arrCategory0Adapter);

        spCategory0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try{

                    STKCategory0 cat = (STKCategory0)spCategory0.getSelectedItem();

                    if(cat != null){

                        final List<STKCategory1> categories1 = stockDB.searchSTKCategory1(GENESIS.CurrentProfile.CO, cat.Category0,"", 0, 0);
                        categories1.add(0, new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0,""));

                        // This index is local to the listener and hides the outer index that is
                        // later used for the Category0 and brand selections.
                        int index = categories1.indexOf(new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0, STOCK.CATEGORY1));
                        if(index < 0 && !STOCK.CATEGORY1.isEmpty()){
                            categories1.add(new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0, STOCK.CATEGORY1));
                            index = categories1.indexOf(new STKCategory1(GENESIS.CurrentProfile.CO, cat.Category0, STOCK.CATEGORY1));
                        }

                        spSTKCategory1Adapter arrCategory1Adapter = new spSTKCategory1Adapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, categories1);
                        spCategory1.setAdapter(arrCategory1Adapter);

                        spCategory1.setSelection(index);
                    }

                }
                catch (Exception e){

                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spCategory1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try{

                    STKCategory1 cat = (STKCategory1)spCategory1.getSelectedItem();

                    if(cat != null){


                        // Category2 entries are searched by Category1 alone. The selected
                        // Category0 is not passed here.
                        final List<STKCategory2> categories2 = stockDB.searchSTKCategory2(GENESIS.CurrentProfile.CO, cat.Category1,"", 0, 0);
                        categories2.add(0, new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1,""));

                        int index = categories2.indexOf(new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1, STOCK.CATEGORY2));
                        if(index < 0 && !STOCK.CATEGORY2.isEmpty()){
                            categories2.add(new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1, STOCK.CATEGORY2));
                            index = categories2.indexOf(new STKCategory2(GENESIS.CurrentProfile.CO, cat.Category1, STOCK.CATEGORY2));
                        }

                        spSTKCategory2Adapter arrCategory2Adapter = new spSTKCategory2Adapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, categories2);
                        spCategory2.setAdapter(arrCategory2Adapter);

                        spCategory2.setSelection(index);

                    }

                }
                catch (Exception e){

                    e.fillInStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Category0 is selected only after both category listeners are attached. That selection
        // rebuilds the Category1 list, and the Category1 selection then rebuilds Category2, so all
        // three spinners show the stored values. Here index still holds the Category0 position
        // worked out above.
        spCategory0.setSelection(index);

        final List<STKBrand> stkBrands = stockDB.searchSTKBrands(GENESIS.CurrentProfile.CO, "", 0, 0);
        stkBrands.add(0, new STKBrand(GENESIS.CurrentProfile.CO, ""));

        index = stkBrands.indexOf(new STKBrand(GENESIS.CurrentProfile.CO, STOCK.BRANDID));

        if (index < 0 && !STOCK.BRANDID.isEmpty()) {

            stkBrands.add(new STKBrand(GENESIS.CurrentProfile.CO, STOCK.BRANDID));
            index = stkBrands.indexOf(new STKBrand(GENESIS.CurrentProfile.CO, STOCK.BRANDID));
        }

        spSTKBrandsAdapter arrBrandAdapter = new spSTKBrandsAdapter(curActivity, za.co.melsania.genesissystems.R.layout.combo_item, za.co.melsania.genesissystems.R.id.txtTitle, stkBrands);
        spBrand.setAdapter(arrBrandAdapter);
        spBrand.setSelection(index);

        button.setOnClickListener((View clickedView) -> {

            try{

                String scaleType =Utils.StripCode(spScaleType.getSelectedItem().toString());

                boolean scaleitem = swtScaleItem.isChecked();

                // When the item is not a scale item, the type is always saved as "N", whatever the
                // spinner shows.
                scaleType = scaleitem?scaleType:"N";

                STKDEPT dept = (STKDEPT)spDepartment.getSelectedItem();

                // Each lookup spinner has a blank row at position 0. Saving with that row, or with
                // nothing selected, keeps the code already stored on STOCK. The dialog can change
                // these codes but cannot clear them.
                if(dept != null && !dept.DEPTCODE.isEmpty()) STOCK.DEPTCODE = dept.DEPTCODE;

                STKSUBDEPT subdept = (STKSUBDEPT)spSubDepartment.getSelectedItem();

                if(subdept != null && !subdept.SUBDEPT.isEmpty()) STOCK.SUBDEPT = subdept.SUBDEPT;

                STKCategory0 cat0 = (STKCategory0)spCategory0.getSelectedItem();

                if(cat0 != null && !cat0.Category0.isEmpty()) STOCK.CATEGORY0 = cat0.Category0;

                STKCategory1 cat1 = (STKCategory1)spCategory1.getSelectedItem();

                if(cat1 != null && !cat1.Category1.isEmpty()) STOCK.CATEGORY1 = cat1.Category1;

                STKCategory2 cat2 = (STKCategory2)spCategory2.getSelectedItem();

                if(cat2 != null && !cat2.Category2.isEmpty()) STOCK.CATEGORY2 = cat2.Category2;

                STKBrand brand = (STKBrand)spBrand.getSelectedItem();

                if(brand != null && !brand.BrandID.isEmpty()) STOCK.BRANDID = brand.BrandID;

                CRDMaster crd = (CRDMaster)spSupplier.getSelectedItem();

                if(crd != null && !crd.Account.isEmpty()) STOCK.SUPPLIER = crd.Account;

                SysTax vat = (SysTax)spVAT.getSelectedItem();

                if(vat != null && !vat.taxCode.isEmpty()) STOCK.VATCODE = vat.taxCode;

                // If no status is selected, requireNonNull throws, and the outer catch reports the
                // error instead of saving.
                String status =Utils.StripCode(Objects.requireNonNull(spStatus.getSelectedItem()).toString());

                STOCK.STATUS = status;

                // An empty status code after StripCode is saved as "A".
                if(STOCK.STATUS.isEmpty()){
                    STOCK.STATUS="A";
                }

                STOCK.BARCODE = Objects.requireNonNull(txtBarcode.getText()).toString();
                STOCK.DESCRIPTION1 = Objects.requireNonNull(txtDesc.getText()).toString();
                STOCK.VARIANT  = Objects.requireNonNull(txtVariant.getText()).toString();
                STOCK.PACKSIZE = Objects.requireNonNull(txtPackSize.getText()).toString();
                // Units are saved as an int and weight as a float, although both are entered
                // through the number keyboard.
                STOCK.UNITS =  Utils.String2Int(Objects.requireNonNull(txtUnits.getText()).toString());
                STOCK.WEIGHT =  Utils.String2Float(Objects.requireNonNull(txtWeight.getText()).toString());
                STOCK.SCALEITEM = swtScaleItem.isChecked()?"Y":"N";
                STOCK.SCALETYPE = scaleType;

                // Zero or negative units are saved as 1, and an empty pack size is saved as
                // "EACH". For example, clearing the units field and saving stores 1.
                if(STOCK.UNITS <= 0) STOCK.UNITS =1;
                if(STOCK.SELLDECIMAL <= 2) STOCK.SELLDECIMAL =2;
                if(STOCK.PACKSIZE.isEmpty()) STOCK.PACKSIZE ="EACH";

                // The checks above run before this one, so STOCK already holds the edited values
                // even when saving stops here for a missing description.
                if(STOCK.DESCRIPTION1.isEmpty()){

                    dlg.ErrorDialog("Whoops, Description Is Required!");
                    return;
                }

                // The trigger, the dismiss, the server work and the page refresh all happen only
                // when the update reports success. On failure the dialog stays open with the edits
                // still in it.
                boolean stockUpdate = stockDB.updateSTKMaster(STOCK);

                if(stockUpdate){

                    // The trigger records this update of the stock code, together with its link
                    // code, description and two price values passed as text.
                    myDB.createAppTrigger(STOCK.CO, STOCK.BRANCH, "STKMST", "UPDATE", "STKMST", "", STOCK.STOCKCODE, STOCK.LINKCODE, STOCK.DESCRIPTION1, String.valueOf(STOCK.DEFAULT_INCL), String.valueOf(STOCK.LastCostIncl));

                    dialog_.dismiss();

                    // Server work is registered under a name built from the current app id.
                    Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);

                    SetupPage();

                }
                else dlg.ErrorDialog("Whoops, failed to save stock!");


            }catch (Exception e){

                dlg.ErrorDialog(e.getMessage());

            }


        });

        title.setText(Utils.fromHtml("Edit Details:"));

        dlg.StatusView(false, "");

        dialog_.show();

    }

}
