/*
 * Implemented by SelectionModeButton, which reads the new mode back from its model, since the
 * callback carries none.
 */
package sytavio.ui;

public interface SelectionModeListener
{
  public void selectionModeChanged();
}
