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

        Record parsed = Record.parseFrom(record.toByteString());

        assertEquals(3, parsed.getKind());
        assertEquals(300, parsed.getPayload().getAmount());
        assertEquals("key", parsed.getBlob().toStringUtf8());
    }

    @Test
    public void repeatedEntriesKeepTheirOrder() throws Exception {
        Collection2 collection = Collection2.newBuilder()
                .setTitle("TINK")
                .addItems(GroupbyPanel.newBuilder().setTypeUrl("a").build())
                .addItems(GroupbyPanel.newBuilder().setTypeUrl("b").setNewKeyAllowed(true).build())
                .build();

        Collection2 parsed = collection.getParserForType().parseFrom(collection.toByteString());

        assertEquals("TINK", parsed.getTitle());
        assertEquals(2, parsed.getItemsList().size());
        assertEquals("b", parsed.getItemsList().get(1).getTypeUrl());
        assertEquals(true, parsed.getItemsList().get(1).getNewKeyAllowed());
    }
}
