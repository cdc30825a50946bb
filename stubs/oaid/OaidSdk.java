// Stand-in for the device-id (OAID) SDK, which can't be had here: its set-up entry point, which
// has nothing to set up without a vendor service.
package oaid;

public class OaidSdk {

    public static void init() {
    }
}
