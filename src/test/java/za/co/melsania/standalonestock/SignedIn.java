/*
 * Builds a signed-in session by driving the program's screens in the order a user would: boot,
 * shop code, server relationship, data import, then sign-in. Each helper expects the screen left
 * by the one before, because ProgramHost.find searches only the newest dialog and then the top
 * activity. Tests call signIn for the whole path or the earlier steps to stop part-way.
 */
package za.co.melsania.standalonestock;

import android.content.Context;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.util.Arrays;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;

/**
 * Shared fixture: a signed-in session reached through the program's own screens. Registers the
 * device with shop code SHOP01 against the stand-in (the caller has run host.startServer()), picks
 * the offline server relationship, imports the company data sets the home screen needs and signs in
 * offline as ADMIN/1234. Ends on standalonestock.MainActivity (host.top()).
 */
public final class SignedIn {
    /** The import-checklist sets a signed-in session is given. */
    public static final List<String> SETS = Arrays.asList("Company And Branches", "Users", "Parameters And Access",
            "Debtors", "Stocks", "Stock History", "Stock Quick Menu", "Card Devices", "Till Masters");

    /** The device's ANDROID_ID, upper-cased by the app into GENESIS.DEVICE_ID. */
    public static final String DEVICE_ID = ProgramHost.DEVICE_ID;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SignedIn() { }

    /**
     * What a real device has and Robolectric does not: the manifest's install-time (normal)
     * permissions (without them the loader asks for them while another request is open, gets an
     * empty answer and opens SetupActivity a second time) and an ANDROID_ID (the app's DEVICE_ID).
     */
    public static void prepareDevice() {
        ProgramHost.installDevice();
    }

    /** Boots the program on a prepared device: ends on SetupActivity. */
    public static void boot(ProgramHost host) {
        prepareDevice();
        host.boot();
    }

    /** Boots and registers with SHOP01: ends on AuthActivity with the server-relationship dialog. */
    public static void register(ProgramHost host) {
        boot(host);
        // type sets the field without settling; the OK click then settles the whole registration.
        host.type(R.id.edtS2SCode, "SHOP01");
        host.click(R.id.btnOk);
    }

    /** In the import checklist: ticks exactly the given sets and imports. */
    public static void importSets(ProgramHost host, List<String> sets) {
        ListView list = (ListView) host.find(R.id.listViewChecklist);
        host.click(R.id.btnSelectAll); // every set starts ticked: clear them all
        // Rows are matched by the exact text of each item against the names. A name with no
        // matching row is passed over without error, and each match is toggled once by an item
        // click.
        for (int i = 0; i < list.getCount(); i++) {
            if (sets.contains(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        }
        host.click(R.id.btnOk);
    }

    /**
     * Fails with the screen dump when the flow does not end on MainActivity, so a broken setup
     * shows the screen it stopped on instead of failing later in the test.
     */
    public static void signIn(ProgramHost host) {
        register(host);
        host.click(R.id.button); // server relationship: 0-Offline (Manual Sync), opens the server import
        importSets(host, SETS);
        signInAs(host, "ADMIN", "1234");
        if (!(host.top() instanceof MainActivity)) throw new AssertionError("Not signed in:\n" + host.screen());
    }

    /**
     * Behind the licence check (the stand-in grants no licence): the session's bypass flag, as a
     * build without licence use keeps it. The sync started at sign-in puts back the flag it found
     * when it began, so the flag is set once that run has ended.
     */
    public static void behindLicence(Context context) throws Exception {
        // Blocks until the sign-in sync has recorded a server check and no WorkManager work is
        // still running; writing the flag before that run ends would let it put back its earlier
        // value.
        BackgroundJobsTest.waitFor("the sync started at sign-in", () -> !BackgroundJobsTest.lastServerCheck(context).isEmpty()
                && WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty());
        // commit writes synchronously, and the static field is set as well, so both a fresh
        // preference read and the in-memory value see Y at once.
        context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("API_LICENSE_SKIP", "Y").commit();
        GENESIS.API_LICENSE_SKIP = "Y";
    }

    /** On AuthActivity: types the user and password and signs in. */
    public static void signInAs(ProgramHost host, String user, String password) {
        // Both fields are filled before OK is clicked, and only the click settles the program.
        host.type(R.id.edtUser, user);
        host.type(R.id.edtPassword, password);
        host.click(R.id.btnOk);
    }
}
