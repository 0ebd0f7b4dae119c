package edu.lorvoza.cs.levy.CG;

/**
 * Stand-in for the k-d tree library's exception (edu.lorvoza.cs.levy.CG, not served by any
 * reachable repository): thrown when a key is inserted that the tree already holds.
 */
public class KeyDuplicateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public KeyDuplicateException()
	{
		super("Key already in tree");
	}
}
