/*
 * Carries an event source and an integer id that says what changed. The constants group ids by
 * hundreds, for export, account, case, image and registration-app events. CasesBulk fires
 * REGAPP_CASE_SELECTED.
 */
package belsatec.ddx;

import java.util.EventObject;

/**
 * <p>Title: DDX</p>
 */

public class DDXChangeEvent extends EventObject {
    public static final int EXPORT_PROGRESS = 1;
    public static final int EXPORT_DONE = 2;
    public static final int ACC_SELECTED = 101;
    public static final int CASE_SELECTED = 201;
    public static final int IMAGE_SELECTED = 301;
    public static final int REGAPP_SELECTED = 401;
    public static final int REGAPP_CASE_SELECTED = 402;
    
    private int m_Id;

    public DDXChangeEvent(Object source, int id) {
        super(source);
        m_Id = id;
    }
    
    public int getId() {
        return m_Id;
    }

}
