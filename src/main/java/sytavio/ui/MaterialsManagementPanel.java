/*
 * Two-column editor for the materials catalog. Picking a group in the left list filters the cached
 * materials into the right list, and the New, Edit and Delete buttons act on the selected group or
 * material through the dental-record proxy. refresh loads every material into m_Materials once.
 * Each later change goes to the proxy first and is copied into that cache only if the call does
 * not throw. updateMaterialListModel then rebuilds the right list from the cache. One
 * MaterialEntryDialog is created up front and reused for both adding and editing.
 */
package sytavio.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.LayoutTools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.MaterialGroupType;
import sytavio.res.ResDR;

import cyrerex.datatips.DataTipManager;

import ralradex.res.RxText;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.Material;

public class MaterialsManagementPanel extends JPanel
{
	JComponent 						label;
	
	DefaultListModel 				m_MaterialGroupListModel = new DefaultListModel();
	DefaultListModel 				m_MaterialListModel = new DefaultListModel();
	
	private JPanel 					m_MaterialGroupsPanel;
	private JPanel 					n_MaterialsPanel;
	
	private JButton 				m_NewMaterialButton;
	private JButton 				m_EditMaterialButton;
	private JButton 				m_DeleteMaterialButton;
	
	private JList 	 				m_MaterialGroupList;
	private JList 	 				m_MaterialList;
	
	private MaterialEntryDialog 	m_MaterialEntryDialog;
	
	private IDentalRecordProxy 		m_DentalRecordProxy;
	
	private Frame 					m_MainFrame;
	
	/**
	 * Cache of the materials of every group; the right-hand list shows only the subset whose type
	 * matches the selected group.
	 */
	private LinkedList<Material> 	m_Materials;
	
	public MaterialsManagementPanel(Frame mf, IDentalRecordProxy drProxy)
	{
		m_MainFrame = mf;
		m_DentalRecordProxy = drProxy;
		
		JPanel topPanel = AuxStuff.createVerticalBox();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(topPanel);

		JPanel hbox = AuxStuff.createHorizontalBox();
		topPanel.add(hbox);

		//	Material group types column (first column)
		m_MaterialGroupsPanel = AuxStuff.createVerticalBox();
		hbox.add(m_MaterialGroupsPanel);

		//	Materials column (second column)
		n_MaterialsPanel = AuxStuff.createVerticalBox();
		hbox.add(n_MaterialsPanel);

		//	Material group list model
		m_MaterialGroupListModel = new DefaultListModel();
		m_MaterialGroupList = new JList(m_MaterialGroupListModel);
		DataTipManager.get().register(m_MaterialGroupList);
		m_MaterialGroupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroller = new JScrollPane(m_MaterialGroupList);
		scroller.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);

		m_MaterialGroupsPanel.add(label = new JLabel("Material Groups"));
		label.setAlignmentX(JLabel.LEFT_ALIGNMENT);

		m_MaterialGroupsPanel.add(scroller);

