/*
 * A single-line Swing text field that filters each insertion by length, a numeric format code and
 * a list of forbidden characters, and tracks whether its text has changed. Every insertion goes
 * through the inner document's insertString. That method rejects or rewrites the text, then hands
 * it to PlainDocument, whose update hooks set the dirty flag. An optional focus listener checks
 * numeric text against the min/max fields when focus leaves and resets it to the violated bound.
 * getDoubleValue and setDoubleValue read and write the text through a DecimalFormat whose decimal
 * count setNumberOfDecimals sets.
 */
package jallanex.uitools;

import jallanex.res.RxText;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class RxTextField extends JTextField
	{
	/**
	 * Upper bound on the document length; an insertion that would exceed it is dropped whole, not
	 * truncated.
	 */
	int m_MaxLength = 1;
	// 0 = plain, 1 = capitalize words, 2 = upper case, 3 = lower case, 4 = integer, 5 = decimal number
	int m_Format = 0;
	/**
	 * A bound of 0.0 or below turns off that side of the focus-loss check, since focusLost tests
	 * only positive bounds.
	 */
	double m_MaxValue = 0.0;
	double m_MinValue = 0.0;
	Component m_ParentComponent = null;
	/**
	 * Set on every insert or remove, including programmatic setText; cleared only by setClean.
	 */
	boolean m_IsDirty = false;
	LinkedList<Character> m_forbiddenChars = null;
	/**
	 * Formats with the default locale's symbols, so written text may use a comma as its decimal
	 * separator.
	 */
	private DecimalFormat df = new DecimalFormat("0.00");

	public RxTextField(int cols)
		{
		// The field is given one more column than the character limit.
		super(cols+1);
		m_MaxLength = cols;
		m_IsDirty = false;
		}

	public RxTextField(int cols, int nFormat)
		{
		super(cols+1);
		m_MaxLength = cols;
		m_Format = nFormat;
		m_IsDirty = false;
		}

	public void setMaxLength(int nMaxLength)
		{
		m_MaxLength = nMaxLength;
		}

	public boolean isDirty()
		{
		return m_IsDirty;
		}

	public void setClean()
		{
		m_IsDirty = false;
		}

	public void setMaxValue(double value)
		{
		m_MaxValue = value;
		}

	/**
	 * Casts toward zero, so 7.9 is returned as 7.
	 */
	public int getMaxValue()
		{
		return (int) m_MaxValue;
		}

	public double getMaxValueD()
		{
		return m_MaxValue;
		}

	public void setMinValue(double value)
		{
		m_MinValue = value;
		}

	public int getMinValue()
		{
		return (int) m_MinValue;
		}

	public double getMinValueD()
		{
		return m_MinValue;
		}

	/**
	 * With a null parent neither the bounds nor the listener are set.
	 */
	public void addMinMaxFocusListener(double minVal, double maxVal, Component parentComponent)
		{
		if(parentComponent != null)
			{
			setMinValue(minVal);
			setMaxValue(maxVal);
			addMinMaxFocusListener(parentComponent);
			}
		}

	/**
	 * Each call adds another listener, so repeated calls make each focus loss show a dialog per
	 * listener.
	 */
	public void addMinMaxFocusListener(Component parentComponent)
		{
		if(parentComponent != null)
			{
			m_ParentComponent = parentComponent;
			addFocusListener(new MinMaxValueFocusListener());
			}
		}

	private class MinMaxValueFocusListener implements FocusListener
		{
		@Override
		public void focusGained(FocusEvent e){}

		@Override
		public void focusLost(FocusEvent e)
			{
			// Only the integer (4) and decimal (5) formats are checked; other formats ignore focus
			// loss.
			if((m_Format == 4) || (m_Format == 5))
				{
				String str = getText();
				boolean tooSmall = false;
				boolean tooBig = false;
				
				if(m_MinValue > 0.0)
					{
					if(isTooSmall(str))
						{
						tooSmall = true;
						}
					}

			
				if(m_MaxValue > 0.0)
					{
					if(isTooBig(str))
						{
						tooBig = true;
						}
					}

				
				String strMsg = null;
				double value = 0;
				
				// When both bounds are violated, too-small wins; text that fails to parse counts
				// as too small whenever a positive minimum is set.
				if(tooSmall)
					{
					strMsg = RxText.E_VALUE_TOO_SMALL + "\n";
					value = m_MinValue;
					}
				else if(tooBig)
					{
					strMsg = RxText.E_VALUE_TOO_BIG + "\n";
					value = m_MaxValue;
					}
				
				
				if(strMsg != null)
					{
					if(m_Format == 4)
						strMsg += Integer.toString((int)value);
					else if(m_Format == 5)
						strMsg += Double.toString(value);

					JOptionPane.showMessageDialog(m_ParentComponent, strMsg, "", JOptionPane.ERROR_MESSAGE);
					
					if(m_Format == 4)
						setText(Integer.toString((int)value));
					else if(m_Format == 5)
						setText(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
					}
					
					
				
				}
				
			}
		}

	/**
	 * Any parse failure, including empty text, counts as out of range.
	 */
	private boolean isTooSmall(String strInput)
		{
		double value = 0.0;
		boolean tooSmall = false;
		
		try
			{
			value = Double.parseDouble(strInput);
			}
		catch(Exception ex)
			{
			return true;
			}
		
		if(value < m_MinValue)
			tooSmall = true;
		
		return tooSmall;
		}
	
	private boolean isTooBig(String strInput)
		{
		double value = 0.0;
		boolean tooBig = false;
		
		try
			{
			value = Double.parseDouble(strInput);
			}
		catch(Exception ex)
			{
			return true;
			}
		
		if(value > m_MaxValue)
			tooBig = true;
		
		return tooBig;
		}
		
	
	/**
	 * Creates the list on first use and appends, so duplicates are kept and earlier characters
	 * stay forbidden.
	 */
	public void addForbiddenChars(LinkedList<Character> charList)
		{
		if(m_forbiddenChars == null)
			m_forbiddenChars = new LinkedList<Character>();
		
		m_forbiddenChars.addAll(charList);
		}
	
	/**
	 * Setting both limits fixes the count, e.g. 3 makes 1.5 display as "1.500".
	 */
	public void setNumberOfDecimals(int decimals)
		{
		df.setMaximumFractionDigits(decimals);
		df.setMinimumFractionDigits(decimals);
		}
	
	/**
	 * Tries Java number syntax first, then the locale-aware format, which accepts text written by
	 * setDoubleValue such as "3,14"; returns null when both fail.
	 */
	public Double getDoubleValue()
		{
		Double val = null;
		
		try
			{
			val =  Double.parseDouble(getText());
			}
		catch(NumberFormatException ex)
			{
			try
				{
				val = df.parse(getText()).doubleValue();
				}
			catch(Exception exx){}
			}
	
		return val;
		}
	
	public void setDoubleValue(double val)
		{
		setText(df.format(val));
		}
	
	
	/**
	 * Returning the preferred size keeps layouts that honour maximum size from stretching the
	 * field.
	 */
	@Override
	public Dimension getMaximumSize()
		{
		return new Dimension(getPreferredSize());
		}


	protected Document createDefaultModel()
		{
		return new RxDocument();
		}

	class RxDocument extends PlainDocument
		{
		/**
		 * Returns 'x' when the offset cannot be read, so a failed lookup behaves like a non-space
		 * neighbour.
		 */
		char getAt(int offset)
			{
			String str = null;
			int nLen = 1;
			try
				{
				str = getText(offset, nLen);
				}
			catch(Exception ex)
				{
				str = "x";
				}
			return str.charAt(0);
			}

		/**
		 * Appends the new text at the end regardless of the insert offset; numeric validation runs
		 * on this string.
		 */
		String getInput(String str)
			{
			String strInput = null;
			try
				{
				strInput = (getText(0, getLength()) + str);
				}
			catch(Exception ex)
				{
				strInput = "";
				}

			return strInput;
			}
		
		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr)
			{
			super.insertUpdate(chng, attr);
			m_IsDirty = true;
			}

		@Override
		protected void removeUpdate(DefaultDocumentEvent chng)
			{
			super.removeUpdate(chng);
			m_IsDirty = true;
			}

		@Override
		public void insertString(int offs, String str, AttributeSet attr) throws BadLocationException
			{
			if(str == null)return ;
			
			// The check uses the raw text length, before forbidden characters are removed.
			if((getLength() + str.length()) > m_MaxLength)
				{
				return; // Too long
				}

			if(m_Format == 2)
				{
				str = str.toUpperCase();
				}
			else if(m_Format == 3)
				{
				str = str.toLowerCase();
				}
			else if(m_Format == 1)
				{
				boolean bModified = false;
				char cPrev = 'x';
				if(offs > 0)
					{
					cPrev = getAt(offs - 1);
					}

				char[] carr = str.toCharArray();
				for(int i = 0; i < carr.length; i++)
					{
					// A character is capitalized when it starts the document, follows a space
					// already in the document, or follows a space inside the inserted text; typing
					// "new york" into an empty field gives "New York".
					if( (i == 0) && ((cPrev == ' ') || (offs ==0)) || ((i > 0)&&(carr[i-1] == ' ')))
						{
						carr[i] = Character.toUpperCase(carr[i]);
						bModified = true;
						}
					}
				if(bModified)
					{
					str = new String(carr);
					}
				}
			else if((m_Format == 4) || (m_Format == 5))
				{
				// Commas are treated as decimal points, so "1,5" is stored as "1.5".
				str = str.replace(',', '.');
				String wholeString = getInput(str);

				int nMaxPoints = 0;
				if(m_Format == 5)
					{
					nMaxPoints = 1;
					}

				// only digits, points and minus signs; at most nMaxPoints points and one minus sign
				int len = wholeString.length();
				int nPoints = 0;
				int nMinus = 0;
				for(int i = 0; i < len; i++)
					{
					Character c = wholeString.charAt(i);
					if(c == '.')
						{
						nPoints++;
						}
					else if(c == '-')
						{
						nMinus++;
						}

					boolean isAllowedChar = (Character.isDigit(c) || (c == '.') || (c == '-'));

					// The whole text is rejected, e.g. in format 5 typing "." after "1.5" gives
					// "1.5." with two points; the minus sign may sit anywhere as long as there is
					// only one.
					if(!isAllowedChar || (nPoints > nMaxPoints) || nMinus > 1)
						{
						return; // Input rejected
						}
					}
				}



			// Forbidden characters are silently removed rather than rejecting the insertion.
			if( (m_forbiddenChars != null) && (m_forbiddenChars.size()>0) )
				{
				int i = 0;
				int len = str.length();
				boolean bBeep = false;
				String finalString = "";
				
				for(i = 0; i < len; i++)
					{
					Character c = str.charAt(i);
					boolean bOk = true;
					
					for(Character badChar : m_forbiddenChars)
						{
						if(c.equals(badChar))
							{
							bOk = false;
							bBeep = true;
							break;
							}
						}
					
					if(bOk)
						{
						finalString += c.toString();
						}
					}
				
				str = finalString;
				}
				

			m_IsDirty  = true;

			super.insertString(offs, str, attr);


			}

		}
	}
