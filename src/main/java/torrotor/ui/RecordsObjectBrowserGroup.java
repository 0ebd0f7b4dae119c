/*
 * Lists the jaw-tracking recordings held by the controller as selectable rows and turns row
 * actions into record changes. It registers with the controller for model changes, and each
 * records-changed event rebuilds the single "Records" element group from the controller's list.
 * While recording mode is on, a placeholder row is appended. Toggling a row makes it the only
 * toggled row and the only selected record, deleting sends the checked ids to the controller, and
 * the properties button renames a record.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ModelChangeEvent3D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.Record;

public class RecordsObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener{
    
    private JawTrackingUI m_ParentUI;
    private ActionController m_Controller;    
    /**
     * Last record list received from the controller. Each row's id is its record's id, which is
     * how row events find their records.
     */
    private ArrayList<Record> m_RecordElements;
    private Integer m_CurrentId = null;
    /**
     * Key of the only group this class puts into m_ElementGroups.
     */
    private String m_GroupKey = "Records";
    /**
     * When true, updateRecords appends a "Recording..." placeholder row after the real records.
     */
    private boolean m_IsRecording = false;    
    
    public RecordsObjectBrowserGroup (ActionController controller, JawTrackingUI parentUI, String uiKey, int maxWidth) {
        super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
        m_ParentUI = parentUI;
        m_UIKey = uiKey;
        
        m_Controller = controller;
        m_Controller.addJawTrackingModelChangeListener(this);
        
        setSelectColor(Color.LIGHT_GRAY);
    }

    @Override
    protected void createToolPanels() {
        m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ToolElement.showDeleteButton(true);
        m_ToolElement.showEyeButton(false);
        m_ToolElement.showColorButton(false);
        m_ToolElement.createToolPanel(ResImg3D.L_JT_RECORDINGS);
        m_ToolPanel.add(m_ToolElement.getBasePanel());
        m_BasePanel.add(m_ToolPanel);
    }
    
    private void updateRecords(ArrayList<Record> records) {

        // A null list yields no record rows, so the group then holds at most the placeholder.
        m_RecordElements = records;
        Vector <ObjectSelectionElement> recordElements = new Vector <ObjectSelectionElement>();

        if (m_RecordElements != null) {
            for (Record r : m_RecordElements) {
                
                ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
                element.showPropertiesButton(true);
                element.allowPanelSelecting(true);
                element.showCheckBox(true);
                element.showColorButton(false);
                element.setToggleMode(true);
                String name = r.getComment();
                element.createBasicElementPanel(r.getId(), name, null);
                // Row selection mirrors the record's own selected flag, which elementToggled keeps
                // up to date.
                element.setSelected(r.getSelected());
                recordElements.add(element);
            }
        }
        
        if (m_IsRecording) {
            ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
            element.showColorButton(false);
            element.showCheckBox(false);
            // The placeholder gets id -1 and no checkbox.
            int id = -1;
            String name = "Recording...";
            element.createBasicElementPanel(id, name, null);
            
            recordElements.add(element);            
        }
        
            
        // Replacing the group's vector drops the old rows, and updateElements then redraws from
        // m_ElementGroups.
        m_ElementGroups.put(m_GroupKey, recordElements);            
        
        updateElements(false, false);
        getBasePanel().revalidate();
    }    
    
    public void setRecordMode(boolean on) {

        m_IsRecording = on;
        // Rebuilds from the last stored list, so the placeholder appears or disappears without
        // waiting for a model change.
        updateRecords(m_RecordElements);
    }
    
    @Override
    protected void elementCheckboxSelected(int id, boolean selected) {
    }    

    @Override
    protected void deleteSelected() {
        Vector<Integer> recordIds = new Vector<Integer>();
        Iterator it = m_ElementGroups.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            Vector<ObjectSelectionElement> modules = (Vector<ObjectSelectionElement>) pairs.getValue();

            for (ObjectSelectionElement element : modules) {
                if (element.isCheckboxSelected()) {
                    //Collect ids of checked recordings
                    recordIds.add(new Integer(element.getId()));
                }
            }
        }
        
        // Nothing is sent when no box is checked. The rows are not removed here; they change only
        // when updateRecords next runs.
        if (!recordIds.isEmpty()) {            
            m_Controller.deleteJawTrackingRecords(recordIds);           
            m_ToolElement.setSelected(false);
        }        
    }

    @Override
    protected void elementSelected(int id) {

    }

    @Override
    protected void elementToggled(int id, boolean toggled) {      
        
        // Makes the toggle exclusive: every row except the one with the given id is untoggled,
        // then only the record with that id is marked selected. For example, toggling id 7 leaves
        // record 7 selected and every other record cleared.
        Vector<Integer> recordIds = new Vector<Integer>();
        Iterator it = m_ElementGroups.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            Vector<ObjectSelectionElement> modules = (Vector<ObjectSelectionElement>) pairs.getValue();

            for (ObjectSelectionElement element : modules) {
                
                //Reset toggle state for recording panels
                if (element.getId() != id) {                
                    element.setToggled(false);  
                }                  
            }
        }
        
        //Reset selection
        for (Record r : m_RecordElements) {
            if (r.getId() == id) {
                r.setSelected(true);
            } else  {
                r.setSelected(false);
            }
        }
    }

    @Override
    protected void elementColorChanged(int id, Color color) {
        
    }

    @Override
    protected void colorOfSelectedChanged(Color color) {

    }

    @Override
    protected void onElementProperties(int id) {
        onRecordProperties(id, false);        
    }
    
    public void onRecordProperties(int id, boolean newRecording) {
        //Let the user rename the record
        ObjectSelectionElement element = null;

        Iterator it = m_ElementGroups.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            Vector<ObjectSelectionElement> modules = (Vector<ObjectSelectionElement>) pairs.getValue();

            for (ObjectSelectionElement elem : modules) {
                if (elem.getId() == id) {
                    element = elem;
                    break;
                }
            }
        }
        
        Record record = null;
        // Counts the records before the match, so after the increment below it is the record's
        // 1-based position.
        int counter = 0;
        for (Record r : m_RecordElements) {
            if (r.getId() == id) {
                record = r;
                break;
            }
            counter++;
        }

        if (element != null && record != null) {            
            ++counter;            
            // A new recording is offered "Recording N " with N as that position, so the third
            // record gives "Recording 3 " with a trailing space. Otherwise the current row label
            // is offered.
            String currName = new String((newRecording ? "Recording " + counter + " " : element.getText()));
            String newName = showInputDialog(currName);            

            // Cancelling returns null and an unchanged name is ignored. Otherwise both the label
            // and the record comment are updated.
            if (newName != null && !newName.equals(element.getText())) {

                element.setText(newName);
                record.setComment(newName);                    
            }
        }
    }
    
    public String showInputDialog() {
        //Show input dialog and return name
        String currName = "Recording";
        // Suggests the number after the stored records: two records give "Recording 3", and a null
        // list gives "Recording 1".
        int currRecords = 1;
        if (m_RecordElements != null) {
            currRecords += m_RecordElements.size();
        }
        currName += " " + currRecords;
        
        return showInputDialog(currName);
    }

    private String showInputDialog(String name) {
        // Shows a free-text input titled "Save recording" with no parent window, prefilled with
        // the given name. The result is null when the user cancels.
        String newName = (String) JOptionPane.showInputDialog(null, null, "Save recording",
                JOptionPane.INFORMATION_MESSAGE, null, null, name);
        return newName;
    }

    @Override
    public void modelChangePerformed(ModelChangeEvent e) {

        if (e.getID() == ModelChangeEvent3D.JAW_TRACKING_RECORDS_CHANGED) {

            // Only records-changed events are handled, and their source must be a
            // JawTrackingController for this cast to succeed.
            JawTrackingController jTrackingC = (JawTrackingController) e.getSource();
            ArrayList<Record> records = jTrackingC.getRecords();
            updateRecords(records);
        }
    }
}
