/*
 * Rebuilds the app's session state from one private SharedPreferences file when an instance is
 * constructed, copying every public field from the key of the same name and falling back to a
 * per-key default when that key is absent. Callers read and assign the public fields directly, and
 * nothing here writes them back, so a change to a field lasts only for that instance unless other
 * code stores it under the matching key. A few identifiers are upper-cased on load, and any
 * exception during loading is shown as a Toast rather than thrown.
 */
package za.co.melsania.genesissystems.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import za.co.melsania.genesissystems.R;

/**
 * Each instance is an independent snapshot, so two instances built at different times can differ
 * if the stored preferences changed in between.
 */
public class LOCAL_SESSION {

    /**
     * Initialized to "N", but the constructor replaces it with an empty string when the stored key
     * is missing, so "N" remains only if loading fails before that read.
     */
    public String API_LICENSE_SKIP="N";

    public String APP_ID="";
    public String APP_MODULE="";
    public String SIGN_TIME="";

    public String GENCHAT_CELL="";
    public String GENCHAT_NAME="";
    public String GENCHAT_TICKET="";
    public String GENCHAT_KEYWORD="";
    public long GENCHAT_LASTID=0;
    public long GENCHAT_LAST_TIME=0;
    /**
     * Has no initializer, so it is false until the constructor reads it, and stays false if
     * loading fails before that read.
     */
    public boolean GENCHAT_READY;


    public String ACCOUNT="";
    public String NAME="";
    public String VATINDICATOR="";
    public String TYPE="";

    public String CO="";
    public String BRANCH="";


    public String USERCODE="";
    public String USERID="";

    public String SUPERCARDNO="";
    public String SUPERVISOR="";
    public String USERNAME="";
    public String USERGROUP="";
    public String USERSUPER="";

    public String TILLNO="";
    public String TILLMAC="";
    public String TILLPORTNO="";

    public String TILLATTACHSCALE="";

    public String DEFACCOUNT="";
    public String PRICECODE="";
    public String ACCOUNT_PRICECODE="";

    public String DEFSALESREP="";
    public String SALESREP="";

    public String DEBGROUPCODE="";

    public String ACCOUNTTYPE="";

    public String PROCESS_TYPE="";
    public String DEFWH="";

    public boolean ICON_CREATED=false;

    public String CURRENT_PICKER="";
    public String CURRENT_TXTP="";
    public String CURRENT_MOD="";
    public String CURRENT_DOCNO="";
    public String CURRENT_VIPNO="";
    public String LOCAL_TXTP="";
    public String LOCAL_MOD="";
    public String LOCAL_DOCNO="";
    public String VIEW_TXTP="";
    public String VIEW_MOD="";
    public String VIEW_DOCNO="";
    public String CURRENT_ACTION="";
    public boolean CURRENT_LAST_STOCK=false;
    /**
     * Starts true both here and when the stored key is absent, unlike ICON_CREATED and
     * CURRENT_LAST_STOCK, which fall back to false.
     */
    public boolean VALIDATE_LINES=true;

    public String CURRENT_ADDRESS1="";
    public String CURRENT_ADDRESS2="";
    public String CURRENT_ADDRESS3="";
    public String CURRENT_ADDRESS4="";

    public String CURRENT_TEL="";
    public String CURRENT_EMAIL="";

    public String CURRENT_COUNTERNAME="";
    public String CURRENT_BATCHNO="";
    public String CURRENT_LOCALNO="";
    public String CURRENT_CROSSORDER="";
    public String CURRENT_EXTRACT_SELECTION="";

    public int CURRENT_COUNTER_ID=0;

    public String LAST_OPEN_KEY_DISPLAY="";
    public String LAST_CLOSE_KEY_DISPLAY="";

    public String LAST_OPEN_KEY="";
    public String LAST_CLOSE_KEY="";

    public String LAST_CLIENT_ID="";
    public String LAST_CLIENT_CO="";
    public String LAST_CLIENT_BRANCH="";

    public String ORDER_NO="";
    public String ACCOUNT_NO="";
    public String GRV_NO="";
    public String GRV_TXTP="";
    public String ORD_NO="";
    public String ORD_TXTP="";

    public String DOC_NO="";
    public String DOC_TXTP="";
    public String DOC_REF="";
    public String DOC_FREE="";
    public String DOC_TYPE="";
    public String DOC_WH="";
    /**
     * Totals are read with getFloat, so they carry only 32-bit float precision.
     */
    public float DOC_TOTAL_EXCL=0;
    public float DOC_TOTAL_INCL=0;
    public float DOC_TAX=0;
    public String DOC_DATE="";

