/*
 * Lets an administrator add a new user group or edit an existing one. The dialog covers the
 * group's name and description, its permission codes, which toolbar buttons are visible, and a
 * list of AD group names that is stored as group attribute rows. The constructor builds every
 * panel first, and only then, in edit mode, fills them from the existing CGroup and loads the
 * attribute rows through the resource proxy. On OK the UI is read back into a Group and a
 * permission list. A new group is checked for a duplicate name and then inserted. An existing
 * group has its attribute rows rewritten and is sent as an update, with removed permissions
 * marked. Clinic care mode replaces the permission list builder with two columns of check boxes.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.ResPermission;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.ToolBarInfo;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ListBuilder;

import ralradex.res.RxText;
import ralradex.tools.StrTools;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupPermission;

/**
 * Implements IAddADGroup so the AD browse dialog opened from here can report a chosen name back
 * through ADNameSelected.
 */
public final class GroupAdmDlg extends RxDialog implements IAddADGroup
{
    /**
     * Group being edited. In add mode it stays null until insertGroup succeeds, after which it
     * holds the server's returned group.
     */
    private CGroup m_CGroup;
    /**
     * Remote proxy behind every read and write here: attribute rows, the duplicate-name search,
     * insert and update.
     */
    private final IResourceProxy m_ResourceProxy;

    /**
     * Set once in the constructor. When true, load and save use the check box columns; when false,
     * they use the permission list builder and the toolbar permission coding.
     */
    private boolean m_inClinicCareMode = false;
    /**
     * Label and field arrays are sized 8, but only slots 6 (name) and 7 (description) are filled,
     * and every method reaches them by those indices.
     */
    private String m_LabelStrings[];
    /**
     * Check box columns. Box i pairs with entry i of whichever code array is passed alongside it.
     */
    private JCheckBox m_PermBoxes_1[];
    private JCheckBox m_PermBoxes_2[];
    /**
     * Available/current list builder used outside clinic care mode. Its m_DataR holds the chosen
     * display strings, which are keys of m_PermissionMap.
     */
    private ListBuilder m_PermBuilder;
    /**
     * One builder per toolbar name, in the same order as the toolbar name list. An entry stays
     * null when that toolbar has no sub toolbars, so every loop over this array skips nulls.
     */
    private ListBuilder m_ToolbarBuilders[];

    /**
     * Browse dialog last opened; ADNameSelected does nothing while this is null.
     */
    private ADGroupDlg m_ADGroupDlg = null;
    /**
     * AD names shown in m_adGroupText. checkADGroupList brings it back in step with the text
     * before a new name is appended.
     */
    private LinkedList<String> m_strADNames = null;
    RxTextField m_adGroupText;
    /**
     * Attribute rows loaded in edit mode, with list position i treated as row i+1. Set to null
     * when none were read, so updateGroupAttribute writes without old rows.
     */
    LinkedList<GroupAttrib> m_GroupAttribs = null;
    /**
     * True only in edit mode, since attribute rows are written against m_CGroup's group ID.
     */
    boolean m_bUpdateADGroup = false;
    JButton m_browseButton = null;
    
    // Maps Permission name to permission code
    // maps UI texts to internal rep
    private static LinkedHashMap<String, Integer> m_PermissionMap = new LinkedHashMap<String, Integer>();

    // Maps permission name to help text
    // maps UI texts to help text
    private static HashMap<String, String> m_Help = new HashMap<String, String>();
    
