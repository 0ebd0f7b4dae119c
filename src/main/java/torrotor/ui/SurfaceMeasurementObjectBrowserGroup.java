/*
 * Lists the jaw-tracking surface measurements as toggleable, recolourable and renamable rows, and
 * sends each user edit back to the parent UI. The constructor registers with the controller for
 * model changes. A SURFACE_MEASUREMENTS_CHANGED or RESET event fetches the controller's list and
 * rebuilds one "Annotations" group, ordered by annotation type. Row callbacks find the measurement
 * whose annotation number equals the row id and forward the change to m_ParentUI. m_Measurements
 * and m_ElementGroups are replaced together, so lookups by id stay consistent only between
 * rebuilds.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.jawtracking.SurfaceMeasurement;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;

public class SurfaceMeasurementObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener
{
	private JawTrackingUI m_ParentUI;
	private ActionController m_Controller;
	private ArrayList<SurfaceMeasurement> m_Measurements;
	private Integer m_CurrentId = null;
	/**
	 * One fractional digit with the unit appended, e.g. 12.34 formats as "12.3 mm"; the angle
	 * format below does the same with a degree sign.
	 */
	private DecimalFormat m_LengthFormat = new DecimalFormat("##.# mm");
	private DecimalFormat m_AngleFormat = new DecimalFormat("##.# °");
	
	/**
	 * The listener is registered at once, but m_Measurements stays null and no rows exist until
	 * the first measurement event arrives.
	 */
	public SurfaceMeasurementObjectBrowserGroup(ActionController controller, JawTrackingUI parent, String key, int maxWidth)
	{
		super(parent.getDialogOwner(), maxWidth, Color.WHITE);
		
		m_ParentUI = parent;
		m_UIKey = key;
		m_Controller = controller;
		m_Controller.addJawTrackingModelChangeListener(this);
		setSelectColor(Color.LIGHT_GRAY);
	}

	@Override
	protected void createToolPanels()
	{
		// Header row for the whole group; its delete, eye, colour and checkbox controls act on all
		// checked rows through deleteSelected, eyeSelected and colorOfSelectedChanged.
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(true);
		m_ToolElement.showCheckBox(true);
		m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
	}
	
	/**
	 * Rebuilds every row from scratch, so previous row objects and their selection state are
	 * discarded.
	 */
	private void updateMeasurements(ArrayList<SurfaceMeasurement> measurements)
	{	
		m_Measurements = measurements;
		
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		
		String groupName = "Annotations";

		Vector<ObjectSelectionElement> group = new Vector<ObjectSelectionElement>();
		
		// Annotation types shown in the browser, in display order
		int[] types = {61, 62, 63};
		// Looping over types on the outside sorts rows by type, e.g. measurements of types 63, 61,
		// 62 are listed as 61, 62, 63; measurements of any other type get no row.
		for (Integer type : types) 
		{
			for (SurfaceMeasurement sm : m_Measurements)
			{
				CAnnotation ca = sm.getCAnnotation();
				if (ca.getType() == type)
				{
					ObjectSelectionElement e = new ObjectSelectionElement(this, m_MaxWidth);
					e.showPropertiesButton(true);
					e.allowPanelSelecting(true);
					e.showCheckBox(true);
					e.showColorButton(true);
					e.setToggleMode(true);
					
					String text = ca.getText();
					// The value suffix depends on type: text "A" with measurement 12.34 becomes
					// "A: 12.3 mm" for type 62, while type 61 shows only its text.
					if (ca.getType() == 62)
						text += ": " + m_LengthFormat.format(sm.getMeas());
					else if (ca.getType() == 63)
						text += ": " + m_AngleFormat.format(sm.getMeas());
					e.createBasicElementPanel(ca.getAnnotationNumber(), text, ca.getColor());
					e.setSelected(false);
					// Row toggle state mirrors the annotation's visibility, so elementToggled
					// later writes the same flag back.
					e.setToggled(ca.isVisible());
					group.add(e);
				}
					
			}
		}
		
		// An empty group is not stored, leaving the map empty rather than holding an empty group.
		if (!group.isEmpty())
			m_ElementGroups.put(groupName, group);
		
        updateElements(false, true);
        
        // The row count may have changed, so the parent resizes the browser.
        m_ParentUI.updateObjectBrowserSize();
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent e)
	{
		int id = e.getID();
		
		// Other event ids are ignored; the event source is cast to JawTrackingController to read
		// the fresh list.
		if (id == ModelChangeEvent3D.SURFACE_MEASUREMENTS_CHANGED || id == ModelChangeEvent3D.SURFACE_MEASUREMENTS_RESET)
		{
			updateMeasurements(((JawTrackingController) e.getSource()).getMeasurements());
		}
	}
	
	/**
	 * Refreshes only the text of the row whose id equals m's annotation number, without
	 * rebuilding; type 62 gets the length suffix and any other type the angle suffix.
	 */
	public void updateNameField(SurfaceMeasurement m)
	{
		if (m_Measurements == null || m_Measurements.size() <= 0)
			return;
		CAnnotation ca = m.getCAnnotation();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> items : m_ElementGroups.entrySet()) 
		{
			
			Vector<ObjectSelectionElement> list = items.getValue();
			
			for (ObjectSelectionElement e : list)
			{
				if (e.getId() == ca.getAnnotationNumber())
				{
					if (m.getCAnnotation().getType() == 62)
						e.setText(ca.getText() + ": " + m_LengthFormat.format(m.getMeas()));
					else
						e.setText(ca.getText() + ": " + m_AngleFormat.format(m.getMeas()));
				}
			}
		}
	}
	
	@Override
	protected void elementToggled(int id, boolean value)
	{
		// Guards against toggles before the first model event has filled the list.
		if (m_Measurements == null || m_Measurements.size() <= 0)
			return;
		for (SurfaceMeasurement sm : m_Measurements)
		{
			// Only the first matching measurement is updated; its visibility is set before the
			// parent redraws it in the chart.
			if (id == sm.getCAnnotation().getAnnotationNumber())
			{
				sm.getCAnnotation().setVisible(value);
				m_ParentUI.addMeasurementToChart(sm);
				return;
			}
		}
	}
	
	@Override
	protected void eyeSelected(boolean value)
	{
		// Shows or hides all annotations registered under this group's UI key at once.
		m_Controller.showAnnotations(m_UIKey, value);
	}
	
	@Override
	protected void elementSelected(int id)
	{
	}

	@Override
	protected void elementCheckboxSelected(int id, boolean value)
	{
		
	}
	
	@Override
	protected void elementColorChanged(int id, Color color)
	{
		// Writes the colour into the annotation model first, then has the parent repaint that
		// measurement.
		for (SurfaceMeasurement sm : m_Measurements)
		{
			CAnnotation ca = sm.getCAnnotation();
			
			if (id == ca.getAnnotationNumber())
			{
				ca.setColor(color);
				m_ParentUI.updateMeasurementColor(sm);
				return;
			}
		}
	}
	
	@Override
	public void toolDoubleClicked()
	{
		super.toolDoubleClicked();
		m_ParentUI.updateObjectBrowserSize();
	}
	
	@Override
	protected void colorOfSelectedChanged(Color color)
	{
		// Every checked row is recoloured through elementColorChanged, which updates the model,
		// while setElementColor updates the row; each row is then deselected.
		for (Map.Entry<String, Vector<ObjectSelectionElement>> items : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> list = items.getValue();
			
			for (ObjectSelectionElement e : list)
			{
				if (e.isCheckboxSelected())
				{
					elementColorChanged(e.getId(), color);
					
					e.setElementColor(color);
					e.setSelected(false);
				}
			}
		}
		
		m_ToolElement.setSelected(false);
	}
	
	@Override
	protected void deleteSelected()
	{
		// Ids of all checked rows are gathered so the parent deletes them in a single call;
		// nothing is sent when none are checked.
		Vector<Integer> ids = new Vector<Integer>();
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> items : m_ElementGroups.entrySet()) 
		{
			Vector<ObjectSelectionElement> list = items.getValue();
			
			for (ObjectSelectionElement e : list)
			{
				if (e.isCheckboxSelected() && e.isCheckboxSelected())
				{
					ids.add(new Integer(e.getId()));
				}
			}
		}
		if (!ids.isEmpty())
			m_ParentUI.deleteMeasurements(ids);
		
		m_ToolElement.setSelected(false);
	}
	
	/**
	 * Keeps the eye button in step when annotation visibility is switched from elsewhere.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent e)
	{
		int id = e.getID();
		boolean on = e.on();
		
		if (id == ActionModeChangeEvent.SHOW_ANNOTATIONS)
		{
			m_ToolElement.setEyeButtonSelected(on);
		}
		
	}
	@Override
	protected void onElementProperties(int id)
    {
		onSurfaceMeasurementProperties(id, false);
    }
	
	/**
	 * Finds the row and the measurement for the id, prompts for a new label, rejects a label
	 * another measurement already uses, and applies the new label to the row, the annotation and
	 * the parent.
	 */
	public void onSurfaceMeasurementProperties(int id, boolean newMeasurement) 
	{
		ObjectSelectionElement el = null;
		SurfaceMeasurement sm = null;
		CAnnotation ca = null;
		
		for (Map.Entry<String, Vector<ObjectSelectionElement>> items : m_ElementGroups.entrySet()) 
		{	
			Vector<ObjectSelectionElement> list = items.getValue();
			for (ObjectSelectionElement e : list)
			{
				if (e.getId() == id)
				{
					el = e;
					// The break leaves only the inner loop; later groups are still scanned.
					break;
				}
			}
		}
		
		for (SurfaceMeasurement smm : m_Measurements)
		{
			if (smm.getCAnnotation().getAnnotationNumber() == id)
			{
				sm = smm;
				ca = smm.getCAnnotation();
				break;
			}
		}
		
		// Returns quietly if the id matches no row or no measurement.
		if (el == null || sm == null)
			return;

		Object selectionValues[] = null;
		String initialSelection = new String(ca.getText());
		String newText = (String) JOptionPane.showInputDialog(null, null, ResImg3D.L_ANNOTATION_LABEL,
				JOptionPane.INFORMATION_MESSAGE, null, selectionValues, initialSelection);
		
		//Check if any other measurement already has this name
		boolean nameExists = false;
		// Cancelling the dialog yields null, which equals no existing text, so it passes this
		// check and is dropped by the null test below.
		for (SurfaceMeasurement smm : m_Measurements)
		{
			if (smm != sm && smm.getCAnnotation().getText().equals(newText))
			{
				nameExists = true;
				break;
			}
		}
		if (nameExists)
		{
			JOptionPane.showMessageDialog(null, ResImg3D.MSG_MEASUREMENT_TEXT_ALREADY_EXISTS, ResImg3D.MSG_ERROR, JOptionPane.INFORMATION_MESSAGE);		
			return;
		}
		if (newText != null && !newText.equals(el.getText()))
		{
			// The value suffix is re-added for display, while the annotation keeps only the bare
			// label.
			if (ca.getType() == 62)
				el.setText(newText + ": " + m_LengthFormat.format(sm.getMeas()));
			else if (ca.getType() == 63)
				el.setText(newText + ": " + m_AngleFormat.format(sm.getMeas()));
			else
				el.setText(newText);
			ca.setText(newText);
			m_ParentUI.updateMeasurementText(sm);
		}
	}
}
