/*
 * Round-trips protobuf messages through their byte form. Scalar fields, a nested message, a bytes
 * field and repeated entries must all come back, and the repeated entries must keep their order.
 */
package app.messages;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;

import org.junit.Test;

public class MessagesRoundTripTest {
    @Test
    public void nestedMessageSurvivesSerialization() throws Exception {
        Record record = Record.newBuilder()
                .setKind(3)
                .setPayload(Item.newBuilder().setAmount(300).build())
                .setBlob(ByteString.copyFromUtf8("key"))
                .build();

        // Parsing the serialized bytes builds a separate message, from which every field,
        // including the nested Item, is read back.
        Record parsed = Record.parseFrom(record.toByteString());

        assertEquals(3, parsed.getKind());
        assertEquals(300, parsed.getPayload().getAmount());
        assertEquals("key", parsed.getBlob().toStringUtf8());
    }

    @Test
    public void repeatedEntriesKeepTheirOrder() throws Exception {
        // entries as the wire has them: typeUrl "a"; typeUrl "b" with newKeyAllowed
        ByteString first = ByteString.copyFrom(new byte[] {10, 1, 'a'});
        ByteString second = ByteString.copyFrom(new byte[] {10, 1, 'b', 32, 1});
        // The items are added as first, then second, and the repeated field must return them in
        // that order.
        GroupbyPanelCollection collection = GroupbyPanelCollection.newBuilder()
                .setTitle("TINK")
                .addItems(GroupbyPanel.parser().parseFrom(first))
                .addItems(GroupbyPanel.parser().parseFrom(second))
                .build();

        // The collection is parsed with the parser the built message reports for its own type.
        GroupbyPanelCollection parsed = collection.getParserForType().parseFrom(collection.toByteString());

        assertEquals("TINK", parsed.getTitle());
        assertEquals(2, parsed.getItemsList().size());
        // Re-serializing each parsed item must reproduce its raw input bytes exactly, so the check
        // never depends on how those bytes read as fields.
        assertEquals(first, parsed.getItemsList().get(0).toByteString());
        assertEquals(second, parsed.getItemsList().get(1).toByteString());
    }
}
