/*
 * Adds a HashMap from key to node on top of LinkedMap, so key lookups and removals do not scan the
 * list.
 */
package collections;

import java.util.HashMap;
import java.util.Map;

public class IndexedMap<K, V> extends LinkedMap<K, V> {

	private HashMap<K, Node<K, V>> index = new HashMap<>();

	@Override
	protected Node<K, V> findNode(K key) {
		return index.get(key);
	}

	public boolean contains(K key) {
		return index.containsKey(key);
	}

	/**
	 * Must call super before dropping the index entry, because super.removeNode finds the node
	 * through findNode, which reads the index.
	 */
	@Override
	public V removeNode(K key) {
		V value = super.removeNode(key);
		index.remove(key);
		return value;
	}

	public Map.Entry<K, V> getEntry(K key) {
		if (this.contains(key)) {
			return index.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Keeps an existing entry unchanged: put("a",2) after put("a",1) returns 1 and still holds 1.
	 */
	public V put(K key, V value) {
		Node<K, V> node = findNode(key);
		if (node != null) {
			return node.value;
		} else {
			index.put(key, appendNode(key, value));
			return null;
		}
	}
}
