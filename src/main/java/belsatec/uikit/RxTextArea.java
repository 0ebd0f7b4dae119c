package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ralradex.res.RxText;

/**
 * Text area that enforces a maximum length, applies filters and a case or numeric format, tracks a
 * dirty flag and notifies listeners after each accepted insert.
 */
public class RxTextArea extends JTextArea {

	int m_MaxLength = 1;
	/**
	 * Formats: 1 capitalises words, 2 upper case, 3 lower case, 4 digits only, 5 digits with one
	 * decimal point. Any other value leaves input unchanged.
	 */
	int m_Format = 0;
	double m_MaxValue = 0;
	double m_MinValue = 0;

	Component m_ParentComponent = null;
	boolean m_IsDirty = false;

	LinkedList<IRxTextAreaListener> m_Listeners = null;
	LinkedList<IRxTextFieldFilter> m_Filters = null;

	public RxTextArea(int format) {
		
		super();

		m_MaxLength = Integer.MAX_VALUE;
		m_Format = format; 
		m_IsDirty = false;
	}
	
	public RxTextArea(int rows, int cols, int format) {
		
		super(rows, cols);

		// E.g. 5 rows by 40 columns allows 200 characters.
		m_MaxLength = rows*cols;
		m_Format = format; 
		m_IsDirty = false;
	}

	public void setMaxLength(int len) {
		m_MaxLength = len;
	}

	public boolean isDirty() {
		return m_IsDirty;
	}

	public void setClean() {
		m_IsDirty = false;
	}

	public void setMaxValue(double value, Component parent) {
		// Without a parent the call is ignored and the limit stays unchanged.
		if (parent != null) {
			m_ParentComponent = parent;
			m_MaxValue = value;
		}
	}

	public int getMaxValue() {
		return (int)m_MaxValue;
	}

	public double getMaxValueD() {
		return m_MaxValue;
	}

	public void setMinValue(int value, Component parent) {
		if (parent != null) {
			m_ParentComponent = parent;
			m_MinValue = value;
		}
	}

	public int getMinValue() {
		return (int)m_MinValue;
	}

	public double getMinValueD() {
		return m_MinValue;
	}

	public void addTextFieldListener(IRxTextAreaListener listener) {
		
		if (m_Listeners == null) {
			m_Listeners = new LinkedList<IRxTextAreaListener>();
		}

		m_Listeners.add(listener);
	}

	@Override
	public Dimension getMaximumSize() {
		
		// never grow beyond the preferred size
		return new Dimension(getPreferredSize()); 
	}

	/**
	 * Document that applies the filters and the input format
	 */
	@Override
	protected Document createDefaultModel() {
		return new RxDocument();
	}

	public void addTextFieldFilter(IRxTextFieldFilter filter) {
		
		if (m_Filters == null) {
			m_Filters = new LinkedList<IRxTextFieldFilter>();
		}

		m_Filters.add(filter);
	}

	class RxDocument  extends PlainDocument {

		char getAt(int pos) {

			String t = null;

			try {
				t = getText(pos, 1);			
			} catch (Exception e) {
				// An invalid position yields 'x', which counts as neither a space nor a line
				// break.
				t = "x";
			}

			return t.charAt(0);
		}

		int m_InsertOffset = 0;

		String getInput(String string) {

			String ret = null;

			try {
				ret = getText(0, m_InsertOffset) + string
						+ getText(m_InsertOffset, getLength() - m_InsertOffset);			
			} catch (Exception e) {
				ret = "";
			}

			return ret;
		}

		/**
		 * Checks whether the input would exceed the maximum value
		 * @param string the text to be inserted
		 * @return true if the input is rejected
		 */
		boolean isTooBig(String string) {

			String input = getInput(string);

			double big = 0;

			try {
				// E.g. a lone "." in an empty format 5 field cannot be parsed and is rejected.
				big = Double.parseDouble(input);
			} catch (Exception e) {
				return true; // discard to many digits or illegal char
			}

			// Input over the limit shows an error dialog and is not inserted.
			if (big > m_MaxValue && m_ParentComponent != null) {

				String msg = RxText.E_VALUE_TOO_BIG+"\n"+m_MaxValue;

				JOptionPane.showMessageDialog(m_ParentComponent,
						msg, "", JOptionPane.ERROR_MESSAGE);

				return true;
			}

			return false;
		}

		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr) {

			super.insertUpdate(chng, attr);

			m_IsDirty = true;
		}

		@Override
		protected void removeUpdate(DefaultDocumentEvent chng) {

			super.removeUpdate(chng);

			m_IsDirty = true;
		}

		/**
		 * Order: filters, length, format, numeric check, insert, listeners. Filters see the text
		 * before case conversion, and listeners are not told about removals.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

			if (str == null) {
				return;
			}

			// filters
			if (m_Filters != null) {

				for (IRxTextFieldFilter filter : m_Filters) {

					if (!filter.acceptInput(RxTextArea.this, offs, str)) {
						return;
					}
				}
			}

			// check max lenght
			if ((getLength() + str.length()) > m_MaxLength) {
				getToolkit().beep();
				return;
			}

			// uppercase format
			if (m_Format == 2) {
				str = str.toUpperCase();
			}
			// lowercase
			else if (m_Format == 3) {
				str = str.toLowerCase();
			}
			//first letters uppercase
			else if (m_Format == 1) {

				boolean upper = false;

				char c = 'x';
				if (offs > 0) {
					c = getAt(offs-1);
				}			

				char[] capatal = str.toCharArray();

				for(int i=0; i<capatal.length; i++) {
					// At the start of the document, or after a space or line break, the character is
					// upper-cased.
					if( (i == 0 && (c == ' ' || offs == 0 ||
							c == '\n' || c == '\r')) || (i > 0 && capatal[i-1] == ' ') ) {
						capatal[i] = Character.toUpperCase( capatal[i] );
						upper = true;
					}
				}

				if (upper) {
					str = new String(capatal);
				}
			}
			// numeric: 4 digits only, 5 digits with one decimal point
			else if (m_Format == 4
						|| m_Format == 5) {

				int len = str.length();

				boolean p = getText(0, getLength()).indexOf('.') >= 0;
				// Format 4 starts as if a point were already seen, so any '.' is refused. p also
				// counts a point already in the text, so format 5 keeps one point.
				if (m_Format == 4) {
					p = true;
				}

				for (int i=0; i<len; i++) {

					Character c = str.charAt(i);

					if (!Character.isDigit(c) && !(c == '.' && p == false)) {
						getToolkit().beep();
						return; // discard input
					}

					if (c == '.') {
						p = true;
					}
				}

				// check if too big
				m_InsertOffset = offs;
				if (m_MaxValue > 0 && isTooBig(str)) {
					return;
				}
			}
			
			m_IsDirty = true;

			super.insertString(offs, str, a);

			if (m_Listeners != null) {
				for (IRxTextAreaListener listener : m_Listeners) {
					listener.valueChanged(RxTextArea.this);
				}
			}
		}
	}
	
}
