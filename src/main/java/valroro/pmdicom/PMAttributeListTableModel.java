/*
 * Turns a DICOM attribute list into a two-column table of tag names and values for a Swing table.
 * The superclass does the rest of the table work, and its include and exclude sets decide which
 * attributes are shown. Rows are sorted by dictionary name, and the listeners are notified after
 * each rebuild.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeListTableModel;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomDictionary;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Extension to the AttributeListTableModel
 * 
 */
public class PMAttributeListTableModel extends AttributeListTableModel {

    public PMAttributeListTableModel() {
        super();
    }

    
    public PMAttributeListTableModel(AttributeList l) {
        super(l);
    }

    
    public PMAttributeListTableModel(AttributeList l,HashSet include,HashSet exclude) {
        super(l, include, exclude);
    }

    @Override
    public void initializeModelFromAttributeList(AttributeList list) {
        rowCount=1;
        columnCount=0;
        if (list == null) {
            columnNames=null;
            data=null;
        }
        else {
            DicomDictionary dict = list.getDictionary();
            // The TreeSet keeps names in alphabetical order and drops duplicates, so each name
            // yields at most one row.
            TreeSet theSet = new TreeSet();
            
            Iterator i = list.values().iterator();
            while (i.hasNext()) {
                Attribute a = (Attribute)(i.next());
                if (isAcceptable(includeList,excludeList,a.getTag(),a.getVR())
                    && dict.getNameFromTag(a.getTag()) != null){
                    theSet.add(dict.getNameFromTag(a.getTag()));
                }
            }
            
            // Initialize column names
            columnCount=2;
            columnNames=new String[columnCount];
            columnNames[0]="Tag";
            columnNames[1]="Value";
            data=new Object[theSet.size()][];
            for (int k=0;k<theSet.size();k++)
                data[k]=new String[columnCount];
            
            int row=0;
            i = theSet.iterator();
            while (i.hasNext()) {
                String key = (String)(i.next());
                AttributeTag tag = dict.getTagFromName(key);
                if (isAcceptable(includeList,excludeList,tag,dict.getValueRepresentationFromTag(tag))) {
                    data[row][0]=key;
                    // All of the attribute's values are joined into one delimited string, or an
                    // empty string when there are none.
                    data[row][1]=Attribute.getDelimitedStringValuesOrEmptyString(list,tag);
                    row++;
                }
            }
            // The second filter check uses the dictionary's VR, so fewer rows may be filled than
            // were allocated; rowCount hides any unfilled trailing rows.
            rowCount=row;
        }
        // notify updates
        fireTableChanged(null);
    }



}
