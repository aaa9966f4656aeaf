package ui.selection;

/**
 * Delegate for receiving the callback messages from the SelectableExpandableListView.
 */
public interface SelectionListener {
    // this callback will get called once the selection mode is changed between on and off
    public void onSelectionModeChanged(Boolean selectionEnabled);

    // this callback will get called if a user selects or unselects an item
    public void onSelectionChanged();

    // this callback will get called after it receives a confirm selection message from the SelectableExpandableListView
    public void onItemsSelected(int[] groups, int[] children);

    // this callback will get called after the list is populated and there is no item in it.
    public void onEmpty();

    // this callback will get called if a user clicks an item
    public void onChildClicked(int groupPosition, int childPosition);
}
