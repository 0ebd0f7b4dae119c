/*
 * Models one selectable indication: an id, name, colour and icon name, bridge and implant flags,
 * an optional OrderImplant and a list of chosen BridgeIndicator entries. A transient JToggleButton
 * mirrors the selected state on screen. The dirty flag, together with the implant's own flag,
 * tells whether anything changed since the last setClean call.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;

public class Indication implements Serializable{
	
	final long serialVersionUID = 1L;
	
	int indicationId;
	String indicationName;
	boolean selected;
	
	/**
	 * Being transient, the button is null after deserialization until setButton is called again.
	 */
	transient JToggleButton togglebutton;
	
	
	Color indicationColor;
	
	
	
	boolean isBridge = false;
	List<BridgeIndicator> selectedBridgeIndicators;
	
	
	OrderImplant orderImplant;
	
	boolean canHaveImplant = false;
	
	
	/**
	 * Only addBridgeIndicator and removeBridgeIndicator set this; the plain setters leave it
	 * unchanged.
	 */
	boolean dirty = false;


	String indicationIconName;
	
	
	public Indication() {
		super();
	}
	
	public Indication(int indicationId, String indicationName, Color indicationColor, String indicationIconName) {
		super();
		this.indicationId = indicationId;
		this.indicationName = indicationName;
		this.indicationColor = indicationColor;
		this.indicationIconName = indicationIconName;
	}

	public Indication(int indicationId, String indicationName, Color indicationColor, String indicationIconName, boolean isBridge, boolean canHaveImplant) {
		super();
		this.indicationId = indicationId;
		this.indicationName = indicationName;
		this.indicationColor = indicationColor;
		this.indicationIconName = indicationIconName;
		this.isBridge = isBridge;
		this.canHaveImplant = canHaveImplant;
	}
	
	// Copy constructor
	public Indication(Indication otherInd){
		super();
		this.indicationId = otherInd.getIndicationId();
		this.indicationName = otherInd.getIndicationName();
		this.indicationColor = otherInd.getIndicationColor();
		this.indicationIconName = otherInd.getIndicationIconName();
		this.isBridge = otherInd.isBridge();
		this.canHaveImplant = otherInd.isCanHaveImplant();
		// The copy shares the same OrderImplant object, so setClean on either indication also
		// clears the implant flag seen by the other. Selected, dirty and the button are not
		// copied, so the copy starts unselected, clean and without a button.
		OrderImplant origImplant = otherInd.getOrderImplant();
		if(origImplant != null){
			this.orderImplant = origImplant;
		}
		// The list goes into a new ArrayList, so adding to one indication's list leaves the
		// other's unchanged, though both hold the same BridgeIndicator objects. An empty or null
		// source leaves the copy's list null.
		List<BridgeIndicator> origBrIngs = otherInd.getSelectedBridgeIndicators();
		if(origBrIngs != null && !origBrIngs.isEmpty()){
			this.selectedBridgeIndicators = new ArrayList<BridgeIndicator>(origBrIngs);
		}
		
	}

	public int getIndicationId() {
		return indicationId;
	}

	public void setIndicationId(int indicationId) {
		this.indicationId = indicationId;
	}

	public String getIndicationName() {
		return indicationName;
	}

	public void setIndicationName(String indicationName) {
		this.indicationName = indicationName;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Requires setButton to have been called first. The button is used without a null check, so
	 * with no button this throws NullPointerException after the field has already been updated.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		togglebutton.setSelected(selected);
	}


	public Color getIndicationColor() {
		return indicationColor;
	}

	public void setIndicationColor(Color indicationColor) {
		this.indicationColor = indicationColor;
	}
	
	public boolean isBridge() {
		return isBridge;
	}

	public void setBridge(boolean isBridge) {
		this.isBridge = isBridge;
	}

	public OrderImplant getOrderImplant() {
		return orderImplant;
	}

	public void setOrderImplant(OrderImplant orderImplant) {
		this.orderImplant = orderImplant;
	}

	public boolean isCanHaveImplant() {
		return canHaveImplant;
	}

	public void setCanHaveImplant(boolean canHaveImplant) {
		this.canHaveImplant = canHaveImplant;
	}

	public String getIndicationIconName() {
		return indicationIconName;
	}

	public void setIndicationIconName(String indicationIconName) {
		this.indicationIconName = indicationIconName;
	}

	public void addBridgeIndicator(BridgeIndicator bridgeIndicator) {
		// The list is created on first add, so getSelectedBridgeIndicators returns null until
		// then.
		if(selectedBridgeIndicators == null){
			selectedBridgeIndicators = new ArrayList<BridgeIndicator>();
		}
		selectedBridgeIndicators.add(bridgeIndicator);
		dirty = true;
	}
	
	public void removeBridgeIndicator(BridgeIndicator bridgeIndicator) {
		// List.remove drops only the first equal element. The indication is marked dirty even when
		// nothing was removed.
		if(selectedBridgeIndicators != null && selectedBridgeIndicators.contains(bridgeIndicator)){
			selectedBridgeIndicators.remove(bridgeIndicator);
		}
		dirty = true;
	}

	public List<BridgeIndicator> getSelectedBridgeIndicators() {
		return selectedBridgeIndicators;
	}

	public void setSelectedBridgeIndicators(
			List<BridgeIndicator> selectedBridgeIndicators) {
		this.selectedBridgeIndicators = selectedBridgeIndicators;
	}

	public void setButton(JToggleButton togglebutton) {
		this.togglebutton = togglebutton;
	}
	
	public void setButtonEnabled(boolean enabled){
		if(togglebutton!=null){
			togglebutton.setEnabled(enabled);
		}
	}

	/**
	 * A dirty implant makes the indication dirty even when its own flag is false, for example
	 * after setOrderImplant with an implant built by the four-argument constructor.
	 */
	public boolean isDirty(){
		if(orderImplant != null && orderImplant.isDirty()){
			return true;
		}
		return dirty;
	}


	public void setClean() {
		if(orderImplant != null){
			orderImplant.setClean();
		}
		this.dirty = false;
	}

}
