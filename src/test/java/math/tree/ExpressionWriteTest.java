/*
 * Attaches one text node to an ExpressionBuilder, writes it through a JsonWriter, and checks the
 * output, which is XML despite the writer's name. The text must come out as an escaped nd element
 * inside an exp element. Only the start, one attribute pair and the end are checked.
 */
package math.tree;

import static org.junit.Assert.assertTrue;

import app.json.JsonWriter;

import org.junit.Test;

public class ExpressionWriteTest {

    @Test
    public void textNodeIsWrittenAsEscapedElementInsideExpression() throws Exception {
        ExpressionBuilder builder = new ExpressionBuilder();
        // The text contains both "<" and "&", so the escaping of each one is tested.
        builder.attach(builder.createTextNode("a<b & c"));
        JsonWriter writer = new JsonWriter();

        builder.write(writer);

        String xml = writer.build();
        // The XML is passed as the failure message, so a failed check prints what was actually
        // written.
        assertTrue(xml, xml.startsWith("<exp><nd nt=\""));
        assertTrue(xml, xml.contains(" dmt=\"1\" ddt=\"-1\""));
        assertTrue(xml, xml.endsWith(">a&lt;b &amp; c</nd></exp>"));
    }
}
