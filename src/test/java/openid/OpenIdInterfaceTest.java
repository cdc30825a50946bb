/*
 * Checks that the OpenID proxy writes its interface token and three string arguments, in order,
 * into a transaction. It then returns the string the service replies with.
 */
package openid;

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
public class OpenIdInterfaceTest {

    @Test
    public void proxySendsTokenAndArgumentsAndReadsTheId() throws Exception {
        List<String> calls = new ArrayList<>();
        // Plays the remote service: enforceInterface rejects a parcel without the expected token,
        // and the reply carries no exception, then the id.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.heytap.openid.IOpenID");
                calls.add(code + " " + data.readString() + " " + data.readString() + " " + data.readString());
                reply.writeNoException();
                reply.writeString("open-id");
                return true;
            }
        };

        OpenIdInterface openId = OpenIdInterface.OpenIdStub.asInterface(service);

        assertEquals("open-id", openId.getOpenId("com.game", "sha1", "OUID"));
        // Transaction code 1, with the arguments in the order they were passed.
        assertEquals(Collections.singletonList("1 com.game sha1 OUID"), calls);
    }
}
