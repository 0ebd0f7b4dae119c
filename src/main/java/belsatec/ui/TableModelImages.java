/*
 * Presents a list of CDecodedImage records as table rows, where each header name decides what a
 * column shows, how wide it is and how it sorts. The constructor runs createColumns, which fills
 * m_ColNumbers with one internal column ID per view column; getValueAt and the inner comparator
 * both look up that array to pick a field. setData hands the list to the superclass and then sorts
 * it in place by the inherited sort column and direction. removeRow, sortData and setData all
 * change the list object itself, not a copy.
 */
package belsatec.ui;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ToothMask;

public class TableModelImages extends RxTableModel {

    // columns
    private static final int COL_Thumbnail           = 1;
    /**
     * Internal column IDs, not view positions; m_ColNumbers maps each view column index to one of
     * these, and a slot left at 0 matches none of them.
     */
    private static final int COL_Exposure_Date       = 2;
    private static final int COL_Updated_Date        = 3;
    private static final int COL_Comment             = 4;
    private static final int COL_Tooth_Sites         = 5;
    private static final int COL_Evaluation          = 6;
    private static final int COL_Diagnosis           = 7;
    private static final int COL_Attachment_Type     = 8;
    private static final int COL_Attachment_Format   = 9;
    private static final int COL_Attachment_By       = 10;

    // columns width
    private static final int CW_THUMBNAIL           = 30;
    /**
     * Widths handed to ColumnData; COL_Attachment_By has no width of its own and borrows
     * CW_THUMBNAIL.
     */
    private static final int CW_EXPOSURE_DATE       = 50;
    private static final int CW_UPDATED_DATE        = 50;
    private static final int CW_COMMENT             = 100;
    private static final int CW_TOOTH_SITES         = 10;
    private static final int CW_EVALUATION          = 20;
    private static final int CW_DIAGNOSIS           = 200;
    private static final int CW_ATTACHMENT_TYPE     = 40;
    private static final int CW_ATTACHMENT_FORMAT   = 1;

    /**
     * Keeps the model from being built without column names, since m_ColNumbers would then stay
     * null.
     */
    private TableModelImages( ) { } ;

    /**
     * Stores the caller's list reference as is, so later sorts and removals show up in that same
     * list; it is not sorted here, only by setData or sortData.
     */
    public TableModelImages(String[] names, ArrayList<CDecodedImage> listData) {
        m_listData = listData;
        createColumns(names);
    }


    /**
     * Returns the value objet at specified position.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // With no list, every cell reads as an empty string.
        if (m_listData == null)
            return "";

        String value = null;
        // columnIndex is a view position and indexes m_ColNumbers; rowIndex indexes the list
        // directly.
        CDecodedImage data = (CDecodedImage)m_listData.get(rowIndex);

        // Returns the whole row object instead of text, as the Attachment Type branch also does.
        if (m_ColNumbers[columnIndex] == COL_Thumbnail) {
            return data;
        }
        else if (m_ColNumbers[columnIndex] == COL_Exposure_Date) {
            value = data.getImageDateTime();
        }
        else if (m_ColNumbers[columnIndex] == COL_Updated_Date) {
            value = data.getCImage().getUpdatedDateTime();
        }
        else if (m_ColNumbers[columnIndex] == COL_Comment) {
            value = data.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
        }
        else if (m_ColNumbers[columnIndex] == COL_Tooth_Sites) {
            // The setting value read here is only passed on to makeQuadString, which builds the
            // displayed text from the image's tooth mask.
            int noTeethGlobalName = RxSettings.getGN(100, 0);
            value = new ToothMask(data.getCImage().getImageInfo().getToothMask()).makeQuadString(noTeethGlobalName);
        }
        else if (m_ColNumbers[columnIndex] == COL_Evaluation) {
            value = data.getEvaluationText();
        }
        else if (m_ColNumbers[columnIndex] == COL_Diagnosis) {
            value = data.getCImage().getDiagnose();
        }
        else if (m_ColNumbers[columnIndex] == COL_Attachment_Type) {
            return data;
        }
        else if (m_ColNumbers[columnIndex] == COL_Attachment_Format) {
            // Appends the original type attribute in parentheses when present, e.g. format "JPG"
            // with attribute "M1" gives "JPG (M1)".
            value = data.getCImage().getImageInfo().getImageFormat();
            String cameraModel = data.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_TYPE);
            if (cameraModel != null)
                value += " (" + cameraModel + ")";
        }
        else if (m_ColNumbers[columnIndex] == COL_Attachment_By) {
            value = DbTools.getName(data.getImageInfo().getOperatorID());
        }

        // Any branch that produced null, or an ID that matched no branch, shows as "".
        return (value != null ? value : "");
    }


    /**
     * Removes a data object from this model by object's ID.
     */
    public boolean removeRow(Object data) {
        // Matches by image ID, not by object identity, so a different CDecodedImage with the same
        // ID also removes the row.
        boolean result = false;
        if (data instanceof CDecodedImage && m_listData != null) {
            int len = m_listData.size();
            int id = ((CDecodedImage)data).getImageID();
            // Stops after the first match, which also keeps the index valid after remove shifts
            // later elements down; duplicates with the same ID stay.
            for (int i = 0; !result && i < len; i++) {
                if (((CDecodedImage)m_listData.get(i)).getImageID() == id) {
                    m_listData.remove(i);
                    result = true;
                }
            }
        }
        // False for a non-CDecodedImage argument, a null list or an ID not found.
        return result;
    }


