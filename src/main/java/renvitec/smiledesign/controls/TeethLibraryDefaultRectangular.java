package renvitec.smiledesign.controls;

/**
 * Built-in tooth table read by TeethLibraryDefault. The project holds the outlines of the oval
 * table only, so this table uses those ({@link TeethLibraryDefaultOval#teeth_oval}) until its own
 * are added.
 */
public class TeethLibraryDefaultRectangular
{
	/**
	 * This is the same array object as the oval table, so writing to an element changes every
	 * table that shares it.
	 */
	public static ToothStruct[] teeth_rectangular = TeethLibraryDefaultOval.teeth_oval;
}
