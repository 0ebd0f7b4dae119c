/*
 * Holds an identified, commented sequence of timed poses, serialized to XML with Simple XML and
 * through Java serialization. Every setter and addPose sets a dirty flag that only setClean
 * clears, so callers can detect unsaved edits. Pose lookups and additions lock on the pose list.
 * The range queries stop early and therefore assume the list is in ascending time order.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;

import javax.vecmath.Matrix4d;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "Record")
public class Record implements Serializable{
   
	private static final long serialVersionUID = 1L;

	@Attribute(name = "ID")
    private int m_Id;
	
	@Attribute(name = "Comment")
	private String m_Comment;
	
	/**
	 * These two flags carry no Simple XML annotation, so the XML form leaves them out.
	 */
	private boolean m_Selected = false;
	private boolean m_IsDirty = false;
    
	@ElementList(entry="Pose", type=Pose.class, inline=true)
    private ArrayList<Pose> m_PoseList = new ArrayList<Pose>();

    public Record(int id) {
    	this.m_Id = id;
    	this.m_PoseList = new ArrayList<Pose>();
    	this.m_Comment = "";
    }

    /**
     * Leaves the comment null and the list at its field default; the XML reader fills the fields
     * afterwards.
     */
    public Record() {
	}

	public void setId(int id) {
        this.m_Id = id;
        m_IsDirty = true;
    }
    
    public int getId() {
    	return m_Id;
    }
    
    public void setComment(String comment) {
        this.m_Comment = comment;
        m_IsDirty = true;
    }
    
    public String getComment() {
    	return m_Comment;
    }
    
    public void setSelected(boolean isSelected) {
    	this.m_Selected = isSelected;
    	m_IsDirty = true;
    }
    
    public boolean getSelected() {
    	return m_Selected;
    }
    
    public void addPose(Matrix4d matrix1, Matrix4d matrix2,
			double time) {
    	
    	// The lock is the list object itself, so after setPoseList replaces it, later calls
    	// synchronize on the new list.
    	synchronized(m_PoseList){
    		m_PoseList.add(new Pose(matrix1, matrix2, time));
    	}
    	m_IsDirty = true;
    }
    
    public void setPoseList(ArrayList<Pose> list) {
        this.m_PoseList = list;
        m_IsDirty = true;
    }
    
    public ArrayList<Pose> getPoseList() {
    	// Returns the live list, so callers that iterate it should lock on it as the methods here
    	// do.
    	return m_PoseList;
    }
    
    /** returns (first) pose which has time stamp larger than the
     * given argument time. */
    public Pose getPose(double time)  {
    	synchronized(m_PoseList){
    	
			// The first match is taken in list order, which is the next pose in time only when the
			// list is sorted.
			for (Pose s:m_PoseList) {
				if (s.m_time > time) {
					return s;
				}
			}
    	}
		return null;
	}
    
    /** adds all poses that are between (excl) min time and (incl) max time to the list.
     * Returns false if a pose later than max time was found, true if the list was exhausted. */
    public boolean getPoses(ArrayList<Pose> returnList, double minTime, double maxTime)  {
		
    	synchronized(m_PoseList){
	    	for (Pose s:m_PoseList) {
				if (s.m_time > minTime && s.m_time <= maxTime) {
					returnList.add(s);
				}
				// Stops at the first pose past maxTime. For example, with times 1, 2, 3, minTime 1
				// and maxTime 2, only pose 2 is added and the call returns false on pose 3; an
				// unsorted list can therefore miss later matches.
				if (s.m_time > maxTime) return false;
			}
    	}
		return true;
	}
    
    public void setClean() {
    	m_IsDirty = false;
    }
    
    public boolean isDirty() {
    	return m_IsDirty;
    }
	
	
}
