/*
 * Stores an implant's id, manufacturer, product line, model and description, builds a display
 * string from them and keeps a dirty flag that Indication reads and clears.
 */
package sellemex.cadcam;

import java.io.Serializable;

public class OrderImplant implements Serializable{
	final long serialVersionUID = 1L;
	
	int selectedImplantId;

	String implantManufacturer;
	String implantProductline;
	String implantModel;
	String implantDescription;
	
	boolean dirty = false;
	
	public OrderImplant() {
		super();
	}

	/**
	 * Starts dirty, unlike the no-argument constructor; none of the setters change the flag.
	 */
	public OrderImplant(String implantManufacturer, String implantProductline, String implantModel, String implantDescription) {
		super();
		this.implantManufacturer = implantManufacturer;
		this.implantProductline = implantProductline;
		this.implantModel = implantModel;
		this.implantDescription = implantDescription;
		dirty = true;
	}

	public int getSelectedImplantId() {
		return selectedImplantId;
	}

	public void setSelectedImplantId(int selectedImplantId) {
		this.selectedImplantId = selectedImplantId;
	}

	public String getImplantManufacturer() {
		return implantManufacturer;
	}

	public void setImplantManufacturer(String implantManufacturer) {
		this.implantManufacturer = implantManufacturer;
	}

	public String getImplantProductline() {
		return implantProductline;
	}

	public void setImplantProductline(String implantProductline) {
		this.implantProductline = implantProductline;
	}

	public String getImplantModel() {
		return implantModel;
	}

	public void setImplantModel(String implantModel) {
		this.implantModel = implantModel;
	}

	public String getImplantDescription() {
		return implantDescription;
	}

	public void setImplantDescription(String implantDescription) {
		this.implantDescription = implantDescription;
	}
	
	
	/**
	 * Joins the non-empty parts, each followed by a space, and adds the description after " - "
	 * only when something comes before it. For example, manufacturer "M", no product line, model
	 * "X" and description "D" give "M X  - D ", with two spaces before the dash. Description "D"
	 * alone gives "D", and nothing set gives an empty string.
	 */
	@Override
	public String toString() {
		String impl = "";
		if(implantManufacturer!=null && !implantManufacturer.isEmpty()){
			impl += implantManufacturer + " ";
		}
		if(implantProductline!=null && !implantProductline.isEmpty()){
			impl += implantProductline + " ";
		}
		if(implantModel!=null && !implantModel.isEmpty()){
			impl += implantModel + " ";
		}
		if(implantDescription!=null && !implantDescription.isEmpty()){
			if(impl.isEmpty()) impl += implantDescription;
			else impl += " - "+ implantDescription + " ";
		}

		return impl;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setClean() {
		this.dirty = false;
	}

}
