/*
 * A small tool panel for TMJ editing with three toggle buttons: draw right PA, draw left PA, and a
 * lock. Clicking a button calls m_Controller, either setPADrawingMode with a side flag or
 * setTMJLockMode, and records the drawing side in m_RightDrawingMode or m_LeftDrawingMode. Mode
 * events arriving through actionModeChangePerformed set the buttons and flags to match without
 * calling the controller back. conclude switches off the active drawing side once the panel has
 * been activated, and slice events only refresh the cached pixel size.
 */
package torrotor.tmj;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.types.RxProperties;

public class TMJPAEditor implements SliceChangeListener, ActionModeChangeListener
{
  Border border = BorderFactory.createLineBorder(Color.WHITE, 1);


  Border m_Border  = new TitledBorder( border, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REFORMAT : ResImg3D.L_PANORAMIC );

  private JToggleButton m_RightDrawButton;
  private JToggleButton m_LeftDrawButton;
  private JToggleButton m_LockButton;
  private ChangeListener     m_ThicknessSliderListener;
  private boolean            m_InitialContourState   = false;
  /**
   * Pixel size cached from the slice controller; it starts at 0.16 and is replaced on each
   * CUBE_CHANGED event.
   */
  private double             m_PixelSize             = 0.16;
  private DecimalFormat      m_ValueFormat;

  ActionController               m_Controller;
  
  /**
   * Every button created with hasModes true is recorded here so deselectButtons can clear the
   * whole group.
   */
  private LinkedList< AbstractButton > m_ModeButtons = new LinkedList< AbstractButton >();

