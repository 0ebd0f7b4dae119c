/*
 * Builds a horizontal Swing strip that shows a Mouth's current selection as text and offers
 * buttons to clear it or revert it. The selected teeth can also have their root-surface or
 * soft-tissue display toggled. A SelectionListener on the model's Selection keeps the indicator
 * text, the clear button's state and tooltip, and the overlay actions' enabled state in step with
 * each change. Which buttons are added depends on whether the model is the DentalRecord's own
 * model: only that model can get the root-surfaces button, and only another model gets the revert
 * button.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import sytavio.enums.SelectionMode;
import sytavio.enums.ToothSiteType;
import sytavio.model.Mouth;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

public class SelectionControlPanel extends JPanel
{
  private DentalRecord m_DR;
  /**
   * Whatever the model returned as its current selection when the panel was built; the revert
   * button hands it back to setSelection.
   */
  private PlainSelection m_OriginalSelection;
  private boolean m_OverlayButtonsEnabled;
    
  public SelectionControlPanel(final DentalRecord DR, final Mouth model, boolean overlayButtonsEnabled)
  {
    m_DR = DR;
    m_OriginalSelection = model.getCurrentSelection();
    m_OverlayButtonsEnabled = overlayButtonsEnabled;

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setAlignmentX(JPanel.LEFT_ALIGNMENT);
    setAlignmentY(JPanel.TOP_ALIGNMENT);

    JButton buttonRevert = new JButton(ResDR.L_REVERT_SELECTION);
    buttonRevert.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        model.setSelection(m_OriginalSelection);
      }
    });
    buttonRevert.setToolTipText(ResDR.TIP_REVERT_SELECTION);

    final JButton clear = new JButton(ResDR.L_CLEAR_SELECTION);
    clear.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent a)
      {
        // If the record has a menu panel whose menu is open, or the model is in addition selection
        // mode, clearing restores the initial selection instead of emptying it.
        if (m_DR.isMenuPanelInDR() && (m_DR.getMenuPanel().isMenuOpen() || model.isInAdditionSelectionMode()))
        {
          model.restoreInitialSelection();
        }
        else
        {
          model.clearSelection();
          
          // For the record's own model, clearing also drops the selection restriction item. For
          // any other model, soft tissue and root surface display are switched off for every tooth
          // site from FIRST up to, but not including, END.
          if (model == m_DR.getModel())
          {
            m_DR.setSelectionRestrictionItem(null);
          }
          else
          {
            for (ToothSiteType site = ToothSiteType.FIRST; site != ToothSiteType.END; site = (ToothSiteType) site.next()) 
            {
              model.setShowSoftTissue(site, false);
              model.setShowRootSurfaces(site, false);
            }
          }
        }
      }
    });
    clear.setToolTipText(ResDR.TIP_CLEAR_SELECTION);

    Action actionRootSurfaces = new AbstractAction()
    {
      public void actionPerformed(ActionEvent a)
      {
        Selection selection = model.getSelection();

        // Flips root-surface display once for each entry's tooth site, then clears the selection,
        // and that clear notifies listeners.
        for (Iterator i = selection.iterator(); i.hasNext();)
        {
          SelectionEntry entry = (SelectionEntry) i.next();

          ToothSiteType toothSite = entry.getToothSite();
          model.setShowRootSurfaces(toothSite, !model.showRootSurfaces(toothSite));
        }

        selection.clear();
      }
    };
    // The result is cast to JButton, so ButtonFactory must return one for these arguments.
    JButton bRootSurfaces = (JButton) ButtonFactory.createButton(ResDR.L_SHOW_ROOT_SURFACES, "324.gif", DR, 0, 0, actionRootSurfaces,
        false, false, false, false);
    bRootSurfaces.setToolTipText(ResDR.TIP_SHOW_ROOT_SURFACES);

    Action actionSoftTissue = new AbstractAction()
    {
      public void actionPerformed(ActionEvent a)
      {
        Selection selection = model.getSelection();

        // Same pattern as the root-surface action, flipping soft-tissue display for each entry's
        // site before the selection is cleared.
        for (Iterator i = selection.iterator(); i.hasNext();)
        {
          SelectionEntry entry = (SelectionEntry) i.next();

          ToothSiteType toothSite = entry.getToothSite();
          model.setShowSoftTissue(toothSite, !model.showSoftTissue(toothSite));
        }

        selection.clear();
      }
    };
    JButton bSoftTissue = (JButton) ButtonFactory.createButton(ResDR.L_SHOW_SOFT_TISSUE, "320.gif", DR, 0, 0, actionSoftTissue,
        false, false, false, false);
    bSoftTissue.setToolTipText(ResDR.TIP_SHOW_SOFT_TISSUE);

    // The placeholder text is replaced as soon as the listener below is added, because addListener
    // calls the listener at once.
    final JTextField indicator = new JTextField("X");
    indicator.setEditable(false);
    // A very large maximum lets BoxLayout stretch the field over the spare width.
    indicator.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
    indicator.setToolTipText(ResDR.TIP_SHOWS_CURRENT_SELECTION);
    indicator.setFont(indicator.getFont().deriveFont(Font.BOLD));

    
    model.getSelection().addListener(new SelectionListener()
    {
      public void selectionChanged(Selection selection)
      {
        // In either selection mode, clear is enabled only while something is selected.
        if (!model.isInAdditionSelectionMode())
        {
          clear.setEnabled(!selection.isEmpty());
        }
        else
        {
          clear.setEnabled(!selection.isEmpty());
        }

        indicator.setText(selection.asString(model));
        
        // The tooltip tells whether pressing clear will restore the frozen initial selection.
        if (model.isInitialSelectionFrozen())
          clear.setToolTipText(ResDR.TIP_RESTORE_INITIAL_SELECTION);
        else
          clear.setToolTipText(ResDR.TIP_CLEAR_SELECTION);
        
        
        // The overlay actions are enabled only when overlay buttons are allowed and the selection
        // is not empty.
        if (m_OverlayButtonsEnabled) {
          actionRootSurfaces.setEnabled(!selection.isEmpty());
          actionSoftTissue.setEnabled(!selection.isEmpty());          
        } else {
          actionRootSurfaces.setEnabled(false);
          actionSoftTissue.setEnabled(false);                    
        }
      }
    });

    SelectionModeButton bModeSurface = new SelectionModeButton(ResDR.L_SELECTION_MODE_SURFACE, SelectionMode.SURFACE, model);
    bModeSurface.setToolTipText(ResDR.TIP_SELECTION_MODE_SURFACE);
    SelectionModeButton bModeAbutment = new SelectionModeButton(ResDR.L_SELECTION_MODE_ABUTMENT, SelectionMode.ABUTMENT, model);
    bModeAbutment.setToolTipText(ResDR.TIP_SELECTION_MODE_ABUTMENT);
    SelectionModeButton bModePontic = new SelectionModeButton(ResDR.L_SELECTION_MODE_PONTIC, SelectionMode.PONTIC, model);
    bModePontic.setToolTipText(ResDR.TIP_SELECTION_MODE_PONTIC);
    
    add(new JLabel(ResDR.L_CURRENT_SELECTION));
    add(indicator);
    
    // The root-surface button appears only for the record's own model, and only when overlay
    // buttons are enabled.
    if (model == m_DR.getModel() && m_OverlayButtonsEnabled)
      add(bRootSurfaces);
    
    add(clear);
    
    if (model != m_DR.getModel())
    {
      add(buttonRevert);
    }

    // Caps the maximum height at the preferred height so a vertical parent layout does not stretch
    // the strip; the maximum width stays as it was.
    setMaximumSize(new Dimension(getMaximumSize().width, getPreferredSize().height));
  }
  
  
  /**
   * Toggle button tied to one SelectionMode. A click sets the model's mode, and each mode-change
   * callback shows the button as selected only when the model's mode equals its own. It registers
   * with the model in its constructor.
   */
  private static class SelectionModeButton extends JToggleButton implements SelectionModeListener, ActionListener
  {
    private SelectionMode m_Mode;
    private Mouth m_Model;
    
    public SelectionModeButton(String text, SelectionMode mode, Mouth model)
    {
      super(text);
      
      m_Mode = mode;
      m_Model = model;
      m_Model.addListener(this);
      addActionListener(this);
    }
    
    public void selectionModeChanged()
    {
      setSelected(m_Model.getSelectionMode() == m_Mode);
    }

    public void actionPerformed(ActionEvent e)
    {
      m_Model.setSelectionMode(m_Mode);
    }

  }
}
