package app.ipc;

final class DefaultImpl implements LogPriority {
    /**
     * The element argument is not stored, so null is accepted.
     */
    DefaultImpl(LayoutElement element) {
    }
}
