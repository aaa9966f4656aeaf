/*
 * Parses the fragment with jsoup's lenient HTML parser, which closes open tags and puts the
 * content in a body. It then writes the body's content in XML syntax with XHTML entity escaping
 * and no added whitespace, and wraps it in one html element. Null input returns null.
 */
package app.source;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

/**
 * Turns an HTML fragment into well-formed XHTML under a single html root, so that an XML reader
 * can parse it.
 */
public class CustomSource {
    public static String normalize(String html) {
        if (html == null) {
            return null;
        }
        Document document = Jsoup.parseBodyFragment(html);
        document.outputSettings()
                .syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml)
                .prettyPrint(false);
        // jsoup wraps style and script text in commented-out CDATA marks; plain CDATA gives the
        // XML reader the text alone.
        return "<html>" + document.body().html().replace("/*<![CDATA[*/", "<![CDATA[")
                .replace("/*]]>*/", "]]>") + "</html>";
    }
}
