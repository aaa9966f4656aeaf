/*
 * Keeps the rendered document view inside the fragment's current content view. init records the
 * document view and controller and moves the view in; attach and restore move it into the latest
 * content view; reset takes it out and forgets it. Layout picks made in code go to the selection
 * listener the fragment set, as if the user had picked them.
 */
package app.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.auth.ReportFragment;

import com.ralrerix.android.ui.controller.DocumentLayoutController;

/**
 * Helper of a report fragment: holds the rendered document view inside the fragment's content
 * view and passes layout switches on to the selection listener of the layout selector.
 */
public class AppListener {

    /**
     * The host of the layout switch: receives the index of the layout the user picked, and turns
     * touch and the document actions on and off while it switches.
     */
    public interface PageSwitchDelegate {
        void onLayoutSelected(int index);

        boolean isTouchEnabled();

        void setTouchEnabled(boolean enabled);

        void onDocumentUpdated();

        void enableActions();

        void disableActions();
    }

    private final ReportFragment fragment;
    private AdapterView.OnItemSelectedListener selectionListener;
    /**
     * The last content view passed to attach. It is kept even when nothing was moved, so restore
     * can try again.
     */
    private View contentView;
    private View docRoot;
    private DocumentLayoutController root;

    public AppListener(ReportFragment fragment) {
        this.fragment = fragment;
    }

    public void setSelectionListener(AdapterView.OnItemSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void init(View contentView, View docRoot, DocumentLayoutController root) {
        this.docRoot = docRoot;
        this.root = root;
        attach(contentView);
    }

    /**
     * Moves the document view into the given content view, out of any earlier parent.
     */
    public void attach(View contentView) {
        this.contentView = contentView;
        // Nothing happens without a document view, with a content view that cannot hold children,
        // or when the view is already in place.
        if (docRoot == null || !(contentView instanceof ViewGroup) || docRoot.getParent() == contentView) {
            return;
        }
        // A view can have only one parent, so it leaves the old one first; otherwise addView would
        // throw.
        if (docRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) docRoot.getParent()).removeView(docRoot);
        }
        ((ViewGroup) contentView).addView(docRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void selectItem(int index) {
        if (selectionListener != null) {
            // The listener gets null for the adapter view and the row, and the index as both
            // position and id, so it must not rely on the first two.
            selectionListener.onItemSelected(null, null, index, index);
        }
    }

    public void restore() {
        if (contentView != null) {
            attach(contentView);
        }
    }

    public void reset() {
        if (docRoot != null && docRoot.getParent() instanceof ViewGroup) {
            ((ViewGroup) docRoot.getParent()).removeView(docRoot);
        }
        // contentView is kept, but without a document view, restore and attach do nothing until
        // init runs again.
        docRoot = null;
        root = null;
    }
}
