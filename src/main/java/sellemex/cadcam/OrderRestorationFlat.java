/*
 * Turns one OrderRestoration into plain strings and an image for one row of the order PDF's
 * restoration table. OrderPdfGenerator builds one of these per restoration, after resetting each
 * tooth's numbering system from settings. When the order has no restorations, it instead builds a
 * single row from the empty-restoration text. Fields that the chosen constructor does not fill
 * stay null.
 */
package sellemex.cadcam;

import java.awt.Image;
import java.util.HashMap;

public class OrderRestorationFlat {
	String toothName;
	String restorationDescription;
	String indicationName;
	String implantManufacturer;
	String implantProductLine;
	String implantModel;
	String implantDescription;
	String materialName;
	String shadeName;
	String shadeDescriptions;
	Image shadeToothImage;
	String restorationEmptyIndicator;
	
	/**
	 * Creates an empty OrderRestorationFlat carrying
	 * only the given empty indicator.
	 * 
	 * @param nullRestorationIndicator
	 * 			to be used if the order has no restorations
	 */
	public OrderRestorationFlat(String nullRestorationIndicator){
		// Every other field stays null here, including shadeDescriptions, which the restoration
		// constructor always sets to at least an empty string.
		this.restorationEmptyIndicator = nullRestorationIndicator;
	}
	
	/**
	 * Flattens the given restoration into printable fields.
	 * 
	 * @param restoration
	 */
	public OrderRestorationFlat(OrderRestoration restoration){
		// Tooth, indication, material and shade may each be null; the matching fields are then
		// left null instead of failing.
		Tooth tooth = restoration.getSelectedTooth();
		Indication indication = restoration.getSelectedIndication();
		Material material = restoration.getSelectedMaterial();
		Shade shade = restoration.getSelectedShade();
		this.restorationDescription = restoration.getDescription();

		if(tooth != null){
			// Concatenating with an empty string turns the tooth number into text, in whatever
			// numbering system was last set on the tooth.
			this.toothName = "" + tooth.getToothNumberInCurrentSystem();
		}
		if(indication != null){
			this.indicationName = indication.getIndicationName();
			OrderImplant implant = indication.getOrderImplant();
			// The four implant fields are filled only when the indication carries an implant;
			// otherwise they stay null.
			if(implant != null){
				this.implantManufacturer = implant.getImplantManufacturer();
				this.implantProductLine = implant.getImplantProductline();
				this.implantModel = implant.getImplantModel();
				this.implantDescription = implant.getImplantDescription();
			}
		}
		if(material != null){
			this.materialName = material.getName();
		}
		if(shade != null){
			this.shadeName = shade.getName();
		}
		// The image is shared by reference, not copied.
		this.shadeToothImage = restoration.getShadeAreaImage();
		HashMap<Integer,ShadeCharacter> characters = restoration.getShadeCharacteristics();
		this.shadeDescriptions = "";
		// Builds one line per character, made of the area number, a space and the description,
		// with an HTML line-break tag between lines. For example, areas 3 "incisal halo" and 7
		// "mamelon" give "3 incisal halo", a break, then "7 mamelon". Line order follows the
		// HashMap's iteration order, and an empty map leaves an empty string.
		for(Integer key: characters.keySet()){
			ShadeCharacter character = characters.get(key);
			// The separator goes only before the second and later entries, so the text never
			// starts with a break.
			if(this.shadeDescriptions.length() > 0){
				this.shadeDescriptions += "<br/>";
			}
			// The character's own area number is printed, not the map key.
			this.shadeDescriptions += (character.getAreaNumber() +" "+ character.getDescription());
		}
	}

	public String getToothName() {
		return toothName;
	}

	public void setToothName(String toothNames) {
		this.toothName = toothNames;
	}

	public String getRestorationDescription() {
		return restorationDescription;
	}

	public void setRestorationDescription(String restorationDescription) {
		this.restorationDescription = restorationDescription;
	}

	public String getIndicationName() {
		return indicationName;
	}

	public void setIndicationName(String indicationName) {
		this.indicationName = indicationName;
	}

	public String getImplantManufacturer() {
		return implantManufacturer;
	}

	public void setImplantManufacturer(String implantManufacturer) {
		this.implantManufacturer = implantManufacturer;
	}

	public String getImplantProductLine() {
		return implantProductLine;
	}

	public void setImplantProductLine(String implantProductline) {
		this.implantProductLine = implantProductline;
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

	public String getMaterialName() {
		return materialName;
	}

	public void setMaterialName(String materialName) {
		this.materialName = materialName;
	}

	public String getShadeName() {
		return shadeName;
	}

	public void setShadeName(String shadeName) {
		this.shadeName = shadeName;
	}

	public String getShadeDescriptions() {
		return shadeDescriptions;
	}

	public void setShadeDescriptions(String shadeDescriptions) {
		this.shadeDescriptions = shadeDescriptions;
	}

	public Image getShadeToothImage() {
		return shadeToothImage;
	}

	public void setShadeToothImage(Image shadeToothImage) {
		this.shadeToothImage = shadeToothImage;
	}

	public String getRestorationEmptyIndicator() {
		return restorationEmptyIndicator;
	}

	public void setRestorationEmptyIndicator(String restorationEmptyIndicator) {
		this.restorationEmptyIndicator = restorationEmptyIndicator;
	}
	
	
}
