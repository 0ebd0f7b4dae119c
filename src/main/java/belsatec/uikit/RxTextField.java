/*
 * Text field whose document screens each insertion in a fixed order: filters, then a length cap,
 * then the format (case change, word capitalizing, or integer/decimal syntax), then forbidden
 * characters. Only after that is the text stored and the registered listeners told. Any document
 * insert or removal marks the field dirty until setClean is called. For the numeric formats, an
 * optional focus listener replaces out-of-range values on focus loss and reports them in a dialog.
 * A DecimalFormat converts between text and double values.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ralradex.res.RxText;

/**
 * Extends JTextField with following features
 * - keeps track if contents are modified by the user (dirty-flag)
 * - optional MaxLength for contents
 */
public class RxTextField extends JTextField 
{
	/**
	 * Cap on the document length, checked in insertString; the constructors set it and size the
	 * field to this value plus one columns.
	 */
	int m_MaxLength = 1;
	// Format codes: 0 plain, 1 capitalized words, 2 upper case, 3 lower case, 4 integer, 5 decimal
	int m_Format = 0;
	/**
	 * Bounds used by the focus listener; each one is checked only when it is greater than zero, so
	 * 0 turns that bound off.
	 */
	double m_MaxValue = 0.0;
	double m_MinValue = 0.0;
	/**
	 * Owner for the error dialogs; it is set only when a min/max focus listener is added.
	 */
	Component m_ParentComponent = null;
	boolean m_IsDirty = false;	
	LinkedList<IRxTextFieldListener> m_Listeners = null;
	LinkedList<Character> m_forbiddenChars = null;
	LinkedList<IRxTextFieldFilter> m_Filters = null;
	/**
	 * Formats values, and parses them as a fallback, with '.' as separator whatever the default
	 * locale is; it uses two fraction digits until setNumberOfDecimals changes them.
	 */
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	public RxTextField(int maxLength) 
	{
		super(maxLength+1);
		m_MaxLength = maxLength;
		m_IsDirty = false;
	}
	
	public RxTextField(int maxLength, int format) 
	{
		super(maxLength+1);
		m_MaxLength = maxLength;
		m_Format = format;
		m_IsDirty = false;
	}
	
	/**
	 * Sets max length 
	 */
	public void setMaxLength(final int maxLength)
	{
		m_MaxLength = maxLength;
	}
	
	/**
	 * Tells if contents are modified by the user
	 */
	public boolean isDirty()
	{
		return m_IsDirty;
	}
	
	/**
	 * Call this after filling the field from code, because setText also passes through the
	 * document and sets the dirty flag.
	 */
	public void setClean()
	{
		m_IsDirty = false;
	}
	
	/**
	 * Sets max value (only in integer or decimal format)
	 */
	public void setMaxValue(final double maxValue)
	{
		m_MaxValue = maxValue;
	}
	
	/**
	 * Truncates toward zero, e.g. 9.9 gives 9; getMaxValueD returns the exact bound.
	 */
	public int getMaxValue()
	{
	    return (int)m_MaxValue;
	}
	
	public double getMaxValueD()
    {
        return m_MaxValue;
    }
	
	/**
	 * Sets minvalue (only in integer or decimal format)
	 */
	public void setMinValue(final double minValue)
	{
		m_MinValue = minValue;
	}
	
	public int getMinValue()
    {
        return (int)m_MinValue;
    }
	   
	public double getMinValueD()
    {
        return m_MinValue;
    }
	
	/**
	 * When parent is null this does nothing, and the bounds are not stored either.
	 */
	public void addMinMaxFocusListener(double minValue, double maxValue, Component parent)
	{
		if (parent != null)
		{
			setMinValue(minValue);
			setMaxValue(maxValue);
			addMinMaxFocusListener(parent);
		}		
	}
	
	/**
	 * Adds a focus listener for min/max control (if format is integer or decimal)
	 * @param parent Parent component to be used for JOptionPane's
	 */
	public void addMinMaxFocusListener(Component parent)
	{
		if (parent != null)
		{
			m_ParentComponent = parent;
			addFocusListener(new MinMaxValueFocusListener());
		}
	}
	
