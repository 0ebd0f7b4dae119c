/*
 * Lists the study templates and previews the selected one, with buttons to add, update and
 * inactivate templates. loadTemplates fetches the templates through the imaging proxy into
 * m_arrCTemplates. That list backs TemplateListModel, and selecting a row drives the preview
 * panel. Each button action edits or confirms, persists through the proxy, then changes
 * m_arrCTemplates and either fires a model event or installs a new model so the list stays in
 * step. loadTemplates has to run before the buttons are used, because the model and the list are
 * first created there.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CTemplate;
import sellemex.typesg.Template;

import solmetra.types.CUser;

/**
 * Study templates. 
 *
 * 
 */
public class StudyTemplatePanel extends RxPanel {
	
	private Frame m_Owner;
	private IImagingProxy m_ImagingProxy;
	
	private IRxApplication m_App;
	
	/**
	 * Row indices in m_TemplateList equal indices in this list, so every change to it must be
	 * followed by a model event or a fresh model.
	 */
	private ArrayList<CTemplate> m_arrCTemplates;
	private JList m_TemplateList;
	private TemplateListModel m_ListModel;
	private TemplatePreviewPanel m_TemplatePanel;
	
	
	public StudyTemplatePanel(Frame owner, IRxApplication application, IImagingProxy imgProxy) {
		
		super(BoxLayout.Y_AXIS, null);

		m_Owner = owner;
		m_ImagingProxy = imgProxy;
		m_App = application;
		
		create_GUI();
	}
	
