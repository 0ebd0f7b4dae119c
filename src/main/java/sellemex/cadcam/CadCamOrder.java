package sellemex.cadcam;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import ralradex.tools.RxTimeTools;

/**
 * Order type for CAD/CAM data.
 *
 */
public class CadCamOrder implements Serializable {
	final long serialVersionUID = 1L;
    String orderName;
    String orderDescription;
    String receivingLab = "";
    String referringClinic = "";
    String contactEmail = "";
    String contactName = "";
    String patientName = "";
    String patientId = "";
    int patientAge = 0;
    String patientGender = "";
    Calendar orderDate;
    Calendar shippingDate;
    ArrayList<OrderRestoration> restorations;
	/** Image of the selected area of teeth; transient, as the order form draws it anew for each save */
	transient Image toothAreaImage;

    /**
     * Parameterless default constructor
     */
    public CadCamOrder() {
    	restorations = new ArrayList<OrderRestoration>();
    }



	/**
	 * Also marks dirty when given null, though nothing is added.
	 */
	public void addRestoration(OrderRestoration restoration) {
		if (restoration != null) {
			restorations.add(restoration);

			// Throws if the restoration has no selected tooth, after it is already in the list.
			System.out.println("Added restoration for tooth: " + restoration.getSelectedTooth().getToothNumberInCurrentSystem() +
					", now restoration count: " + restorations.size());
		} else {
			System.out.println("CAD/CAM Order restoration data was empty");
		}
		dirty = true;
	}
	/**
	 * Marks dirty even when the restoration was not in the list. When the same object appears
	 * twice, remove drops only the first.
	 */
	public void removeRestoration(OrderRestoration restoration) {
		if(restoration != null)
			{
			if(restorations != null && restorations.contains(restoration))
				restorations.remove(restoration);
			}
		dirty = true;
		}
	public ArrayList<OrderRestoration> getRestorations() {
		return restorations;
	}

	/**
	 * Replaces the list without marking dirty. A null list is accepted; the lookups check for it,
	 * but addRestoration would then throw.
	 */
	public void setRestorations(ArrayList<OrderRestoration> restorations) {
		this.restorations = restorations;
	}

	/**
     * @return order name
     */
    public String getOrderName() {
        return orderName;
    }

    /**
     * @param orderName
     */
    public void setOrderName(String orderName) {
    	if (orderName != null && !orderName.equals(this.orderName)) {
    		dirty = true;
    	}
        this.orderName = orderName;
    }

    /**
     * @return order description
     */
    public String getOrderDescription() {
        return orderDescription;
    }

    /**
     * @param orderDescription
     */
    public void setOrderDescription(String orderDescription) {
    	// Only a non-null value that differs marks dirty; clearing to null is stored silently. The
    	// other text setters follow the same rule.
    	if (orderDescription != null && !orderDescription.equals(this.orderDescription)) {
    		dirty = true;
    	}
        this.orderDescription = orderDescription;
    }

    /**
     * @return lab which will receive this order
     */
    public String getReceivingLab() {
        return receivingLab;
    }

    /**
     * @param receivingLab
     */
    public void setReceivingLab(String receivingLab) {
    	if (receivingLab != null && !receivingLab.equals(this.receivingLab)) {
    		dirty = true;
    	}
        this.receivingLab = receivingLab;
    }

    /**
     * @return clinic which made this order
     */
    public String getReferringClinic() {
        return referringClinic;
    }

    /**
     * @param referringClinic
     */
    public void setReferringClinic(String referringClinic) {
    	if (referringClinic != null && !referringClinic.equals(this.referringClinic)) {
    		dirty = true;
    	}
        this.referringClinic = referringClinic;
    }

    /**
     * @return email address for contacting the person who made this order
     */
    public String getContactEmail() {
        return contactEmail;
    }

    /**
     * @param contactEmail
     */
    public void setContactEmail(String contactEmail) {
    	if (contactEmail != null && !contactEmail.equals(this.contactEmail)) {
    		dirty = true;
    	}
        this.contactEmail = contactEmail;
    }

    /**
     * @return name of the contact person for this order
     */
    public String getContactName() {
        return contactName;
    }

    /**
     * @param contactName
     */
    public void setContactName(String contactName) {
    	if (contactName != null && !contactName.equals(this.contactName)) {
    		dirty = true;
    	}
        this.contactName = contactName;
    }

    /**
     * @return name of the patient
     */
    public String getPatientName() {
        return patientName;
    }

    /**
     * @param patientName
     */
    public void setPatientName(String patientName) {
    	if (patientName != null && !patientName.equals(this.patientName)) {
    		dirty = true;
    	}
        this.patientName = patientName;
    }

    /**
     * @return id of the patient
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * @param patientId
     */
    public void setPatientId(String patientId) {
    	if (patientId != null && !patientId.equals(this.patientId)) {
    		dirty = true;
    	}
        this.patientId = patientId;
    }

    /**
     * @return age of the patient
     */
    public int getPatientAge() {
        return patientAge;
    }

    /**
     * @param patientAge
     */
    public void setPatientAge(int patientAge) {
    	if (patientAge != this.patientAge) {
    		dirty = true;
    	}
        this.patientAge = patientAge;
    }

