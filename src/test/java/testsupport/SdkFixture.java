package testsupport;

import android.content.Context;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.mediaplayer.PlayerInitMng;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import localserver.LocalServer;

/** Gives the shell stand-in its values, as the TV app's shell does before it loads the SDK. */
public class SdkFixture {
    public static final String APP_KEY = "test-app-key";
    public static final String LICENSE = "test-license";

    public static LocalServer shell() throws Exception {
        // The local server answers the SDK's requests. Its host config is registered below under
        // LICENSE.
        LocalServer server = LocalServer.start();
        // Each test starts from a shell with no config values of its own.
        Field values = CommonShellAPI.class.getDeclaredField("VALUES");
        values.setAccessible(true);
        ((Map<?, ?>) values.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        UniSDKShell.init(context, APP_KEY, LICENSE);
        CommonLicenseHostMng.setPlayerHostConfig(LICENSE, server.hostConfig());
        CommonShellAPI.setGuid("test-guid");
        // Reset so each initSdk starts from an uninitialised player SDK.
        setStatic(PlayerInitMng.class, "initialized", false);
        return server;
    }

    /** The shell's values, then PlayerInitMng.initPlayerSdk(). */
    public static LocalServer initSdk() throws Exception {
        LocalServer server = shell();
        // A failed init ends the test here rather than in a later, less clear assertion.
        if (!PlayerInitMng.initPlayerSdk()) {
            throw new IllegalStateException("initPlayerSdk failed");
        }
        return server;
    }

    /**
     * Waits for the SDK's licence checks still asking (each initSdk starts one, on its own thread,
     * and earlier tests' may still run): an answer coming later would undo a test's own state.
     */
    public static void awaitLicenceChecks() throws InterruptedException {
        // This is a snapshot: a check thread started after it is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TVK-AuthCheck")) {
                // Each thread is waited for at most 10 s.
                thread.join(10000);
            }
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver means only static fields can be set this way.
        field.set(null, value);
    }
}
