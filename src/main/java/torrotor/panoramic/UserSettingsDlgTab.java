/*
 * Builds the shared "general" checkbox panel for a tab of the settings dialog and turns each
 * checkbox toggle into a call on the ActionController plus a bit change in the m_Values bit set.
 * Subclasses call createGeneralSettings to get the panel, and the framework reads the result back
 * through getValues. The nested GridSizeReceiver turns a chosen grid width and height into a cell
 * count and a focus cell for the controller.
 */
package torrotor.panoramic;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;

//This is a class which shows a tab in the settings dialog...
//Extend this class in order to create your own tabs...

public class UserSettingsDlgTab
{
	//ask for his key...which the creator will give to him...
	protected String m_UIKey;
	protected Frame m_FrameParent;
	/**
	 * Receives every display change made on this tab. It is only set in the constructor, so it
	 * must be non-null before any checkbox is toggled.
	 */
	protected ActionController m_Controller;
	/**
	 * Bit set of display options: 0x01 rulers, 0x02 numbers, 0x04/0x08 axial line and secondary
	 * lines, 0x10/0x20 sagittal, 0x40/0x80 coronal. 0x100 and 0x200 are set when nerves or
	 * implants are hidden, so their sense is inverted. Rotate-around-cross has no bit.
	 */
	protected int m_Values ;
	protected String m_Title = new String("No title");
	/**
	 * Returned by getPanel. It is created empty and nothing in this class adds to it, so it stays
	 * empty unless a subclass fills it.
	 */
	protected JPanel m_TabPanel = new JPanel();
	
	//Check box objects
	protected JCheckBox m_RulerCB, m_RulerInMMCB;
	protected JCheckBox m_NumberCB;
	protected JCheckBox m_AxialLineCB, m_AxialAllLinesCB, m_SagittalLineCB, m_SagittalAllLinesCB, m_CoronalLineCB, m_CoronalAllLinesCB;
	protected JCheckBox m_NervesCB, m_ImplantsCB, m_ShowImplantExtensionCB;

	protected JCheckBox m_RotateAroundCrossCB;
	
	/**
	 * When false, the implants and rotate-around-cross checkboxes are still created and wired to
	 * listeners, but they are left off the panel.
	 */
	protected boolean m_ImplantOption = true;
	
