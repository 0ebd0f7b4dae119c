/*
 * Password field whose document rejects any insertion that would exceed a settable maximum length,
 * and marks the field dirty on each accepted insertion.
 */
package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class RxPasswordField extends JPasswordField
{
  int       m_nMaxLength;
  boolean   m_bIsDirty = false;


  public RxPasswordField(int nLength)
  {
    // The JTextField constructor builds the document before m_nMaxLength is set; this works
    // because the limit is read at each insertion.
    super(nLength+1);

    m_nMaxLength = nLength;
  }


  public void setMaxLength(int nLength)
  {
    m_nMaxLength = nLength;
  }


  public boolean isDirty()
  {
    return m_bIsDirty;
  }


  public void setClean()
  {
    m_bIsDirty = false;
  }


  public Dimension getMaximumSize()
  {
    return getPreferredSize();
  }


  protected Document createDefaultModel()
  {
    return new RxPwdDocument();
  }


///////////////////////////////////////////////////////////////////////////////
// RxPwdDocument
//

  class RxPwdDocument extends PlainDocument
  {
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      if(str == null)
        return;

      // Rejects the whole insertion rather than truncating it, e.g. with limit 8 and 6 characters
      // present, pasting 3 beeps and inserts nothing.
      if((getLength()+str.length()) > m_nMaxLength)
      {
        getToolkit().beep();
        return;
      }

      m_bIsDirty = true;
      super.insertString(offs, str, a);
    }

  }
//
///////////////////////////////////////////////////////////////////////////////


}
