/*
 * Exercises the shared OfflineTransactionQueue singleton. Each test loads a JSON map of project id
 * to document id to a name, a pending list and a failed list, then checks the groups, their
 * ordering, their counts and the count given to a registered listener. Before each test the queue
 * is emptied and the listener is added, so the notified value reflects only that test's loads and
 * removals. The submission tests drive the submitting flag through PerTransactionSubmitCallback
 * and submitPending, idling the main looper so that posted work runs.
 */
package action;

import static com.ralrerix.android.DocumentFromServerTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrerix.android.MstrApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTransactionQueueTest {

    /**
     * Two projects with one document each: doc1 has pending timestamps 100 and 300 and failed 200,
     * and doc2 has 500 in both lists, which is the duplicate case.
     */
    private static final String QUEUE = "{"
            + "\"proj1\":{\"doc1\":{\"name\":\"Orders\","
            + "\"pending\":[{\"timestamp\":\"100\"},{\"timestamp\":\"300\"}],\"failed\":[{\"timestamp\":\"200\"}]}},"
            + "\"proj2\":{\"doc2\":{\"name\":\"Stock\","
            + "\"pending\":[{\"timestamp\":\"500\"}],\"failed\":[{\"timestamp\":\"500\"}]}}}";

    private final OfflineTransactionQueue queue = OfflineTransactionQueue.getInstance();
    /**
     * A one-element array lets the lambda write the count; -1 means no notification has arrived
     * yet.
     */
    private final int[] notified = {-1};
    private final OfflineTransactionQueue.CountListener listener = count -> notified[0] = count;

    @Before
    public void emptyQueue() throws Exception {
        // The queue is a singleton shared across tests, so loading an empty object clears whatever
        // an earlier test left before the listener is attached.
        queue.loadFromJson(new JSONObject());
        queue.addListener(listener);
    }

    @Test
    public void fetchedQueueListsEachGroupNewestFirst() throws Exception {
        queue.loadFromJson(new JSONObject(QUEUE));

        assertEquals(2, queue.getGroupCount());
        assertEquals(2, notified[0]);
        int orders = queue.indexOfGroup("doc1");
        assertEquals("Orders", queue.getGroupName(orders));
        assertEquals(3, queue.getGroupTransactionCount(orders));
        // Newest first: of 100, 200 and 300, the highest, 300, is at index 0 and is pending, and
        // index 1 is 200, taken from the failed list.
        assertEquals("300", queue.getTimestamp(orders, 0));
        assertTrue(queue.isPending(orders, 0));
        assertFalse(queue.isPending(orders, 1));

        // A failed entry replaces the pending one with the same timestamp.
        int stock = queue.indexOfGroup("doc2");
        assertEquals(1, queue.getGroupTransactionCount(stock));
        assertFalse(queue.isPending(stock, 0));
    }

    @Test
    public void submittedGroupLeavesTheQueueAndThePendingKeys() throws Exception {
        queue.loadFromJson(new JSONObject(QUEUE));

        // removeGroup takes the project key rather than the document id; afterwards doc1 is gone
        // and only proj2 remains among the pending keys.
        queue.removeGroup("proj1");

        assertEquals(1, queue.getGroupCount());
        assertEquals(1, notified[0]);
        assertEquals(-1, queue.indexOfGroup("doc1"));
        assertEquals(Collections.singletonList("proj2"), queue.getPendingIdList());
    }

    @Test
    public void submittingLastsUntilEveryKeyOfTheBatchHasReplied() throws Exception {
        queue.loadFromJson(new JSONObject(QUEUE));
        queue.setSubmitting(true);
        ArrayList<String> ids = new ArrayList<>(Arrays.asList("proj1", "proj2", "proj3"));
        ArrayList<String> completed = new ArrayList<>();

        // Loops over a copy because the same ids list is handed to every callback. The flag must
        // still be set before each reply, including the one for proj3, which has no group in
        // QUEUE, and cleared only after the last reply.
        for (String id : new ArrayList<>(ids)) {
            assertTrue(queue.isSubmitting());
            new PerTransactionSubmitCallback(queue, completed, id, ids, null).returnResponse("", true);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(queue.isSubmitting());
    }

    @Test
    public void aPendingKeyWithNoProjectStillEndsTheSubmit() throws Exception {
        // Waits until the application's config object exists before the submit is started.
        waitUntil(() -> MstrApplication.getInstance().getConfigObject());
        queue.loadFromJson(new JSONObject(QUEUE));

        // The test's name states the case: a pending key with no project must still leave the flag
        // cleared once the looper has run.
        queue.submitPending(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(queue.isSubmitting());
    }
}