		//	Material list model
		m_MaterialListModel = new DefaultListModel();
		m_MaterialList = new JList(m_MaterialListModel);
		DataTipManager.get().register(m_MaterialList);
		m_MaterialList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		scroller = new JScrollPane(m_MaterialList);
		scroller.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);

		n_MaterialsPanel.add(label = new JLabel("Materials in Group"));
		label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		n_MaterialsPanel.add(scroller);

		//	Material buttons
		hbox = AuxStuff.createHorizontalBox();
		topPanel.add(hbox);

		hbox.add(Box.createHorizontalGlue());

		hbox.add(m_NewMaterialButton = new JButton(ResDR.L_NEW_MATERIAL));
		// All three buttons start disabled and are enabled by the selection listeners below.
		m_NewMaterialButton.setEnabled(false);

		hbox.add(Box.createHorizontalStrut(8));

		hbox.add(m_EditMaterialButton = new JButton(ResDR.L_EDIT_MATERIAL));
		m_EditMaterialButton.setEnabled(false);

		hbox.add(Box.createHorizontalStrut(8));

		hbox.add(m_DeleteMaterialButton = new JButton(ResDR.L_DELETE_MATERIAL));
		m_DeleteMaterialButton.setEnabled(false);

		LayoutTools.makeSameSize(new JComponent[] { m_NewMaterialButton, m_EditMaterialButton, m_DeleteMaterialButton },
				(short) 4);
		hbox.add(Box.createHorizontalGlue());

		// Caps the button row at its preferred height so the vertical box gives spare height to
		// the lists instead.
		hbox.setMaximumSize(new Dimension(hbox.getMaximumSize().width, hbox.getPreferredSize().height));

		m_MaterialGroupList.addListSelectionListener(new ListSelectionListener()
		{

			public void valueChanged(ListSelectionEvent e)
			{
				// Each change of group rebuilds the material list, which becomes empty when no
				// group is selected.
				updateMaterialListModel();

				// New needs a group because addNewMaterial reads the selected group to set the
				// material type.
				boolean enable = (m_MaterialGroupList.getSelectedIndex() >= 0);
				m_NewMaterialButton.setEnabled(enable);
				String dis = enable ? "" : "<br>(Disabled because you have Not Selected a <bold>Material Group</bold>";
				m_NewMaterialButton.setToolTipText("<html>" + "Insert New Material" + dis + "</html>");
			}
		});

		m_MaterialList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Edit and Delete both need a selected material, since they go through
				// getSelectedMaterial.
				boolean enable = (m_MaterialList.getSelectedIndex() >= 0);
				m_DeleteMaterialButton.setEnabled(enable);
				String dis = enable ? "" : "<br>(Disabled because you have Not Selected a <bold>Material</bold>";
				m_DeleteMaterialButton.setToolTipText("<html>" + "Delete Selected Material" + dis + "</html>");
				enable = (m_MaterialList.getSelectedIndex() >= 0);
				m_EditMaterialButton.setEnabled(enable);
				dis = enable ? "" : "<br>(Disabled because you have Not Selected a <bold>Material</bold>";
				m_EditMaterialButton.setToolTipText("<html>" + "Edit Selected Material" + dis + "</html>");
			}
		});

		m_MaterialEntryDialog = new MaterialEntryDialog(null);

		m_NewMaterialButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addNewMaterial();
			}
		});

		m_DeleteMaterialButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteMaterial(getSelectedMaterial());
			}
		});
		
		m_EditMaterialButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Material m = getSelectedMaterial();
				// The dialog edits a copy, so a cancel or a failed server update leaves the cached
				// object unchanged. updateMaterial receives both the old and the new version.
				Material mClone = new Material(m);
				if(m_MaterialEntryDialog.showDialog(mClone))
				{
					try
					{
						m_DentalRecordProxy.updateMaterial(m, mClone);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						JOptionPane.showMessageDialog(m_MainFrame, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
						return;
					}	
					
					// Finds the cached entry with the same material ID and replaces it in place,
					// keeping cache order. If no ID matches, i ends equal to the size and nothing
					// is replaced.
					int i = 0;
					for(Material mat : m_Materials)
					{
						if(mat.getMaterialID() == mClone.getMaterialID())
							break;
						++i;
					}
					
					if(i < m_Materials.size())
					{
						m_Materials.remove(i);
						m_Materials.add(i,mClone);
					}
					
					updateMaterialListModel();
				}
			}
		});
		// Populate
		refresh();
	}
	
	/**
	 * Reloads all materials from the server. If that throws, m_Materials keeps its old value,
	 * or is an empty list on the first call.
	 */
	private void refresh()
	{
		try
		{
			m_Materials = m_DentalRecordProxy.selectMaterials();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(m_Materials == null)
				m_Materials = new LinkedList<Material>();
		}
		updateMaterialGroupsListModel();
		updateMaterialListModel();
	}

	private Material getSelectedMaterial()
	{
		// Requires a selected row; with index -1 the model lookup fails.
		return ((MaterialWrapper)(m_MaterialList.getModel().getElementAt(m_MaterialList.getSelectedIndex()))).getMaterial();
	}
	
	private MaterialGroupType getSelectedMaterialGroup()
	{
		// Requires a selected group, which the New button's enabling rule guarantees for
		// addNewMaterial.
		return ((MaterialGroupWrapper)(m_MaterialGroupList.getModel().getElementAt(m_MaterialGroupList.getSelectedIndex()))).getMaterialGroup();
	}
	
	private void deleteMaterial(Material m)
	{
		if(JOptionPane.showConfirmDialog(m_MainFrame, 
					"Delete Material '" + m.getProductName() + " (" + m.getBrand() + ") ?", "Delete Material", 
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			// Removed from the local cache only after the server update, so a failed update
			// leaves it listed.
			try
			{
				// Deletion is sent as an update of a copy whose status changes, with the original
				// passed alongside.
				Material mClone = new Material(m);
				//	status 3 marks the material as deleted
				mClone.setStatus(3);
				m_DentalRecordProxy.updateMaterial(m, mClone);
				m_Materials.remove(m);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(m_MainFrame, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}

		// The list is rebuilt even when the user answers No.
		updateMaterialListModel();
	}
	
	private void addNewMaterial()
	{
		Material m = new Material();
		MaterialGroupType mgType = getSelectedMaterialGroup();
		// The new material takes the selected group's intValue as its type, so after insertion it
		// appears in the group currently shown.
		m.setMaterialType(mgType.intValue());
		if(m_MaterialEntryDialog.showDialog(m))
		{
			try
			{
				// The cache stores the object returned by insertMaterial, and m is reassigned to
				// it so the loop below can find that row by identity.
				m_Materials.add(m = m_DentalRecordProxy.insertMaterial(m));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
			updateMaterialListModel();
			
			// If the insert threw, m is the unsent object and is not in the cache, so no row
			// matches and nothing is selected.
			for(int i = 0; i < m_MaterialListModel.size(); i++)
			{
				if(((MaterialWrapper)(m_MaterialListModel.get(i))).getMaterial() == m)
				{
					m_MaterialList.setSelectedIndex(i);
					break;
				}
			}
		}
	}
	
	private void updateMaterialGroupsListModel()
	{
		LinkedList<MaterialGroupWrapper> mgwList = new LinkedList<MaterialGroupWrapper>();
		
		// Walks the group types from FIRST through next() and stops before END, so END itself is
		// never listed.
		for(MaterialGroupType mt=MaterialGroupType.FIRST;mt != MaterialGroupType.END; mt= (MaterialGroupType)mt.next())
		{
			mgwList.add(new MaterialGroupWrapper(mt));
		}
		
		// Sorted by display text through MaterialGroupWrapper.compareTo.
		Collections.sort(mgwList);
		
		m_MaterialGroupListModel.clear();
		for(MaterialGroupWrapper mgw : mgwList)
		{
			m_MaterialGroupListModel.addElement(mgw);
		}
	}

	private void updateMaterialListModel()
	{
		// The model is cleared before the early return, so when no group is selected the list
		// stays empty.
		m_MaterialListModel.clear();

		LinkedList<MaterialWrapper> mwList = new LinkedList<MaterialWrapper>();
		
		int i = m_MaterialGroupList.getSelectedIndex();
		
		if(i < 0)
			return;
		
		Object obj = m_MaterialGroupListModel.getElementAt(i);
		
		int materialGroupType = ((MaterialGroupWrapper)obj).getMaterialGroup().intValue();

		// Keeps only materials whose type equals the group's int value; sorting then orders them
		// by "name (brand)".
		for(Material m : m_Materials)
		{
			if(m.getMaterialType() == materialGroupType)
			{
				mwList.add(new MaterialWrapper(m));
			}
		}
		
		Collections.sort(mwList);

		for(MaterialWrapper mw : mwList)
		{
			m_MaterialListModel.addElement(mw);
		}
	}
}
