package edu.lorvoza.cs.levy.CG;

/**
 * Stand-in for the k-d tree of the library edu.lorvoza.cs.levy.CG (not served by any reachable
 * repository), beside the project's own Editor: a k-dimensional tree of double[] keys with values,
 * with insert and nearest-neighbour search (squared Euclidean distance), the members the project
 * calls. Insertion and search are iterative, so sorted input (a deep tree) cannot overflow the
 * stack. Searches may run in several threads at once once the tree is built.
 */
public class KDTree<T>
{
	private static final class Node<T>
	{
		final double[] m_Key;
		T m_Value;
		Node<T> m_Left;
		Node<T> m_Right;

		Node(double[] _key, T _value)
		{
			m_Key = _key;
			m_Value = _value;
		}
	}

	private final int m_K;
	private Node<T> m_Root;

	/**
	 * Creates an empty tree of keys with _k dimensions.
	 */
	public KDTree(int _k)
	{
		m_K = _k;
	}

	/**
	 * Inserts the value under the key.
	 *
	 * @throws KeyDuplicateException if the tree already holds the key
	 */
	public void insert(double[] _key, T _value) throws KeyDuplicateException
	{
		edit(_key, new Editor.Inserter<T>(_value));
	}

	/**
	 * Stores under the key the value the editor gives for the key's current value (null if the
	 * key is new).
	 */
	private void edit(double[] _key, Editor<T> _editor) throws KeyDuplicateException
	{
		checkKey(_key);
		if (m_Root == null) {
			m_Root = new Node<T>(_key.clone(), _editor.edit(null));
			return;
		}
		Node<T> node = m_Root;
		int depth = 0;
		while (true) {
			if (sameKey(node.m_Key, _key)) {
				node.m_Value = _editor.edit(node.m_Value);
				return;
			}
			int d = depth % m_K;
			boolean left = _key[d] < node.m_Key[d];
			Node<T> next = left ? node.m_Left : node.m_Right;
			if (next == null) {
				Node<T> added = new Node<T>(_key.clone(), _editor.edit(null));
				if (left) {
					node.m_Left = added;
				} else {
					node.m_Right = added;
				}
					return;
			}
			node = next;
			depth++;
		}
	}

	/**
	 * Returns the value whose key is nearest to the key, or null if the tree is empty.
	 */
	public T nearest(double[] _key)
	{
		checkKey(_key);
		if (m_Root == null) {
			return null;
		}
		// explicit stack of (node, depth, lower bound of the squared distance to its subtree)
		int capacity = 64;
		Object[] nodes = new Object[capacity];
		int[] depths = new int[capacity];
		double[] bounds = new double[capacity];
		int top = 0;
		nodes[top] = m_Root;
		depths[top] = 0;
		bounds[top] = 0.0;
		top++;

		Node<T> best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		while (top > 0) {
			top--;
			@SuppressWarnings("unchecked")
			Node<T> node = (Node<T>) nodes[top];
			int depth = depths[top];
			if (bounds[top] >= bestDist) {
				continue;
			}
			double dist = distSq(node.m_Key, _key);
			if (dist < bestDist) {
				bestDist = dist;
				best = node;
			}
			int d = depth % m_K;
			double diff = _key[d] - node.m_Key[d];
			Node<T> near = diff < 0 ? node.m_Left : node.m_Right;
			Node<T> far = diff < 0 ? node.m_Right : node.m_Left;
			if (top + 2 > capacity) {
				capacity *= 2;
				nodes = java.util.Arrays.copyOf(nodes, capacity);
				depths = java.util.Arrays.copyOf(depths, capacity);
				bounds = java.util.Arrays.copyOf(bounds, capacity);
			}
			// the far side is pushed first so the near side is searched first
			if (far != null) {
				nodes[top] = far;
				depths[top] = depth + 1;
				bounds[top] = diff * diff;
				top++;
			}
			if (near != null) {
				nodes[top] = near;
				depths[top] = depth + 1;
				bounds[top] = 0.0;
				top++;
			}
		}
		return best.m_Value;
	}

	private void checkKey(double[] _key)
	{
		if (_key == null || _key.length != m_K) {
			throw new IllegalArgumentException("Key size must be " + m_K);
		}
	}

	private static boolean sameKey(double[] _a, double[] _b)
	{
		for (int i = 0; i < _a.length; i++) {
			if (_a[i] != _b[i]) {
				return false;
			}
		}
		return true;
	}

	private static double distSq(double[] _a, double[] _b)
	{
		double sum = 0;
		for (int i = 0; i < _a.length; i++) {
			double d = _a[i] - _b[i];
			sum += d * d;
		}
		return sum;
	}
}
