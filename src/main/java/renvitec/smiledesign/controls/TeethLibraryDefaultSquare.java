package renvitec.smiledesign.controls;

/**
 * Built-in tooth table read by TeethLibraryDefault. The project holds the outlines of the oval
 * table only, so this table uses those ({@link TeethLibraryDefaultOval#teeth_oval}) until its own
 * are added.
 */
public class TeethLibraryDefaultSquare
{
	/**
	 * This shares the oval array instance, so a change to one of its teeth shows in all the shared
	 * tables.
	 */
	public static ToothStruct[] teeth_square = TeethLibraryDefaultOval.teeth_oval;
}
