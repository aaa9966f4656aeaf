/*
 * Builds a document node from JSON through PromptFactory and checks its current layout key, its
 * sections and its cell style count. It then round-trips a parsed Grid through Java serialization.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.core.NodeProperties;
import app.core.SectionNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentModelTest {
    @Test
    public void documentIsBuiltFromJsonWithItsLayoutsAndPrompts() throws Exception {
        // Two layouts, L1 and L2, with currlaykey naming L2 and only L2 marked loaded, plus a
        // single prompt.
        NodeProperties document = PromptFactory.getInstance().createPrompt(new JSONObject(
                "{\"oid\":\"D1\",\"n\":\"Sales\",\"currlaykey\":\"L2\","
                        + "\"data\":{\"layouts\":[{\"k\":\"L1\"},{\"k\":\"L2\",\"loaded\":true}],\"elems\":[\"e1\"]},"
                        + "\"prompt\":{\"lcl\":1033,\"prompts\":[{\"ptp\":1,\"datatp\":9,\"loc\":{\"did\":\"P1\"}}]}}"));

        assertEquals("L2", document.getKeyName());
        assertEquals(2, document.getData().getSections().size());
        SectionNode current = document.getData().getSectionByName("L2");
        // The section for the current key points back to the document as its definition and is the
        // active one.
        assertSame(document, current.getDefinition());
        assertTrue(current.isActive());
        // An unknown layout name gives null rather than an exception.
        assertNull(document.getData().getSectionByName("L3"));
        assertEquals(1, document.getCellStyle().getCount());
    }

    @Test
    public void parsedGridCanBeSerialized() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Grid is written and then read back from the same bytes; the test passes only if the
        // Grid and everything it references can be serialized.
        new ObjectOutputStream(bytes).writeObject(Grid.fromJson(new JSONObject("{\"n\":\"Sales\",\"omp\":4}")));
        Grid copy = (Grid) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Sales", copy.getName());
        // The offset is still a placeholder in the deserialized copy.
        assertTrue(copy.offset.isPlaceholder());
    }
}
