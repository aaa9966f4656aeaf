package app.html;

import android.text.Spanned;
import android.util.Log;
import android.util.Xml;

import app.source.CustomSource;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Converter which creates the Spanned instance from the html string.
 *
 */
public class HtmlConverter {
    /**
     * HtmlToSpannedConverter will parse the html string and convert it to the Spanned.
     *
     * @param host the HtmlHost instance
     * @param html the html string
     * @return spanned object, or null if parsing fails
     */
    public static Spanned parse(HtmlHost host, String html) {
        try {
            System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setFeature(Xml.FEATURE_RELAXED, true);
            String normalizedHtml = CustomSource.normalize(html);
            return new HtmlToSpannedConverter(host, normalizedHtml, reader).toSpanned();
        } catch (SAXNotRecognizedException e) {
            Log.e("Wrong format in Html", "Wrong format in Html: " + html + "### The error is: " + e);
        } catch (SAXNotSupportedException e) {
            Log.e("Wrong format in Html", "Wrong format in Html: " + html + "### The error is: " + e);
        } catch (SAXException e) {
            Log.e("Wrong format in Html", "Wrong format in Html: " + html + "### The error is: " + e);
        } catch (Exception e) {
            Log.e("Wrong format in Html", "Wrong format in Html: " + html + "### The error is: " + e);
        }
        return null;
    }
}
