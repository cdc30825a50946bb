/*
 * Checks that the binder proxy for the device id service writes a call into a parcel and reads the
 * answer back. A local Binder stands in as the service. It checks the interface token, records the
 * transaction code and the first string argument, and replies with a fixed identifier.
 */
package app.deviceid;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDeviceIdManagerTest {

    @Test
    public void proxySendsTokenAndKeyAndReadsTheIdentifier() throws Exception {
        List<String> calls = new ArrayList<>();
        // No local interface is attached, so the calls travel through onTransact as parcels.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws if the proxy wrote a different descriptor, which would
                // fail the call.
                data.enforceInterface("com.coolpad.deviceidsupport.IDeviceIdManager");
                calls.add(code + " " + data.readString());
                // The reply has a no-exception marker before the string, matching how the proxy
                // reads its result.
                reply.writeNoException();
                reply.writeString("coolpad-id");
                return true;
            }
        };

        IDeviceIdManager manager = IDeviceIdManager.DeviceIdManagerStub.asInterface(service);

        assertEquals("coolpad-id", manager.getIdentifier("com.game"));
        // Exactly one transaction was made, with code 2 and the package name as its first string.
        assertEquals(Collections.singletonList("2 com.game"), calls);
    }
}
