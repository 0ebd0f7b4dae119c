/*
 * Represents a named shade colour that can be tied to a Swing toggle button, keeping the button's
 * selected and enabled state in step with the model whenever a button is attached.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.JToggleButton;

public class Shade implements Serializable{
	final long serialVersionUID = 1L;
	
	String name;
	boolean selected = false;
	/**
	 * Transient, so a deserialized shade has no button, and setSelected and setButtonEnabled then
	 * only touch the model.
	 */
	transient JToggleButton togglebutton;
	Color shadeColor;
	
	public Shade(){
		
	}
	
	public Shade(String name, Color shadeColor){
		this.name = name;
		this.shadeColor = shadeColor;
	}
	
	/**
	 * Copies only the name and colour; the copy starts unselected and has no button.
	 */
	public Shade(Shade shade){
		this.name = shade.getName();
		this.shadeColor = shade.getShadeColor();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Color getShadeColor() {
		return shadeColor;
	}

	public void setShadeColor(Color shadeColor) {
		this.shadeColor = shadeColor;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if(togglebutton != null){
			this.togglebutton.setSelected(selected);
		}
	}

	public void setButton(JToggleButton button){
		this.togglebutton = button;
	}
	
	public void setButtonEnabled(boolean enabled){
		if(togglebutton != null){
			togglebutton.setEnabled(enabled);
		}
	}
}
