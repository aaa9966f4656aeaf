/*
 * Checked exception that JsonWriter raises on a call made out of order.
 */
package app.json;

/**
 * Thrown by {@link JsonWriter} when a call does not fit the structure written so far.
 */
public class JsonWriteException extends Exception {

    public JsonWriteException(String message) {
        super(message);
    }
}
