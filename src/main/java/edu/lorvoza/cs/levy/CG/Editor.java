package edu.lorvoza.cs.levy.CG;

/**
 * This "edit" interface allows you put arbitrary user-defined<br>
 * logic into tree operations. For example you may want to<br>
 * change the value associated with a key, or you may want to<br>
 * throw an exception if the key is a duplicate.<br>
 * <br>
 * <p><strong>Modifications applied to this</strong> tree<br>
 * <strong>made from in edit() will result in undefined behavior!</strong>
 */
public interface Editor<T> {
	/**
	 * Used to edit or create a value associated with a key<br>
	 * in a tree. Can be overridden to define some<br>
	 * conditional edit method.
	 *
	 * @param t value to edit
	 * @return edited or new value
	 * @throws KeyDuplicateException if edit fails
	 */
	T edit(T t) throws KeyDuplicateException;

	/**
	 * For the sake of brevity.
	 */
	static abstract class BaseEditor<T> implements Editor<T> {
		/**
		 * Value supplied at construction; subclasses decide whether it replaces the existing one.
		 */
		final T val;

		public BaseEditor(T val) {
			this.val = val;
		}

		@Override
		public abstract T edit(T t) throws KeyDuplicateException;
	}

	/**
	 * Will insert value if key doesn't exist, else throw {@link KeyDuplicateException}.
	 */
	static class Inserter<T> extends BaseEditor<T> {
		public Inserter(T val) {
			super(val);
		}

		@Override
		public T edit(T t) throws KeyDuplicateException {
			// A null t means the key has no value yet, so a key holding a null value counts as
			// absent here.
			if (t == null) {
				return val;
			} else {
				// Any existing value, even one equal to val, counts as a duplicate.
				throw new KeyDuplicateException();
			}
		}
	}

	/**
	 * Will insert value if key doesn't exist, else NOOP.
	 */
	static class OptionalInserter<T> extends BaseEditor<T> {
		public OptionalInserter(T val) {
			super(val);
		}

		@Override
		public T edit(T t) {
			if (t == null) {
				return val;
			} else {
				// Returning the existing value unchanged keeps the tree as it was.
				return t;
			}
		}
	}

	/**
	 * Will insert or replace existing value with new one.
	 */
	static class Replacer<T> extends BaseEditor<T> {
		public Replacer(T val) {
			super(val);
		}

		@Override
		public T edit(T t) {
			// The existing value is ignored; val is returned whether the key existed or not.
			return val;
		}
	}
}