    /**
     * Sets data for this model and sorts it.
     */
    public void setData(AbstractList data) {
        // Sorting comes after the superclass call because sortData works on m_listData, not on the
        // argument.
        super.setData(data);
        if (data != null)
            sortData();
    }


    public void setSortAsc(boolean sortAsc) {
        // Only records the direction; nothing is re-sorted until sortData or setData runs.
        m_bSortAsc = sortAsc;
    }


    public AbstractList getData() {
        return m_listData;
    }


    /**
     * Creates columns for this table. An unknown column name keeps the
     * width of the previous column.
     */
    protected void createColumns(String[] names) {
        // Rebuilds the ID map and column descriptors from scratch each call, one entry per name.
        m_ColNumbers = new int[names.length];
        ColumnData[] columnData = new ColumnData[names.length];
        // columnWidth is declared outside the loop on purpose: a name that matches no branch
        // reuses the previous column's width, and if the first name is unknown it gets 0 and its
        // ID stays 0, so its cells read "".
        int align, columnWidth = 0;
        String columnName;

        for (int col = 0; col < names.length; col++) {
            columnName = names[col];
            // Every column is left-aligned.
            align = SwingConstants.LEFT;
            if (names[col].equals(ResImg.L_BROWSER_COL_THUMBNAIL)) {
                m_ColNumbers[col] = COL_Thumbnail;
                columnWidth = CW_THUMBNAIL;
            }
            else if (names[col].equals("Type") || names[col].equals("File Name")) {
                m_ColNumbers[col] = COL_Attachment_Type;
                columnWidth = CW_ATTACHMENT_TYPE;
            }
            else if (names[col].equals("Format")) {
                m_ColNumbers[col] = COL_Attachment_Format;
                columnWidth = CW_ATTACHMENT_FORMAT;
            }
            else if (names[col].equals("By")) {
                m_ColNumbers[col] = COL_Attachment_By;
                columnWidth = CW_THUMBNAIL;
            }
            else if (names[col].equals(ResImg.L_BROWSER_COL_EXPOSURE_DATE) || names[col].equals("File Date")) {
                m_ColNumbers[col] = COL_Exposure_Date;
                columnWidth = CW_EXPOSURE_DATE;
            }
            else if (names[col].equals(ResImg.L_BROWSER_COL_UPDATED_DATE) || names[col].equals("Attachment Date")) {
                m_ColNumbers[col] = COL_Updated_Date;
                columnWidth = CW_UPDATED_DATE;
            }
            else if (names[col].equals(ResImg.L_BROWSER_COL_COMMENT)) {
                m_ColNumbers[col] = COL_Comment;
                columnWidth = CW_COMMENT;
            }
            else if (names[col].equals(ResImg.L_BROWSER_COL_TOOTH_SITES)) {
                m_ColNumbers[col] = COL_Tooth_Sites;
                columnWidth = CW_TOOTH_SITES;
            }
            else if (names[col].equals(ResImg.L_BROWSER_COL_EVALUATION)) {
                m_ColNumbers[col] = COL_Evaluation;
                columnWidth = CW_EVALUATION;
            }
            else if (names[col].equals(ResImg.L_BROWSER_COL_DIAGNOSIS)) {
                m_ColNumbers[col] = COL_Diagnosis;
                columnWidth = CW_DIAGNOSIS;
            }

            // The header text is kept exactly as given, whether or not it was recognised.
            columnData[col] = new ColumnData(columnName, columnWidth, align);
        }

        // Replaces the superclass column set as a whole.
        m_columns = columnData;
    }


