/*
 * Checks the order in which DeviceInfo.getDeviceId picks an id: a stored id, then the OAID, then
 * the Android id, with all-zero ids skipped and a random UUID kept in their place. The first
 * result is stored under SJHY_DEVICE_ID, so forget() clears it to test the next source.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.provider.Settings;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private static final String ZERO_OAID = "00000000-0000-0000-0000-000000000000";
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Only the oaid field is set; the other sources come from the activity.
     */
    private DeviceInfo withOaid(String oaid) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.oaid = oaid;
        return deviceInfo;
    }

    private void androidId(String id) {
        // The code reads Settings.System, which on a device hands this key over to Settings.Secure.
        Settings.System.putString(activity.getContentResolver(), "android_id", id);
    }

    private void forget() {
        activity.getSharedPreferences("SJHY_DEVICE_ID", 0).edit().clear().commit();
    }

    @Test
    public void storedIdWinsThenOaidThenAndroidId() {
        androidId("a1b2c3d4e5f60718");
        assertEquals("oaid-1", withOaid("oaid-1").getDeviceId(activity));
        // Stored now: a later call keeps it whatever the sources say.
        assertEquals("oaid-1", withOaid("oaid-2").getDeviceId(activity));

        forget();
        // An empty OAID falls through to the Android id, which is then stored and beats a later
        // real OAID.
        assertEquals("a1b2c3d4e5f60718", withOaid("").getDeviceId(activity));
        assertEquals("a1b2c3d4e5f60718", withOaid("oaid-2").getDeviceId(activity));
    }

    @Test
    public void zeroIdsAreSkippedForAStoredUuid() {
        androidId("a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", withOaid(ZERO_OAID).getDeviceId(activity));

        forget();
        androidId("0000000000000000");
        // Both sources are all zeros, so a UUID is made and stored; the next call returns it even
        // with a real OAID.
        String id = withOaid(ZERO_OAID).getDeviceId(activity);
        UUID.fromString(id);
        assertNotEquals(ZERO_OAID, id);
        assertEquals(id, withOaid("oaid-2").getDeviceId(activity));
    }
}
