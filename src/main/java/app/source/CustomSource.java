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
        return "<html>" + document.body().html() + "</html>";
    }
}
