/*
 * Declares a class whose only method, x, takes no arguments and does nothing.
 */
package sytavio.ui;

public class UnitUsage
{
  public void x() {}
}
