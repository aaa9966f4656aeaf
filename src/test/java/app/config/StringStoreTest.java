/*
 * Robolectric tests that a StringStore named TestStorage saves under a key: a second instance with
 * the same name and key reads the values back, a wrong key leaves it inaccessible, and setKey
 * makes only the new key work.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringStoreTest {

    // A store of its own: the application's start opens "TempStorage" with its own key meanwhile.
    private static final String NAME = "TestStorage";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyedStoreReadsBackWhatItSaved() {
        StringStore store = new StringStore(context, NAME);
        store.open(null, "secret");
        // Values are stored as strings; getInt below reads "5" back as 5.
        store.putString("dpcMaxAttempts", "5");

        StringStore reopened = new StringStore(context, NAME);
        // A fresh instance shows the value was saved, not only held in the first object.
        reopened.open(null, "secret");
        assertEquals(5, reopened.getInt("dpcMaxAttempts"));
    }

    @Test
    public void wrongKeyCannotOpenTheStore() {
        StringStore store = new StringStore(context, NAME);
        store.open(null, "secret");
        store.putString("salt", "abc");

        StringStore wrong = new StringStore(context, NAME);
        // After a wrong key the store reports itself inaccessible, while a later open with the
        // right key still works.
        wrong.open(null, "guess");
        assertFalse(wrong.isAccessible());

        StringStore right = new StringStore(context, NAME);
        right.open(null, "secret");
        assertTrue(right.isAccessible());
    }

    @Test
    public void rekeyedStoreOpensOnlyWithTheNewKey() {
        StringStore store = new StringStore(context, NAME);
        store.open(null, "old");
        store.putString("salt", "abc");
        // setKey re-keys the data already saved, so salt is read back with the new key only.
        store.setKey("new");

        StringStore withOld = new StringStore(context, NAME);
        withOld.open(null, "old");
        assertFalse(withOld.isAccessible());

        StringStore withNew = new StringStore(context, NAME);
        withNew.open(null, "new");
        assertEquals("abc", withNew.getString("salt"));
    }
}
