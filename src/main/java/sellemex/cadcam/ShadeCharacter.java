package sellemex.cadcam;

import java.io.Serializable;

import javax.swing.JTextField;

/**
 * One characterization area marked on a tooth of an order: its number, the point where the number
 * is drawn and the description the user typed for it. State 2 means the area is new and still
 * waits for its description, state 3 that the description is saved with the restoration. The
 * parent view and the text field are transient.
 */
public class ShadeCharacter implements Serializable {
	final long serialVersionUID = 1L;
	
	int areaNumber;
	int areaX;
	int areaY;
	/**
	 * The description starts empty, not null.
	 */
	String description = "";
	int state;
	/**
	 * After deserialization the parent is null until resetParent, so setState then records the
	 * state without a redraw.
	 */
	transient IToothSelector parent;
	transient JTextField descriptionField;
	
	public ShadeCharacter(){
		
	}
	
	public ShadeCharacter(IToothSelector parent, int areaNumber, int x, int y){
		this.parent = parent;
		this.areaNumber = areaNumber;
		this.areaX = x;
		this.areaY = y;
	}
	
	public IToothSelector fetchParent(){
		return parent;
	}
	
	public void resetParent(IToothSelector parent) {
		this.parent = parent;
	}
	
	public int getAreaNumber() {
		return areaNumber;
	}
	
	public int getAreaX() {
		return areaX;
	}
	
	public int getAreaY() {
		return areaY;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		// Unlike setState, this does not redraw the parent.
		this.description = description;
	}
	
	public int getState() {
		return state;
	}
	
	/**
	 * Records the state and lets the parent, if any, redraw the marked areas.
	 */
	public void setState(int state) {
		this.state = state;
		if(parent != null){
			parent.repaintToothArea();
		}
	}
	
	public JTextField getDescriptionField() {
		return descriptionField;
	}
	
	public void setDescriptionField(JTextField descriptionField) {
		this.descriptionField = descriptionField;
	}
}
