package app.ipc;

/**
 * The implementation that DefaultImplHolder hands out.
 */
public interface LogPriority {
}