	/**
	 * Creates each checkbox, selects it, attaches a listener that forwards to the matching on*
	 * handler, and adds it to a single panel. Each call builds new checkboxes and replaces the
	 * references in the fields.
	 */
	protected JPanel createGeneralSettings()
	{
		JPanel _AllParts = PanelFactory.createEmptyPanel(1);
	    //create a rulers displaying option
		m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
		// The checkbox is selected before the listener is attached, so this initial state fires no
		// event. As a result the controller is not called and m_Values does not change during
		// construction.
		m_RulerCB.setSelected(true);
		m_RulerCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowHideRulers(e);
			}
		});
		_AllParts.add(m_RulerCB );
		
		m_RulerInMMCB = new JCheckBox(ResImg3D.L_RULER_IN_MILLIMETERS);
		m_RulerInMMCB.setSelected(false);
		m_RulerInMMCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowRulersInMilli(e);
			}
		});
		_AllParts.add(m_RulerInMMCB );
		
		// create pixel values checkbox
		m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
		m_NumberCB.setSelected(true);
		m_NumberCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowHideNumbers(e);
			}
		});
		_AllParts.add(m_NumberCB );
				
		// show axial line checkbox
		m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE );
		m_AxialLineCB.setSelected(true);
		m_AxialLineCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowAxial(e);
			}
		});
		_AllParts.add(m_AxialLineCB );
		
		// show secondary axial lines
		m_AxialAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES );
		m_AxialAllLinesCB.setSelected(true);
		m_AxialAllLinesCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowAllAxial(e);
			}
		});
		_AllParts.add( m_AxialAllLinesCB  );
		
		m_SagittalLineCB = new JCheckBox(ResImg3D.L_SAGITTAL_LINE );
		m_SagittalLineCB.setSelected(true);
		m_SagittalLineCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowSagittal(e);
			}
		});
		_AllParts.add(m_SagittalLineCB );
		
		m_SagittalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES );
		m_SagittalAllLinesCB.setSelected(true);
		m_SagittalAllLinesCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowAllSagittal(e);
			}
		});
		_AllParts.add( m_SagittalAllLinesCB  );
		
		m_CoronalLineCB = new JCheckBox(ResImg3D.L_CORONAL );
		m_CoronalLineCB.setSelected(true);
		m_CoronalLineCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowCoronal(e);
			}
		});
		_AllParts.add(m_CoronalLineCB );
		
		m_CoronalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_CORONAL_LINES );
		m_CoronalAllLinesCB.setSelected(true);
		m_CoronalAllLinesCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowAllCoronal(e);
			}
		});
		_AllParts.add( m_CoronalAllLinesCB  );
		
		m_NervesCB = new JCheckBox(ResImg3D.L_NERVES );
		m_NervesCB.setSelected(true);
		m_NervesCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowNerves(e);
			}
		});
		_AllParts.add(m_NervesCB );
		
		m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS );
		m_ImplantsCB.setSelected(true);
		m_ImplantsCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onShowImplants(e);
			}
		});
		
		// This and the check below use the same flag, so the implants and rotation options appear
		// or disappear together.
		if(m_ImplantOption == true)
			_AllParts.add(m_ImplantsCB );
		
		m_RotateAroundCrossCB = new JCheckBox(ResImg3D.L_ROTATE_AROUND_CROSS);
		m_RotateAroundCrossCB.setSelected(true);
		m_RotateAroundCrossCB.addItemListener( new ItemListener(){
			public void itemStateChanged(ItemEvent e)
			{
				UserSettingsDlgTab.this.onRotateAroundCross(e);
			}
		});
		if(m_ImplantOption == true)
			_AllParts.add( m_RotateAroundCrossCB  );
		
		return _AllParts;
	}
	
	
	/**
	 * Each handler reads the new state from the event's source checkbox, pushes it to the
	 * controller first, and then mirrors it into m_Values.
	 */
	protected void onShowHideNumbers(ItemEvent e)
	{
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showNumbers( m_UIKey, _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show numbers
			m_Values |= 0x02;
		}
		else
		{
			// hide them
			m_Values &= 0xfffd;
		}
		
	}
	
	protected void onShowHideRulers(ItemEvent e)
	{
		JCheckBox _CB = (JCheckBox)e.getSource();
		// For example, unticking rulers when m_Values is 0x03 calls showScale(key, false), and the
		// mask then leaves 0x02.
		m_Controller.showScale(m_UIKey, _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show Rulers
			m_Values |= 0x01;
		}
		else
		{
			// hide them
			m_Values &= 0xfffe;
		}
	}
	
	protected void onShowRulersInMilli(ItemEvent e)
	{
	}
	
	
	protected void onShowAxial(ItemEvent e)
	{
		// show axial line
		JCheckBox _CB = (JCheckBox)e.getSource();
		// Cursor axes are passed as strings: "Z" for axial, "X" for sagittal, "Y" for coronal. The
		// same letters are used by showAllSlices.
		m_Controller.showCursor( "Z", _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show AxialLines
			m_Values |= 0x04;
		}
		else
		{
			// hide them
			m_Values &= 0xfffb;
		}
	}
	
	protected void onShowAllAxial(ItemEvent e)
	{
		// show secondary axial lines
		JCheckBox _CB = (JCheckBox)e.getSource();
		// Toggles the secondary slice lines for the axis, separately from the main cursor line
		// governed by 0x04.
		m_Controller.showAllSlices( "Z", _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show all axiallines
			m_Values |= 0x08;
		}
		else
		{
			// hide them
			m_Values &= 0xfff7;
		}
	}
	
	protected void onShowSagittal(ItemEvent e)
	{
		// show sagittal line
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showCursor( "X", _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show Sagittal line
			m_Values |= 0x10;
		}
		else
		{
			// hide them
			m_Values &= 0xffef;
		}
	}
	
	protected void onShowAllSagittal(ItemEvent e)
	{
		// show secondary sagittal lines
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showAllSlices( "X", _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show all sagittal lines
			m_Values |= 0x20;
		}
		else
		{
			// hide them
			m_Values &= 0xffdf;
		}
	}
	
	protected void onShowCoronal(ItemEvent e)
	{
		// show coronal line
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showCursor( "Y", _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show coronal line
			m_Values |= 0x40;
		}
		else
		{
			// hide them
			m_Values &= 0xffbf;
		}
	}
	
	protected void onShowAllCoronal(ItemEvent e)
	{
		// show secondary coronal lines
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showAllSlices( "Y", _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show all coronal lines
			m_Values |= 0x80;
		}
		else
		{
			// hide them
			m_Values &= 0xff7f;
		}
	}
	
	protected void onShowNerves(ItemEvent e)
	{
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showNerves( _CB.isSelected() );
		// Selected means shown, so the bit is cleared here and set in the else branch. This is the
		// reverse of the ruler and line bits.
		if(_CB.isSelected())
		{
			// show nerves: clear the "hidden" flag
			m_Values &= 0xffeff;
		}
		else
		{
			// hide them
			m_Values |= 0x100;
		}
	}
	
	/**
	 * Mirrors onShowNerves: bit 0x200 records that implants are hidden.
	 */
	protected void onShowImplants(ItemEvent e)
	{
		JCheckBox _CB = (JCheckBox)e.getSource();
		m_Controller.showImplants( _CB.isSelected() );
		if(_CB.isSelected())
		{
			// show implants: clear the "hidden" flag
			m_Values &= 0xffdff;
		}
		else
		{
			// hide them
			m_Values |= 0x200;
		}
	}

	protected void onRotateAroundCross(ItemEvent e)
	{
		JCheckBox _CB = (JCheckBox)e.getSource();
		// Only the controller is told. No bit is stored, so this choice is not reflected in
		// getValues.
		m_Controller.rotateAroundCross( _CB.isSelected() );
	}
	
	/**
	 * Only stores the collaborators and the initial bit set. No UI is built here, so subclasses
	 * must call createGeneralSettings themselves. The initial m_Values is not reconciled with the
	 * checkboxes, which all start selected.
	 */
	public UserSettingsDlgTab(Frame _Frame, ActionController _Controller, int _Values, String _Key)
	{
		m_Controller = _Controller;
		m_Values = _Values;
		m_UIKey = _Key;
		m_FrameParent = _Frame;
	}
	
	/**
	 * Changes the key sent with later showNumbers and showScale calls. The axis handlers do not
	 * use the key.
	 */
	public void setSettingsKey(String _Key)
	{
		m_UIKey = _Key;
	}
	/**
	 * Package-private, so only classes in this package, such as the dialog assembling the tabs,
	 * can read the title.
	 */
	String getTabTitle()
	{
		return m_Title;
	}
	
	public void setTabTitle(String _Title)
	{
		m_Title = _Title;
	}
	
	public JPanel getPanel()
	{
		return m_TabPanel;
	}

	public String getKey()
	{
		return m_UIKey;
	}
	
	public int getValues()
	{
		return m_Values;
	}
	
	//helper functions to set the sizes...
	protected void setSliceEditorDimensions( JPanel _Panel)
	{
		// Fixes preferred, minimum and maximum size to the same 400x200, so layout managers that
		// honour these limits neither stretch nor shrink the panel.
		final Dimension _Size = new Dimension(400,200);
		_Panel.setPreferredSize(_Size);
		_Panel.setMinimumSize(_Size);
		_Panel.setMaximumSize(_Size);
	}
	
	/**
	 * Same pinning as setSliceEditorDimensions, but with a caller-chosen width and height.
	 */
	protected void setPanelDimensions( JPanel _Panel , final int _DimX, final int _DimY)
	{
		Dimension _Size = new Dimension(_DimX, _DimY);
		_Panel.setPreferredSize(_Size);
		_Panel.setMinimumSize(_Size);
		_Panel.setMaximumSize(_Size);
	}
	
	/**
	 * Callback handed to a grid-size chooser. It remembers which module key to report with the
	 * resulting grid change.
	 */
	protected class GridSizeReceiver implements IGridSizeReceiver
	{
		String m_ModuleKey = "";
		
		public GridSizeReceiver(String key)
		{
			m_ModuleKey = key;
		}
		
		//receives the new grid size; a non-positive width means the dialog was cancelled
		public void setGridSize( int _xdim, int _ydim )
		{
			// For any positive width, computes a focus cell near the grid centre, biased to the
			// upper middle row when the height is even.
			if ( _xdim > 0 )
			{
				int _fx = 0, _fy = 0;
				// For an even height the upper of the two middle rows is chosen: a height of 4
				// gives 4/2-1 = 1, while a height of 3 gives 1 by truncation.
				if (_ydim%2 == 0)
					_fy = (int)((1.0*_ydim)/2.0) - 1;
				else
					_fy = (int)((1.0*_ydim)/2.0);
				
				// The column is width/2 truncated, so a width of 3 gives 1 and a width of 4 gives
				// 2, the right-hand of the two middle columns.
				_fx = (int)((1.0*_xdim)/2.0);
				
				// Row-major index: for a 3x4 grid, fy=1 and fx=1 give 1*3+1 = 4 out of 12 cells.
				// The controller then gets the total 12, the height 4, the index 4, false and the
				// module key.
				int _FocusIndex = _fy * _xdim + _fx;
				
				//Sets the grid size ..
				m_Controller.gridSizeChanged(_xdim * _ydim, _ydim, _FocusIndex, false , m_ModuleKey);
				
				// Diagnostic trace only. The controller has already been updated by this point.
				System.out.println("Grid size " + _xdim + " " + _ydim + " fx " + _fx + " fy " + _fy + " focus " + _FocusIndex + " ModuleKey: "+m_ModuleKey );
			}
			else
				System.out.println("Cancelled");
		}
		
		//Don't care about GlassPanel...
		public void setGlassPanelVisible(boolean bValue)
		{
			
		}
	}
	
}
