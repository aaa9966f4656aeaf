/*
 * Wraps an int of bit flags; each query tests one bit, 1, 2, 4 or 8, and is true when that bit is
 * set.
 */
package app.report;

import java.io.Serializable;

/*
Bit flags with a check per bit.
 */
public class FlagSet implements Serializable {

    private int flags;

    public FlagSet(int flags) {
        this.flags = flags;
    }

    /**
     * Nonzero when any bit of flag is set; the callers here pass single bits.
     */
    private boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

    public boolean mergesUp() {
        return hasFlag(1);
    }

    public boolean mergesDown() {
        return hasFlag(2);
    }

    public boolean isPlaceholder() {
        return hasFlag(4);
    }

    public boolean isFlag8() {
        return hasFlag(8);
    }

}
