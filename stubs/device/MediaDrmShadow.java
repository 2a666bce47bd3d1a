/*
 * Stand-in for the device's DRM plugins behind android.media.MediaDrm, which Robolectric does not
 * have (its MediaDrm opens no session). Written from what the SDK's DRM code calls and reads:
 * sessions open (Widevine is provisioned on this device: its provisioning server is outside); a
 * key request carries the init data it was given. ChinaDRM's plugin (one on the device) sends its
 * key request through provision requests, as MediaDrmCallback reads them: "2#<url>#<payload>" and
 * a NUL while the request waits for its server (the URI of the key tag it was given, the tag in
 * hex), "0#" once that server's answer came, "1#-1" when no key request was made or its server
 * refused. Each session keeps its own request: the SDK asks for the keys and polls for them on the
 * session's own thread. A server's answer (key or provision response) is taken as given, an empty
 * or missing one as a refusal; it grants nothing itself.
 * Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(MediaDrm.class)
public class MediaDrmShadow {
    private static final UUID CHINA_DRM = UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c");
    private static final AtomicInteger SESSIONS = new AtomicInteger();
    /** The session's ChinaDRM key request waiting for its server; empty once it answered, none if it refused. */
    private static final ThreadLocal<byte[]> CHINA_DRM_REQUEST = new ThreadLocal<>();
    private UUID scheme;

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName) {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        scheme = new UUID(bytes.getLong(), bytes.getLong());
    }

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        return ("session" + SESSIONS.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] sessionId, byte[] initData, String mimeType, int keyType,
                                                      HashMap<String, String> optionalParameters) {
        if (CHINA_DRM.equals(scheme)) {
            CHINA_DRM_REQUEST.set(initData);
        }
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        // Unlike Android's DRM plugins, which build an opaque license request, this stub returns
        // the init data itself as the key request.
        ReflectionHelpers.setField(request, "mData", initData);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }

    @Implementation
    protected MediaDrm.ProvisionRequest getProvisionRequestNative(int certType, String certAuthority) {
        byte[] waiting = CHINA_DRM_REQUEST.get();
        String data = waiting == null ? "1#-1" : "0#";
        if (waiting != null && waiting.length > 0) {
            Matcher uri = Pattern.compile("URI=\"([^\"]*)\"").matcher(new String(waiting, StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : waiting) {
                hex.append(String.format("%02X", b));
            }
            data = "2#" + (uri.find() ? uri.group(1) : "") + "#" + hex + "\0";
        }
        MediaDrm.ProvisionRequest request = ReflectionHelpers.callConstructor(MediaDrm.ProvisionRequest.class);
        ReflectionHelpers.setField(request, "mData", data.getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }

    @Implementation
    protected MediaDrm.Certificate provideProvisionResponseNative(byte[] response) {
        if (CHINA_DRM_REQUEST.get() != null) {
            CHINA_DRM_REQUEST.set(response == null || response.length == 0 ? null : new byte[0]);
        }
        return null;
    }
}
