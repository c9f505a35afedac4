package za.co.melsania.standalonestock.views.stk;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.model.STKMaster;
import za.co.melsania.genesissystems.model.STKPrice;
import za.co.melsania.genesissystems.widgets.MyAppActivity;
import za.co.melsania.genesissystems.widgets.dialogs.GenesisDialog;
import za.co.melsania.standalonestock.R;
import za.co.melsania.standalonestock.control.Samba2FileSystem;
import za.co.melsania.standalonestock.views.widgets.StkPriceAdapter;

public class StockViewActivity extends MyAppActivity {

    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    // Dialogs
    GenesisDialog dialog_;
    private STKMaster STOCK;
    List<STKPrice> prices = new ArrayList<>();
    hubDB myDB;

    /**
     * Shows the price list to extract PFI files to the configured network share,
     * or the share setup dialog when host or share name are not configured yet.
     */
    void actExtractPFIFile() {
        CloseActions();

        // Settings 60 to 64 hold host, username, password, domain and share name. They must stay
        // in step with the keys the setup dialog saves at 341 to 345.
        String host = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 60),"");
        String username = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 61),"");
        String pass = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 62),"");
        String domain = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 63),"");
        String shareName = Utils.ValidateValue(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 64),"");

        // Only host and share name are required. Username, password and domain may be empty and
        // are passed on as they are.
        if(!host.isEmpty() && !shareName.isEmpty()){
            // The app's private genesis_logs directory is used as local staging for both files
            // before they are copied to the share.
            final String m_Path = curActivity.getDir("genesis_logs", Context.MODE_PRIVATE).getAbsolutePath();
            Utils.check_dir(m_Path, true);

            final GenesisDialog browserDialog = new GenesisDialog(curActivity, Gravity.CENTER);
            browserDialog.setContentView(R.layout.dialog_list);
            final TextView title = (TextView) browserDialog.findViewById(R.id.title);
            final ListView result_view = (ListView) browserDialog.findViewById(R.id.lstResults);
            ImageButton btnClose = (ImageButton) browserDialog.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> browserDialog.dismiss());

            final StkPriceAdapter adapter = new StkPriceAdapter(curActivity, prices);
            result_view.setAdapter(adapter);
            // The position indexes the same prices list that backs the adapter, so the list must
            // not change while the dialog is open.
            adapter.setOnBtnClickListener((view, position) -> {
                try {
                    final STKPrice price = prices.get(position);
                    if (price != null) {
                        Date date = new java.util.Date();

                        //Moving PFI Price to Pricer
                        String TimeString = Utils.FullSizeString(String.valueOf(Utils.getTimeInSeconds(GENESIS.timeFormat.format(date))), "0", 6);
                        // All three names share one time stamp, so the M1, I1 and R1 files of one
                        // extract belong together. Only M1 and I1 are written here; R1 is only
                        // named inside the M1 line.
                        String mFileName = "PS" + TimeString + ".M1";
                        String iFileName = "PS" + TimeString + ".I1";
                        String rFileName = "PS" + TimeString + ".R1";

                        dlg.StatusView(true, "Please Wait...");
                        // Database, file and network work runs on the io scheduler. Only the
                        // status text, dialogs and dismissal run on the main thread.
                        Observable.fromCallable(() -> {
                            SparseArray<String> result = new SparseArray<>();
                            try {
                                //Get Onhand
                                dlg.publishStatus("Getting Onhand...");
                                String Onhand = "SELECT  SUM(Onhand) AS Onhand,  SUM(PurOrder) AS PurOrder,  SUM(SalesOrder) AS SalesOrder,  SUM(Dispatch) AS Dispatch, " +
                                        " SUM(Laybye) AS Laybye ";
                                Onhand += " FROM STKBalance WITH (NOLOCK) ";
                                // Single quotes are doubled so that codes containing an apostrophe
                                // stay inside the SQL string literals.
                                Onhand += " WHERE CO = '" + String.valueOf(STOCK.CO).replace("'", "''") + "' ";
                                Onhand += " AND Branch = '" + String.valueOf(STOCK.BRANCH).replace("'", "''") + "' ";
                                Onhand += " AND StockCode = '" + String.valueOf(STOCK.STOCKCODE).replace("'", "''") + "'";

                                double ONHAND = 0.0;
                                JSONObject uobj = GENESIS.connection.GetSQLResult(Onhand, session.USERCODE);
                                if (uobj != null) {
                                    if (uobj.getString("CODE").equalsIgnoreCase("0")) {
                                        if (uobj.get("RESULT") instanceof JSONArray) {
                                            JSONArray dobj = (JSONArray) uobj.getJSONArray("RESULT");
                                            // The SUM query returns one row. If there were
                                            // several, the last row's Onhand would win.
                                            for (int l = 0; l < dobj.length(); l++) {
                                                JSONObject row = (JSONObject) dobj.getJSONObject(l);
                                                if (row != null) {
                                                    ONHAND = Utils.JSON_Float(row, "Onhand");
                                                }
                                            }
                                        }
                                    }
                                }

                                // A negative balance is sent as zero stock and is rounded to a
                                // whole number in the record.
                                if (ONHAND < 0) {
                                    ONHAND = 0.0;
                                }

                                dlg.publishStatus("Getting Paths...");
                                Utils.check_dir(m_Path, true);
                                String DataFilePath = "C:\\Pricer\\PFIFiles\\DataFiles\\";
                                // Settings 125 and 126 are paths on the pricer side and are only
                                // written into the M1 line. They need a trailing separator,
                                // because the file name is appended directly.
                                if (!Utils.Number_Map_String(GENESIS.BR_Param, 125).isEmpty()) {
                                    DataFilePath = Utils.Number_Map_String(GENESIS.BR_Param, 125);
                                }

                                String ResultFilePath = "C:\\Pricer\\PFIFiles\\Resultfiles\\";
                                if (!Utils.Number_Map_String(GENESIS.BR_Param, 126).isEmpty()) {
                                    ResultFilePath = Utils.Number_Map_String(GENESIS.BR_Param, 126);
                                }

                                //Get Pfi Document Sign
                                dlg.publishStatus("Getting PFI Sign...");
                                String PFI_SIGN = GENESIS.connection.GENERATE_NUMBER(myDB, STOCK.CO, STOCK.BRANCH, "STK", "STKPFI");
                                int SIGN = Utils.String2Int(PFI_SIGN);
                                // A sign above 9999 resets the SysNumbers counter to 0 and uses 1.
                                // This keeps the sign within the four digits it is padded to, so
                                // 10000 becomes "0001".
                                if (SIGN > 9999) {
                                    String sql = "UPDATE SysNumbers SET ";
                                    sql += " [Number] = 0 ";
                                    sql += " WHERE CO = '" + String.valueOf(STOCK.CO).replace("'", "''") + "' ";
                                    sql += " AND Branch = '" + String.valueOf(STOCK.BRANCH).replace("'", "''") + "' ";
                                    sql += " AND ModCode = 'STK'";
                                    sql += " AND TxTp = 'STKPFI'";
                                    GENESIS.connection.ExecuteSQLResult(sql, session.USERCODE);
                                    SIGN = 1;
                                }

                                String M_Path = new File(m_Path, mFileName).getAbsolutePath();
                                String I_Path = new File(m_Path, iFileName).getAbsolutePath();

                                StringBuilder errors = new StringBuilder();

                                dlg.publishStatus("Getting Pricer Contents...");
                                StringBuilder PFI_Content = new StringBuilder();

                                // Prices go out in cents after rounding to two places. For
                                // example, 10.50 becomes "1050.0", with the ".0" coming from
                                // String.valueOf on a double.
                                String Price = String.valueOf(Utils.sg_RoundTo(price.EXCL, 2) * 100.0);
                                String FullPrice = String.valueOf(Utils.sg_RoundTo(price.INCL, 2) * 100.0);
                                // The promotion field is the difference between incl and excl. For
                                // example, 11.50 and 10.00 give "150.0".
                                String Promotion = String.valueOf(Utils.sg_RoundTo(price.INCL - price.EXCL, 2) * 100.0);
                                String Stk_Code = STOCK.STOCKCODE;
                                // When a link code is set, it replaces the stock code in the
                                // record.
                                if (!STOCK.LINKCODE.isEmpty()) {
                                    Stk_Code = STOCK.LINKCODE;
                                }

                                // The record is the padded sign and the code, then pairs of field
                                // number, 0 and a value between pipes, ending in " ,". The same
                                // padded sign appears in the M1 line.
                                PFI_Content
                                        .append(Utils.FullSizeString(String.valueOf(SIGN), "0", 4)).append(" ").append(Stk_Code).append(" ")
                                        .append(" 7 0 |").append(STOCK.DESCRIPTION1.trim()).append("|")
                                        .append(" 4 0 |").append(STOCK.BARCODE.trim()).append("|")
                                        .append(" 6 0 |").append(STOCK.DEPTCODE.trim()).append("|")
                                        .append(" 12 0 |").append(STOCK.PACKSIZE.trim()).append("|")
                                        .append(" 44 0 |").append(Math.round(ONHAND)).append("|")
                                        .append(" 23 0 |").append(FullPrice).append("|")
                                        .append(" 28 0 |").append(Promotion).append("|")
                                        .append(" 81 0 |").append(price.FROMDATE).append("|")
                                        .append(" 85 0 |").append(Price).append("|")
                                        .append(" 121 0 |NORMAL|")
                                        .append(" ,");

                                //Creating I1 File
                                dlg.publishStatus("Writing I1 File...");
                                File i_File = new File(I_Path);
                                // A click within the same second produces the same names, so an
                                // old local file is deleted and rewritten.
                                if (i_File.exists()) {
                                    i_File.delete();
                                }
                                OutputStream fooutputStream = new FileOutputStream(i_File);
                                PrintWriter PrintWriter = new PrintWriter(fooutputStream);
                                PrintWriter.write(PFI_Content.toString());
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                //Creating M1 File
                                dlg.publishStatus("Writing M1 File...");
                                File m_File = new File(M_Path);
                                if (m_File.exists()) {
                                    m_File.delete();
                                }
                                fooutputStream = new FileOutputStream(m_File);
                                PrintWriter = new PrintWriter(fooutputStream);
                                // The M1 line tells the pricer to UPDATE from the I1 file in its
                                // data folder and to write R1 to its result folder.
                                PrintWriter.write("UPDATE," + Utils.FullSizeString(String.valueOf(SIGN), "0", 4) + ",," + DataFilePath + iFileName + "," + ResultFilePath + rFileName + ",");
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                //Send M1 & I1 Files
                                Samba2FileSystem samba = new Samba2FileSystem(host, domain, username, pass, shareName);
                                samba.open();

                                //Sending I1 File
                                String content = Utils.getFileContent(new File(I_Path), "");
                                // I1 goes to the share before M1, since the M1 line names the I1
                                // file.
                                fooutputStream = samba.createFile(iFileName);
                                PrintWriter = new PrintWriter(fooutputStream);
                                PrintWriter.write(content);
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                // Each file is checked on the share after writing. Failures are
                                // collected with <br/> because the message is shown as HTML.
                                if (!samba.exists(iFileName)) {
                                    errors.append("Failed To Create File[").append(iFileName).append("].<br/>");
                                }

                                //Sending M1 File
                                content = Utils.getFileContent(new File(M_Path), "");
                                fooutputStream = samba.createFile(mFileName);
                                PrintWriter = new PrintWriter(fooutputStream);
                                PrintWriter.write(content);
                                PrintWriter.flush();
                                PrintWriter.close();
                                fooutputStream.close();

                                if (!samba.exists(mFileName)) {
                                    errors.append("Failed To Create File[").append(mFileName).append("].<br/>");
                                }

                                samba.close();

                                // Result key 0 is "0" on success and "E-0006" on any failure. Key
                                // 1 carries the message shown to the user.
                                if (errors.toString().isEmpty()) {
                                    result.put(0, "0");
                                    result.put(1, "PFI Files Extracted To " + host + "/" + shareName);
                                } else {
                                    result.put(0, "E-0006");
                                    result.put(1, errors.toString());
                                }

                            } catch (Exception e) {
                                e.fillInStackTrace();
                                result.put(0, "E-0006");
                                result.put(1, e.getMessage());
                            }
                            return result;
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(SparseArray<String> result) {
                                dlg.StatusView(false, "");
                                try {
                                    String RESULT_CODE = Utils.Number_Map_String(result, 0);
                                    String RESULT_MSG = Utils.Number_Map_String(result, 1);

                                    if (RESULT_CODE.equalsIgnoreCase("0")) {
                                        // The price list closes only on success, so the user can
                                        // retry another price after an error.
                                        browserDialog.dismiss();
                                        dlg.SuccessDialog(RESULT_MSG);
                                    } else {
                                        dlg.ErrorDialog(RESULT_MSG);
                                    }
                                } catch (Exception e) {
                                    dlg.ErrorDialog(e.getMessage());
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                dlg.ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

                    }
                } catch (Exception e) {
                    e.fillInStackTrace();

                }
            });

            title.setText(Utils.fromHtml("Prices:"));
            dlg.StatusView(false, "");
            browserDialog.show();
        }else{
            //Check PFI files path for values
            if (dialog_ == null) {
                // The setup dialog is created once and reused. Its content view and listeners are
                // set again on every call.
                dialog_ = new GenesisDialog(curActivity, Gravity.CENTER);
            }
            dialog_.setContentView(R.layout.dialog_samba_setup);

            final TextView title = (TextView) dialog_.findViewById(R.id.title);
            final TextInputEditText txtHost = dialog_.findViewById(R.id.txtHost);
            final TextInputEditText txtShare = dialog_.findViewById(R.id.txtShareName);
            final TextInputEditText txtUname = dialog_.findViewById(R.id.txtUsername);
            final TextInputEditText txtPassword = dialog_.findViewById(R.id.txtPassword);
            final TextInputEditText txtDomain = dialog_.findViewById(R.id.txtDomain);
            final TextView message = (TextView) dialog_.findViewById(R.id.message);
            ImageButton btnClose = (ImageButton) dialog_.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(v -> dialog_.dismiss());
            message.setText(Utils.fromHtml("Setup PFI Network Folder:"));

            final Button button = (Button) dialog_.findViewById(R.id.button);
            // Fields start with the currently saved values, so empty ones show what is missing.
            txtHost.setText(host);
            txtShare.setText(shareName);
            txtUname.setText(username);
            txtPassword.setText(pass);
            txtDomain.setText(domain);

            button.setOnClickListener(v -> {
                try {
                    // The field texts are read on the main thread before the background work
                    // starts. Here userName holds the host field and password the username field,
                    // and they are saved under those keys below.
                    String userName = Objects.requireNonNull(txtHost.getText()).toString();
                    String password = Objects.requireNonNull(txtUname.getText()).toString();
                    String passParam = Objects.requireNonNull(txtPassword.getText()).toString();
                    String domainParam = Objects.requireNonNull(txtDomain.getText()).toString();
                    String shardParam = Objects.requireNonNull(txtShare.getText()).toString();
                    dlg.StatusView(true, "Testing Connections..");
                    Observable.fromCallable(() -> {
                        SparseArray<String> result = new SparseArray<>();
                        try {
                            // The argument order matches the extract call: host, domain, username,
                            // password, share.
                            Samba2FileSystem samba = new Samba2FileSystem(userName, domainParam, password, passParam, shardParam);
                            // Opening and closing the share is the connection test. Settings are
                            // saved only if it succeeds.
                            samba.open();
                            samba.close();

                            //Update App Parameters Here
                            myDB.updateAppParam("SYS", "SYS", 60, userName);
                            myDB.updateAppParam("SYS", "SYS", 61, password);
                            myDB.updateAppParam("SYS", "SYS", 62, passParam);
                            myDB.updateAppParam("SYS", "SYS", 63, domainParam);
                            myDB.updateAppParam("SYS", "SYS", 64, shardParam);
                            // The app is initialised again after saving.
                            GENESIS.ini(curActivity, GENESIS.CURRENT_APPID, GENESIS.CURRENT_MODULE);
                            result.put(0, "0");
                            result.put(1, "Ready For " + host + "/" + shareName);

                        } catch (Exception e) {
                            e.fillInStackTrace();
                            result.put(0, "E-0006");
                            result.put(1, e.getMessage());
                        }
                        return result;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SparseArray<String> result) {
                            dlg.StatusView(false, "");
                            try {
                                String RESULT_CODE = Utils.Number_Map_String(result, 0);
                                String RESULT_MSG = Utils.Number_Map_String(result, 1);

                                if (RESULT_CODE.equalsIgnoreCase("0")) {
                                    dialog_.dismiss();
                                    // The method runs again and re-reads settings 60 to 64. With
                                    // host and share now set, it opens the price list; otherwise
                                    // the setup dialog returns.
                                    actExtractPFIFile();
                                } else {
                                    dlg.ErrorDialog(RESULT_MSG);
                                }
                            } catch (Exception e) {
                                dlg.ErrorDialog(e.getMessage());
                            }

                        }

                        @Override
                        public void onError(Throwable e) {
                            dlg.ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

                } catch (Exception e) {
                    // A null field text from requireNonNull ends up here, so the error is shown
                    // and the setup dialog is closed.
                    dlg.ErrorDialog(e.getMessage());
                    dialog_.dismiss();
                }
            });

            title.setText(Utils.fromHtml("PFI Folder:"));
            dlg.StatusView(false, "");
            dialog_.show();
        }
    }
}