	/**
	 * FocusListener implementation for min/max control
	 * */
	private class MinMaxValueFocusListener implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent arg0) { }

		@Override
		public void focusLost(FocusEvent arg0) 
		{
			// Only formats 4 and 5 are checked; all other formats ignore focus loss.
			if (m_Format == 5 || m_Format == 4)
			{
				String contents = getText();
				boolean tooSmall = false;
				boolean tooBig = false;
				
				// Unparseable or empty text counts as both too small and too big, so with a
				// positive minimum it is replaced by the minimum.
				if (m_MinValue > 0) { tooSmall = isTooSmall(contents); }
				if (m_MaxValue > 0) { tooBig = isTooBig(contents); }
				
				double newValue = 0.0;
				String msg = null;
				if (tooSmall) 
				{ 
					msg = RxText.E_VALUE_TOO_SMALL + "\n";
					newValue = m_MinValue; 
				}
				else if (tooBig) 
				{
					msg = RxText.E_VALUE_TOO_BIG + "\n";
					newValue = m_MaxValue; 
				}
				
				// Example: format 4 with bounds 1..10 and text 15 shows the too-big message
				// followed by 10, then sets the text to 10; format 5 would show and set 10.0 via
				// Double.toString.
				if (msg != null)
				{
					if (m_Format == 4)
					{
						msg += Integer.toString((int)newValue);
					}
					else if (m_Format == 5)
					{
						msg += Double.toString(newValue);
					}
					
					JOptionPane.showMessageDialog(m_ParentComponent, msg, "", JOptionPane.ERROR_MESSAGE);
					
					if (m_Format == 4)
					{
						setText(Integer.toString((int)newValue));
					}
					else if (m_Format == 5)
					{
						setText(Double.toString(newValue));
					}
				}
			}
		}		
	}
	
	private boolean isTooSmall(String contents)
	{
		double value = 0.0;
		boolean ret = false;
		try
		{
			value = Double.parseDouble(contents);
			if (value < m_MinValue) 
			{
				ret = true;
			}
		}
		catch(Exception e)
		{
			ret = true;
		}
		return ret;
	}
	
	private boolean isTooBig(String contents)
	{
		double value = 0.0;
		boolean ret = false;
		try
		{ 
			value = Double.parseDouble(contents);
			if (value > m_MaxValue)
			{
				ret = true;
			}
		}
		catch(Exception e)
		{
			ret = true;
		}
		return ret;
	}
	
	public void addTextFieldListener(IRxTextFieldListener listener)
	{
		if(m_Listeners == null)
		{
			m_Listeners = new LinkedList<IRxTextFieldListener>();
		}
		m_Listeners.add(listener);
	}
	
	public void addTextFieldFilter(IRxTextFieldFilter filter)
	{
		if(m_Filters == null)
		{
			m_Filters = new LinkedList<IRxTextFieldFilter>();
		}
		m_Filters.add(filter);
	}
	
	public void addForbiddenChars(LinkedList<Character> additionalChars)
	{
		if (m_forbiddenChars == null)
		{
			m_forbiddenChars = new LinkedList<Character>();
		}
		m_forbiddenChars.addAll(additionalChars);
	}
	
	public void setNumberOfDecimals(int numberOfDecimals)
	{
	    df.setMaximumFractionDigits(numberOfDecimals);
	    df.setMinimumFractionDigits(numberOfDecimals);
	}
	
	/**
	 * Tries Double.parseDouble first, then the DecimalFormat, which stops at the first character
	 * it cannot parse (12abc gives 12). Returns null when both fail, e.g. for empty text.
	 */
	public Double getDoubleValue()
	{
	    Double value = null;
	    
        try { value = Double.parseDouble(this.getText()); }
        catch (NumberFormatException e) {    
            //If an exception occurs during parsing normal way, try it with the decimalFormat.
            try
            { 
               value = Double.valueOf(df.parse(this.getText()).doubleValue());
            } 
            catch(Exception ex) { }    
        }
        return value;
	}
	
	public void setDoubleValue(double value)
	{
	    // Uses the current fraction-digit setting, e.g. 2.5 becomes 2.50 by default.
	    setText(df.format(value));
	}
	
	@Override
    public Dimension getMaximumSize() {
        // Maximum size equals preferred size, so layouts that honour maximum size, such as
        // BoxLayout, do not stretch the field.
        return new Dimension(getPreferredSize());
    }
	
	@Override
    protected Document createDefaultModel() {
        // Installs the screening document below as the model of each instance.
        return new RxDocument();
    }
		
	class RxDocument extends PlainDocument {
	    
	    /**
	     * Returns 'x' when pos is outside the text; the capitalizing rule only needs that value to
	     * differ from a space.
	     */
	    char getAt(int pos) {
	        String s = null;
	        try { s = this.getText(pos, 1); }
	        catch(Exception e) { s = "x"; } // x = dummy
	        return s.charAt(0);
	    }
	    
	    /**
	     * The numeric check validates this whole string, the current contents with newInput
	     * appended, regardless of the insert offset.
	     */
	    String getInput(String newInput) {
	        String res = "";
	        try {
	            res = this.getText(0, this.getLength()) + newInput;
	        }
	        catch(Exception e) { }	        
	        return res;
	    }
	    	    
		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr)
        {
        	// Runs for each stored insertion and removal, including programmatic ones, so the
        	// dirty flag reflects any change.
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
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException 
        {
            if (str == null) return;
            String input = str;
            char at = 'x';
            boolean objection = false;
            
            if(m_Filters != null)
            {
	            for(IRxTextFieldFilter filter:m_Filters)
	            {
	            	// A single rejecting filter drops the whole insertion.
	            	if (!filter.acceptInput(RxTextField.this, offset, input)) return;
	            }
            }
            
            // Uses the raw input length, before case change or forbidden-char removal; a paste
            // that would exceed the cap is dropped completely, not truncated.
            if ((this.getLength() + input.length()) > m_MaxLength) return;
            
            if (m_Format == 2)
            {
            	input = input.toUpperCase();
            }
            else if (m_Format == 3)
            {
            	input = input.toLowerCase();
            }
            else if (m_Format == 1)
            {
            	// At offset 0 at stays 'x', so a word starts only at offset 0 or after a preceding
            	// space.
            	if (offset > 0) { at = getAt(offset-1); }
                
                char[] s = input.toCharArray();
                // Example: inserting "ab cd" at offset 0 gives "Ab Cd"; typing "x" right after
                // "foo " gives "X".
                for (int i = 0; i < s.length; i++)
                {
                    if ((i == 0 && (at == ' '||offset == 0)) ||
                            (i > 0 && s[i-1] == ' '))
                    {
                        s[i] = Character.toUpperCase(s[i]);
                        objection = true;
                    }
                }
                if (objection) input = new String(s);
            }
            else if (m_Format == 5 || m_Format == 4)
            {
                // Commas become points before checking, so "1,5" is stored as "1.5".
                input = input.replace(',', '.');
                String all = getInput(input);
                int max = 0;
                // Integers allow no point and decimals allow one; both allow at most one minus
                // sign.
                if (m_Format == 5) { max = 1; }  
                
                int len = all.length();
                int points=0, minus = 0;
                Character ch;
                objection = false;
                for (int i=0; i<len; i++)
                {
                    ch = all.charAt(i);                    
                    if (ch == '.') { points++; }
                    else if (ch == '-')  { minus++; }
                    objection = Character.isDigit(ch) || ch == '.' || ch == '-';                                   
                    // Any other character, a second point or a second minus rejects the whole
                    // insertion; e.g. format 5 with "1.5" and input "." checks "1.5." and returns.
                    if (!objection || points > max || minus > 1) return;
                }
            }
            
            // Forbidden characters are dropped one by one while the rest of the input is kept.
            if ( m_forbiddenChars != null && m_forbiddenChars.size() > 0)
            {
                objection = false;
                int i = 0;
                int len = input.length();
                String output = "";
                Character ch;
                while (i < len)
                {
                    boolean isOk = true;
                    ch = input.charAt(i);                    
                    for (Character inv: m_forbiddenChars)
                    {
                        if (ch.equals(inv))
                        {
                            objection = true;
                            isOk = false;
                            break;
                        }
                    }
                    if (isOk) { output = output + ch.toString(); }                    
                    i++;
                }
                input = output;
            }
            
            m_IsDirty = true;     
            super.insertString(offset, input, attr);
            
            // Listeners hear only about insertions, not removals, and only after the text is
            // stored.
            if(m_Listeners != null)
            {
            	for(IRxTextFieldListener listener:m_Listeners)
                {
                	listener.valueChanged(RxTextField.this);
                }
            }
        }
	}
	
}
