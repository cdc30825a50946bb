/*
 * Checks the IDeviceId proxy returned by Stub.asInterface against a local Binder that plays the
 * service. The Binder enforces the interface token on every call and records each transaction
 * code, so the test sees both the values the proxy reads back and the codes it sends.
 */
package deviceid.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDeviceIdTest {

    @Test
    public void proxySendsTokenAndReadsIdAndSupport() throws Exception {
        List<Integer> codes = new ArrayList<>();
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws if the proxy did not write this token first, so a
                // passing call shows that the token was sent.
                data.enforceInterface("com.zui.deviceidservice.IDeviceidInterface");
                codes.add(code);
                reply.writeNoException();
                // Code 1 answers getId with a string; any other code answers with int 1, which
                // isSupported reads as true. The recorded list then shows getId uses code 1 and
                // isSupported code 3.
                if (code == 1) {
                    reply.writeString("zui-id");
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };

        IDeviceId deviceId = IDeviceId.Stub.asInterface(service);

        assertEquals("zui-id", deviceId.getId());
        assertTrue(deviceId.isSupported());
        assertEquals(Arrays.asList(1, 3), codes);
    }
}
