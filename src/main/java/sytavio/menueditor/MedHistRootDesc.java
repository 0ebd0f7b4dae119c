/*
 * Describes the root node of the medical and dental history tree, which accepts only category and
 * item descriptors as children and returns a message refusing its own deletion.
 */
package sytavio.menueditor;

public class MedHistRootDesc extends Descriptor
{
	private final static long serialVersionUID = 2L;
	private static final String XML_NAME = "mdh-root";

	public MedHistRootDesc(DragableNode rootDescriptor)
	{
		super("Medical And Dental History");
	}
	@Override
	public boolean canInsert(Object obj)
	{
		// Callers may pass a class or an instance; an instance is reduced to its class, so the
		// exact-class test below rejects subclasses, and a null obj throws NullPointerException.
		if (!(obj instanceof Class))
		{
			obj = obj.getClass();
		}
		return (obj.equals(MedHistCategoryDesc.class)
                || obj.equals(MedHistItemDesc.class));
	}
	public MedHistRootDesc()
	{

	}
	@Override
	public String cannotBeDeleted(DragableTree parent, DragableNode node)
	{
		return "Medical History Root cannot be deleted";
	}

}
