/*
 * Empty LogPriority implementation whose constructor ignores its ElementController argument.
 */
package app.ipc;

import com.ralrerix.android.ui.controller.ElementController;

final class DefaultImpl implements LogPriority {
    DefaultImpl(ElementController element) {
    }
}