    public String DRIVER="";
    public String TRUCK="";

    public LOCAL_SESSION(Context ctx)
    {
        try {
            // The file name comes from the app_name string resource, so every instance shares one
            // preferences file with any code that writes under the same name.
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
            CURRENT_MOD = prefs.getString("CURRENT_MOD", "");
            CURRENT_VIPNO = prefs.getString("CURRENT_VIPNO", "");

            VIEW_MOD = prefs.getString("VIEW_MOD", "");
            LOCAL_MOD = prefs.getString("LOCAL_MOD", "");

            API_LICENSE_SKIP = prefs.getString("API_LICENSE_SKIP", "");

            LAST_OPEN_KEY_DISPLAY = prefs.getString("LAST_OPEN_KEY_DISPLAY", "");
            LAST_CLOSE_KEY_DISPLAY = prefs.getString("LAST_CLOSE_KEY_DISPLAY", "");

            LAST_OPEN_KEY = prefs.getString("LAST_OPEN_KEY", "");
            LAST_CLOSE_KEY = prefs.getString("LAST_CLOSE_KEY", "");

            // The three client identifiers are upper-cased on load, so a stored "abc" becomes
            // "ABC"; comparisons against them need upper-case values, and absent keys stay "".
            LAST_CLIENT_ID = prefs.getString("LAST_CLIENT_ID", "").toUpperCase();
            LAST_CLIENT_CO = prefs.getString("LAST_CLIENT_CO", "").toUpperCase();
            LAST_CLIENT_BRANCH = prefs.getString("LAST_CLIENT_BRANCH", "").toUpperCase();
            PROCESS_TYPE = prefs.getString("PROCESS_TYPE", "");

            APP_ID = prefs.getString("APP_ID", "");
            APP_MODULE = prefs.getString("APP_MODULE", "");

            SUPERVISOR = prefs.getString("SUPERVISOR", "");
            SUPERCARDNO = prefs.getString("SUPERCARDNO", "");

            //Genchat
            GENCHAT_CELL = prefs.getString("GENCHAT_CELL", "");
            GENCHAT_NAME = prefs.getString("GENCHAT_NAME", "");
            GENCHAT_TICKET = prefs.getString("GENCHAT_TICKET", "");
            GENCHAT_KEYWORD = prefs.getString("GENCHAT_KEYWORD", "");
            // Each typed getter must match how its key was stored: a key saved as a String but
            // read with getLong throws ClassCastException, which the catch below turns into a
            // Toast, and the remaining keys are then not loaded.
            GENCHAT_LASTID = prefs.getLong("GENCHAT_LASTID", 0);
            GENCHAT_LAST_TIME = prefs.getLong("GENCHAT_LAST_TIME", 0);
            GENCHAT_READY = prefs.getBoolean("GENCHAT_READY", false);

            // The document type codes ORD_TXTP, GRV_TXTP and DOC_TXTP are upper-cased, while
            // ORD_NO, GRV_NO and DOC_NO are kept exactly as stored.
            ORD_TXTP = prefs.getString("ORD_TXTP", "").toUpperCase();
            ORD_NO = prefs.getString("ORD_NO", "");
            GRV_TXTP = prefs.getString("GRV_TXTP", "").toUpperCase();

            DOC_TXTP = prefs.getString("DOC_TXTP", "").toUpperCase();

            CURRENT_ADDRESS1 = prefs.getString("CURRENT_ADDRESS1", "");

            CURRENT_CROSSORDER = prefs.getString("CURRENT_CROSSORDER", "");
            ORDER_NO = prefs.getString("ORDER_NO", "");
            // Unlike ORDER_NO and the other document numbers around it, the account number is
            // upper-cased on load.
            ACCOUNT_NO = prefs.getString("ACCOUNT_NO", "").toUpperCase();
            GRV_NO = prefs.getString("GRV_NO", "");
            DOC_NO = prefs.getString("DOC_NO", "");
            DOC_REF = prefs.getString("DOC_REF", "");
            DOC_FREE = prefs.getString("DOC_FREE", "");
            DOC_TYPE = prefs.getString("DOC_TYPE", "");
            DOC_WH = prefs.getString("DOC_WH", "");

            DOC_TOTAL_EXCL = prefs.getFloat("DOC_TOTAL_EXCL", 0);
            DOC_TOTAL_INCL = prefs.getFloat("DOC_TOTAL_INCL", 0);
            DOC_TAX = prefs.getFloat("DOC_TAX", 0);
            DOC_DATE = prefs.getString("DOC_DATE", "");

            DRIVER = prefs.getString("DRIVER", "");
            TRUCK = prefs.getString("TRUCK", "");
            SIGN_TIME = prefs.getString("SIGN_TIME", "");

            VALIDATE_LINES = prefs.getBoolean("VALIDATE_LINES", true);
            ICON_CREATED = prefs.getBoolean("ICON_CREATED", false);

            CURRENT_COUNTERNAME = prefs.getString("CURRENT_COUNTERNAME", "");
            CURRENT_LOCALNO = prefs.getString("CURRENT_LOCALNO", "");
            CURRENT_BATCHNO = prefs.getString("CURRENT_BATCHNO", "");
            // The fallback is "A" rather than the field's empty initializer, so with no stored key
            // this reads "A"; an empty string appears only if one was stored or loading failed
            // earlier.
            CURRENT_EXTRACT_SELECTION = prefs.getString("CURRENT_EXTRACT_SELECTION", "A");
            // Read with getInt, so the stored value must be an int; it stays 0 when nothing is
            // stored.
            CURRENT_COUNTER_ID = prefs.getInt("CURRENT_COUNTER_ID", 0);

            CURRENT_ACTION = prefs.getString("CURRENT_ACTION", "");
            CURRENT_ADDRESS1 = prefs.getString("CURRENT_ADDRESS1", "");
            CURRENT_ADDRESS2 = prefs.getString("CURRENT_ADDRESS2", "");
            CURRENT_ADDRESS3 = prefs.getString("CURRENT_ADDRESS3", "");
            CURRENT_ADDRESS4 = prefs.getString("CURRENT_ADDRESS4", "");

            CURRENT_TEL = prefs.getString("CURRENT_TEL", "");
            CURRENT_EMAIL = prefs.getString("CURRENT_EMAIL", "");

            ACCOUNTTYPE = prefs.getString("ACCOUNTTYPE", "");
            DEBGROUPCODE = prefs.getString("DEBGROUPCODE", "");

            ACCOUNT = prefs.getString("ACCOUNT", "");
            ACCOUNT_PRICECODE = prefs.getString("ACCOUNT_PRICECODE", "");

            NAME = prefs.getString("NAME", "");
            VATINDICATOR = prefs.getString("VATINDICATOR", "");
            TYPE = prefs.getString("TYPE", "");

            // Company and branch codes are upper-cased like the client fields, so "ab" is held as
            // "AB".
            CO = prefs.getString("CO", "").toUpperCase();
            BRANCH = prefs.getString("BRANCH", "").toUpperCase();

            USERCODE = prefs.getString("USERCODE", "");
            USERID = prefs.getString("USERID", "");
            USERNAME = prefs.getString("USERNAME", "");
            USERGROUP = prefs.getString("USERGROUP", "");
            USERSUPER = prefs.getString("USERSUPER", "");

            TILLNO = prefs.getString("TILLNO", "");
            TILLMAC = prefs.getString("TILLMAC", "");
            TILLPORTNO = prefs.getString("TILLPORTNO", "");

            TILLATTACHSCALE = prefs.getString("TILLATTACHSCALE", "");

            DEFACCOUNT = prefs.getString("DEFACCOUNT", "");
            PRICECODE = prefs.getString("PRICECODE", "");

            DEFSALESREP = prefs.getString("DEFSALESREP", "");
            SALESREP = prefs.getString("SALESREP", "");
            DEFWH = prefs.getString("DEFWH", "");

            CURRENT_PICKER = prefs.getString("CURRENT_PICKER", "");
            CURRENT_TXTP = prefs.getString("CURRENT_TXTP", "");
            CURRENT_DOCNO = prefs.getString("CURRENT_DOCNO", "");

            LOCAL_TXTP = prefs.getString("LOCAL_TXTP", "");
            LOCAL_DOCNO = prefs.getString("LOCAL_DOCNO", "");

            CURRENT_LAST_STOCK = prefs.getBoolean("CURRENT_LAST_STOCK", false);

            VIEW_TXTP = prefs.getString("VIEW_TXTP", "");
            VIEW_DOCNO = prefs.getString("VIEW_DOCNO", "");


        } catch (Exception e) {

            // A failure ends loading at the failing key: fields already read keep their loaded
            // values and the rest keep their declared initializers. The constructor still returns
            // normally after the Toast, so callers cannot tell a partial load from a full one.
            Toast.makeText(ctx,e.getMessage(),Toast.LENGTH_LONG).show();
        }

    }
}
