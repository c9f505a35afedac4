/*
 * Shows the current store branch record in ten text fields, lets the user edit each field through
 * a full-screen keyboard, and writes the edits back to the local database. onCreate runs the setup
 * in order. DB_INI picks up a "BRANCH" extra into curBranch. SetupSecondaryDisplay optionally
 * mirrors a welcome screen onto a second display. loadMain_Controls binds and wires the fields,
 * then calls SetupPage. SetupPage loads the branch on an io thread when none was passed, then
 * RefreshMethod fills the fields or closes the screen when no branch exists. curBranch is the
 * shared record: RefreshMethod reads it, SaveRecord overwrites it from the fields before updating
 * the database.
 */
package za.co.melsania.genesissystems.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Display;
import android.widget.Button;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.control.Utils;
import za.co.melsania.genesissystems.control.db.hubDB;
import za.co.melsania.genesissystems.control.interfaces.ActionListenerCallback;
import za.co.melsania.genesissystems.model.SysBranch;
import za.co.melsania.genesissystems.views.ui.secondarydisplay.SubDisplayActivity;
import za.co.melsania.genesissystems.widgets.DialogUtils;
import za.co.melsania.genesissystems.widgets.MyAppActivity;

public class MyStoreActivity extends MyAppActivity
{
    /**
     * Assigned to this in onCreate just after Binding(); the callbacks and listeners below reach
     * the activity through it.
     */
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    /**
     * Created in onCreate; used from the io thread in SetupPage and from the main thread in
     * SaveRecord.
     */
    hubDB myDB;
    private TextInputEditText txtName;
    private TextInputEditText txtShortname;
    private TextInputEditText txtAddress1;
    private TextInputEditText txtAddress2;
    private TextInputEditText txtAddress3;
    private TextInputEditText txtAddress4;
    private TextInputEditText txtEmail;
    private TextInputEditText txtPhone;
    private TextInputEditText txtRegNo;
    private TextInputEditText txtVATNo;
    /**
     * The record being edited. It comes either from the intent's "BRANCH" extra or from the
     * database in SetupPage. SaveRecord writes the field text into this same object before saving
     * it.
     */
    SysBranch curBranch;
    TextView txtHeader;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;
    /**
     * The true default is replaced in onCreate by system setting 904 before SetupSecondaryDisplay
     * reads it.
     */
    private boolean activate_secondary_screen = true;
    /**
     * The presentation currently shown on a second display, or null when none is shown.
     */
    private SubDisplayActivity presentation;

    /**
     * Handles results of activities started through launchActivity. Only RESULT_OK results are
     * acted on, and each is dispatched on its "Status" extra.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    try
                    {
                        // The session is rebuilt on every result instead of reusing the one made
                        // in onCreate.
                        session = new LOCAL_SESSION(curActivity);
                        Intent data = result.getData();
                        if(result.getResultCode() == RESULT_OK)
                        {
                            // With no extras, status stays "" and matches no case below, so the
                            // result is ignored.
                            Bundle extras = (data != null) ? data.getExtras() : null;
                            String status = "";
                            String message = "";
                            if(extras != null)
                            {
                                status = extras.containsKey("Status") ? extras.getString("Status") : "";
                                if(extras.containsKey("Message"))
                                {
                                    message = extras.getString("Message");
                                }
                                // If a result carries both keys, "MSG" wins because it is read
                                // after "Message".
                                if(extras.containsKey("MSG"))
                                {
                                    message = extras.getString("MSG");
                                }
                                if(extras.containsKey("IMAGE"))
                                {
                                    extras.getByteArray("IMAGE");
                                }
                                if(extras.containsKey("FILE_IMAGE"))
                                {
                                    extras.get("FILE_IMAGE");
                                }
                            }

                            // The status is lowercased, so "X" and "XX" match too. A "Status" key
                            // present with a null value makes requireNonNull throw, which lands in
                            // the catch below as an error dialog.
                            switch (Objects.requireNonNull(status).toLowerCase())
                            {
                                case "0":
                                    if(!Objects.requireNonNull(message).isEmpty())
                                    {
                                        dlg.SuccessDialog(message);
                                    }
                                    // Repaints the fields from curBranch as held in memory; the
                                    // database is not reread here.
                                    RefreshMethod();
                                    break;
                                case "1":
                                    if(!Objects.requireNonNull(message).isEmpty())
                                    {
                                        dlg.ErrorDialog(message);
                                    }
                                    break;
                                case "x":
                                    curActivity.finish();
                                    break;
                                case "xx":
                                    // Rereads the intent extras and, if needed, reinitialises
                                    // GENESIS; the fields are not repainted.
                                    DB_INI();
                                    break;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        dlg.ErrorDialog(ex.getMessage());
                    }
                }
            });

    /**
     * Single exit path, shared by the Back button, both back-press routes and RefreshMethod when
     * there is no branch.
     */
    void Out()
    {
        curActivity.finish();
    }