	/**
	 * Load the templates.
	 */
	public void loadTemplates() {
		
		// If the select fails, m_arrCTemplates keeps its previous value (null on the first call),
		// and the model then reports size 0.
		try {
			m_arrCTemplates = m_ImagingProxy.selectCTemplates();
		} catch(Throwable ex) {
		
			final String msg = AdmText.E_MSG_TEMPLATE_SELECT_FAILED + "\n" + ex.getMessage();

			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(m_Owner, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		m_ListModel = new TemplateListModel();
		m_TemplateList.setModel(m_ListModel);
		m_TemplateList.addListSelectionListener(new TemplateListListener());
		
		if(null != m_arrCTemplates && m_arrCTemplates.size() > 0) {
			// Selecting row 0 fires TemplateListListener, so the preview shows the first template
			// right after loading.
			m_TemplateList.setSelectedIndex(0);
		}
	}
	
	/**
	 * Create the GUI.
	 */
	private void create_GUI() {

		add(PanelFactory.createFillerY());
		final JPanel listAndTplPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_TemplateList = new JList();
		JScrollPane jScrollPane1 = new JScrollPane();

		jScrollPane1.getViewport().add(m_TemplateList);
		jScrollPane1.setAlignmentY(Component.TOP_ALIGNMENT);
		listAndTplPanel.add(jScrollPane1);
		
		m_TemplatePanel = new TemplatePreviewPanel();

		// The preview starts at 1024x768, and each axis shrinks independently in small mode; for
		// example, small X mode alone gives 800x768.
		int w = 1024;
		if(m_App.isInSmallXMode()) {
			w = 800;
		}

		int h = 768;
		if(m_App.isInSmallYMode()) {
			h = 600;
		}
		final Dimension pd = new Dimension(w, h);
		final JComponent tpv = m_TemplatePanel.getMainPanel();
		tpv.setPreferredSize(pd);
		tpv.setBorder(BorderFactory.createEtchedBorder());
		
		listAndTplPanel.add(tpv);
		
		// The list column is fixed at 200 pixels wide and takes the preview's height, so both
		// columns line up, for example at 600 in small Y mode.
		final Dimension d = jScrollPane1.getMaximumSize();
		d.height = pd.height;
		d.width = 200;
		jScrollPane1.setPreferredSize(d);
		
		add(listAndTplPanel);
		
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
		addButtonPanel();
		add(PanelFactory.createFillerY());
	}
	
	/**
	 * Init button panel and its buttons.
	 */
	private void addButtonPanel() {

		AbstractAction newAction = new AbstractAction(RxText.L_NEW) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onAdd();
			}
		};
		AbstractAction updateAction = new AbstractAction(RxText.L_UPDATE) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onUpdate();
			}
		};
		AbstractAction inactivateAction = new AbstractAction(RxText.L_INACTIVATE) {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				onInactivate();
			}
		};

		JButton closeButton = new JButton(newAction);
		JButton applyButton = new JButton(updateAction);
		JButton cancelButton = new JButton(inactivateAction);

		JComponent[] buttons = {closeButton, applyButton, null, cancelButton};
		LayoutTools.makeSameSize(buttons, (short) 4);

		add(PanelFactory.createButtonPanel(buttons));
	}
	
	/**
	 * Add a new template.
	 */
	private void onAdd() {
		
		final String desc = JOptionPane.showInputDialog(m_Owner, RxText.L_DESCRIPTION, AdmText.L_ADD_NEW_TEMPLATE, JOptionPane.PLAIN_MESSAGE);
		
		// showInputDialog returns null on cancel; an empty description aborts the add as well.
		if(null == desc || 0 == desc.length()) {
			return;
		}
		
		// Duplicate descriptions are rejected by an exact, case-sensitive match; templateExists
		// shows the message itself.
		if(templateExists(desc, AdmText.L_ADD_NEW_TEMPLATE)) {
			return;
		}
		
		final Template tpl = new Template();
		tpl.setDescription(desc);
		
		final CTemplate cTpl = new CTemplate(tpl);
		final TemplateEditorDlg dlg = new TemplateEditorDlg(m_App, m_Owner, cTpl);
		dlg.setVisible(true);
		
		// 0: dialog confirmed
		if(0 == dlg.getReturnValue()) {
			
			// The object returned by insertCTemplate, not cTpl, is what gets stored in the list.
			CTemplate newTpl = null;
			try {
				newTpl = m_ImagingProxy.insertCTemplate(cTpl);
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// pos is taken before the add, so it is the new row's index. For example, with 3
			// templates, row 3 is announced and then selected, which refreshes the preview through
			// the listener.
			int pos = m_arrCTemplates.size();
			m_arrCTemplates.add(newTpl);
			m_ListModel.elementAdded(pos);
			m_TemplateList.setSelectedIndex(m_arrCTemplates.size() - 1);
		}
	}
	
	/**
	 * Update an old template.
	 */
	private void onUpdate() {
	
		final int currIdx = m_TemplateList.getSelectedIndex();
		if(currIdx < 0) {
			return;
		}
		
		final CTemplate oldTpl = m_arrCTemplates.get(currIdx);
		// The editor works on a clone, so cancelling leaves the stored template untouched; both
		// versions are then passed to updateCTemplate.
		final CTemplate newTpl = oldTpl.cloneTemplate(); 
		
		final TemplateEditorDlg dlg = new TemplateEditorDlg(m_App, m_Owner, newTpl);
		dlg.setVisible(true);
		
		// 0: dialog confirmed
		if(0 == dlg.getReturnValue()) {
			
			CTemplate result = null;
			try {
				result = m_ImagingProxy.updateCTemplate(oldTpl, newTpl);
			} catch (Throwable e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The selected index does not change, so the selection listener will not fire; the
			// preview is therefore updated directly here.
			m_arrCTemplates.set(currIdx, result);
			
			m_TemplatePanel.setTemplateLayout(result);
			m_ListModel.elementChanged(currIdx);
		}
	}
	
	/**
	 * Inactivate the selected template.
	 */
	private void onInactivate() {
		
		final int currIdx = m_TemplateList.getSelectedIndex();
		if(currIdx < 0) {
			return;
		}
		
		final CTemplate selTemplate = m_arrCTemplates.get(currIdx);
		final Template tpl = selTemplate.getTemplate();
		
		final String msg = RxText.L_INACTIVATE + "   " + tpl.getDescription() + "?";
		if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, msg, RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			return;
		}
		
		final CUser currentUser = m_App.getCurrentUser();
		// A copy is taken before tpl is changed, so updateTemplate receives both the prior and the
		// inactivated state.
		final Template oldTpl = new Template(tpl);
		// 5: inactive status
		tpl.setStatus(5);
		tpl.setUpdatedDate(0);
		tpl.setUpdatedTime(0);
		tpl.setUpdatedBy(currentUser.getPersonID());
		
		try {
			m_ImagingProxy.updateTemplate(oldTpl, tpl);
		} catch (Throwable e) {
			
			final String sErr = AdmText.E_MSG_TEMPLATE_UPDATE_FAILED + "\n" + e.getMessage();
			RxLogWriter.writeLogMsg(sErr, true);
			JOptionPane.showMessageDialog(m_Owner, sErr, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Installing a new model instead of firing a removal event makes the list re-read its
		// size; JList.setModel also clears the selection.
		m_arrCTemplates.remove(selTemplate);

		m_ListModel = new TemplateListModel();
		m_TemplateList.setModel(m_ListModel);		
		
		revalidate();
	}
	
	/**
	 * Selection has been changed. Follow the values.
	 */
	private void onSelectionChanged() {

		repaint();
		super.repaint();
	}
	
	/**
	 * Tests if a template exists in current templates. Comparing by description.
	 * 
	 * @param tplDesc
	 * @param title
	 * @return
	 */
	private boolean templateExists( String tplDesc , String title) {
		
		final int max = m_arrCTemplates.size();
		boolean exist = false;
		
		// The loop stops at the first match, so the exists message is shown at most once.
		for (int i = 0; !exist && i < max; i++) {
			
			final CTemplate tpl = m_arrCTemplates.get(i);
			if( tplDesc.equals(tpl.getDescription())) {
				exist = true;
				JOptionPane.showMessageDialog(m_Owner, AdmText.M_TEMPLATE_EXISTS, title, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		return exist;
	}
	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * * * *
	//
	//			p r i v a t e 	c l a s s e s 
	// 
	// * * * * * * * * * * * * * * * * * * * * * * * * * * *
	
	private class TemplatePreviewPanel extends MultiImageFrame {
		
		public TemplatePreviewPanel() {
			super(m_Owner, null);
		}
	}
	
	private class TemplateListModel extends AbstractListModel {
	
		public Object getElementAt(int index) {
			
			// This guard lets the list render as empty before loadTemplates has filled
			// m_arrCTemplates.
			if(null == m_arrCTemplates) {
				return null;
			} 

			return m_arrCTemplates.get(index).getDescription();
		}

		public int getSize() {
			return (null == m_arrCTemplates)? 0 : m_arrCTemplates.size();
		}
		
		public void elementAdded(int idx) {
			fireIntervalAdded(this, idx, idx);
		}
		
		public void elementChanged(int idx) {
			fireContentsChanged(this, idx, idx);
		}
	}
	
	private class TemplateListListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {

			int idx = m_TemplateList.getSelectedIndex();
			// An index of -1 (nothing selected, as after a model swap) is ignored, so the preview
			// is left as it was.
			if(idx >= 0) {
				
				final CTemplate tpl = m_arrCTemplates.get(idx);
				m_TemplatePanel.setTemplateLayout(tpl);
				m_TemplatePanel.repaintFrame();
				
				onSelectionChanged();
			}
		}
	}
}
