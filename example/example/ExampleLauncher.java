package example;

import com.tencent.qqlive.multimedia.tvkcommon.wrapper.AuthWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example: runs ExampleActivity under Robolectric as the TV app's shell would.
 * mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // Waits while the licence check is still running, for at most 50 × 100 ms = 5 s, and stops
        // early once the state leaves STATE_CHECKING.
        for (int i = 0; i < 50 && AuthWrapper.getState() == AuthWrapper.STATE_CHECKING; i++) {
            Thread.sleep(100);
        }
        // Runs the tasks already posted to the main looper, so they run before the result is read.
        ShadowLooper.idleMainLooper();
        ExampleActivity.print("licence authorized: " + AuthWrapper.isAuthorized());
    }
}
