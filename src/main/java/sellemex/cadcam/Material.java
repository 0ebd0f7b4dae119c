package sellemex.cadcam;

import java.io.Serializable;

import javax.swing.JToggleButton;

/**
 * A selectable restoration material of an order, known by its name. The toggle button is
 * transient, so a deserialized Material has none until setButton is called.
 */
public class Material implements Serializable{
	final long serialVersionUID = 1L;
	
	String name;
	boolean selected = false;
	/**
	 * After deserialization this is null until setButton is called, and every button call below
	 * then does nothing.
	 */
	transient JToggleButton togglebutton;
	
	public Material(){
		
	}
	
	public Material(String name){
		this.name = name;
	}
	
	/**
	 * Copies only the name. The copy starts unselected and has no button.
	 */
	public Material(Material material){
		this.name = material.getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Keeps any attached button's selected state in step with this flag.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		// The flag is updated even with no button attached.
		if(togglebutton != null){
			this.togglebutton.setSelected(selected);
		}
	}

	public void setButton(JToggleButton button){
		// The new button is not brought in line with the current flag; that happens at the next
		// setSelected.
		this.togglebutton = button;
	}
	
	public void setButtonEnabled(boolean enabled){
		if(togglebutton != null){
			togglebutton.setEnabled(enabled);
		}
	}
}