    /**
     * @return gender of the patient
     */
    public String getPatientGender() {
        return patientGender;
    }

    /**
     * @param patientGender
     */
    public void setPatientGender(String patientGender) {
    	if (patientGender != null && !patientGender.equals(this.patientGender)) {
    		dirty = true;
    	}
        this.patientGender = patientGender;
    }

    /**
     * @return the date of this order
     */
    public Calendar getOrderDate() {
        return orderDate;
    }

    /**
     * @param orderDate
     */
    public void setOrderDate(Calendar orderDate) {
    	// Only a non-null date on another day marks dirty; clearing it does not. A copy is kept,
    	// so a later change of the given calendar is not taken in unseen. The same holds for
    	// setShippingDate.
    	if (orderDate != null && (this.orderDate == null || RxTimeTools.getDateInt(orderDate) != RxTimeTools.getDateInt(this.orderDate))) {
    		dirty = true;
    	}
        this.orderDate = orderDate != null ? (Calendar) orderDate.clone() : null;
    }

    /**
     * @return the shipping date of this order
     */
    public Calendar getShippingDate() {
        return shippingDate;
    }

    /**
     * @param shippingDate
     */
    public void setShippingDate(Calendar shippingDate) {
    	if (shippingDate != null && (this.shippingDate == null || RxTimeTools.getDateInt(shippingDate) != RxTimeTools.getDateInt(this.shippingDate))) {
    		dirty = true;
    	}
        this.shippingDate = shippingDate != null ? (Calendar) shippingDate.clone() : null;
    }

    /**
     * Gets the image of selected area of teeth in this order
     * @return image or null if none
     */
    public Image getToothAreaImage() {
    	return toothAreaImage;
    }

    /**
     * Inserts a new image of selected area of teeth in this order
     * @param image
     */
    public void insertToothAreaImage(Image image) {
    	this.toothAreaImage = image;
    }

    public void removeToothAreaImage() {
    	this.toothAreaImage = null;
    }

    /**
     * Detects if the given tooth has a restoration in this order
     * @param toothNumber
     * @return true or false
     */
    public boolean containsTooth(int toothNumber) {
    	// Check the restorations
    	if (restorations != null && restorations.size() > 0) {
    		for (OrderRestoration restoration : restorations) {
    			Tooth tooth = restoration.getSelectedTooth();
				if (tooth != null && tooth.getToothNumber() == toothNumber) {
    				return true;
    			}
    		}
    	}
    	return false;
    }

    /**
     * Gets the tooth which has a restoration in this order
     * @param toothNumber
     * @param excludeBridges
     * @return tooth with a restoration in this order based on tooth number, or null if none found.
     */
    public Tooth getToothWithRestoration(int toothNumber, boolean excludeBridges) {
    	OrderRestoration restoration = getRestoration(toothNumber, excludeBridges);
    	
    	if (restoration != null) {
    		return restoration.getSelectedTooth(); 
    	}
    	return null;
    }

    /**
     * Gets the first OrderRestoration in this order that has the given tooth number tooth
     * @param toothNumber of the restoration included
     * @param excludeBridges
     * @return OrderRestoration or null if not found
     */
    public OrderRestoration getRestoration(int toothNumber, boolean excludeBridges) {
    	// Check the restorations
    	if (restorations != null && restorations.size() > 0) {
    		for (OrderRestoration restoration : restorations) {
    			Tooth tooth = restoration.getSelectedTooth();
    			Indication toothIndication = restoration.getSelectedIndication();
    			
				if (tooth != null && 
					tooth.getToothNumber() == toothNumber &&
					(!excludeBridges || (excludeBridges && !toothIndication.isBridge()))) {
    				return restoration;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Gets the first OrderRestoration in this order having the given tooth number as a bridged Tooth
     * @param toothNumber
     * @return OrderRestoration or null if not found
     */
    public OrderRestoration getBridgeRestoration(int toothNumber) {
    	// Check the restorations
    	if (restorations != null && restorations.size() > 0) {
    		for (OrderRestoration restoration : restorations) {
    			Tooth tooth = restoration.getSelectedTooth();
    			Indication toothIndication = restoration.getSelectedIndication();
    			
				if (tooth != null && 
					tooth.getToothNumber() == toothNumber &&
					toothIndication.isBridge()) {

    				return restoration;
    			}
    		}
    	}

    	return null;
    }

	/** Marks if this instance is dirty (contains modified data) */
	boolean dirty = false;

	/**
	 * @return true if this instance or any of its restorations contains modified data
	 */
	public boolean isDirty() {
		boolean restorationDirty = false;
		if (restorations != null && !restorations.isEmpty()) {
			for (OrderRestoration rest : restorations) {
				restorationDirty = rest.isDirty();	
					if (restorationDirty) {
						break;
					}
			}
		}
		return restorationDirty || dirty;
	}

	/**
	 * Marks this instance as not dirty
	 */
	public void setClean() {
		dirty = false;
		if (restorations != null && !restorations.isEmpty()) {
			for (OrderRestoration rest : restorations) {
				rest.setClean();
			}
		}
	}

}
