package app.html;

import org.xml.sax.Attributes;

/**
 * Simple wrapper for the sax Attributes for the access purposes.
 *
 */
public class TagAttributes {
    /**
     * Queries are delegated to the SAX attributes on each call.
     */
    public TagAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    Attributes attributes;

    public String getAttribute(String uri, String localName) {
        return attributes.getValue(uri, localName);
    }
}
