/*
 * Base for widgets that offer a choice among label/value pairs. It holds the items, the adapter,
 * the selected position, the scale, the owner and the listener, and forwards measure and layout to
 * a container view. The constructor gets the container from the subclass's createContainer, so
 * subclasses can use container once the base constructor returns. Subclasses fill the adapter in
 * setItems, track the choice in setSelectedPosition, and report user picks through
 * SelectionListener.
 */
package com.ralrerix.android.ui.view.transaction;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.PairListAdapter;

import java.util.List;

public abstract class TransactionElement {

    protected Context context;
    protected ViewGroup container;
    protected List<Pair<String, String>> items;
    protected PairListAdapter adapter;
    protected SelectionListener listener;
    /**
     * -1 means nothing is selected yet.
     */
    protected int selectedPosition = -1;
    protected float scale = 1;
    protected ListDelegate owner;

    public abstract ViewGroup createContainer();

    public abstract void applyScale(float scale);

    public abstract void setItems(List<Pair<String, String>> data);

    public abstract void setSelectedPosition(int position);

    /**
     * createContainer runs before owner is assigned and before any subclass field initializers. An
     * override must not depend on either, and a field it sets must not have an initializer.
     */
    public TransactionElement(Context context, ListDelegate owner) {
        this.context = context;
        this.container = createContainer();
        this.owner = owner;
    }

    protected View getContentView() {
        return container;
    }

    public Context getContext() {
        return context;
    }

    public ListDelegate getOwner() {
        return owner;
    }

    public int getMeasuredHeight() {
        return container.getMeasuredHeight();
    }

    public int getMeasuredWidth() {
        return container.getMeasuredWidth();
    }

    public void layout(int left, int top, int right, int bottom) {
        container.layout(left, top, right, bottom);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        container.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Receives the chosen label/value pair.
     */
    public interface SelectionListener {

        void onSelect(Pair<String, String> option);
    }
}
