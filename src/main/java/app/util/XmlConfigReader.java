/*
 * Reads the text of a named tag from an XML file in the app's assets, scanning the whole document
 * with the platform pull parser. Returns null if the file cannot be opened or the tag never
 * appears; a parse error ends the scan and returns whatever was found before it. When the tag
 * appears more than once, the text of the last one wins.
 */
package app.util;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlConfigReader {

    public static String readXmlValue(Context context, String fileName, String tagName){
        String value = null;
        InputStream inputStream = null;
        try{
            inputStream = context.getAssets().open(fileName);
            XmlPullParser xmlParser= Xml.newPullParser();
            xmlParser.setInput(inputStream, "UTF-8");
            int evtType = xmlParser.getEventType();
            while(evtType != XmlPullParser.END_DOCUMENT){
                switch(evtType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag  = xmlParser.getName();
                        // Names match case-sensitively. nextText leaves the parser on the
                        // element's end tag, so the next() below moves past it; it throws if the
                        // element holds child tags.
                        if(tag.equals(tagName)){
                            value = xmlParser.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                evtType = xmlParser.next();
            }
        }catch(XmlPullParserException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }finally {
            try {
                // The stream is closed on every path, including after a parse error.
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

}
