package cyrerex;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * The Class RomexisComboBoxEditor.
 */
public class RomexisComboBoxEditor extends BasicComboBoxEditor
{
}
