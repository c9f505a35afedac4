/*
 * Tests of leaving a session from the home screen. Each test starts from a fresh signed-in session
 * built through SignedIn.signIn against the local ApiServer. Results are checked on three sides:
 * which activity is on top, the user code LOCAL_SESSION reads, and AppTrigger rows in core.db.
 */
package za.co.melsania.standalonestock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.control.LOCAL_SESSION;
import za.co.melsania.genesissystems.views.AuthActivity;

/** Job 6: sign out / close from the home screen's menu and its back-key dialog. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SessionJobsTest {
    private final ProgramHost host = new ProgramHost();

    @Before
    public void setUp() throws Exception {
        host.startServer();
        SignedIn.signIn(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String user() {
        // A new LOCAL_SESSION is built on each call; the tests expect an empty user code after
        // signing out and ADMIN while the session is kept.
        return new LOCAL_SESSION(RuntimeEnvironment.getApplication()).USERCODE;
    }

    // Logout signs out once and goes back through the loader to the sign-in screen alone.
    @Test
    public void logoutFromTheMenu() {
        // Counted before logging out, so the check below expects exactly one new TILLREG trigger
        // however many the sign-in left.
        int tillRegs = ProgramHost.rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='TILLREG'").size();
        host.click(R.id.btnMenu);
        host.click(R.id.btnLogout);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        assertEquals("", user());
        assertEquals(tillRegs + 1, ProgramHost.rows("core.db", "SELECT 1 FROM AppTrigger WHERE TASK='TILLREG'").size());
        // Counts AuthActivity entries on the whole stack, not just the top, so a second sign-in
        // screen stacked by the loader would fail here.
        assertEquals(1, host.stack.stream().filter(c -> c.get() instanceof AuthActivity).count());
    }

    // Power closes the app and keeps the session: the next start opens the home screen at once,
    // still behind the licence (the stand-in refuses it), so pushing an item to the server is refused.
    @Test
    public void powerClosesAndKeepsTheSession() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnPower);
        // Empty because every activity finished and settle tore each one down.
        assertTrue(host.stack.isEmpty());
        assertEquals("ADMIN", user());
        // A second boot on the same host resets WorkManager and Firebase but keeps the app's
        // stored data, which is why the saved session opens MainActivity directly.
        host.boot();
        assertTrue(host.screen(), host.top() instanceof MainActivity);
        // Clears whatever dialogs the restart shows, so later finds reach the home screen's own
        // views.
        host.closeDialogs();
        pushFirstItem(host);
        assertTrue(host.screen(), host.screen().contains("Licence Refused"));
    }

    /** Job 15 from the home screen: opens the stock list's first item and long-presses its title to push it. */
    static void pushFirstItem(ProgramHost host) {
        // performItemClick and performLongClick bypass ProgramHost.click, so each is followed by
        // an explicit settle; the item is picked by position 0 with no view and id 0.
        host.click(R.id.btnStockList);
        ((GridView) host.find(R.id.lstEvents)).performItemClick(null, 0, 0);
        host.settle();
        host.find(R.id.title).performLongClick();
        host.settle();
    }

    // Back asks: Yes signs out (to the sign-in screen), No only closes.
    @Test
    public void backAsksToSignOut() {
        // Back is called on the activity directly, and settle shows the dialog it raises before
        // btnYes is looked up.
        host.top().onBackPressed();
        host.settle();
        host.click(R.id.btnYes);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        assertEquals("", user());
    }
}
