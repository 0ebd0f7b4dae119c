/*
 * Callback that decides whether a text component accepts a string inserted at an offset.
 */
package belsatec.uikit;

import javax.swing.text.JTextComponent;

public interface IRxTextFieldFilter {

    public boolean acceptInput(JTextComponent source, int offset, String check);

}