  private final JPanel		m_ButtonPanel	= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);


  private boolean   m_RightDrawingMode  = false;
  private boolean   m_LeftDrawingMode  = false;
  private boolean   m_EditMode            = false;
  /**
   * Set by getPanel or by switching a drawing button on; conclude acts only while this is true and
   * resets it.
   */
  private boolean   m_Activated           = false;
  
  public TMJPAEditor( ActionController controller )
  {
    m_Controller    = controller;
    
    // Registered for slice events under the key "T"; only CUBE_CHANGED events are used.
    m_Controller.addSliceChangeListener("T", this);

    // The pattern 00.0 pads to two integer digits and one decimal, so 3.14 is formatted as 03.1.
    m_ValueFormat = new DecimalFormat( "00.0" );

    createPanel();
  }

  /* falls kein actionModeChange benoetigt wird, if cases mit anderen ints entfernen
   */  
  @Override
  public void actionModeChangePerformed(ActionModeChangeEvent ev) 
  {
    int     id      = ev.getID();
    boolean state   = ev.on();
    
    // Setting a toggle button's selection from code fires no ActionEvent, so none of these updates
    // call the controller again.
    if ( id == ActionModeChangeEvent.DRAW_LEFT_PA )
    {
      m_RightDrawButton.setSelected( false );
      m_LeftDrawButton.setSelected( state );
    m_LeftDrawingMode = state;
    }
    else if ( id == ActionModeChangeEvent.DRAW_RIGHT_PA )
        {
            m_LeftDrawButton.setSelected( false );
            m_RightDrawButton.setSelected( state );
        m_RightDrawingMode = state;
        }
        else if ( id == ActionModeChangeEvent.DEFAULT_STATE )
    {
      m_RightDrawButton.setSelected( false );
      m_RightDrawingMode = false;
      m_LeftDrawButton.setSelected( false );
      m_LeftDrawingMode = false;
    }
        else if ( id == ActionModeChangeEvent.CUBE_EDITING )
        {
            m_RightDrawButton.setSelected( false );
            m_RightDrawingMode = false;
            m_LeftDrawButton.setSelected( false );
            m_LeftDrawingMode = false;
            // Both flags are already false at this point, so conclude only resets m_Activated and
            // makes no controller call.
            conclude();
        }
        else if ( id == ActionModeChangeEvent.LENGTH_MEASURING ||
                id == ActionModeChangeEvent.ANGLE_MEASURING )
        {
            m_RightDrawButton.setSelected( false );
            m_RightDrawingMode = false;
            m_LeftDrawButton.setSelected( false );
            m_LeftDrawingMode = false;
        }
        else if ( id == ActionModeChangeEvent.TMJ_LOCK )
    {
      // Only the lock button is updated; drawing buttons and flags are left as they are.
      m_LockButton.setSelected( state );
    }
  }

  @Override
  public void sliceChangePerformed(SliceChangeEvent ev) 
  {
    if ( ev.getID() == SliceChangeEvent.CUBE_CHANGED ) 
    {
      // The source is cast to SliceControllerTMJ, so a CUBE_CHANGED event from any other type
      // would throw a ClassCastException.
      SliceControllerTMJ obj = (SliceControllerTMJ)ev.getSource();
      m_PixelSize  = obj.getPixelSize();
    }    
  }
  
  private void createPanel()
  {
    AbstractButton button = null;
    boolean hasModes     = true;
    boolean isToggleButton = true;
    
    LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();

        
    m_RightDrawButton = (JToggleButton)createButton( new AbstractAction()
    {
      public void actionPerformed( ActionEvent ev )
      {
        boolean state = ((JToggleButton)ev.getSource()).isSelected();

        if ( state ) 
        {
            m_Activated = true;
          // The second argument picks the side: true here for right, and false in the left
          // button's action.
          m_Controller.setPADrawingMode( true, true ); 
          m_RightDrawingMode = true;
        }
        else
        {
          m_Controller.setPADrawingMode( false, true ); 
          m_RightDrawingMode = false;
        }
      }
    },
    ResImg3D.loadIcon("i_draw_tmj-r.png"),
    ResImg3D.loadIcon("i_draw_tmj-r_s.png"),
    ResImg3D.loadIcon("i_draw_tmj-r_h.png"),
                ResImg3D.L_DRAW_RIGHT_PA,
    hasModes, isToggleButton
    );
    buttons.add( m_RightDrawButton );
    
    m_LeftDrawButton = (JToggleButton)createButton( new AbstractAction()
    {
      public void actionPerformed( ActionEvent ev )
      {
        boolean state = ((JToggleButton)ev.getSource()).isSelected();
        if ( state ) 
        {
            m_Activated = true;
          m_Controller.setPADrawingMode( true, false );
          m_LeftDrawingMode = true;
        }
        else
        {
          m_Controller.setPADrawingMode( false, false );
          m_LeftDrawingMode = false;
        }
      }
    },
      ResImg3D.loadIcon("i_draw_tmj-l.png"),
      ResImg3D.loadIcon("i_draw_tmj-l_s.png"),
      ResImg3D.loadIcon("i_draw_tmj-l_h.png"),
                ResImg3D.L_DRAW_LEFT_PA,
      hasModes, isToggleButton
    );
        buttons.add( m_LeftDrawButton );
    
    m_LockButton = (JToggleButton)createButton( new AbstractAction()
    {
      public void actionPerformed( ActionEvent ev )
      {
        JToggleButton button = (JToggleButton)ev.getSource();
                // Every click, on or off, sends the lock state to the controller with true as the
                // second argument.
                m_Controller.setTMJLockMode( button.isSelected(), true );
        
      }
    },
      ResImg3D.loadIcon("i_lock.png"),
      ResImg3D.loadIcon("i_lock_s.png"),
      ResImg3D.loadIcon("i_lock_h.png"),
                    ResImg3D.L_SYNCHRONISE,
      hasModes, isToggleButton
    );
    // The button starts selected; because setSelected fires no action, the controller is not told
    // at creation.
    m_LockButton.setSelected( true );
        buttons.add( m_LockButton );

        int buttonsPerRow = 6;
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(panel, buttons, UITools.DEFAULT_BUTTONS_PER_ROW);
        panel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // m_ButtonPanel, which getPanel returns, gets the same buttons laid out six per row.
        UITools.addButtonsToPanel(m_ButtonPanel, buttons, buttonsPerRow);

        m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
  }

        public JPanel getPanel(){
  	// Fetching the panel counts as activation, so a later conclude will switch off an active
  	// drawing mode even if no button was clicked since.
  	m_Activated = true;
  	return m_ButtonPanel;
        }

  public boolean getLockMode() {
      return m_LockButton.isSelected();
  }

  public void conclude()
  {
      if (m_Activated) {
          m_Activated = false;
          // The branches are exclusive, so if both flags were set only the right side is switched
          // off. Each flag is cleared together with its controller call.
          if ( m_RightDrawingMode ) 
          {
              m_Controller.setPADrawingMode( false, true );
              m_RightDrawingMode = false;
          }
          else if ( m_LeftDrawingMode )
          {
			  m_Controller.setPADrawingMode( false, false );
  	      m_LeftDrawingMode = false;
  }
      }
  }
  
  private void deselectButtons( AbstractButton current )
  {
    // Every mode button other than current is unselected; as with any setSelected, their actions
    // do not run.
    Iterator<AbstractButton> it = m_ModeButtons.iterator();
    while ( it.hasNext() )
    {
      AbstractButton button = it.next();
      if ( button != current )
      {
        button.setSelected( false );
      }
    }
  }

  private AbstractButton createButton(    Action      action,
                                    ImageIcon   icon,
                                        ImageIcon   selectedIcon,
                                        ImageIcon   rollOverIcon,
                                    String      tooltip,
                                    boolean     hasModes,
                                    boolean     isToggle )
  {
		// Swing shows the action's SHORT_DESCRIPTION as the button's tooltip.
		action.putValue(Action.SHORT_DESCRIPTION, tooltip);
		AbstractButton result = null;
		if (isToggle) {
    	result = new JToggleButton( action );
    } else {
  	  result = new JButton( action );
	  }
    result.setIcon(icon);
    result.setSelectedIcon(selectedIcon);
	  // The selected icon also serves as the pressed icon, and the rollover icon covers both the
	  // selected and unselected states.
	  result.setPressedIcon(selectedIcon);
    result.setRolloverIcon(rollOverIcon);
    result.setRolloverSelectedIcon(rollOverIcon);
    
    // In conjunction with the Romexis look and feel decorate the button to be a 'plain button'
    result.putClientProperty("CYREREX_PLAIN_BUTTON", true);

        // note if needed for a later batch de/select action
    if ( hasModes )
    {
        m_ModeButtons.add( result );
    }
    
	  // All three size hints are fixed to the unselected icon's pixel size, so layouts neither
	  // stretch nor shrink the button; for example, a 32x32 icon gives a 32x32 button.
	  Image img = icon.getImage();
    int width = img.getWidth(null);
    int height = img.getHeight(null);
    result.setMinimumSize(new Dimension(width, height));
    result.setPreferredSize(new Dimension(width, height));
    result.setMaximumSize(new Dimension(width, height));
    return result;
  }
}
