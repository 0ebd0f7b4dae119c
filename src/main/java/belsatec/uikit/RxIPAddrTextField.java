/*
 * Text field that accepts only digits, dots and, when ports are allowed, a colon, with dots and
 * colons limited by how many the field already holds.
 */
package belsatec.uikit;

import javax.swing.text.JTextComponent;

public class RxIPAddrTextField extends RxTextField {
	private boolean m_allowPort = false;

	public RxIPAddrTextField(int nLength) {
		this(nLength, false);
	}

	public RxIPAddrTextField(int nLength, boolean allowPort) {
		super(nLength, 0);
		m_allowPort = allowPort;

		// Raises the limit to 15, or 21 with a port, only when nLength is smaller; e.g. nLength 10
		// gives 15.
		int maxLength = (m_allowPort ? 21 : 15);
		if (nLength < maxLength)
			setMaxLength(maxLength);
		addFilter();
	}

	private void addFilter() {
		this.addTextFieldFilter(new IRxTextFieldFilter() {
			@Override
			public boolean acceptInput(JTextComponent textComp, int offs, String str) {
				if (str == null)
					return false;
				char[] ch = str.toCharArray();
				boolean retval = true;
				// Counts come from the current field text, not the inserted string: dots stay
				// allowed while fewer than three are present, and a colon while none is.
				int ndots = howMany('.');
				int ndoubledots = howMany(':');

				for (int i = 0; i < ch.length; i++) {
					Character ch1 = ch[i];
					boolean ok = Character.isDigit(ch1);
					if (ndots < 3)
						ok |= ch1 == '.';
					if (m_allowPort && ndoubledots < 1)
						ok |= ch1 == ':';

					if (ok == false) {
						retval = false;
						break;
					}
				}
				return retval;
			}
		});
	}

	private int howMany(char ch) {
		int count = 0;
		try {
			char[] ach = getText().toCharArray();
			for (int i = 0; i < ach.length; i++) {
				if (ach[i] == ch)
					count++;
			}
		} catch (Exception e) {
			System.out.println("RxIpAddrTextField: exception: howMany: " + e.getMessage());
		}
		return count;
	}
}
