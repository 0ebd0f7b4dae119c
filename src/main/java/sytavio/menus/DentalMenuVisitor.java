package sytavio.menus;

/** 
  Visitor used to traverse the dental menu tree.
  Each visited DentalMenuItem is passed to visit() together
  with the visitor's state object.
  */

public interface DentalMenuVisitor
{
	/**
	 * The visitor state is passed through unchanged with each item.
	 */
	public boolean visit( Object visitorS, DentalMenuItem item);
}
