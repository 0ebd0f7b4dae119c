/*
 * Base panel for editing tabs that track whether the user changed any value. Dirtiness comes from
 * two sources: the m_bIsDirty flag and the isDirty state of each entry in m_fields. The flag is
 * set by the actions and listeners this class attaches to radio buttons, check boxes and combo
 * boxes. The setTextField helpers fill fields and leave them clean, and setClean resets both
 * sources at once.
 */
package jallanex.uitools;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public abstract class AdmTab extends JPanel
{
    
    protected boolean               m_bIsDirty            = false;
   protected RxTextField[]         m_fields               = null;

    private AdmTab() 
    {
        super();
    } 

    protected AdmTab(int nAxis)
    {
       super();
       setLayout (new BoxLayout (this, nAxis));
    } 
    
    /**
     * Sticky: the first dirty field sets m_bIsDirty and ends the scan. Within this class, only
     * setClean clears the flag, so it stays true even if that field later turns clean.
     */
    public boolean isDirty()
    {
       if ( m_fields != null )
       {
          for (int n=0; n< m_fields.length && !m_bIsDirty;n++)
          {
             if ( m_fields[n].isDirty() )
                m_bIsDirty = true;
          }
       }
       return m_bIsDirty;
    }
    public void setClean()
    {
       if ( m_fields != null )
       {
          for (int n=0; n< m_fields.length;n++)
          {
            m_fields[n].setClean();
          }
       }        
       m_bIsDirty = false;
    }

    /**
     * Zero and negative values are shown as "0"; the setClean call afterwards keeps this
     * programmatic fill from counting as a user change.
     */
    protected void setTextField(final RxTextField field, final int val)
    {
       if (val > 0)
         field.setText(Integer.toString(val));
       else
          field.setText(Integer.toString(0)); 
       field.setClean();
    }

    protected void setTextField(final RxTextField field, final double val, final String format)
    {
       double value = val;
       if (val < 0.0)
          value = 0.0;
       // Locale.US fixes '.' as the decimal separator whatever the default locale is. For example,
       // format "%.2f" gives "12.50" for 12.5 and "0.00" for -3.0.
       final String sval = String.format(Locale.US, format, value);
       field.setText(sval); 
       field.setClean();
    }
    
    protected Action createToggleButtonAction(String strLabel) 
    {
       final AbstractAction action = new AbstractAction(strLabel) 
       {
          @Override
          public void actionPerformed(ActionEvent e)
          {
             m_bIsDirty = true;
          }
       };
       return action;
    }

    protected void addUpdateListener (JComboBox comboBox) 
    {
      final ItemListener listener = new ItemListener() 
      {
         public void itemStateChanged(ItemEvent e) { m_bIsDirty = true; }
      };
      comboBox.addItemListener (listener);

      // Editable combos also fire action events when edited text is committed, so those mark the
      // tab dirty as well.
      if (comboBox.isEditable())
         comboBox.addActionListener (new ActionListener() 
         {
            public void actionPerformed (ActionEvent e) { m_bIsDirty = true; }
         });
    }
    
    protected JRadioButton createRb(String strLabel) 
    {
       final Action action = createToggleButtonAction(strLabel);
       final JRadioButton rb = new JRadioButton(action);

       rb.setMargin (new Insets (0, 0, 0, 0));
       return rb;
    }

    protected JCheckBox createCheckBox(String strLabel) 
    {
       final Action action = createToggleButtonAction(strLabel);
       final JCheckBox cb = new JCheckBox(action);

       cb.setMargin (new Insets (0, 0, 0, 0));
       return cb;
    }

    public abstract void initControls();

    public abstract void getValues();
}