    /**
     * Sorts current data with a CImageComparator.
     */
    public void sortData( ) {
        // Skips empty or null lists; Collections.sort is stable, so rows that compare equal keep
        // their prior order.
        if (m_listData != null && m_listData.size() > 0) {
            // m_nSortCol is a view column index, looked up through m_ColNumbers inside the
            // comparator.
            CImageComparator comparator = new CImageComparator(m_nSortCol, m_bSortAsc);
            Collections.sort(m_listData, comparator);
        }
    }


    /**
     * A comparator for comapring two CDecodedImage objects.
     */
    private class CImageComparator implements Comparator {
        /**
         * Copies of the outer sort column and direction taken when the comparator is built, so
         * changing them later does not affect a sort in progress.
         */
        protected int m_nSortCol;
        protected boolean m_bSortAsc;

        public CImageComparator(int sortCol, boolean sortAsc) {
            m_nSortCol = sortCol;
            m_bSortAsc = sortAsc;
        }


        /**
         * Compares two CDecodedImage objects. Returns a negative integer, zero, or a positive
         * integer as first object is less than, equal to, or greater than the second.
         */
        public int compare(Object o1, Object o2) {
            // Non-CDecodedImage objects compare as equal to anything.
            if (!(o1 instanceof CDecodedImage) || !(o2 instanceof CDecodedImage))
                return 0;

            CDecodedImage data1 = (CDecodedImage)o1;
            CDecodedImage data2 = (CDecodedImage)o2;
            int result = 0;

            if (m_ColNumbers[m_nSortCol] == COL_Thumbnail) {
                // Orders by image type, then by subtype when types are equal.
                result = data1.getCImage().getImageType() - data2.getCImage().getImageType();
                if (result == 0)
                    result = data1.getCImage().getImageSubType() - data2.getCImage().getImageSubType();
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Exposure_Date) {
                // Orders by image date, then by time on the same date, using the int difference of
                // each.
                result = (data1.getCImage().getImageInfo().getImageDate() - data2.getCImage().getImageInfo().getImageDate());
                if (result == 0)
                    result = (data1.getCImage().getImageInfo().getImageTime() - data2.getCImage().getImageInfo().getImageTime());
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Comment) {
                // Comments, types, formats, diagnoses and evaluation texts all go through
                // StrTools.safeCompare.
                result = StrTools.safeCompare(data1.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS),
                                              data2.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Attachment_Type) {
                result = StrTools.safeCompare(data1.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE),
                                              data2.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_TYPE));
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Attachment_Format) {
                // Uses the row's own getImageInfo here, while the Tooth Sites and Exposure Date
                // branches go through getCImage().
                result = StrTools.safeCompare(data1.getImageInfo().getImageFormat(),
                                              data2.getImageInfo().getImageFormat());
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Diagnosis) {
                result = StrTools.safeCompare(data1.getCImage().getDiagnose(),
                                              data2.getCImage().getDiagnose());
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Evaluation) {
                result = StrTools.safeCompare(data1.getEvaluationText(),
                                              data2.getEvaluationText());
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Tooth_Sites) {
                // Masks are widened to long and negative ones lifted above every non-negative int,
                // e.g. -1 becomes 4294967295 - (-1) = 4294967296, so a mask with the top bit set
                // sorts after all others.
                int mask1 = data1.getCImage().getImageInfo().getToothMask();
                int mask2 = data2.getCImage().getImageInfo().getToothMask();
                long long1 = mask1;
                long long2 = mask2;
                if (long1 < 0)
                    long1 = 4294967295l - long1;
                if (long2 < 0)
                    long2 = 4294967295l - long2;
                // The difference is taken in long so it cannot overflow, then reduced to -1, 0 or
                // 1.
                long res = long1 - long2;
                if (res < 0)
                    result = -1;
                if (res > 0)
                    result = 1;
                if (res == 0)
                    result = 0;
            }
            else if (m_ColNumbers[m_nSortCol] == COL_Updated_Date) {
                // Orders by updated date, then by updated time.
                result = (data1.getCImage().getUpdatedDate() - data2.getCImage().getUpdatedDate());
                if (result == 0)
                    result = (data1.getCImage().getUpdatedTime() - data2.getCImage().getUpdatedTime());
            }

            // Descending order is made by negating the ascending result; column IDs with no branch
            // above, such as Attachment By, leave result 0 and keep the existing order.
            if (m_bSortAsc == false)
                result = -result;

            return result;
        }
    }


    // columns used
    private int[] m_ColNumbers;
}
