/*
 * Smoke test of the whole start-up: runs the local API server, boots the launcher through
 * ProgramHost, prints the screen dump and checks that some activity is on top.
 */
package za.co.melsania.standalonestock;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the program as its host would and prints the screen the user sees:
 * mvn -q test -Dtest=ProgramStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProgramStart {
    private final ProgramHost host = new ProgramHost();

    @Test
    public void start() throws Exception {
        host.startServer();
        host.boot();
        System.out.println(host.screen());
        assertNotNull("No screen came up", host.top());
    }

    @After
    public void tearDown() {
        // Runs after a failed assertion too, so activities, services and the server never carry
        // over into another test.
        host.stop();
    }
}
