/*
 * Checks that XmlConfigReader.readXmlValue returns a tag's text from the app's config assets, or
 * null when the tag or the file is missing. It also checks that AppInfo.isLandscape is false when
 * juhe_config.xml is absent.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlConfigReaderTest {

    @Test
    public void readsTheShippedConfigAndNullForWhatIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("false", XmlConfigReader.readXmlValue(app, "juhe_config.xml", "JuHe_Landscape"));
        assertEquals("http://127.0.0.1:18765/", XmlConfigReader.readXmlValue(app, "channel_config.xml", "Channel_HY_URL1"));
        assertNull(XmlConfigReader.readXmlValue(app, "juhe_config.xml", "No_Such_Tag"));
        assertNull(XmlConfigReader.readXmlValue(app, "no_such_file.xml", "JuHe_AppId"));

        // An app that ships no juhe_config.xml is not landscape.
        Activity noConfig = new Activity() {
            @Override
            public AssetManager getAssets() {
                // Only getAssets is overridden; the system assets hold none of the app's config
                // files, so isLandscape finds no value.
                return Resources.getSystem().getAssets();
            }
        };
        assertFalse(AppInfo.isLandscape(noConfig));
    }
}
