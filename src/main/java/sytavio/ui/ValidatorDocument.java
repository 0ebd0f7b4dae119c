/*
 * Plain text document whose validation hook accepts any string; the no-argument validate runs that
 * hook over the whole current text and ignores its result.
 */
package sytavio.ui;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class ValidatorDocument extends PlainDocument
{

  public boolean validate(String s)
  {
    return true;
  }

  public void validate()
  {
    try
    {
      validate(getText(0, getLength()));
    }
    catch (BadLocationException e)
    {}
  }
}
