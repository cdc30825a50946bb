/*
 * Reads a font-family XML resource into either a set of local font files or a request for a
 * downloadable font provider. parse moves to the root start tag and hands off to readFamily, which
 * reads the family attributes. When authority, package and query are all set, readFamily skips the
 * children and builds a FontFamilyProvider with certificates from loadResourceArrays. Otherwise it
 * collects each font child through readFont into a FontFamily. skipElement is used throughout to
 * consume unwanted elements, and each TypedArray is recycled once its values are read.
 */
package font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.R;
import androidx.core.provider.FontRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FontResourceParser {

  private static int getType(TypedArray array, int index) {
    return array.getType(index);
  }

  /**
   * Throws when the document has no start tag; the result is null when the family has neither
   * provider attributes nor font children.
   */
  public static FontResourceParser.FontFamilyResult parse(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
    int eventType;
    // advance to the first start tag or the end of the document
    do {
      eventType = parser.next();
    } while(eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);

    if (eventType != XmlPullParser.START_TAG) {
      throw new XmlPullParserException("No start tag found");
    } else {
      return parseFontFamily(parser, resources);
    }
  }

  /**
   * Returns one list of decoded certificate bytes per set. For example, two references to string
   * arrays holding 1 and 2 base64 strings give [[c1], [c2, c3]], while an array of plain strings
   * gives a single list holding all of them.
   */
  public static List<List<byte[]>> loadResourceArrays(Resources resources, int resId) {
    if (resId == 0) {
      return Collections.emptyList();
    } else {
      TypedArray array = resources.obtainTypedArray(resId);

      List result;
      try {
        if (array.length() == 0) {
          return Collections.emptyList();
        }

        result = new ArrayList();
        // entries are references to further string arrays
        if (getType(array, 0) == TypedValue.TYPE_REFERENCE) {
          int index = 0;

          while(true) {
            if (index >= array.length()) {
              break;
            }

            // A reference that resolves to 0 is skipped, so the result can be shorter than the
            // array.
            int arrayResId = array.getResourceId(index, 0);
            if (arrayResId != 0) {
              result.add(decodeCertificates(resources.getStringArray(arrayResId)));
            }

            ++index;
          }
        } else {
          // In this case resId itself is read as one string array.
          result.add(decodeCertificates(resources.getStringArray(resId)));
        }
      } finally {
        // Recycled in finally so the typed array is released even when decoding throws.
        array.recycle();
      }

      return result;
    }
  }

  private static FontResourceParser.FontFamilyResult parseFontFamily(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
    // require throws unless the parser sits on a font-family start tag.
    parser.require(XmlPullParser.START_TAG, null, "font-family");
    if (parser.getName().equals("font-family")) {
      return readFamily(parser, resources);
    } else {
      skipElement(parser);
      return null;
    }
  }

  private static FontResourceParser.FontFamilyResult readFamily(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
    AttributeSet attrs = Xml.asAttributeSet(parser);
    TypedArray array = resources.obtainAttributes(attrs, R.styleable.FontFamily);
    String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
    String pkg = array.getString(R.styleable.FontFamily_fontProviderPackage);
    String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
    int certsResId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
    // When the attributes are absent, the fetch strategy defaults to 1 and the timeout to 500.
    int fetchStrategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
    int fetchTimeout = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
    String systemFontFamilyName = array.getString(R.styleable.FontFamily_fontProviderSystemFontFamily);
    array.recycle();
    FontFamilyResult result;
    // All three provider attributes must be present; a family missing any one of them is parsed as
    // a list of local fonts instead.
    if (authority != null && pkg != null && query != null) {
      // The children of a provider family are ignored up to the family's end tag.
      while(parser.next() != XmlPullParser.END_TAG) {
        skipElement(parser);
      }

      // certsResId is 0 when no certificates attribute is set, which gives an empty list.
      List certs = loadResourceArrays(resources, certsResId);
      result = new FontFamilyProvider(new FontRequest(authority, pkg, query, certs), fetchStrategy, fetchTimeout, systemFontFamilyName);
    } else {
     List fonts = new ArrayList();

      // Only start tags are examined, so text between children is passed over; any child other
      // than font is skipped whole.
      while(parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          if (parser.getName().equals("font")) {
            fonts.add(readFont(parser, resources));
          } else {
            skipElement(parser);
          }
        }
      }

      // A family with no font children yields null rather than an empty FontFamily.
      if (fonts.isEmpty()) {
        return null;
      }

      result = new FontFamily((FontFile[]) fonts.toArray(new FontFile[0]));
    }

    return result;
  }

  private static FontResourceParser.FontFile readFont(XmlPullParser parser, Resources resources) throws XmlPullParserException, IOException {
    AttributeSet attrs = Xml.asAttributeSet(parser);
    TypedArray array = resources.obtainAttributes(attrs, R.styleable.FontFamilyFont);
    // Each value comes from the android-namespace attribute when present, otherwise from the
    // library attribute of the same name.
    int attr = R.styleable.FontFamilyFont_android_fontWeight;
    if (!array.hasValue(attr)) {
      attr = R.styleable.FontFamilyFont_fontWeight;
    }

    // Weight defaults to 400. Italic is set only when the style value is exactly 1, so style 0 or
    // an unset style gives a normal font.
    int weight = array.getInt(attr, 400);
    attr = R.styleable.FontFamilyFont_android_fontStyle;
    if (!array.hasValue(attr)) {
      attr = R.styleable.FontFamilyFont_fontStyle;
    }

    boolean italic;
    if (1 == array.getInt(attr, 0)) {
      italic = true;
    } else {
      italic = false;
    }

    attr = R.styleable.FontFamilyFont_android_ttcIndex;
    if (!array.hasValue(attr)) {
      attr = R.styleable.FontFamilyFont_ttcIndex;
    }

    int variationAttr = R.styleable.FontFamilyFont_android_fontVariationSettings;
    if (!array.hasValue(variationAttr)) {
      variationAttr = R.styleable.FontFamilyFont_fontVariationSettings;
    }

    String variationSettings = array.getString(variationAttr);
    int ttcIndex = array.getInt(attr, 0);
    attr = R.styleable.FontFamilyFont_android_font;
    if (!array.hasValue(attr)) {
      attr = R.styleable.FontFamilyFont_font;
    }

    // The same font attribute supplies both a resource id, which is 0 when it is not a reference,
    // and its string form, stored as the file name.
    int resourceId = array.getResourceId(attr, 0);
    String fileName = array.getString(attr);
    array.recycle();

    // Nested elements of a font are consumed up to its end tag, so the caller resumes after this
    // font.
    while(parser.next() != XmlPullParser.END_TAG) {
      skipElement(parser);
    }

    return new FontResourceParser.FontFile(fileName, weight, italic, variationSettings, ttcIndex, resourceId);
  }

  // skips the current element including all nested elements
  private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Must be called with the parser on a start tag. Depth counts the open elements: for
    // <a><b/></a> it goes 1, 2, 1, 0 and stops on a's end tag.
    int depth = 1;
    while(depth > 0) {
      int next = parser.next();
      if (next != XmlPullParser.START_TAG) {
        if (next == XmlPullParser.END_TAG) {
          --depth;
        }
      } else {
        ++depth;
      }
    }

  }

  private static List<byte[]> decodeCertificates(String[] encoded) {
    ArrayList result = new ArrayList();

    for(int index = 0; index < encoded.length; ++index) {
      // Malformed input throws IllegalArgumentException.
      result.add(Base64.decode(encoded[index], Base64.DEFAULT));
    }

    return result;
  }

  /**
   * Result for a family of local fonts, holding one entry per font child in document order.
   */
  public static final class FontFamily implements FontFamilyResult {
    private final FontFile[] fonts;

    public FontFamily(FontFile[] fonts) {
      this.fonts = fonts;
    }

    public FontFile[] getFonts() {
      return this.fonts;
    }
  }

  /**
   * Result for a provider family; systemFontFamilyName is null when its attribute is unset.
   */
  public static final class FontFamilyProvider implements FontFamilyResult {
    private final FontRequest providerRequest;
    private final int fetchStrategy;
    private final int fetchTimeout;
    private final String systemFontFamilyName;

    public FontFamilyProvider(FontRequest providerRequest, int fetchStrategy, int fetchTimeout, String systemFontFamilyName) {
      this.providerRequest = providerRequest;
      this.fetchStrategy = fetchStrategy;
      this.fetchTimeout = fetchTimeout;
      this.systemFontFamilyName = systemFontFamilyName;
    }

    public int getFetchStrategy() {
      return this.fetchStrategy;
    }

    public FontRequest getProviderRequest() {
      return this.providerRequest;
    }

    public String getSystemFontFamilyName() {
      return this.systemFontFamilyName;
    }

    public int getTimeout() {
      return this.fetchTimeout;
    }
  }

  /**
   * Values read from one font element by readFont.
   */
  public static final class FontFile {
    private final String fileName;
    private int weight;
    private boolean italic;
    private String variationSettings;
    private int ttcIndex;
    private int resourceId;

    public FontFile(String fileName, int weight, boolean italic, String variationSettings, int ttcIndex, int resourceId) {
      this.fileName = fileName;
      this.weight = weight;
      this.italic = italic;
      this.variationSettings = variationSettings;
      this.ttcIndex = ttcIndex;
      this.resourceId = resourceId;
    }

    public String getFileName() {
      return this.fileName;
    }

    public int getResourceId() {
      return this.resourceId;
    }

    public int getTtcIndex() {
      return this.ttcIndex;
    }

    public String getVariationSettings() {
      return this.variationSettings;
    }

    public int getWeight() {
      return this.weight;
    }

    public boolean isItalic() {
      return this.italic;
    }
  }

  /**
   * Has no methods, so FontFamily and FontFamilyProvider share only this type.
   */
  public interface FontFamilyResult {
  }
}
