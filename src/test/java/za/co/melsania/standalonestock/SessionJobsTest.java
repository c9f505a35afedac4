package za.co.melsania.standalonestock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        return new LOCAL_SESSION(RuntimeEnvironment.getApplication()).USERCODE;
    }

    // Logout signs out and goes back through the loader to the sign-in screen.
    @Test
    public void logoutFromTheMenu() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnLogout);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        assertEquals("", user());
    }

    // Power closes the app and keeps the session: the next start opens the home screen at once.
    @Test
    public void powerClosesAndKeepsTheSession() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnPower);
        assertTrue(host.stack.isEmpty());
        assertEquals("ADMIN", user());
        host.boot();
        assertTrue(host.screen(), host.top() instanceof MainActivity);
    }

    // Back asks: Yes signs out (to the sign-in screen), No only closes.
    @Test
    public void backAsksToSignOut() {
        host.top().onBackPressed();
        host.settle();
        host.click(R.id.btnYes);
        assertTrue(host.screen(), host.top() instanceof AuthActivity);
        assertEquals("", user());
    }
}
