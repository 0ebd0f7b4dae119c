/*
 * Named undo step whose redo repeats doIt; subclasses supply the actual behaviour.
 */
package sytavio.menueditor;

public class Undoable
{
	private String m_Name;

	public Undoable(String _Name)
    {
		m_Name = _Name;
	}

	public String getName()
    {
		return m_Name;
	}

	public void unDo()
    {
	}

	public void reDo()
    {
		doIt();
	}

	public void doIt()
    {
	}
}