    /**
     * Runs only when the secondary screen is enabled. With more than one display, it shows a
     * presentation on the second display. An existing presentation is rebuilt only if it sits on a
     * different display. With a single display, any existing presentation is dismissed.
     */
    void SetupSecondaryDisplay()
    {
        if(activate_secondary_screen)
        {
            this.displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if(this.displayManager != null)
            {
                Display[] displays = displayManager.getDisplays();
                // For example, a built-in panel plus an external screen gives length 2, and index
                // 1 (the external screen) receives the presentation.
                if (displays.length > 1)
                {
                    // Create the DisplayListener
                    displayListener = new DisplayManager.DisplayListener() {
                        // Every display event, whichever display it concerns, leads to the same
                        // full refresh in updateDisplays.
                        @Override
                        public void onDisplayAdded(int displayId)
                        {
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayRemoved(int displayId)
                        {
                            updateDisplays();
                        }

                        @Override
                        public void onDisplayChanged(int displayId)
                        {
                            updateDisplays();
                        }
                    };
                    // Register the DisplayListener
                    this.displayManager.registerDisplayListener(displayListener, null);

                    Display display2 = displays[1];
                    if (presentation == null)
                    {
                        presentation = new SubDisplayActivity(this, display2);
                        presentation.show();
                    }
                    else
                    {
                        // Comparing display ids avoids tearing down and rebuilding a presentation
                        // that is already on the right display.
                        if((presentation.getDisplay().getDisplayId()) != (display2.getDisplayId()))
                        {
                            presentation.dismiss();
                            presentation = new SubDisplayActivity(this, display2);
                            presentation.show();
                        }
                    }
                }
                else
                {
                    if(presentation != null)
                    {
                        presentation.dismiss();
                        presentation = null;
                    }
                }
            }
        }
    }

    /**
     * Each step has its own try so that a failed dismiss does not stop the listener from being
     * unregistered. Failures here are swallowed.
     */
    void CloseSecondaryDisplay()
    {
        try
        {
            if(presentation != null)
            {
                presentation.dismiss();
            }
        }
        catch (Exception ex)
        {
            ex.fillInStackTrace();
        }

        try
        {
            if(displayManager != null)
            {
                displayManager.unregisterDisplayListener(displayListener);
            }
        }
        catch (Exception ex)
        {
            ex.fillInStackTrace();
        }
    }

    /**
     * Called from the display listener. It updates the title and image of the existing
     * presentation and the LCD lines; it never creates or moves a presentation.
     */
    private void updateDisplays()
    {
        try
        {
            // The text depends on whether a profile is loaded: with one, the shop name and code
            // are shown; without one, only "Welcome".
            if(GENESIS.CurrentProfile != null)
            {
                if(activate_secondary_screen)
                {
                    try
                    {
                        if(presentation != null)
                        {
                            // For a profile named "Central" with code "A12", the text becomes
                            // "Welcome To Central<br/>Shop Code: <b>A12</b>", rendered as HTML by
                            // Utils.fromHtml.
                            String txtText = "Welcome To " + GENESIS.CurrentProfile.Name;
                            txtText = txtText + "<br/>Shop Code: <b>" + GENESIS.CurrentProfile.S2SCODE + "</b>";
                            presentation.updateTitle(Utils.fromHtml(txtText));
                            // The image is pushed only when system setting 905 reads "Y", in any
                            // letter case.
                            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.fillInStackTrace();
                    }
                }

                // The LCD lines are set even when the secondary screen is disabled, since this is
                // outside the activate_secondary_screen check.
                String[] lcdPrompts = {"Welcome", "Shop: " + GENESIS.CurrentProfile.S2SCODE};
                curActivity.lcd.SetLCDTextLines(lcdPrompts);
            }
            else
            {
                if(activate_secondary_screen)
                {
                    try
                    {
                        if(presentation != null)
                        {
                            // Without a profile, the presentation gets a plain "Welcome" title;
                            // the image rule is the same as above.
                            presentation.updateTitle(Utils.fromHtml("Welcome"));
                            if(Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 905).equalsIgnoreCase("Y"))
                            {
                                presentation.updateImageUrl(GENESIS.Full_IMAGE_URL_360);
                            }
                            presentation.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.fillInStackTrace();
                    }
                }

                String[] lcdPrompts = {"Welcome"};
                curActivity.lcd.SetLCDTextLines(lcdPrompts);
            }

        }
        catch (Exception ex)
        {
            ex.fillInStackTrace();
        }
    }

    /**
     * Binds the shared header: a bold "My Store" title and a Back button that goes through Out.
     */
    void loadHeader_Controls()
    {
        Button butBack  = findViewById(R.id.btnBack);
        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Utils.fromHtml("<b>My Store</b>"));

        butBack.setOnClickListener(v ->
        {
            Out();
        });
    }

    /**
     * Must run after session is created, because the restart branch reads session.APP_ID and
     * session.APP_MODULE; onCreate keeps that order.
     */
    void DB_INI()
    {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            // curBranch is replaced only when the extra is present. Otherwise it keeps its value,
            // which may be null and later filled by SetupPage.
            if(bundle.containsKey("BRANCH"))
            {
                curBranch = (SysBranch)bundle.get("BRANCH");
            }
        }

        // GENESIS.ini is followed by LoadLocalParameters, keeping that order whenever GENESIS
        // reports it needs a restart.
        if (GENESIS.NeedsRestart())
        {
            GENESIS.ini(curActivity, session.APP_ID, session.APP_MODULE);
            GENESIS.LoadLocalParameters(curActivity);
        }
    }

