/*
 * UrlHandler classifies link strings. For app links the evt query value picks the type, while an
 * http(s) or tel scheme decides the type whatever parameters follow.
 */
package app.routing;

import static org.junit.Assert.assertEquals;

import app.routing.UrlHandler.UrlType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHandlerTest {

    @Test
    public void linkEventsRouteByTheirEventCode() {
        // Both event codes 2048001 and 4001 lead to URLTypeExecuteRSD, even under different page
        // paths.
        assertEquals(UrlType.URLTypeExecuteRSD, new UrlHandler("mstrWeb?evt=2048001&documentID=D1").getType());
        assertEquals(UrlType.URLTypeExecuteRSD, new UrlHandler("Main.aspx?evt=4001&reportID=R1").getType());
        assertEquals(UrlType.URLTypeSwitchLayout, new UrlHandler("mstrWeb?evt=4002&layout=2").getType());
        assertEquals(UrlType.URLTypePendingTransaction, new UrlHandler("mstrWeb?evt=4003").getType());
        assertEquals(UrlType.URLTYPELogout, new UrlHandler("mstrWeb?evt=4000").getType());
    }

    @Test
    public void schemesAndPlainWebLinks() {
        // An https link is URLTypeHTTP even though it carries evt=4002, so the scheme takes
        // precedence over the event code.
        assertEquals(UrlType.URLTypeHTTP, new UrlHandler("https://example.com/page?evt=4002").getType());
        assertEquals(UrlType.URLTypeTel, new UrlHandler("tel:5551234").getType());
        // An event code with no mapping and an empty string both give URLTypeUnknown rather than
        // throwing.
        assertEquals(UrlType.URLTypeUnknown, new UrlHandler("mstrWeb?evt=12345").getType());
        assertEquals(UrlType.URLTypeUnknown, new UrlHandler("").getType());
    }
}
