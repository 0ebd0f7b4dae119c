/*
 * Holds one restoration of a CAD/CAM order: the chosen tooth, indication, material and shade, a
 * map of shade characters keyed by area number, a shade-area image and a description. Most setters
 * raise a dirty flag, and isDirty also reports the indication's own state, so callers can see
 * changes made since the last setClean.
 */
package sellemex.cadcam;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import sellemex.tools.ImageTools;

public class OrderRestoration {
	Tooth selectedTooth;
	Indication selectedIndication;
	Material selectedMaterial;
	Shade selectedShade;
	HashMap<Integer,ShadeCharacter> shadeCharacteristics = new HashMap<Integer,ShadeCharacter>();
	BufferedImage shadeAreaImage;
	String description = "";
	boolean dirty = false;
	
	public OrderRestoration(){

	}
	
	public OrderRestoration(OrderRestoration restoration){
		copyValues(restoration);
	}
	
	/**
	 * Builds new Tooth, Indication, Material and Shade objects from the source's selections. The
	 * ShadeCharacter objects go into the new map as the same instances, though, so editing one
	 * character changes both restorations. The dirty flag is left as it was.
	 */
	public void copyValues(OrderRestoration restoration){
		Tooth srcTooth = restoration.getSelectedTooth();
		Tooth toothCopy;
		
		toothCopy = new Tooth(
				srcTooth!=null?srcTooth.fetchParent():null,
				srcTooth
				);
		
		this.selectedTooth = toothCopy;
		this.selectedIndication = new Indication(restoration.getSelectedIndication());
		this.selectedMaterial = new Material(restoration.getSelectedMaterial());
		this.selectedShade = new Shade(restoration.getSelectedShade());
		this.description = restoration.getDescription();
		
		HashMap<Integer, ShadeCharacter> otherMap = restoration.getShadeCharacteristics();
		this.shadeCharacteristics = new HashMap<Integer,ShadeCharacter>();
		// Entries are re-keyed by each character's own area number, so if two source characters
		// share an area number, only the last one iterated survives.
		for(ShadeCharacter srcChracter: otherMap.values()){
			this.shadeCharacteristics.put(srcChracter.getAreaNumber(), srcChracter);
		}
		this.shadeAreaImage = ImageTools.deepCopy(restoration.getShadeAreaImage());
	}
	
	public Tooth getSelectedTooth() {
		return selectedTooth;
	}
	public void setSelectedTooth(Tooth selectedTooth) {
		this.selectedTooth = selectedTooth;
		dirty = true;
	}
	public Indication getSelectedIndication() {
		return selectedIndication;
	}
	public void setSelectedIndication(Indication selectedIndication) {
		this.selectedIndication = selectedIndication;
		dirty = true;
	}
	public Material getSelectedMaterial() {
		return selectedMaterial;
	}
	public void setSelectedMaterial(Material selectedMaterial) {
		this.selectedMaterial = selectedMaterial;
		dirty = true;
	}
	public Shade getSelectedShade() {
		return selectedShade;
	}
	public void setSelectedShade(Shade selectedShade) {
		this.selectedShade = selectedShade;
		dirty = true;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		// Passing null or the current text stores it without raising the dirty flag.
		if(description != null && !description.equals(this.description)){
			dirty = true;
		}
		this.description = description;
	}

	public HashMap<Integer,ShadeCharacter> getShadeCharacteristics() {
		return shadeCharacteristics;
	}

	/**
	 * Unlike resetShadeCharacteristics, this replaces the map without marking the restoration
	 * dirty.
	 */
	public void setShadeCharacteristics(
			HashMap<Integer,ShadeCharacter> shadeCharacteristics) {
		this.shadeCharacteristics = shadeCharacteristics;
	}
	
	public void resetShadeCharacteristics(HashMap<Integer,ShadeCharacter> shadeCharacteristics) {
		this.shadeCharacteristics = shadeCharacteristics;
		dirty = true;
	}
	
	public void addCharacter(ShadeCharacter shadeCharacter){
		if(shadeCharacter != null){
			shadeCharacteristics.put(shadeCharacter.getAreaNumber(), shadeCharacter);
		}else{
			System.out.println("CAD/CAM Order tooth data was null");
		}
		// The restoration is marked dirty even when the character was null and nothing was added.
		dirty = true;
	}
	
	public void removeCharacteristic(int areaNumber){
		if(shadeCharacteristics.containsKey(areaNumber)){
			shadeCharacteristics.remove(areaNumber);
		}
		dirty = true;
	}

	public BufferedImage getShadeAreaImage() {
		return shadeAreaImage;
	}

	/**
	 * Replacing the image does not mark the restoration dirty.
	 */
	public void insertShadeAreaImage(BufferedImage shadeAreaImage) {
		this.shadeAreaImage = shadeAreaImage;
	}
	
	/**
	 * Besides the own flag, only the indication's state is consulted, so changes inside the tooth,
	 * material or shade objects are not seen here.
	 */
	public boolean isDirty(){
		boolean specificDirty = false;
		
		if(selectedIndication != null){
			specificDirty = selectedIndication.isDirty();
		}
		
		return dirty || specificDirty;
	}
	
	public void setClean(){
		dirty = false;
		if(selectedIndication != null){
			selectedIndication.setClean();
		}
	}
}
