/*
 * Checks how FontResourceParser turns a font-family XML into either a family of inline font files
 * or a provider request. Attributes are read through a Resources subclass that compiles the
 * parser's raw attributes first. Each test appends to the unclosed FAMILY tag, parses with
 * namespaces on, and casts the result to the type it expects. A family with no fonts gives null,
 * and a document with no element throws.
 */
package font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.core.provider.FontRequest;

import com.huanyu.sdk.R;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class FontResourceParserTest {
    /**
     * Left without its closing ">", so a test can append its own family attributes before closing
     * the tag.
     */
    private static final String FAMILY = "<font-family"
            + " xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " xmlns:app=\"http://schemas.android.com/apk/res-auto\"";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The app's resources; the platform reads attributes only from compiled XML, so compile them. */
    private final Resources resources = new Resources(app.getAssets(),
            app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
        // Rebuilds the attribute set with resource ids, keeping each raw string value. Each
        // attribute name is looked up as an "attr" in the android package when its namespace URI
        // ends in "/android", and in the app's package otherwise. The platform then resolves the
        // compiled set against attrs.
        @Override
        public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
            AttributeSetBuilder compiled = Robolectric.buildAttributeSet();
            for (int i = 0; i < set.getAttributeCount(); i++) {
                String pkg = set.getAttributeNamespace(i).endsWith("/android")
                        ? "android" : app.getPackageName();
                compiled.addAttribute(getIdentifier(set.getAttributeName(i), "attr", pkg),
                        set.getAttributeValue(i));
            }
            return super.obtainAttributes(compiled.build(), attrs);
        }
    };

    private Object parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing the parser reports no namespace URI, and obtainAttributes
        // could not tell android: attributes from app: ones.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return FontResourceParser.parse(parser, resources);
    }

    @Test
    public void readsInlineFonts() throws Exception {
        FontResourceParser.FontFile[] fonts = ((FontResourceParser.FontFamily) parse(FAMILY + ">"
                + "<font android:fontWeight=\"700\" android:fontStyle=\"italic\" android:ttcIndex=\"2\""
                + " android:fontVariationSettings=\"'wdth' 150\" android:font=\"@drawable/huanyu_eye_open\"/>"
                + "<other/><font app:fontWeight=\"300\" app:font=\"@drawable/huanyu_eye_close\"/>"
                + "</font-family>")).getFonts();

        // The other element between the two fonts is skipped, so only the font elements count.
        assertEquals(2, fonts.length);
        assertEquals(700, fonts[0].getWeight());
        assertTrue(fonts[0].isItalic());
        assertEquals(2, fonts[0].getTtcIndex());
        assertEquals("'wdth' 150", fonts[0].getVariationSettings());
        // The font reference resolves both to the drawable's packaged path and to its resource id.
        assertEquals("res/drawable/huanyu_eye_open.png", fonts[0].getFileName());
        assertEquals(R.drawable.huanyu_eye_open, fonts[0].getResourceId());
        // The app: attributes stand in for missing android: ones; absent ones take defaults.
        assertEquals(300, fonts[1].getWeight());
        assertFalse(fonts[1].isItalic());
        assertEquals(0, fonts[1].getTtcIndex());
        assertNull(fonts[1].getVariationSettings());
        assertEquals(R.drawable.huanyu_eye_close, fonts[1].getResourceId());
    }

    @Test
    public void readsProviderFamilyWithItsCertificates() throws Exception {
        // No app array holds Base64 text, so a framework string array ("33", "331", ...) stands in.
        FontResourceParser.FontFamilyProvider provider = (FontResourceParser.FontFamilyProvider) parse(
                FAMILY + " app:fontProviderAuthority=\"auth\" app:fontProviderPackage=\"pkg\""
                        + " app:fontProviderQuery=\"name=Foo\" app:fontProviderFetchTimeout=\"300\""
                        + " app:fontProviderSystemFontFamily=\"serif-monospace\""
                        + " app:fontProviderCerts=\"@android:array/config_callBarringMMI\">"
                        + "<font android:fontWeight=\"700\"/></font-family>");

        FontRequest request = provider.getProviderRequest();
        assertEquals("auth", request.getProviderAuthority());
        assertEquals("pkg", request.getProviderPackage());
        assertEquals("name=Foo", request.getQuery());
        // The one certificate array gives one certificate set, holding one byte array per item of
        // the array.
        assertEquals(1, request.getCertificates().size());
        List<byte[]> certs = request.getCertificates().get(0);
        assertArrayEquals(new byte[] {(byte) 0xdf}, certs.get(0));
        assertArrayEquals(new byte[] {(byte) 0xdf, 0x7d}, certs.get(1));
        // The fetch timeout and the system family name are kept as plain values beside the
        // request.
        assertEquals(300, provider.getTimeout());
        assertEquals("serif-monospace", provider.getSystemFontFamilyName());
    }

    @Test
    public void familyWithoutFontsGivesNullAndNoStartTagThrows() throws Exception {
        // A family element with no font children yields null rather than an empty family.
        assertNull(parse(FAMILY + "><other/></font-family>"));
        // Input holding only a comment reaches the end of the document without meeting a start
        // tag.
        XmlPullParserException e =
                assertThrows(XmlPullParserException.class, () -> parse("<!-- no element -->"));
        assertEquals("No start tag found", e.getMessage());
    }
}