    static {
        // Insertion order is the on-screen order in the list builder. Section titles are
        // HTML-prefixed keys mapped to -1 so code lookups skip them. create_GUI's title array has
        // room for exactly the eight title keys declared here.
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_ADMINISTRATIVE_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.PERM_ALL,                      1);
        m_PermissionMap.put(ResPermission.MANAGE_GLOBAL_SETTINGS,        20);
        m_PermissionMap.put(ResPermission.MANAGE_USERS,                  21);
        m_PermissionMap.put(ResPermission.MANAGE_MATERIALS,              30);
        m_PermissionMap.put(ResPermission.MANAGE_TOOLBARS,               22);
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_REPORTING_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.VIEW_REPORTS,                  45);
        m_PermissionMap.put(ResPermission.CONFIGURE_REPORTS,             46);
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_PATIENT_MANAGEMENT_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.ADD_PATIENTS,                  57);
        m_PermissionMap.put(ResPermission.ASSIGN_PATIENTS,               50);
        m_PermissionMap.put(ResPermission.MANAGE_TEMPLATE_PATIENTS,      51);
        m_PermissionMap.put(ResPermission.VIEW_PATIENTS,                 52);
        m_PermissionMap.put(ResPermission.UPDATE_PATIENTS,               53);
        m_PermissionMap.put(ResPermission.INACTIVATE_PATIENTS,           58);
        m_PermissionMap.put(ResPermission.VIEW_ALL_PATIENTS,             54);
        m_PermissionMap.put(ResPermission.UPDATE_ALL_PATIENTS,           55);
        m_PermissionMap.put(ResPermission.PRINT_DEMOGRAPHCIS,            56);
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_PATIENT_QUERIES_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.VIEW_WORKLIST,                 150);
        m_PermissionMap.put(ResPermission.VIEW_QR,                       152);
        m_PermissionMap.put(ResPermission.VIEW_FIND_BY_IMAGE,            151);
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_CLINIC_MANAGEMENT_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.VIEW_CLINIC_STATUS,            40);
        m_PermissionMap.put(ResPermission.CONFIGURE_CLINIC,              41);
        m_PermissionMap.put(ResPermission.VIEW_OWN_DEVICE,               140);
        m_PermissionMap.put(ResPermission.VIEW_ALL_DEVICES,              141);
        m_PermissionMap.put(ResPermission.VIEW_DIAGNOSTIC_LOG,           142);
        m_PermissionMap.put(ResPermission.VIEW_DEVICE_SUMMARY,           143);
        m_PermissionMap.put(ResPermission.EDIT_SERVICE_HISTORY,          144);
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_CLINICAL_INFORMATION_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.MANAGE_CLINICAL_CONTENT,       60);
        m_PermissionMap.put(ResPermission.VIEW_CLINICAL_INFO,            61);
        m_PermissionMap.put(ResPermission.UPDATE_CLINICAL_INFO,          62);
        m_PermissionMap.put(ResPermission.PRINT_CLINICAL_INFO,           63);
        m_PermissionMap.put(ResPermission.APPROVE_CLINICAL_INFO,         100);
        m_PermissionMap.put(ResPermission.BYPASS_MDH_REVIEW,             170);
        m_PermissionMap.put(ResPermission.RECORD_WITHOUT_TXPLAN,             171);
        m_PermissionMap.put(ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN,             172);

        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_IMAGING_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.MANAGE_TEMPLATES,              70);
        m_PermissionMap.put(ResPermission.CAPTURE_XRAY,                  71);
        m_PermissionMap.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL, 74);
        m_PermissionMap.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL, 79);
        m_PermissionMap.put(ResPermission.CAPTURE_TWAIN,                 80);
        m_PermissionMap.put(ResPermission.IMPORT_IMAGE,                  72);
        m_PermissionMap.put(ResPermission.EXPORT_IMAGE,                  73);
        m_PermissionMap.put(ResPermission.INACTIVATE_IMAGE,              77);
        m_PermissionMap.put(ResPermission.DELETE_IMAGE,                  75);
        m_PermissionMap.put(ResPermission.MOVE_IMAGE,                    76);
        m_PermissionMap.put(ResPermission.DELETE_STUDY,                  78);
        m_PermissionMap.put("<html><b>" + ResPermission.TITLE_MODULES_GROUP, -1); // title, not a permission
        m_PermissionMap.put(ResPermission.ACCESS_PATIENTS,               160);
        m_PermissionMap.put(ResPermission.ACCESS_FILES,                  161);
        m_PermissionMap.put(ResPermission.ACCESS_BOOK,                   162);
        m_PermissionMap.put(ResPermission.ACCESS_RECORD,                 163);
        m_PermissionMap.put(ResPermission.ACCESS_2D_IMAGING,             164);
        m_PermissionMap.put(ResPermission.ACCESS_3D_IMAGING,             165);
        m_PermissionMap.put(ResPermission.ACCESS_CLINIC,                 166);
        m_PermissionMap.put(ResPermission.ACCESS_REPORT,                 167);
        m_PermissionMap.put(ResPermission.ACCESS_ADMIN,                  168);

        // Help texts are keyed by the same display strings as m_PermissionMap; title keys have no
        // help entry.
        m_Help.put(ResPermission.PERM_ALL,                      ResPermission.PERM_ALL_HELP);
        m_Help.put(ResPermission.MANAGE_GLOBAL_SETTINGS,        ResPermission.MANAGE_GLOBAL_SETTINGS_HELP);
        m_Help.put(ResPermission.MANAGE_USERS,                  ResPermission.MANAGE_USERS_HELP);
        m_Help.put(ResPermission.MANAGE_MATERIALS,              ResPermission.MANAGE_MATERIALS_HELP);
        m_Help.put(ResPermission.MANAGE_TOOLBARS,               ResPermission.MANAGE_TOOLBARS_HELP);
        m_Help.put(ResPermission.VIEW_REPORTS,                  ResPermission.VIEW_REPORTS_HELP);
        m_Help.put(ResPermission.CONFIGURE_REPORTS,             ResPermission.CONFIGURE_REPORTS_HELP);
        m_Help.put(ResPermission.ADD_PATIENTS,                  ResPermission.ADD_PATIENTS_HELP);
        m_Help.put(ResPermission.ASSIGN_PATIENTS,               ResPermission.ASSIGN_PATIENTS_HELP);
        m_Help.put(ResPermission.MANAGE_TEMPLATE_PATIENTS,      ResPermission.MANAGE_TEMPLATE_PATIENTS_HELP);
        m_Help.put(ResPermission.VIEW_PATIENTS,                 ResPermission.VIEW_PATIENTS_HELP);
        m_Help.put(ResPermission.UPDATE_PATIENTS,               ResPermission.UPDATE_PATIENTS_HELP);
        m_Help.put(ResPermission.INACTIVATE_PATIENTS,           ResPermission.INACTIVATE_PATIENTS_HELP);
        m_Help.put(ResPermission.VIEW_ALL_PATIENTS,             ResPermission.VIEW_ALL_PATIENTS_HELP);
        m_Help.put(ResPermission.UPDATE_ALL_PATIENTS,           ResPermission.UPDATE_ALL_PATIENTS_HELP);
        m_Help.put(ResPermission.PRINT_DEMOGRAPHCIS,            ResPermission.PRINT_DEMOGRAPHCIS_HELP);
        m_Help.put(ResPermission.VIEW_WORKLIST,                 ResPermission.VIEW_WORKLIST_HELP);
        m_Help.put(ResPermission.VIEW_QR,                       ResPermission.VIEW_QR_HELP);
        m_Help.put(ResPermission.VIEW_FIND_BY_IMAGE,            ResPermission.VIEW_FIND_BY_IMAGE_HELP);
        m_Help.put(ResPermission.VIEW_CLINIC_STATUS,            ResPermission.VIEW_CLINIC_STATUS_HELP);
        m_Help.put(ResPermission.CONFIGURE_CLINIC,              ResPermission.CONFIGURE_CLINIC_HELP);
        m_Help.put(ResPermission.VIEW_OWN_DEVICE,               ResPermission.VIEW_OWN_DEVICE_HELP);
        m_Help.put(ResPermission.VIEW_ALL_DEVICES,              ResPermission.VIEW_ALL_DEVICES_HELP);
        m_Help.put(ResPermission.VIEW_DIAGNOSTIC_LOG,           ResPermission.VIEW_DIAGNOSTIC_LOG_HELP);
        m_Help.put(ResPermission.VIEW_DEVICE_SUMMARY,           ResPermission.VIEW_DEVICE_SUMMARY_HELP);
        m_Help.put(ResPermission.EDIT_SERVICE_HISTORY,          ResPermission.EDIT_SERVICE_HISTORY_HELP);
        m_Help.put(ResPermission.MANAGE_CLINICAL_CONTENT,       ResPermission.MANAGE_CLINICAL_CONTENT_HELP);
        m_Help.put(ResPermission.VIEW_CLINICAL_INFO,            ResPermission.VIEW_CLINICAL_INFO_HELP);
        m_Help.put(ResPermission.UPDATE_CLINICAL_INFO,          ResPermission.UPDATE_CLINICAL_INFO_HELP);
        m_Help.put(ResPermission.PRINT_CLINICAL_INFO,           ResPermission.PRINT_CLINICAL_INFO_HELP);
        m_Help.put(ResPermission.APPROVE_CLINICAL_INFO,         ResPermission.APPROVE_CLINICAL_INFO_HELP);
        m_Help.put(ResPermission.BYPASS_MDH_REVIEW,             ResPermission.BYPASS_MDH_REVIEW_HELP);
        m_Help.put(ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN, ResPermission.PERM_BYPASS_IMG_INTERPR_LOCKDOWN_HELP);
        m_Help.put(ResPermission.RECORD_WITHOUT_TXPLAN,             ResPermission.RECORD_WITHOUT_TXPLAN_HELP);
        m_Help.put(ResPermission.MANAGE_TEMPLATES,              ResPermission.MANAGE_TEMPLATES_HELP);
        m_Help.put(ResPermission.CAPTURE_XRAY,                  ResPermission.CAPTURE_XRAY_HELP);
        m_Help.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_HELP);
        m_Help.put(ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL_HELP);
        m_Help.put(ResPermission.CAPTURE_TWAIN,                 ResPermission.CAPTURE_TWAIN_HELP);
        m_Help.put(ResPermission.IMPORT_IMAGE,                  ResPermission.IMPORT_IMAGE_HELP);
        m_Help.put(ResPermission.EXPORT_IMAGE,                  ResPermission.EXPORT_IMAGE_HELP);
        m_Help.put(ResPermission.INACTIVATE_IMAGE,              ResPermission.INACTIVATE_IMAGE_HELP);
        m_Help.put(ResPermission.DELETE_IMAGE,                  ResPermission.DELETE_IMAGE_HELP);
        m_Help.put(ResPermission.MOVE_IMAGE,                    ResPermission.MOVE_IMAGE_HELP);
        m_Help.put(ResPermission.DELETE_STUDY,                  ResPermission.DELETE_STUDY_HELP);
        m_Help.put(ResPermission.ACCESS_PATIENTS,               ResPermission.ACCESS_PATIENTS_HELP);
        m_Help.put(ResPermission.ACCESS_FILES,                  ResPermission.ACCESS_FILES_HELP);
        m_Help.put(ResPermission.ACCESS_BOOK,                   ResPermission.ACCESS_BOOK_HELP);
        m_Help.put(ResPermission.ACCESS_RECORD,                 ResPermission.ACCESS_RECORD_HELP);
        m_Help.put(ResPermission.ACCESS_2D_IMAGING,             ResPermission.ACCESS_2D_IMAGING_HELP);
        m_Help.put(ResPermission.ACCESS_3D_IMAGING,             ResPermission.ACCESS_3D_IMAGING_HELP);
        m_Help.put(ResPermission.ACCESS_CLINIC,                 ResPermission.ACCESS_CLINIC_HELP);
        m_Help.put(ResPermission.ACCESS_REPORT,                 ResPermission.ACCESS_REPORT_HELP);
        m_Help.put(ResPermission.ACCESS_ADMIN,                  ResPermission.ACCESS_ADMIN_HELP);
    }
    
    /**
     * PERMISSIONS_1, PERMISSION_CODES_1 and PERM_SEPARATORS_1 are parallel arrays of 18 entries
     * each. Entry i is one check box, its permission code and its separator flag for
     * createVerticalComponentPanel, so reordering one array without the others attaches the wrong
     * code to a box.
     */
    private static final String PERMISSIONS_1[] = new String[] {
    	ResPermission.PERM_ALL, ResPermission.MANAGE_GLOBAL_SETTINGS, ResPermission.MANAGE_USERS, ResPermission.MANAGE_MATERIALS,
    	ResPermission.VIEW_REPORTS, ResPermission.CONFIGURE_REPORTS,
        ResPermission.ADD_PATIENTS, ResPermission.ASSIGN_PATIENTS, ResPermission.MANAGE_TEMPLATE_PATIENTS, ResPermission.VIEW_PATIENTS, ResPermission.UPDATE_PATIENTS, ResPermission.INACTIVATE_PATIENTS,
        ResPermission.VIEW_ALL_PATIENTS, ResPermission.UPDATE_ALL_PATIENTS, ResPermission.PRINT_DEMOGRAPHCIS, ResPermission.VIEW_WORKLIST,
        ResPermission.VIEW_QR, ResPermission.VIEW_FIND_BY_IMAGE
    };
    public static final int PERMISSION_CODES_1[] = new int[] {
        1, 20, 21, 30,
        45, 46,
        57, 50, 51, 52, 53, 58,
        54, 55, 56,
        150, 152, 151
    };
    private static final boolean PERM_SEPARATORS_1[] = new boolean[] {
        false, true, false, false,
        true, false,
        true, false, false, false, false, false,
        false, false, false, true,
        false, false
    };

    /**
     * Second column under the same parallel-array rule, with 22 entries in the names, codes and
     * separator flags.
     */
    private static final String PERMISSIONS_2[] = new String[] {
        ResPermission.VIEW_CLINIC_STATUS, ResPermission.CONFIGURE_CLINIC, ResPermission.VIEW_OWN_DEVICE, ResPermission.VIEW_ALL_DEVICES,
        ResPermission.VIEW_DIAGNOSTIC_LOG, ResPermission.VIEW_DEVICE_SUMMARY, ResPermission.EDIT_SERVICE_HISTORY,
        ResPermission.MANAGE_CLINICAL_CONTENT, ResPermission.VIEW_CLINICAL_INFO, ResPermission.UPDATE_CLINICAL_INFO, ResPermission.PRINT_CLINICAL_INFO, ResPermission.APPROVE_CLINICAL_INFO,
        ResPermission.MANAGE_TEMPLATES, ResPermission.CAPTURE_XRAY, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL, ResPermission.CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL,
        ResPermission.IMPORT_IMAGE, ResPermission.EXPORT_IMAGE, ResPermission.INACTIVATE_IMAGE, ResPermission.DELETE_IMAGE, ResPermission.MOVE_IMAGE, ResPermission.DELETE_STUDY
    };

    public static final int PERMISSION_CODES_2[] = new int[] {
        40, 41, 140, 141,
        142, 143, 144,
        60, 61, 62, 63, 100,
        70, 71, 74, 79,
        72, 73, 77,
        75, 76, 78
    };
    private static final boolean PERM_SEPARATORS_2[] = new boolean[] {
        false, false, false, false, false, false, false,
        true, false, false, false, false,
        true, false, false, false, false, false, false, false, false, false
    };

    /**
     * Clinic care first column: five parallel names, codes and separator flags. The codes match
     * the same names in m_PermissionMap, for example 45 for VIEW_REPORTS.
     */
    private static final String CC_PERMISSIONS_1[] = new String[] {
    	ResPermission.PERM_ALL, ResPermission.MANAGE_GLOBAL_SETTINGS, ResPermission.MANAGE_USERS, ResPermission.VIEW_REPORTS, ResPermission.CONFIGURE_REPORTS
    };

    public static final int CC_PERMISSION_CODES_1[] = new int[] {
        1, 20, 21, 45, 46
    };
    private static final boolean CC_PERM_SEPARATORS_1[] = new boolean[] {
        false, true, false, true, false
    };

    /**
     * Clinic care second column of seven parallel entries; its codes also match m_PermissionMap,
     * for example 144 for EDIT_SERVICE_HISTORY.
     */
    private static final String CC_PERMISSIONS_2[] = new String[] {
        ResPermission.VIEW_CLINIC_STATUS, ResPermission.CONFIGURE_CLINIC, ResPermission.VIEW_OWN_DEVICE, ResPermission.VIEW_ALL_DEVICES, ResPermission.VIEW_DIAGNOSTIC_LOG, ResPermission.VIEW_DEVICE_SUMMARY,
        ResPermission.EDIT_SERVICE_HISTORY,
    };

    public static final int CC_PERMISSION_CODES_2[] = new int[] {
        40, 41, 140, 141, 142, 143,
        144,
    };
    private static final boolean CC_PERM_SEPARATORS_2[] = new boolean[] {
        false, false, true, false, true, false,
        false,
    };

    /**
     * Maps each toolbar button label to its encoded permission code. JLabel keeps Object identity
     * for equals and hashCode, so lookups only succeed with the exact label instances the toolbar
     * builders hold.
     */
    private Hashtable<JLabel, Integer> m_ToolbarPermissions;

    //***************************************************************//

    /** Constructor for adding (cGroup == null) or modifying a group
     */
    public GroupAdmDlg(Frame parentFrame, CGroup cGroup, IResourceProxy resourceProxy, boolean inClinicCare) {
        super(parentFrame, "", true, true);
        
        m_ResourceProxy = resourceProxy;
        m_inClinicCareMode = inClinicCare;
        
        // create_GUI runs while m_bUpdateADGroup is still false, so it always leaves the AD browse
        // controls disabled; the branches below set their final state.
        create_GUI(parentFrame);
        setLocationRelativeTo(parentFrame);

        // Must exist before the attribute loop in the edit branch appends to it.
        m_strADNames = new LinkedList<String>();

        if (cGroup == null) {
            setTitle(AdmText.L_ADD_GROUP);
            m_bUpdateADGroup = false;

            if (m_browseButton != null) {
                m_browseButton.setEnabled(false);
                m_adGroupText.setEnabled(false);
            }
        }

        /* modify group */
        else {
            //Enable AD group mapping for an existing group
            m_bUpdateADGroup = true;
            if (m_browseButton != null) {
                m_browseButton.setEnabled(true);
                m_adGroupText.setEnabled(true);
            }

            // m_CGroup has to be set before setGroupFields reads it. setGroupFields in turn must
            // follow create_GUI, because it fills the builders and boxes created there.
            m_CGroup = cGroup;

            setTitle(AdmText.L_UPDATE_GROUP);
            setGroupFields();

            // A GroupAttrib carrying only the group ID serves as the search key for this group's
            // attribute rows.
            GroupAttrib pAttribValKey = new GroupAttrib();
            pAttribValKey.setGroupID(m_CGroup.getGroup().getGroupID());

            int nADGroupStringNum = 0;
            try {
                m_GroupAttribs = m_ResourceProxy.getGroupAttrib(pAttribValKey);

                String strAllAttribGroupNames = "";

                if (m_GroupAttribs != null) {
                    Iterator<GroupAttrib> iter = m_GroupAttribs.iterator();
                    while (iter.hasNext()) {
                        GroupAttrib pAttribValue = iter.next();
                        m_strADNames.add(pAttribValue.getStringValue());

                        // Values are joined with no separator because updateGroupAttribute stores
                        // one string split into 258-character rows; joining them in row order
                        // rebuilds that string. The field is rewritten on each pass, so it ends up
                        // holding the full join.
                        strAllAttribGroupNames = strAllAttribGroupNames + pAttribValue.getStringValue();

                        m_adGroupText.setText(strAllAttribGroupNames);
                        nADGroupStringNum++;
                    }
                }
            }
            catch (RemoteException ex) {
            }
            catch (Exception ex) {
            }
            // With no row read, including when the call failed before the first row, the list is
            // dropped so a later save writes row 1 with no old row.
            if (nADGroupStringNum == 0) {
                m_GroupAttribs = null;
            }
        }

        pack();
    }

    /**
     * After a successful OK this is the inserted group (add mode) or the updated one (edit mode).
     * In add mode it stays null after Cancel or a failed insert.
     */
    public CGroup getCGroup() {
        return m_CGroup;
    }

    //****************** Initialisation and layout ********************

    private boolean create_GUI(Frame parent) {
        // Builds every panel, then stacks the group fields, the AD map, a Permissions/Toolbars tab
        // pane and OK/Cancel vertically, returning true in every case. createFields must run first
        // because the input panel is built from m_LabelStrings and m_Fields.
        createFields();
        JPanel pPanelGroup = PanelFactory.createInputPanel(m_LabelStrings, m_Fields, null);

        // The 10000-character cap matches the limit ADNameSelected enforces on the comma-joined
        // name list.
        m_adGroupText = new RxTextField(50);
        m_adGroupText.setMaxLength(10000);

        JPanel pPanelADgroup = PanelFactory.createInputPanel(new String("AD Group"), m_adGroupText);
        JPanel pPanelBrowse = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        //Browse button to choose the AD group name for this role
        final String strButtonTitle = "Browse AD Groups";
        // The action only opens ADGroupDlg; the chosen name arrives later through ADNameSelected.
        final AbstractAction pActionBrowse = new AbstractAction(strButtonTitle) {
            public void actionPerformed(ActionEvent evt) {
                OnBrowseADGroups();
            }
        };
        m_browseButton = new JButton(pActionBrowse);

        // During construction this flag is still false, so this always disables both controls; the
        // constructor re-enables them in edit mode.
        if (!m_bUpdateADGroup) {
            m_browseButton.setEnabled(false);
            m_adGroupText.setEnabled(false);
        }
        else {
            m_browseButton.setEnabled(true);
            m_adGroupText.setEnabled(true);
        }

        pPanelBrowse.add(pPanelADgroup);
        pPanelBrowse.add(m_browseButton);
        pPanelBrowse.setBorder(BorderFactory.createTitledBorder("Active Directory Map"));
        
        /*
         * Clinic care mode uses check boxes for permissions, otherwise a list builder.
        */

        JPanel pPanelPerms;
        if (m_inClinicCareMode) {
            pPanelPerms = createClinicCarePermissionPanel(pPanelGroup);
        }
        else {
            // Keys come out in insertion order, so sections appear as declared in the static
            // block. Keys starting with "<html" are section titles and are also copied into
            // asTitles for the builder.
            String[] asPermissions = new String[m_PermissionMap.size()];
            // Holds at most eight titles, and the map declares exactly eight, so one more title
            // key would overflow this array.
            String[] asTitles = new String[8]; // seems to be about max the permissions are split to
            int i = 0, j = 0;
            for (String key : m_PermissionMap.keySet()) {
                asPermissions[i] = key; i++;
                if (key.toLowerCase().startsWith("<html")) {
                    asTitles[j] = key; j++;
                }
            }        
            m_PermBuilder = new ListBuilder(asPermissions, asTitles, m_Help, ResResource.L_AVAILABLE, ResResource.L_CURRENT);
            pPanelPerms = m_PermBuilder;
            pPanelPerms.setAlignmentX(Component.LEFT_ALIGNMENT);
        }

        // Built in both modes. Only outside clinic care mode are its selections loaded by
        // setGroupFields and collected by getPermissions.
        JPanel pPanelToolbars = createToolbarConfigPanel();
        
        // titled border for the group
        pPanelGroup.setBorder(BorderFactory.createTitledBorder(AdmText.L_GROUP));
        
        // place panel to proper container
        JPanel pContentPane = (JPanel)this.getContentPane();

        // make all panels the same size, got to be elsewhere?
        JComponent c[] = new JComponent[] { pPanelGroup, pPanelBrowse, pPanelPerms, pPanelToolbars }; 
        LayoutTools.makeSameSize(c, (short) 1);

        // The toolbar panel must sit at tab index 1: its selection listener removes and re-adds
        // tab 1 and casts the panel's parent to JTabbedPane.
        JTabbedPane tp = new JTabbedPane();
        tp.setAlignmentX(Component.LEFT_ALIGNMENT);
        tp.addTab(AdmText.L_PERMISSIONS, pPanelPerms);
        tp.addTab(ResBase.L_TOOLBAR_TOOLBARS, pPanelToolbars);
        
        pContentPane.add(pPanelGroup);
        pContentPane.add(pPanelBrowse);
        pContentPane.add(PanelFactory.createFillerY());
        pContentPane.add(tp);
        pContentPane.add(PanelFactory.createFillerY());
        addOkCancelPanel();

        // display the border
        pContentPane.setBorder(PanelFactory.createFillerBorder());
        pack();

        // Starts the cursor in the group name field.
        m_Fields[6].requestFocusInWindow();
        return true;
    }

    /**
     * Only indices 6 and 7 get labels and fields; both text fields cap input at 100 characters.
     */
    private void createFields() {
        // prepare label strings and field array
        m_LabelStrings = new String[8];
        m_Fields = new RxTextField[8];

        m_LabelStrings[6] = ResourceLabels.L_GroupName;
        m_LabelStrings[7] = ResourceLabels.L_Description;

        m_Fields[6] = new RxTextField(50);
        ((RxTextField)m_Fields[6]).setMaxLength(100);
        m_Fields[7] = new RxTextField(50);
        ((RxTextField)m_Fields[7]).setMaxLength(100);
    }
    
    // Displays the current group data on the screen.
    private final void setGroupFields() {
        // Fills the dialog from m_CGroup. A permission counts as granted only when it is present
        // with status 1.
        Group group = m_CGroup.getGroup();

        ((JTextField) m_Fields[6]).setText(group.getGroupName()); // display group name
        ((JTextField) m_Fields[6]).setEditable(false); // prohibit changing it, how to do without dead gray
        ((JTextField) m_Fields[7]).setText(group.getDescription()); // display group description

        // Clinic care mode maps codes straight onto check boxes by array index.
        if (m_inClinicCareMode) {
            setPermissionBoxes(m_PermBoxes_1, CC_PERMISSION_CODES_1);
            setPermissionBoxes(m_PermBoxes_2, CC_PERMISSION_CODES_2);
        }
        else {
            // regular permissions
            for (String key : m_PermissionMap.keySet()) {
                int code = m_PermissionMap.get(key);
                if (code >= 0) { // to skip the titles
                    // Each granted code moves its display string into the builder's current list.
                    GroupPermission pPermission = m_CGroup.getPermission(code);
                    if (pPermission != null && pPermission.getStatus() == 1) {
                        m_PermBuilder.addItem(key);
                    }                
                }            
            }
            // toolbar permissions

            LinkedList<GroupPermission> perms = m_CGroup.getPermissions();
            // Toolbar permissions carry a group in the high 16 bits and one bit per button in the
            // low 16. Each code is split here into single-bit codes comparable with
            // m_ToolbarPermissions values. Example: 0x00030005 yields 0x00030001 and 0x00030004.
            LinkedList<Integer> enabledTB = new LinkedList<Integer>();

            for (GroupPermission p : perms) {
                if (p.getStatus() == 1) {
                    int code = p.getPermissionCode();

                    // Only codes above 0x10000 are treated as toolbar bit fields, so regular codes
                    // such as 172 pass through untouched.
                    if (code > 0x10000) {
                        System.out.println("PERM:" + Integer.toHexString(p.getPermissionCode()));
                        // split the button bit field into one code per button
                        for (int i = 0; i < 16; i++) {
                            if ((code & (1 << i)) != 0) {
                                int c = (code & 0xffff0000) | (1 << i);
                                enabledTB.add(c);
                                System.out.println("TOADD1:" + Integer.toHexString(c));
                            }                        
                        }
                    }
                }
            }

            // check if any values in the table:
            for (Integer t : m_ToolbarPermissions.values()) {
                System.out.println("TPERM:" + Integer.toHexString(t));
            }
            
            // Each available label whose code is among the decoded ones is moved to the visible
            // side. Null builders are toolbars without sub toolbars.
            for (ListBuilder lb : m_ToolbarBuilders) {
                if (lb == null) {
                    continue;
                }
                // Matches are gathered first and added afterwards, so whatever addItem does to the
                // builder's lists happens after the loop over m_DataL has ended.
                LinkedList<Object> ltoadd = new LinkedList<Object>();
                for (Object o : lb.m_DataL) {
                    Integer i = m_ToolbarPermissions.get(o);
                    if (i != null && enabledTB.contains(i)) {
                        ltoadd.add(o);
                        System.out.println("TOADD2:" + Integer.toHexString(i));
                    }
                }
                // do the real add
                for (Object o : ltoadd) {
                    lb.addItem(o);
                }
            }
        }
    }
    
    /**
     * Builds the full-mode check box columns from PERMISSIONS_1 and PERMISSIONS_2, using the same
     * layout rule as createClinicCarePermissionPanel.
     */
    private JPanel createPermissionPanel(JPanel parentPanel) {
        JPanel pPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        /*
         * Create check boxes for permissions. Use two columns to fit them on screen.
        */
        m_PermBoxes_1 = UITools.createCheckBoxes(PERMISSIONS_1, true);
        m_PermBoxes_2 = UITools.createCheckBoxes(PERMISSIONS_2, true);

        JPanel pPanel_1 = PanelFactory.createVerticalComponentPanel(m_PermBoxes_1, PERM_SEPARATORS_1);
        JPanel pPanel_2 = PanelFactory.createVerticalComponentPanel(m_PermBoxes_2, PERM_SEPARATORS_2);
        Dimension psz1 = pPanel_1.getMaximumSize();
        Dimension psz2 = pPanel_2.getMaximumSize();
        Dimension psz0 = parentPanel.getMaximumSize();
        int nPerPanelWidth = 3;
        int nTotalPanelsWidth = psz1.width + psz2.width;
        // Spreads the unused width of parentPanel into three equal gaps: left, between and right.
        // Example: a parent of 900 with columns of 300 and 240 gives (900 - 540) / 3 = 120 pixels
        // per gap. A zero or negative result adds no gaps.
        int nSpaceWidth = (psz0.width - nTotalPanelsWidth) / nPerPanelWidth;

        if (nSpaceWidth > 0)
            pPanel.add(Box.createRigidArea(new Dimension(nSpaceWidth, 0)));
        pPanel.add(pPanel_1);
        if (nSpaceWidth > 0)
            pPanel.add(Box.createRigidArea(new Dimension(nSpaceWidth, 0)));
        pPanel.add(pPanel_2);
        if (nSpaceWidth > 0)
            pPanel.add(Box.createRigidArea(new Dimension(nSpaceWidth, 0)));

        return pPanel;
    }

    /**
     * Left side is the list of toolbar names; right side is the selected toolbar's ListBuilder,
     * swapped in by a selection listener. Also fills m_ToolbarBuilders and m_ToolbarPermissions,
     * which setGroupFields and getPermissions read, so it has to run before them.
     */
    private JPanel createToolbarConfigPanel() {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel p2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Names are taken from values() and IDs from keySet() of the same map by position, so list
        // index p, m_ToolbarBuilders[p] and mainID at p all refer to one toolbar.
        Object[] names = RomexisToolBar.m_ToolBarNames.values().toArray();
        // create a list of the toolbar names:
        final JList<Object> list = new JList<Object>(names);
        p2.add(new JScrollPane(list));
        p2.setBorder(BorderFactory.createTitledBorder(ResResource.L_TOOLBAR_EDIT));
        p2.setPreferredSize(new Dimension(100, 100));

        m_ToolbarBuilders = new ListBuilder[names.length];
        m_ToolbarPermissions = new Hashtable<JLabel, Integer>();

        for (int p = 0; p < names.length; p++) { // for each RomexisToolBar!
            Integer mainID;
            
            HashMap<String, String> info = new HashMap<String, String>();

            mainID = (Integer)RomexisToolBar.m_ToolBarNames.keySet().toArray()[p];
            LinkedList<ToolBarInfo> ll = RomexisToolBar.m_SubToolBars.get(mainID);
            if (ll != null) {
                ArrayList<JLabel> albuilder = new ArrayList<JLabel>();
                ArrayList<JLabel> disallbuilder = new ArrayList<JLabel>();
                LinkedList<Integer> subs = new LinkedList<Integer>();
                for (ToolBarInfo i : ll) {
                    Integer subID = new Integer(i.subID);
                    // A sub toolbar ID seen earlier in this list is skipped, so each sub toolbar
                    // contributes one title and one set of buttons.
                    if (subs.contains(subID)) {
                        continue;
                    }
                    subs.add(subID);
                    
                    String title = "<html><b>" + i.title;
                    // sub toolbar title goes to both lists, without a permission code
                    JLabel l = new JLabel(title);
                    albuilder.add(l);
                    disallbuilder.add(l);

                    // The button position restarts at 0 for every sub toolbar. The encoded code is
                    // computed from main ID, sub ID and this position together.
                    int in = 0;
        
                    for (AbstractButton btn : i.buttons) {
                        // two alternatives: either title or tooltip text:
                        String s = (String)btn.getClientProperty("Romexis.ButtonTitle");
                        if (s == null) {
                            s = btn.getToolTipText();
                        }
                        int encoded = RomexisToolBar.encodeToolBarButton(i.mainID, i.subID, in);
                        JLabel build = new JLabel(s, RomexisToolBar.getScaledIcon(btn), SwingConstants.LEFT);
                        
                        albuilder.add(build);
                        
                        // A button's help is its tooltip, keyed by label text; two buttons with
                        // the same text share one entry, and the later one wins.
                        info.put(s, btn.getToolTipText());
            
                        m_ToolbarPermissions.put(build, encoded); // add data ref
                        in++;
                    }
                }

                // build the label arrays for the list builder
                JLabel ar[] = new JLabel[albuilder.size()];
                for (int i = 0; i < albuilder.size(); i++) {
                    ar[i] = albuilder.get(i);
                }
            
                // title list:
                JLabel dar[] = new JLabel[disallbuilder.size()];
                for (int i = 0; i < disallbuilder.size(); i++) {
                    dar[i] = disallbuilder.get(i);
                }
 
                // Receives every label plus the title-only array, the same titles-and-items
                // pairing create_GUI uses for the permission builder.
                ListBuilder lb = new ListBuilder(ar, dar, info, ResResource.L_TOOLBAR_VISIBLE, ResResource.L_TOOLBAR_HIDDEN, 300);
                lb.setAlignmentX(Component.LEFT_ALIGNMENT);

                m_ToolbarBuilders[p] = lb;
            }
        }

        final JList<Object> flist = list;
        // listen to changing of the selection:
        flist.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            // Replaces whatever follows the name list (component index 1) with the selected
            // toolbar's builder, or leaves that slot empty when the builder is null.
            public void valueChanged(ListSelectionEvent e) {
                int ix = flist.getSelectedIndex();
                ListBuilder lb = m_ToolbarBuilders[ix];

                // change the panel:
                if (panel.getComponentCount() > 1) {
                    panel.remove(1);
                }
                if (lb != null) {
                    panel.add(lb);
                }
            
                // set the new panel to be in focus in the parent dialog:
                if (panel.getParent() != null) {
                    // force selection to Toolbar panel!
                    JTabbedPane par = (JTabbedPane)panel.getParent();

                    // Removing and re-adding tab 1 refreshes what it shows and brings the Toolbars
                    // tab forward. The parent is null during the initial selection below, which
                    // runs before create_GUI places this panel in the tab pane, so that first pass
                    // only installs the builder.
                    par.removeTabAt(1); // toolbar tab is index 1
                    par.addTab(ResBase.L_TOOLBAR_TOOLBARS, panel);
                    par.setSelectedIndex(1); // reselect, just to be sure it shows!
                }
            }
        });

        panel.add(p2);
        

        // Fires the listener once now, so the panel opens with the first toolbar's builder shown.
        list.setSelectedIndex(0);
        return panel;
    }

    /**
     * Same two-column layout as createPermissionPanel, using the shorter clinic care arrays.
     * m_PermBoxes_1 and m_PermBoxes_2 are created here and later read by setPermissionBoxes and
     * getPermissions.
     */
    private JPanel createClinicCarePermissionPanel(JPanel parentPanel) {
        JPanel pPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        /*
         * Create check boxes for permissions. Use two columns to fit them on screen.
        */
        m_PermBoxes_1 = UITools.createCheckBoxes(CC_PERMISSIONS_1, true);
        m_PermBoxes_2 = UITools.createCheckBoxes(CC_PERMISSIONS_2, true);

        JPanel pPanel_1 = PanelFactory.createVerticalComponentPanel(m_PermBoxes_1, CC_PERM_SEPARATORS_1);
        JPanel pPanel_2 = PanelFactory.createVerticalComponentPanel(m_PermBoxes_2, CC_PERM_SEPARATORS_2);
        Dimension psz1 = pPanel_1.getMaximumSize();
        Dimension psz2 = pPanel_2.getMaximumSize();
        Dimension psz0 = parentPanel.getMaximumSize();
        int nPerPanelWidth = 3;
        int nTotalPanelsWidth = psz1.width + psz2.width;
        // Integer division rounds down, so a surplus of only 1 or 2 pixels gives a gap of 0 and no
        // spacers are added.
        int nSpaceWidth = (psz0.width - nTotalPanelsWidth) / nPerPanelWidth;

        if (nSpaceWidth > 0)
            pPanel.add(Box.createRigidArea(new Dimension(nSpaceWidth, 0)));
        pPanel.add(pPanel_1);
        if (nSpaceWidth > 0)
            pPanel.add(Box.createRigidArea(new Dimension(nSpaceWidth, 0)));
        pPanel.add(pPanel_2);
        if (nSpaceWidth > 0)
            pPanel.add(Box.createRigidArea(new Dimension(nSpaceWidth, 0)));

        return pPanel;
    }

    /**
     * Ticks each box whose code has a status-1 permission; boxes are never cleared here. PermCodes
     * must be at least as long as PermBoxes.
     */
    private void setPermissionBoxes(JCheckBox PermBoxes[], int PermCodes[]) {
        for (int i = 0; i < PermBoxes.length; i++) {
            GroupPermission pPermission = m_CGroup.getPermission(PermCodes[i]);
            if (pPermission != null && pPermission.getStatus() == 1) {
                PermBoxes[i].setSelected(true);
            }
        }
    }

    // **************************************************************//
    // ******************* Input and output *************************//
    // **************************************************************//

    /**
     * Get form field data and build Group object
     * @return Group object to be saved or updated depending on the context
    */
    private final Group getGroupFromUI() {
        // Only name and description are read; the group ID is left unset for updateGroup to copy.
        Group group = new Group();

        group.setGroupName(((JTextField) m_Fields[6]).getText());

        // An empty description is sent as null. The name is not trimmed, so a name made only of
        // spaces passes isInputOk.
        String text = ((JTextField) m_Fields[7]).getText();
        if (text != null && text.length() == 0)
            text = null;
        group.setDescription(text);

        return group;
    }

    /**
     * Validate input data
     * @param aGroup populated from UI content for adding and updating
     * @return true on success, false if validation error detected
    */
    private boolean isInputOk(Group aGroup) {
        // The name is the only required field. On failure focus moves to it and the message names
        // its label.
        String f_Field = null; // label of the missing field

        // check required fields
        if (aGroup.getGroupName().length() == 0) {
            m_Fields[6].requestFocusInWindow();
            f_Field = m_LabelStrings[6];
        }

        if (f_Field != null) { // error - required field missing
            // show an error message box
            String E_REQ_FIELD_MISSING = RxText.E_REQ_FIELD_MISSING;

            JOptionPane.showMessageDialog(this, E_REQ_FIELD_MISSING + "\n" + f_Field, E_REQ_FIELD_MISSING,
                JOptionPane.ERROR_MESSAGE);

            return false;
        }
        return true;
    }

    /**
     * Builds a list of permissions from check boxes
     * @param PermBoxes check boxes in user interface
     * @param PermCodes array of available permission codes
     * @param pPermissions list to add permissions to
    */
    private void getPermissions(JCheckBox PermBoxes[], int PermCodes[], LinkedList<GroupPermission> pPermissions) {
        // Each selected box adds a new GroupPermission carrying the code at the same index; the
        // permission's status is not set here.
        for (int i = 0; i < PermBoxes.length; i++) {
            if (PermBoxes[i].isSelected()) {
                GroupPermission pPermission = new GroupPermission();
                pPermission.setPermissionCode(PermCodes[i]);
                pPermissions.add(pPermission);
            }
        }
    }

    // collect the permission codes selected in the UI
    private LinkedList<GroupPermission> getPermissions() {
        // Clinic care mode reads both box columns. Otherwise the current side of the permission
        // builder and of every toolbar builder is read.
        LinkedList<GroupPermission> vPermissions = new LinkedList<GroupPermission>();
        if (m_inClinicCareMode) {
            getPermissions(m_PermBoxes_1, CC_PERMISSION_CODES_1, vPermissions);
            getPermissions(m_PermBoxes_2, CC_PERMISSION_CODES_2, vPermissions);
        }
        else {
            String key;
            
            // Each chosen display string is turned back into its code through m_PermissionMap.
            for (Object o : m_PermBuilder.m_DataR) {
                key = (String)o; // nick name
                GroupPermission pPermission = new GroupPermission();
                pPermission.setPermissionCode(m_PermissionMap.get(key).intValue()); // resolve the code from name
                vPermissions.add(pPermission);
            }
            // collect the toolbars as well
            for (ListBuilder l : m_ToolbarBuilders) {
                if (l == null) {
                    continue;
                }
                // Consecutive selected labels sharing the high 16 bits are OR-ed into one
                // permission, and a change of high bits flushes the current one. Example:
                // 0x00030001, 0x00030004, 0x00040002 give 0x00030005 and then 0x00040002. Buttons
                // of one sub toolbar end up in a single permission only when they are adjacent in
                // m_DataR.
                GroupPermission pPermission = new GroupPermission();
                int collected = -1;
                for (Object s : l.m_DataR) {
                    if (s instanceof JLabel) {
                        JLabel lb = (JLabel)s;
                        if (!lb.getText().toLowerCase().startsWith("<html")) { // add only nonheadings
                            int permID =  m_ToolbarPermissions.get(lb).intValue();
                            if (collected == -1) { // check the first value!
                                collected = permID;
                            }
                            else {
                                if ((collected & 0xffff0000) == (permID & 0xffff0000)) {
                                    // same group ID:
                                    collected |= (permID & 0xffff);
                                }
                                else { // identified change in permission field, flush existing and start over:
                                    vPermissions.add(pPermission);
                                    System.out.println("GroupAdmDlg:getPermissions:adding toolbar permission:" + Integer.toHexString(pPermission.getPermissionCode()));
                                    pPermission = new GroupPermission();
                                    collected = permID;
                                }
                            }
                            pPermission.setPermissionCode(collected);
                        }
                    }

                }
                // The last pending permission is added only when its code is nonzero.
                if (pPermission.getPermissionCode() != 0) { // any values in the permission?
                    vPermissions.add(pPermission);
                    System.out.println("GroupAdmDlg:getPermissions:adding toolbar permission:" + Integer.toHexString(pPermission.getPermissionCode()));
                }
            }
        }
        return vPermissions;
    }
  
    // Mark entries in a new permissions list that are to be removed
    //
    private void markRemovedPermissions(CGroup pCurrGroup, CGroup pWizGroup) {
        // Matching is by permission code alone; status-3 copies of old entries missing from
        // pWizGroup are appended to the list pWizGroup.getPermissions() returns.
        LinkedList<GroupPermission> vOldPermissions = pCurrGroup.getPermissions();
        LinkedList<GroupPermission> vNewPermissions = pWizGroup.getPermissions();

        if (vOldPermissions != null)
            for (GroupPermission pOldPermission : vOldPermissions)
                if (pWizGroup.getPermission(pOldPermission.getPermissionCode()) == null) { // permission has been removed
                    GroupPermission pNewPermission = new GroupPermission(pOldPermission);
                    pNewPermission.setStatus(3);
                    vNewPermissions.add(pNewPermission);
                }
    }

    // Compare old and new permission lists

    private boolean permissionsAreEqual(CGroup pCurrGroup, CGroup pWizGroup) {
        // Equal means the same count and every old code present in the new group with the same
        // status. Matched new entries are marked clean along the way, and all new entries are
        // marked clean when the whole set is equal. Two null lists count as equal; a null old list
        // against a non-null new one does not.
        boolean bEqual = true;

        LinkedList<GroupPermission> vOldPermissions = pCurrGroup.getPermissions();
        LinkedList<GroupPermission> vNewPermissions = pWizGroup.getPermissions();

        int nNewSize = (vOldPermissions != null ? vOldPermissions.size() : 0);
        int nOldSize = (vNewPermissions != null ? vNewPermissions.size() : 0);
        if (nOldSize != nNewSize)
            bEqual = false;

        if (vOldPermissions != null)
            for (GroupPermission pOldPermission : vOldPermissions) {
                GroupPermission pNewPermission = pWizGroup.getPermission(pOldPermission.getPermissionCode());
                if (pNewPermission == null || pOldPermission.getStatus() != pNewPermission.getStatus())
                    bEqual = false;
                else
                    pNewPermission.setClean();
            }
        else if (vNewPermissions != null)
            bEqual = false;
        else
            return true;

        if (bEqual)
            for (GroupPermission pPermission : vNewPermissions)
                pPermission.setClean();

        return bEqual;
    }
  
    // Find out if a group with the given name already exists.
    // @param pGroup new group where name field must be filled
    // @return vGroups search result, the list of groups with specified name. Could be null
    //
    private LinkedList<Group> findGroup(Group pGroup) throws Exception {
        // Searches by name alone using an otherwise empty Group; onOK treats a null or empty
        // result as no existing group.
        Group pSearchGrp = new Group();
  
        pSearchGrp.setGroupName(pGroup.getGroupName());
  
        return m_ResourceProxy.selectGroup(pSearchGrp);
    }

    /*
     * Saves the AD group mapping text as group attribute rows
     * @return true
    */
    private boolean updateGroupAttribute() throws Exception {
        // Writes m_adGroupText as up to five attribute rows of 258 characters each. It reuses the
        // attribute IDs of loaded rows and flags leftover loaded rows with status 3.
        GroupAttrib updateVal = null;
        GroupAttrib pAttribVal = new GroupAttrib();

        //Get existing AD group attribute value
        String strOldValues = "";
        if (m_GroupAttribs != null && m_GroupAttribs.size() != 0) {
            updateVal = m_GroupAttribs.getFirst();
            pAttribVal.setAttribID(updateVal.getAttribID());

            Iterator<GroupAttrib> iter = m_GroupAttribs.iterator();
            while (iter.hasNext()) {
                GroupAttrib pAttr = iter.next();
                strOldValues = strOldValues + pAttr.getStringValue();
            }
        }

        //Check if there are changes at all
        String strADGroup = null;
        strADGroup = m_adGroupText.getText();
        // Nothing is written when both texts are empty or when they match ignoring case. Clearing
        // a stored value still writes an empty row 1 through the single-row branch.
        if (strADGroup.isEmpty() && strOldValues.isEmpty()) {
            return true;
        }
        if (!strOldValues.isEmpty()) {
            if (strADGroup.compareToIgnoreCase(strOldValues) == 0) //No changes
            {
                return true;
            }
        }

        int nMaxLength = 258;
        int nGroupID = m_CGroup.getGroup().getGroupID();
        int nADGroupLen = strADGroup.length();
        int nRows = 1;
        // Only text longer than 258 characters is split; exactly 258 characters fits in one row.
        if (nADGroupLen > nMaxLength) {
            int nBeginPos = 0;
            int nEndPos = nADGroupLen;

            int nOldIndex = 0;
            int nAttribType = 1;
            /*
             * The value string is split into at most 5 rows of the attribute table
            */
            do {
                // Example: 600 characters give rows 1 to 3 covering 0-258, 258-516 and 516-600,
                // after which rows 4 and 5 are flagged if they were loaded. Past 1290 characters
                // the sixth pass returns before writing, so the rest of the text is not stored.
                if (nAttribType > 5) {
                    return true;
                }
                int nChunkEnd = Math.min(nBeginPos + nMaxLength, nEndPos);

                String strMaxADCharacters = strADGroup.substring(nBeginPos, nChunkEnd);

                pAttribVal.setGroupID(nGroupID);
                pAttribVal.setAttribType(nAttribType++);
                pAttribVal.setStringValue(strMaxADCharacters);

                // The loaded row at the same position, if any, is passed alongside the new value
                // and supplies its attribute ID. An index past the list end leaves it null.
                GroupAttrib pOldAttribValues = null;
                if (m_GroupAttribs != null) {
                    try {
                        pOldAttribValues = m_GroupAttribs.get(nOldIndex++);
                    }
                    catch (Exception e) {
                    }
                }
                if (pOldAttribValues != null) {
                    pAttribVal.setAttribID(pOldAttribValues.getAttribID());
                }

                m_ResourceProxy.updateGroupAttrib(pOldAttribValues, pAttribVal);

                nBeginPos = nChunkEnd;
            } while (nBeginPos < nEndPos);

            /*
             * Mark the unused remaining rows as removed in order to avoid "zombie" values
            */
            if (nAttribType <= 5) {
                // Loaded rows from the current position through 5 are flagged status 3 and sent.
                // Any exception, such as an index past the end or a null list, sets i to 5 and
                // ends the loop.
                for (int i = nAttribType; i <= 5; i++) {
                    GroupAttrib pOldAttribValues = null;
                    try {
                        pOldAttribValues = m_GroupAttribs.get(i - 1);
                    }
                    catch (Exception e) {
                        i = 5;
                    }
                    if (pOldAttribValues != null) {
                        pOldAttribValues.setStatus(3);
                        m_ResourceProxy.updateGroupAttrib(pOldAttribValues, pAttribVal);
                    }
                }
            }
            return true;
        }
        else {
            // Text of 258 characters or less goes into row 1, paired with the first loaded row
            // when one exists.
            nRows = 1;
            GroupAttrib pOldAttribValues = null;
            if (m_GroupAttribs != null) {
                pOldAttribValues = m_GroupAttribs.getFirst();
            }
            pAttribVal.setGroupID(nGroupID);
            pAttribVal.setAttribType(nRows);
            pAttribVal.setStringValue(strADGroup);

            /*
             *Write single value
            */
            m_ResourceProxy.updateGroupAttrib(pOldAttribValues, pAttribVal);
        }

        /*
         *Rows 2-5 are not used, so mark them as removed
         * in order to avoid "zombie" values
        */
        int nStart = nRows + 1;
        // Loaded rows 2 to 5, where present, are flagged status 3 and sent; the same exception
        // rule ends the loop early.
        for (int i = nStart; i <= 5; i++) {
            GroupAttrib pOldAttribValues = null;
            if (m_GroupAttribs != null) {
                try {
                    pOldAttribValues = m_GroupAttribs.get(i - 1);
                }
                catch (Exception e) {
                    i = 5;
                }
            }
            if (pOldAttribValues != null) {
                pOldAttribValues.setStatus(3);
                m_ResourceProxy.updateGroupAttrib(pOldAttribValues, pAttribVal);
            }
        }

        return true;
    }
    /*
     * @param pWizGroup populated from UI content to be updated
     * @return true on success
    */
    private boolean updateGroup(CGroup pWizGroup) throws Exception {
        // Returns true both when nothing changed and after a completed server update; failures
        // arrive as exceptions.
        CGroup returnedCGroup;
        // check name, description
        Group pCurrGroup = m_CGroup.getGroup();
        Group pWizGroupInfo = pWizGroup.getGroup();

        boolean bUpdateNeeded = false;
        if (!StrTools.safeEquals(pCurrGroup.getGroupName(), pWizGroupInfo.getGroupName())
            || !StrTools.safeEquals(pCurrGroup.getDescription(), pWizGroupInfo.getDescription())) {
            bUpdateNeeded = true;
        }

        // permissionsAreEqual runs only when name and description match, so its clean marking
        // happens only on that path.
        if (!bUpdateNeeded && permissionsAreEqual(m_CGroup, pWizGroup)) // nothing to update
            return true;

        /* Check the old permissions, and mark the removed permissions if any.
        */
        markRemovedPermissions(m_CGroup, pWizGroup);
        /* Mark groupID, others hints to server to update only changed parts
        */
        pWizGroupInfo.setGroupID(pCurrGroup.getGroupID());
        pWizGroupInfo.setUpdatedDate(0);
        pWizGroupInfo.setUpdatedTime(0);

        // The server's returned group is merged into m_CGroup, so getCGroup reflects the saved
        // state.
        returnedCGroup = m_ResourceProxy.updateGroup(m_CGroup, pWizGroup);
        m_CGroup.updateContents(returnedCGroup);
        return true;
    }

    protected boolean OnBrowseADGroups() {
        // Passes this dialog as the IAddADGroup target so the browse dialog can report a choice
        // through ADNameSelected; always returns true.
        m_ADGroupDlg = new ADGroupDlg(null, m_ResourceProxy, this);
        m_ADGroupDlg.setVisible(true);
        return true;
    }

    protected int getHelpCode() {
        return 911;
    }

    protected void onOK() {
        // Order of steps: build and validate the Group, collect permissions, confirm an empty set,
        // then insert or update. The dialog closes only when no step returned early or threw.
        Group pGroup = getGroupFromUI();

        // perform validation
        if (!isInputOk(pGroup))
            return;

        LinkedList<GroupPermission> vPermissions = getPermissions();
        
        // check permissions are ok, ask for confirmation:
        if (vPermissions.isEmpty()) {
            int v = JOptionPane.showConfirmDialog(this, AdmText.Q_GROUP_NO_PERMISSIONS, this.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Only an explicit Cancel aborts. Closing the question box returns CLOSED_OPTION,
            // which differs from CANCEL_OPTION, so the save goes on.
            if (v == JOptionPane.CANCEL_OPTION)
                return; // abort operation
        }
            

        // Couples the UI Group with the collected permissions; in edit mode updateGroup compares
        // it against m_CGroup.
        CGroup pWizGroup = new CGroup(pGroup, vPermissions);
        CGroup returnedCGroup;

        try {
            if (m_CGroup == null) { // adding?
                // Add mode refuses a name the server already has and leaves the dialog open.
                LinkedList<Group> v = findGroup(pWizGroup.getGroup());
                if (v != null && v.size() > 0) {
                    JOptionPane.showMessageDialog(this, AdmText.M_GROUP_EXISTS, this.getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // The inserted group becomes m_CGroup, so getCGroup returns it after the dialog
                // closes.
                returnedCGroup = m_ResourceProxy.insertGroup(pWizGroup);
                m_CGroup = returnedCGroup;

            }
            else {
                try {
                    // An attribute save failure is only printed and does not stop the group update
                    // that follows.
                    updateGroupAttribute();
                }
                catch (Exception ex) {
                    System.out.println("ERROR: Could not save attribute for the group");
                }
                if (!updateGroup(pWizGroup))
                    return;
            }
        }
        catch (Exception ex) {
            // Any proxy failure is shown with its message, and the dialog stays open for another
            // attempt.
            ex.printStackTrace();

            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);

            return;
        }
        this.dispose();
    }

    protected final void onCancel() {
        // Closes without saving; m_CGroup keeps whatever it held.
        this.dispose();
    }

    public void ADNameSelected() {
        if (m_ADGroupDlg != null) {
            String strSelectedName = null;

            // The text field is re-read into m_strADNames first, so names typed or deleted by hand
            // are taken into account.
            checkADGroupList();
            strSelectedName = m_ADGroupDlg.getSelectedADName();
            System.out.println("(GroupAdmDlg) Selected name= " + strSelectedName);
            // The selected name minus its first three characters is what gets stored and shown.
            String strADname = strSelectedName.substring(3);
            
            int nArraySize = m_strADNames.size();
            // A name already present, compared ignoring case, leaves list and text unchanged.
            for (int i = 0; i < nArraySize; i++) { //Check that current name is not chosen already
                if (strADname.compareToIgnoreCase(m_strADNames.get(i)) == 0) {
                    return;
                }
            }
            //Add name of current context to list of AD names
            m_strADNames.add(strADname);

            //Update text field
            nArraySize = m_strADNames.size();
            // Names are joined with commas while their lengths are summed, with commas not
            // counted. Above 10000 a warning is shown and the text field is left unchanged.
            // Example: "alpha" and "beta" give "alpha,beta".
            int AD_GroupStr_length_Limit = 10000;
            if (nArraySize > 0) {
                String strName = m_strADNames.get(0);
                int nCurrLength = strName.length();
                for (int i = 1; i < nArraySize; i++) {
                    nCurrLength += m_strADNames.get(i).length();
                    if (nCurrLength > AD_GroupStr_length_Limit) {
                        JOptionPane.showMessageDialog(this, "Too long AD group string",
                            "Warning! Can not show all AD groups", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    strName = strName + "," + m_strADNames.get(i);
                }
                m_adGroupText.setText(strName);
            }
        }
    }

    private void checkADGroupList() {
        // Empty text clears the list. Otherwise the text is split on commas, ignoring spaces
        // around them, and the list is replaced only when the count differs; with equal counts the
        // existing entries are kept as they are. Example: "a , b" splits into "a" and "b".
        String strGroupsList = m_adGroupText.getText();
        if (strGroupsList.length() < 1) {
            if (m_strADNames != null) {
                m_strADNames.clear();
            }
            return;
        }
        String trimNames[] = strGroupsList.split("\\s*,\\s*");
        int nSize = trimNames.length;
        if (nSize != m_strADNames.size()) {
            m_strADNames.clear();
            for (int i = 0; i < nSize; i++) {
                m_strADNames.add(trimNames[i]);
            }
        }
    }
  
}
