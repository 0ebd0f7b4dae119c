/*
 * Table model for the import dialog's file list, where each row is one DcmFileInfo. The columns
 * are chosen and ordered by the title strings passed in. createColumns maps each title to an
 * internal column code and a width, and getValueAt uses that code to show the patient name,
 * formatted date, formatted time or file name. setData hands the list to the base model and then
 * calls sortData, which leaves the order unchanged.
 */
package telravex.dicom;

import java.util.AbstractList;
import java.util.LinkedList;

import belsatec.res.ResViewer;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;

/**
 * table model listing DcmFileInfo entries
 */
public class TableModelDcmFileInfo extends RxTableModel
{
    /**
     * Column widths passed to ColumnData, one per known title.
     */
    private static final int CW_PatientName = 320;
    private static final int CW_ImageDate   = 140;
    private static final int CW_ImageTime   = 140;
    private static final int CW_FileName    = 400;
    
    /**
     * Codes start at 1, so the default 0 in m_colNumbers matches no column.
     */
    private static final int COL_PatientName = 1;
    private static final int COL_ImageDate   = 2;
    private static final int COL_ImageTime   = 3;
    private static final int COL_FileName    = 4;
    
    public static final String TITLE_PATIENT = ResViewer.L_PATIENT_NAME;
    public static final String TITLE_DATE = RxText.L_DATE;
    public static final String TITLE_TIME = RxText.L_TIME;
    public static final String TITLE_FILENAME = RxText.L_FILENAME;
    
    /**
     * Maps each displayed column index to one of the COL_ codes; it is filled by createColumns.
     */
    private int[] m_colNumbers;

    
    public TableModelDcmFileInfo(String[] colNames, LinkedList<DcmFileInfo> data)
    {
        m_listData = data;
        createColumns(colNames);
    }

    @Override
    protected void createColumns(String columnTitles[])
    {
        m_colNumbers = new int[columnTitles.length];
        ColumnData acolumns[] = new ColumnData[columnTitles.length];
        int width = 0;
        int align = 0;
        String title = "";
        ColumnData colData = null;
        
        for (int i = 0; i < columnTitles.length; i++)
        {
            align = 2;
            title = columnTitles[i];
            
            // A title that matches none of the four keeps code 0 and shows empty cells. It reuses
            // the width of the previous column, or 0 when it is the first column.
            if (columnTitles[i].equals(TITLE_PATIENT))
            {
                m_colNumbers[i] = COL_PatientName;
                width = CW_PatientName;
                title = TITLE_PATIENT;                
            }
            
            else if (columnTitles[i].equals(TITLE_DATE))
            {
                m_colNumbers[i] = COL_ImageDate;
                width = CW_ImageDate;
                title = TITLE_DATE;
            }
            else if (columnTitles[i].equals(TITLE_TIME))
            {
                m_colNumbers[i] = COL_ImageTime;
                width = CW_ImageTime;
                title = TITLE_TIME;
            }
            else if (columnTitles[i].equals(TITLE_FILENAME))
            {
                m_colNumbers[i] = COL_FileName;
                width = CW_FileName;
                title = TITLE_FILENAME;
            }
            
            colData = new ColumnData(title, width, align);
            acolumns[i] = colData;
        }
        m_columns = acolumns;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        String value = null;

        try
        {
            // Before any data is set, every cell shows an empty string.
            if (m_listData == null)
            {
                return "";
            }
            // Any exception, such as a row past the list end, is printed and the cell shows an
            // empty string.
            DcmFileInfo item = (DcmFileInfo)m_listData.get(row);
 
            value = null;
            if (m_colNumbers[col] == COL_PatientName)
            {
                value = item.getPatientName();
            }
            else if (m_colNumbers[col] == COL_ImageDate)
            {
                value = item.getDateAsString();
            }
            else if (m_colNumbers[col] == COL_ImageTime)
            {
                value = item.getTimeAsString();
            }
            else if (m_colNumbers[col] == COL_FileName)
            {
                value = item.getFileName();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
        return value != null ? value : "";
    }

    public DcmFileInfo getItemAt(int row)
    {
        // Returns null before any data is set; onOK skips null entries.
        if (m_listData == null)
            return null;

        return (DcmFileInfo)m_listData.get(row);
    }    

    public boolean removeRow(Object obj)
    {
        boolean deleted = false;
        // Only DcmFileInfo objects are removed; anything else returns false. Listeners are not
        // notified here.
        if (obj instanceof DcmFileInfo) 
        {
         if (m_listData != null)
         {
                deleted = m_listData.remove(obj);
         }
        }
        
        return deleted;
    }

    public void setData(AbstractList data)
    {
        super.setData(data);
        // Called after every setData; its body is empty, so rows keep the order of the given list.
        sortData();
    }

    public void sortData()
    {
    }
    
}
