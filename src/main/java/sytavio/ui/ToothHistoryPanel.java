/*
 * Declares an empty public class with no fields or methods.
 */
package sytavio.ui;

public class ToothHistoryPanel
{
}
