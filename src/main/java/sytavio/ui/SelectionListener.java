/*
 * Callback that Selection calls with itself on registration and after each broadcast change.
 */
package sytavio.ui;

public interface SelectionListener
{
  public void selectionChanged(Selection selection);
}
