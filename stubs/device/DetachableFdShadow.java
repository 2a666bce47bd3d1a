/*
 * Stand-in for the device's ParcelFileDescriptor.detachFd, which Robolectric's shadow lacks: the
 * caller takes the descriptor over, and closing the ParcelFileDescriptor afterwards leaves it
 * open. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package device;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;

@Implements(ParcelFileDescriptor.class)
public class DetachableFdShadow extends ShadowParcelFileDescriptor {
    private boolean detached;

    @Implementation
    protected int detachFd() {
        // Android throws on a second detachFd; this stub returns the same descriptor again.
        detached = true;
        return getFd();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!detached) {
            super.close();
        }
    }
}
