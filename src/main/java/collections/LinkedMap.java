/*
 * An insertion-ordered list of read-only key/value nodes that subclasses can fill through
 * appendNode. Every iterator it hands out is registered as a removal listener, so removeNode can
 * move each one off a node before unlinking it. The list then keeps working while it is being
 * traversed. Equality depends on the order of entries, but the hash does not.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

public class LinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {

	/**
	 * Key and value are final. Only the prev and next links change as the list is edited.
	 */
	static class Node<K, V> implements Entry<K, V> {
		Node<K, V> prev;
		Node<K, V> next;
		final K key;
		final V value;

		Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		/**
		 * Only other Nodes can be equal, matched on key and value; the links are ignored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Node)) {
				return false;
			} else {
				Node<?, ?> other = (Node<?, ?>) obj;
				return key.equals(other.key) && value.equals(other.value);
			}
		}

		@Override
		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	interface NodeRemovalListener<K, V> {
		void onNodeRemoved(Node<K, V> node);
	}

	/**
	 * A forward cursor: while started is true the next call returns head, and otherwise it returns
	 * the successor of the last node returned.
	 */
	private class CursorIterator implements Iterator<Entry<K, V>>, NodeRemovalListener<K, V> {

		private Node<K, V> next;
		private boolean started = true;

		@Override
		public void onNodeRemoved(Node<K, V> node) {
			// With A,B,C, if B was last returned and is removed, next becomes A, so next() yields
			// C. If A is removed, next becomes null and started turns true again, so the cursor
			// restarts at the new head.
			if (node == next) {
				next = next.prev;
				started = next == null;
			}
		}

		@Override
		public Entry<K, V> next() {
			if (started) {
				next = head;
				started = false;
			} else {
				next = next != null ? next.next : null;
			}
			return next;
		}

		@Override
		public boolean hasNext() {
			if (started) {
				return head != null;
			} else {
				return next != null && next.next != null;
			}
		}
	}

	/**
	 * Walks from head to tail through next links. When the end node is removed, advanceNode moves
	 * the end back one step through prev.
	 */
	static class AscendingIterator<K, V> extends AbstractNodeIterator<K, V> {
		AscendingIterator(Node<K, V> current, Node<K, V> end) {
			super(current, end);
		}

		@Override
		Node<K, V> advanceNode(Node<K, V> node) {
			return node.prev;
		}

		@Override
		Node<K, V> retreatNode(Node<K, V> node) {
			return node.next;
		}
	}

	/**
	 * Mirror of AscendingIterator: walks tail to head through prev, and a removed end moves
	 * forward through next.
	 */
	private static class DescendingIterator<K, V> extends AbstractNodeIterator<K, V> {
		DescendingIterator(Node<K, V> current, Node<K, V> end) {
			super(current, end);
		}

		@Override
		Node<K, V> advanceNode(Node<K, V> node) {
			return node.next;
		}

		@Override
		Node<K, V> retreatNode(Node<K, V> node) {
			return node.prev;
		}
	}

	private abstract static class AbstractNodeIterator<K, V> implements Iterator<Entry<K, V>>, NodeRemovalListener<K, V> {

		Node<K, V> current;
		Node<K, V> end;

		AbstractNodeIterator(Node<K, V> current, Node<K, V> end) {
			this.end = end;
			this.current = current;
		}

		/**
		 * Find the next node so that the iterator survives removal.
		 * @return Next value, or null if there is none.
		 */
		private Node<K, V> findNext() {
			// Reaching end stops the walk. A null end means the remaining range was emptied by
			// removals.
			if (current == end || end == null) {
				return null;
			} else {
				return retreatNode(current);
			}
		}

		abstract Node<K, V> advanceNode(Node<K, V> node);

		abstract Node<K, V> retreatNode(Node<K, V> node);

		/**
		 * Runs before the node is unlinked, so its prev and next links are still valid here.
		 */
		@Override
		public void onNodeRemoved(Node<K, V> node) {
			// The removed node was the only one left to visit.
			if (end == node && node == current) {
				current = null;
				end = null;
			}
			if (end == node) {
				end = advanceNode(end);
			}
			if (current == node) {
				current = findNext();
			}
		}

		@Override
		public Entry<K, V> next() {
			Node<K, V> entry = current;
			current = findNext();
			return entry;
		}

		@Override
		public boolean hasNext() {
			return current != null;
		}
	}

	Node<K, V> head;
	private Node<K, V> tail;

	private int count = 0;

	/**
	 * Weak keys let iterators that are no longer referenced drop out, so they stop receiving
	 * removal callbacks.
	 */
	private WeakHashMap<NodeRemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();

	public Entry<K, V> getHead() {
		return head;
	}

	/**
	 * Returns the first node whose key equals the given one, or null when no node matches.
	 */
	protected Node<K, V> findNode(K key) {
		// Linearly search the entire list. Simple implementations should override this with their
		// own hash map for faster lookup into the linked list.
		Node<K, V> node = head;
		while (node != null) {
			if (node.key.equals(key)) {
				break;
			}
			node = node.next;
		}
		return node;
	}

	public CursorIterator newCursor() {
		CursorIterator cursorIterator = new CursorIterator();
		iterators.put(cursorIterator, Boolean.FALSE);
		return cursorIterator;
	}

	public Entry<K, V> getTail() {
		return tail;
	}

	/**
	 * Create a descending iterator over the linked list of entries.
	 *
	 * @return New descending iterator.
	 */
	public Iterator<Entry<K, V>> descendingIterator() {
		DescendingIterator<K, V> descendingIterator = new DescendingIterator<>(tail, head);
		iterators.put(descendingIterator, Boolean.FALSE);
		return descendingIterator;
	}

	/**
	 * Appends at the tail and returns the node so that a subclass can index it.
	 */
	protected Node<K, V> appendNode(K key, V value) {
		Node<K, V> newNode = new Node<>(key, value);
		count++;

		if (tail == null) {
			head = newNode;
			tail = newNode;
		} else {
			tail.next = newNode;
			newNode.prev = tail;
			tail = newNode;
		}

		return newNode;
	}

	@Override
	public boolean equals(Object rhs) {
		if (rhs == this) {
			return true;
		} else if (!(rhs instanceof LinkedMap)) {
			return false;
		}

		LinkedMap<?, ?> other = (LinkedMap<?, ?>) rhs;
		// Lists of different sizes are never equal, so no entries need comparing.
		if (size() != other.size()) {
			return false;
		}

		// Check the rest of the entries
		Iterator<Entry<K, V>> e1 = iterator();
		Iterator<?> e2 = other.iterator();
		// Entries are compared position by position, so lists holding the same entries in
		// different orders are not equal.
		while (e1.hasNext() && e2.hasNext()) {
			Entry<?, ?> e1Entry = e1.next();
			Object e2Entry = e2.next();
			if (!(e1Entry == null ? e2Entry == null : e1Entry.equals(e2Entry))) {
				return false;
			}
		}

		return !(e1.hasNext() || e2.hasNext());
	}

	public V removeNode(K key) {
		Node<K, V> node = findNode(key);
		if (node != null) {
			count--;
			// Listeners are told before the links change, so each iterator can step off the node
			// through its old neighbours.
			if (!iterators.isEmpty()) {
				for (NodeRemovalListener<K, V> nodeRemovalListener : iterators.keySet()) {
					nodeRemovalListener.onNodeRemoved(node);
				}
			}
			Node<K, V> previous = node.prev;
			if (previous != null) {
				previous.next = node.next;
			} else {
				head = node.next;
			}
			Node<K, V> next = node.next;
			if (next != null) {
				next.prev = previous;
			} else {
				tail = previous;
			}

			// Clearing the links leaves the detached node pointing at nothing in the list.
			node.next = null;
			node.prev = null;
			return node.value;
		}

		return null;
	}

	@Override
	public int hashCode() {
		// Adding the entry hashes makes the result the same for any order of entries.
		int h = 0;
		for (Entry<K, V> entry : this) {
			h += entry.hashCode();
		}
		return h;
	}

	@Override
	public Iterator<Entry<K, V>> iterator() {
		AscendingIterator<K, V> ascendingIterator = new AscendingIterator<>(head, tail);
		iterators.put(ascendingIterator, Boolean.FALSE);
		return ascendingIterator;
	}

	public int size() {
		return count;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		Iterator<Entry<K, V>> iter = iterator();
		while (iter.hasNext()) {
			Entry<K, V> entry = iter.next();
			sb.append(entry.toString());
			// A separator goes only between entries: two entries give "[a=1, b=2]".
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}

		sb.append("]");
		return sb.toString();
	}

}
