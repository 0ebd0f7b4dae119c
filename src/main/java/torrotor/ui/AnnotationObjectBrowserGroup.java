/*
 * Builds a grouped list of annotation entries for one UI module and forwards clicks on those
 * entries to the parent UI and the action controller. updateAnnotations fills two parallel arrays,
 * views and annotations, and uses the slot index as each list element's id. Every later callback
 * (select, delete, recolor) turns that id back into an array slot. m_CurrentId holds the active
 * annotation's number, not a slot index, and updateSelectState bolds the element whose slot holds
 * that annotation.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class AnnotationObjectBrowserGroup extends ObjectSelectionGroup implements ActionModeChangeListener
{
	private AbstractUI m_ParentUI;
	private CView3d[] m_Views;
	private CAnnotation[] m_Annotations;
	private ImageController m_ImageController;
	private ActionController m_ActionController;
	/**
	 * Null means no annotation is active; otherwise it holds an annotation number as returned by
	 * getAnnotationNumber.
	 */
	private Integer m_CurrentId=null;
	/**
	 * Formats region volumes to three decimals, e.g. 1.5 becomes "1.500".
	 */
	private DecimalFormat m_TreeDigitFormat=new DecimalFormat("0.000");

	public AnnotationObjectBrowserGroup(ImageController imgController, ActionController actionController,
			AbstractUI parentUI, String uiKey, int maxWidth)
	{
		super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
		m_ImageController=imgController;
		m_ActionController=actionController;
		m_ParentUI=parentUI;
		m_UIKey=uiKey;
		// Registered under the UI key, so mode events for that key reach
		// actionModeChangePerformed.
		m_ActionController.addModeChangeListener(m_UIKey, this);
	}

	/**
	 * Builds the header element with delete and eye buttons; it is added to the tool panel before
	 * the tool panel goes into the base panel.
	 */
	protected void createToolPanels()
	{
		m_ToolElement=new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel(ResImg.L_ANNOTATIONS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	public void updateAnnotations(Hashtable<CView3d, CAnnotation> imagesAndAnnotations)
	{
		if (imagesAndAnnotations==null) return;
		// Both arrays are sized to the whole table, and each element's id is the shared slot index
		// into them.
		m_Views=new CView3d[imagesAndAnnotations.size()];
		m_Annotations=new CAnnotation[imagesAndAnnotations.size()];
		boolean show;
		double value;
		String axis=null, category;
		// Groups are rebuilt from scratch on each call and keyed by the axis label chosen below.
		m_ElementGroups=new HashMap<String, Vector<ObjectSelectionElement>>();
		double pixelSizeMM=m_ImageController.getPixelSizeMM();
		int fromViewCount=0;
		// Hashtable enumeration order is unspecified, so slot ids follow that order; the sort
		// inside each group sets the display order.
		Enumeration<CView3d> enumeration=imagesAndAnnotations.keys();
		while (enumeration.hasMoreElements())
		{
			CView3d view3d=enumeration.nextElement();
			CAnnotation annotation=imagesAndAnnotations.get(view3d);
			m_Views[fromViewCount]=view3d;
			m_Annotations[fromViewCount]=annotation;
			view3d=m_Views[fromViewCount];
			category=view3d.getViewName();
			show=false;
			// Only view type 4 names are parsed: the name is split on ":", field 1 is matched
			// against this module's keys and field 2 becomes the shown label; fewer than three
			// fields throws ArrayIndexOutOfBoundsException.
			if (view3d.getViewType()==4)
			{
				String[] splitted=category.split(":");
				category=splitted[1];
				if (Constant3D.axialOfThisModule(category, m_UIKey))
				{
					axis=ResImg3D.L_AXIAL;
					category=axis+" : "+splitted[2];
					show=true;
				} else if (Constant3D.sagittalOfThisModule(category, m_UIKey))
				{
					axis=ResImg3D.L_SAGITTAL;
					category=axis+" : "+splitted[2];
					show=true;
				} else if (Constant3D.coronalOfThisModule(category, m_UIKey))
				{
					axis=ResImg3D.L_CORONAL;
					category=axis+" : "+splitted[2];
					show=true;
				} else if (category.endsWith("L"))
				{
					axis="Left";
					category=axis+" : "+splitted[2];
					show=true;
				} else if (category.endsWith("R"))
				{
					axis="Right";
					category=axis+" : "+splitted[2];
					show=true;
				} else if (Constant3D.crossSecOfThisModule(category, m_UIKey))
				{
					axis=ResImg3D.L_CROSS_SECTION;
					category=axis+" : "+splitted[2];
					show=true;
				} else if (Constant3D.panoramicOfThisModule(category, m_UIKey))
				{
					axis=ResImg3D.L_PANORAMIC;
					category=axis+" : "+splitted[2];
					show=true;
				} else if (category.equals(m_UIKey)||Constant3D.keyOfExplorerOriented(category))
				{
					axis="3D";
					// region annotations show their volume instead of a name
					if (annotation.getType()==25||annotation.getType()==24||annotation.getType()==23)
					{
						// The eighth field times the cubed pixel size gives mm³, and dividing by
						// 1000 gives cm³; e.g. 8000 at 0.5 mm gives 8000*0.125/1000 = 1.000 cm³.
						value=Integer.valueOf(splitted[7])*pixelSizeMM*pixelSizeMM*pixelSizeMM/1000d;
						category=axis+" : "+ResImg.L_REGION+" "+m_TreeDigitFormat.format(value)+" cm³";
						show=true;
					} else
					{
						category=axis+" : "+splitted[2];
						show=true;
					}
				}
				if (show)
				{
					// The element id is fromViewCount, which ties the row to its array slot.
					ObjectSelectionElement element=new ObjectSelectionElement(this, m_MaxWidth);
					element.createBasicElementPanel(fromViewCount, category, annotation.getColor());
					element.showDeleteButton(true);
					Vector<ObjectSelectionElement> vector;
					if (m_ElementGroups.containsKey(axis))
					{
						vector=m_ElementGroups.get(axis);
					} else
					{
						vector=new Vector<ObjectSelectionElement>();
						m_ElementGroups.put(axis, vector);
					}
					vector.add(element);
					Collections.sort(vector);
				}
				if (show) System.out.println("view "+category);
				// The counter advances even when nothing is shown, so ids stay equal to slot
				// indices.
				fromViewCount++;
			}
		}
		// Rebuilds the displayed list, then re-applies the bold marking for the current
		// annotation.
		updateElements(false, true);
		updateSelectState();
	}

	public void setCurrentId(Integer currentId)
	{
		m_CurrentId=currentId;
		updateSelectState();
	}

	/**
	 * If m_CurrentId is set but no slot holds it, the bolding is left unchanged. If m_CurrentId is
	 * null, index stays -1, so every element is unbolded.
	 */
	protected void updateSelectState()
	{
		if (m_Annotations==null) return;
		int index=-1;
		if (m_CurrentId!=null)
		{
			for (int i=0; i<m_Annotations.length; i++)
			{
				// Slots for unstored views are null and are skipped.
				if (m_Annotations[i]!=null&&m_Annotations[i].getAnnotationNumber()==m_CurrentId)
				{
					index=i;
					break;
				}
			}
			if (index<0)
			{
				return;
			}
		}
		Vector<ObjectSelectionElement> vector;
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> iterator=m_ElementGroups.entrySet().iterator();
		while (iterator.hasNext())
		{
			vector=iterator.next().getValue();
			for (ObjectSelectionElement element:vector)
			{
				if (element.getId()==index)
				{
					element.setBoldText(true);
				} else
				{
					element.setBoldText(false);
				}
			}
		}
	}

	/**
	 * Acts as a toggle: clicking the active annotation deactivates it; otherwise cube edit is
	 * turned off, the view is shown, and the annotation is activated.
	 */
	@Override
	protected void elementSelected(int id)
	{
		CAnnotation annotation=m_Annotations[id];
		if (annotation==null) return;
		int annotatorNumber=annotation.getAnnotationNumber();
		// The Integer is unboxed, so this compares numbers, not references.
		if (m_CurrentId!=null&&m_CurrentId==annotatorNumber)
		{
			m_CurrentId=null;
			m_ActionController.deActivateAnnotation(m_UIKey);
		} else
		{
			m_ActionController.setCubeEditMode(m_UIKey, false, 1000);
			CView3d view3d=m_Views[id];
			// A view with sub-image view 1 fills both view slots, the main view in 0 and the sub
			// view in 1; otherwise only slot 0 is set.
			if (view3d.hasSubImageViews(1))
			{
				m_ParentUI.setView(0, view3d, false, true);
				m_ParentUI.setView(1, view3d.getSubImageView(1), true, false);
			} else
			{
				m_ParentUI.setView(0, view3d, true, true);
			}
			m_CurrentId=annotation.getAnnotationNumber();
			m_ActionController.activateAnnotation(m_UIKey, m_CurrentId);
		}
	}

	@Override
	protected void deleteSelected()
	{
		// Names of checked elements from all groups are collected and deleted in a single parent
		// call, then the header checkbox is cleared.
		Vector<String> viewsToRemove=new Vector<String>();
		Vector<ObjectSelectionElement> vector;
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> iterator=m_ElementGroups.entrySet().iterator();
		while (iterator.hasNext())
		{
			vector=iterator.next().getValue();
			for (ObjectSelectionElement element:vector)
			{
				if (element.isCheckboxSelected())
				{
					viewsToRemove.add(m_Views[element.getId()].getViewName());
				}
			}
		}
		m_ParentUI.deleteViews(viewsToRemove);
		m_ToolElement.setSelected(false);
	}

	@Override
	protected void on2D(int id)
	{}

	@Override
	protected void on3D(int id)
	{}

	/**
	 * Deletes one element's view by its slot id.
	 */
	@Override
	protected void deleteElement(int id)
	{
		CView3d view3d=m_Views[id];
		m_ParentUI.deleteView(view3d);
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id=event.getID();
		boolean value=event.on();
		// Only SHOW_ANNOTATIONS is handled; it mirrors the annotation visibility state onto the eye button.
		if (id==ActionModeChangeEvent.SHOW_ANNOTATIONS)
		{
			m_ToolElement.setEyeButtonSelected(value);
		}
	}

	@Override
	protected void eyeSelected(boolean on)
	{
		// The eye button's shown state comes back through the SHOW_ANNOTATIONS mode event.
		m_ActionController.showAnnotations(m_UIKey, on);
	}

	@Override
	protected void elementColorChanged(int id, Color color)
	{
		CAnnotation annotation=m_Annotations[id];
		// The stored annotation is copied with the new color, and the update is keyed by the
		// original's annotation number.
		CAnnotation newAnnotation=new CAnnotation(annotation);
		newAnnotation.setColor(color);
		m_ImageController.updateAnnotation(newAnnotation, annotation.getAnnotationNumber());
		m_ParentUI.updateViews();
	}

	@Override
	protected void colorOfSelectedChanged(Color color)
	{
		Vector<ObjectSelectionElement> vector;
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> iterator=m_ElementGroups.entrySet().iterator();
		while (iterator.hasNext())
		{
			vector=iterator.next().getValue();
			for (ObjectSelectionElement element:vector)
			{
				if (element.isCheckboxSelected())
				{
					CAnnotation annotation=m_Annotations[element.getId()];
					CAnnotation newAnnotation=new CAnnotation(annotation);
					newAnnotation.setColor(color);
					m_ImageController.updateAnnotation(newAnnotation, annotation.getAnnotationNumber());
				}
			}
			// The repaint runs once per group, after that group's checked elements are updated.
			m_ParentUI.updateViews();
		}
		m_ToolElement.setSelected(false);
	}

	@Override
	public void toolDoubleClicked()
	{
		super.toolDoubleClicked();
		// The browser size is recomputed after the base class handles the double click.
		m_ParentUI.updateObjectBrowserSize();
	}

	@Override
	protected void onElementProperties(int id)
	{}
}