    /**
     * Binds the ten fields and gives each one a click handler that opens the full keyboard.
     * SetupPage is called last so every field is bound before RefreshMethod writes into them.
     */
    void loadMain_Controls()
    {
        txtName = findViewById(R.id.txtName);
        txtShortname = findViewById(R.id.txtShortname);
        txtAddress1 = findViewById(R.id.txtAddress1);
        txtAddress2 = findViewById(R.id.txtAddress2);
        txtAddress3 = findViewById(R.id.txtAddress3);
        txtAddress4 = findViewById(R.id.txtAddress4);
        txtEmail = findViewById(R.id.txtEmail);
        txtPhone = findViewById(R.id.txtPhone);
        txtRegNo = findViewById(R.id.txtRegNo);
        txtVATNo = findViewById(R.id.txtVATNo);

        Button btnDone = findViewById(R.id.btnDone);

        // Done saves directly; the field values are checked inside SaveRecord.
        btnDone.setOnClickListener(V -> SaveRecord());

        txtName.setOnClickListener(v ->
        {
            try
            {
                // The keyboard reports through a SparseArray. Key 0 is an error code, where "0"
                // means accepted; key 1 is a status message; key 2 is the new text. Any other code
                // shows the status as an error and leaves the field unchanged.
                Utils.OpenFullKeyboard(curActivity, txtName, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtName.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtShortname.setOnClickListener(v ->
        {
            try
            {
                // Same keyboard handling as the name field, applied to the short name.
                Utils.OpenFullKeyboard(curActivity, txtShortname, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtShortname.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtAddress1.setOnClickListener(v ->
        {
            try
            {
                Utils.OpenFullKeyboard(curActivity, txtAddress1, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtAddress1.setText(newValue);
                            // Opens the next address keyboard at once, so the user is walked
                            // through the remaining lines.
                            txtAddress2.performClick();
                        }
                        else
                        {
                            // A rejected entry ends the chain here; the later address lines are
                            // not opened.
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtAddress2.setOnClickListener(v ->
        {
            try
            {
                // Second link in the chain: it is reached either by tapping the field or by
                // accepting Address1.
                Utils.OpenFullKeyboard(curActivity, txtAddress2, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtAddress2.setText(newValue);
                            txtAddress3.performClick();
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtAddress3.setOnClickListener(v ->
        {
            try
            {
                // Third link; accepting it moves on to Address4.
                Utils.OpenFullKeyboard(curActivity, txtAddress3, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtAddress3.setText(newValue);
                            txtAddress4.performClick();
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtAddress4.setOnClickListener(v ->
        {
            try
            {
                // The last address line; accepting it ends the chain, so nothing further is
                // opened.
                Utils.OpenFullKeyboard(curActivity, txtAddress4, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtAddress4.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtEmail.setOnClickListener(v ->
        {
            try
            {
                // Email, phone, registration and VAT fields open their own keyboards but are not
                // chained to each other.
                Utils.OpenFullKeyboard(curActivity, txtEmail, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtEmail.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtPhone.setOnClickListener(v ->
        {
            try
            {
                Utils.OpenFullKeyboard(curActivity, txtPhone, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtPhone.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtRegNo.setOnClickListener(v ->
        {
            try
            {
                Utils.OpenFullKeyboard(curActivity, txtRegNo, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtRegNo.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        txtVATNo.setOnClickListener(v ->
        {
            try
            {
                Utils.OpenFullKeyboard(curActivity, txtVATNo, true, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> res)
                    {
                        String errorCode = Utils.Number_Map_String(res, 0);
                        String status = Utils.Number_Map_String(res, 1);
                        String newValue = Utils.Number_Map_String(res, 2);
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            txtVATNo.setText(newValue);
                        }
                        else
                        {
                            curActivity.dlg.ErrorDialog(status);
                        }
                    }

                    @Override
                    public void onActionError(Throwable throwable)
                    {
                        curActivity.dlg.ErrorDialog(throwable.getMessage());
                    }
                });
            }
            catch (Exception ex)
            {
                curActivity.dlg.ErrorDialog(ex.getMessage());
            }
        });

        SetupPage();
    }

    /**
     * Copies curBranch into the ten fields. When there is no branch to edit, the screen is closed
     * instead, since SaveRecord depends on curBranch.
     */
    void RefreshMethod()
    {
        if(curBranch != null)
        {
            txtName.setText(curBranch.BRName);
            txtShortname.setText(curBranch.ShortName);
            txtAddress1.setText(curBranch.BRBusAddress1);
            txtAddress2.setText(curBranch.BRBusAddress2);
            txtAddress3.setText(curBranch.BRBusAddress3);
            txtAddress4.setText(curBranch.BRBusAddress4);
            txtEmail.setText(curBranch.BREmail);
            txtPhone.setText(curBranch.BRTel);
            txtRegNo.setText(curBranch.BRRegNo);
            txtVATNo.setText(curBranch.BRVATNo);
        }
        else
        {
            Out();
        }
    }

    /**
     * Setup order matters here: Binding, then curActivity, then session, then database, then
     * DB_INI, then displays, then controls. DB_INI uses session, and SetupPage (run from
     * loadMain_Controls) uses myDB.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_store);
        try
        {
            // Called before curActivity is assigned, so nothing it triggers should depend on
            // curActivity.
            Binding();
            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            myDB = new hubDB(this);
            DB_INI();

            // System setting 904 set to "Y" (any letter case) turns the secondary-display
            // mirroring on.
            activate_secondary_screen = (Utils.Number_Map_String(GENESIS.SYSTEM_SETTINGS, 904).equalsIgnoreCase("Y"));
            SetupSecondaryDisplay();

            loadHeader_Controls();
            loadMain_Controls();
        }
        catch (Exception ex)
        {
            // A setup failure shows an error but leaves the activity open, and RegisterRabbitMQ
            // below still runs.
            ex.fillInStackTrace();
            dlg.ErrorDialog(ex.getMessage());
        }

        RegisterRabbitMQ();

        try
        {
            // On Back Pressed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // On API 33 and later, back gestures arrive through this dispatcher; older
                // versions use the onBackPressed override below.
                getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        () ->
                        {
                            Out();
                        }
                );
            }
        }
        catch (Exception ex)
        {
            ex.fillInStackTrace();
        }
    }

    /**
     * Back leaves through Out, just like the header button.
     */
    @Override
    public void onBackPressed()
    {
        Out();
    }

    @Override
    protected void onDestroy()
    {
        // The presentation and display listener are released before the activity is torn down.
        CloseSecondaryDisplay();
        super.onDestroy();
    }

    /**
     * Only request codes 1 and 100 are handled. Each denied permission is listed with a running
     * number, and any denial sends the user to the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == 1) || (requestCode == 100))
        {
            try
            {
                boolean hasAgreed = true;
                int iPermissions = 0;
                StringBuilder szN_PERMISSION = new StringBuilder();
                for (int i = 0; i < grantResults.length; i++)
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        iPermissions++;
                        // For example, if the second and fourth permissions are denied, the list
                        // reads "1 - <b>second</b><br>2 - <b>fourth</b><br>"; the numbering counts
                        // denials, not array positions.
                        szN_PERMISSION.append(iPermissions).append(" - <b>").append(permissions[i]).append("</b><br>");
                        hasAgreed = false;
                    }
                }

                if (!hasAgreed)
                {
                    String sMsg = "<h2><font color='#ff0000'>Permission Required!</font></h2><br/>" + szN_PERMISSION;
                    // Closing the dialog opens this package's system details page so the
                    // permission can be granted there, then finishes this activity.
                    dlg.ErrorDialog(false, sMsg, new DialogUtils.DialogListenerCallback() {
                        @Override
                        public void onClose()
                        {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            curActivity.finish();
                        }

                        @Override
                        public void onError(Throwable throwable)
                        {

                        }
                    });

                }
            }
            catch (Exception ex)
            {
                dlg.ErrorDialog(ex.getMessage());
            }
        }
    }

    /**
     * Shows a wait view, then runs the lookup on an io thread and delivers the result on the main
     * thread. The database is read only when no branch was passed in and a profile exists.
     */
    protected void SetupPage()
    {
        dlg.StatusView(true, "Please Wait...");
        Observable.fromCallable(() ->
        {
            SparseArray<String> ret = new SparseArray<>();
            try
            {
                if((curBranch == null) && (GENESIS.CurrentProfile != null))
                {
                    curBranch = myDB.getSysBranch(GENESIS.CurrentProfile.CO, GENESIS.CurrentProfile.BRANCH);
                }

                // Code "0" is returned even when nothing could be loaded. In that case
                // RefreshMethod sees a null curBranch and closes the screen.
                ret.put(0, "0");
                ret.put(1, "Ready!!");
            }
            catch (Exception ex)
            {
                ex.fillInStackTrace();
                // A failed lookup returns code "E-0006" with the exception message, which onNext
                // shows as an error.
                ret.put(0, "E-0006");
                ret.put(1, ex.getMessage());
            }

            return ret;
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(SparseArray<String> res)
            {
                // The wait view is hidden first, so it goes away on success and on failure alike.
                dlg.StatusView(false, "");
                try
                {
                    String errorCode = Utils.Number_Map_String(res, 0);
                    String errorMsg = Utils.Number_Map_String(res, 1);

                    // An empty code is treated like a failure code: the message is shown and the
                    // fields are not filled.
                    if(!errorCode.isEmpty())
                    {
                        if(errorCode.equalsIgnoreCase("0"))
                        {
                            RefreshMethod();
                        }
                        else
                        {
                            dlg.ErrorDialog(errorMsg);
                        }
                    }
                    else
                    {
                        dlg.ErrorDialog(errorMsg);
                    }
                }
                catch (Exception ex)
                {
                    dlg.ErrorDialog(ex.getMessage());
                }
            }
            @Override
            public void onError(Throwable throwable)
            {
                // Reached only by throwables that the callable's own catch of Exception does not
                // take.
                dlg.ErrorDialog(throwable.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Runs on the main thread. It copies all ten fields into curBranch, requires a name and then a
     * short name, and saves through hubDB. On success it records a BRANCH UPDATE trigger and
     * schedules server work.
     */
    protected void SaveRecord()
    {
        // Only these two fields can be flagged below, so only their old errors are cleared.
        txtName.setError(null);
        txtShortname.setError(null);

        // curBranch is changed before validation, so a rejected save still leaves the edits in the
        // in-memory record.
        curBranch.BRName = Objects.requireNonNull(txtName.getText()).toString();
        curBranch.ShortName = Objects.requireNonNull(txtShortname.getText()).toString();
        curBranch.BRBusAddress1 = Objects.requireNonNull(txtAddress1.getText()).toString();
        curBranch.BRBusAddress2 = Objects.requireNonNull(txtAddress2.getText()).toString();
        curBranch.BRBusAddress3 = Objects.requireNonNull(txtAddress3.getText()).toString();
        curBranch.BRBusAddress4 = Objects.requireNonNull(txtAddress4.getText()).toString();
        curBranch.BREmail = Objects.requireNonNull(txtEmail.getText()).toString();
        curBranch.BRTel = Objects.requireNonNull(txtPhone.getText()).toString();
        curBranch.BRRegNo = Objects.requireNonNull(txtRegNo.getText()).toString();
        curBranch.BRVATNo = Objects.requireNonNull(txtVATNo.getText()).toString();
        // Only the first missing field is flagged. For example, with both fields blank, only the
        // name gets an error.
        if(curBranch.BRName.isEmpty())
        {
            txtName.setError("Missing Name!");
        }
        else if(curBranch.ShortName.isEmpty())
        {
            txtShortname.setError("Missing Short Name!");
        }
        else
        {
            if(myDB.updateSysBranch(curBranch))
            {
                //Register Trigger
                myDB.createAppTrigger(curBranch.CO, curBranch.Branch, "BRANCH", "UPDATE", "",  "", "",  "", "",  "",  "");

                // The trigger is created before this success message, and only after a successful
                // update.
                curActivity.dlg.SuccessDialog("Store Updated");
                // The work name is built from the app id: an id of 7 gives
                // "ONCE_GENESIS-SYSTEMS-7".
                Utils.RegisterOnceServerWork(curActivity, "ONCE_GENESIS-SYSTEMS-" + GENESIS.CURRENT_APPID);
            }
            else
            {
                // On failure no trigger or server work is registered, but curBranch keeps the
                // edited values.
                curActivity.dlg.ErrorDialog("Whoops, Failed To Update Store");
            }
        }
    }
}
