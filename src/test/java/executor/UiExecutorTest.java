/*
 * Shows that UiExecutor.execute runs its runnable at once when called on the main thread, while
 * post and postDelayed wait in the main looper's queue. It also shows that remove takes a delayed
 * runnable out of that queue before it can run. Robolectric keeps the main looper paused until it
 * is idled, which makes the two behaviours visible one after the other.
 */
package executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiExecutorTest {

    @Test
    public void executeRunsAtOnceOnUiThreadWhilePostAndRemoveGoThroughTheQueue() {
        final List<String> ran = new ArrayList<>();
        Runnable dropped = () -> ran.add("dropped");

        // Posted work is queued without running, so at this point the list is still empty.
        UiExecutor.post(() -> ran.add("posted"));
        UiExecutor.postDelayed(dropped, 10);
        // The 10 ms runnable is removed before any time passes, so it is expected never to run.
        UiExecutor.remove(dropped);
        UiExecutor.execute(() -> ran.add("executed"));
        // Only the executed runnable has run. The posted one is still waiting in the queue.
        assertEquals("[executed]", ran.toString());

        // Idling for 20 ms covers the 10 ms delay. Since "dropped" is still missing afterwards,
        // remove is what stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertEquals("[executed, posted]", ran.toString());
    }
}
