package sellemex.cadcam;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

import sellemex.tools.PdfGenerator;

/**
 * Fills a PDF template from a CadCamOrder. The label fields default to English text and can be
 * replaced by the two setter methods before generating.
 */
public class OrderPdfGenerator extends PdfGenerator{
	
	String restorationEmptyIndicator = "No restorations defined";
	String nameLabel = "Name";
	String receivingLabLabel = "Receiving Lab";
	String patientInfoLabel = "Patient Information";
	String referringClinLabel = "Referring Clinic Information";
	String orderInfoLabel = "Order Information";
	String contactEmailLabel = "Contact Email";
	String contactNameLabel = "Contact Name";
	String patientIDLabel = "ID";
	String patientAgeLabel = "Age";
	String genderLabel = "Gender";
	String orderDateLabel = "Order Date";
	String shippingDateLabel = "Shipping Date";
	String commentsLabel = "Comments";
	String restorationsLabel = "Restorations";
	
	String toothNameLabel = "Tooth";
	String indicationNameLabel = "Indication";
	String implantManuLabel = "Implant Manufacturer";
	String implantProdLineLabel = "Product Line";
	String implantModelLabel = "Model";
	String implantDescLabel = "Description";
	String materialNameLabel = "Material";
	String shadeNameLabel = "Shade";
	String characterizationLabel = "Character";
	
	
	/**
	 * Create a pdf generator for CAD/CAM order summary.
	 * 
	 * @param app
	 */
	public OrderPdfGenerator(IBaseProxy app){
		super(app);
	}
	
	/**
	 * Set the labels of the main page.
	 * 
	 * @param restorationEmptyIndicator
	 * 			used if order has no restorations
	 * @param nameLabel
	 * @param receivingLabLabel
	 * @param patientInfoLabel
	 * @param referringClinLabel
	 * @param orderInfoLabel
	 * @param contactEmailLabel
	 * @param contactNameLabel
	 * @param patientIDLabel
	 * @param patientAgeLabel
	 * @param genderLabel
	 * @param orderDateLabel
	 * @param shippingDateLabel
	 * @param commentsLabel
	 * @param restorationsLabel
	 */
	public void setMainPageLabels(
			String restorationEmptyIndicator,
			String nameLabel,
			String receivingLabLabel,
			String patientInfoLabel,
			String referringClinLabel,
			String orderInfoLabel,
			String contactEmailLabel,
			String contactNameLabel,
			String patientIDLabel,
			String patientAgeLabel,
			String genderLabel,
			String orderDateLabel,
			String shippingDateLabel,
			String commentsLabel,
			String restorationsLabel
			)
	{
		this.restorationEmptyIndicator = restorationEmptyIndicator;
		this.nameLabel = nameLabel;
		this.receivingLabLabel = receivingLabLabel;
		this.patientInfoLabel = patientInfoLabel;
		this.referringClinLabel = referringClinLabel;
		this.orderInfoLabel = orderInfoLabel;
		this.contactEmailLabel = contactEmailLabel;
		this.contactNameLabel = contactNameLabel;
		this.patientIDLabel = patientIDLabel;
		this.patientAgeLabel = patientAgeLabel;
		this.genderLabel = genderLabel;
		this.orderDateLabel = orderDateLabel;
		this.shippingDateLabel = shippingDateLabel;
		this.commentsLabel = commentsLabel;
		this.restorationsLabel = restorationsLabel;
	}
	
	/**
	 * Set the column titles of the restoration table.
	 * 
	 * @param toothNameLabel
	 * @param indicationNameLabel
	 * @param implantManuLabel
	 * @param implantProdLineLabel
	 * @param implantModelLabel
	 * @param implantDescLabel
	 * @param materialNameLabel
	 * @param shadeNameLabel
	 * @param characterizationLabel
	 */
	public void setRestorationLabels(
			String toothNameLabel,
			String indicationNameLabel,
			String implantManuLabel,
			String implantProdLineLabel,
			String implantModelLabel,
			String implantDescLabel,
			String materialNameLabel,
			String shadeNameLabel,
			String characterizationLabel
			)
	{
		this.toothNameLabel = toothNameLabel;
		this.indicationNameLabel = indicationNameLabel;
		this.implantManuLabel = implantManuLabel;
		this.implantProdLineLabel = implantProdLineLabel;
		this.implantModelLabel = implantModelLabel;
		this.implantDescLabel = implantDescLabel;
		this.materialNameLabel = materialNameLabel;
		this.shadeNameLabel = shadeNameLabel;
		this.characterizationLabel = characterizationLabel;
	}
	
	
	/**
	 * Convert the current order to a PDF representation.
	 * 
	 * @param order
	 * 			a CadCamOrder to write to PDF
	 * @return
	 * 			a File handle to the pdf file
	 * 			just written, or null on failure.
	 */
	public File generateOrderPdf(CadCamOrder order){
		// Stays null if anything below throws, so callers must treat a null return as a failed
		// generation.
		File pdf = null;
		
		try {
			Map <String, Object> mainFields = new HashMap<String, Object>();
			List<OrderRestorationFlat> restorationsData = new ArrayList<OrderRestorationFlat>();
			int toothNoSystem;
			OrderRestorationFlat flat;

			// flatten all restorations in this order
			for(OrderRestoration dat : order.getRestorations()){
				Tooth tooth = dat.getSelectedTooth();
				
				// The numbering system is read once per restoration, so each tooth is converted to
				// the current setting before its number is taken.
				toothNoSystem = RxSettings.getGN(100, 0);
				if(tooth != null){
					// This changes the numbering system on the order's own Tooth object, not on a
					// copy, so the change remains after the PDF is written.
					tooth.resetToothNumberingSystem(toothNoSystem);
				}
				flat = new OrderRestorationFlat(dat);
				restorationsData.add(flat);
			}
			
			// add a no restoration indicator, if no restorations defined
			if(restorationsData.size() == 0){
				flat = new OrderRestorationFlat(restorationEmptyIndicator);
				restorationsData.add(flat);
			}
			
			// These map keys must match the field names the PDF template expects. Renaming a key
			// leaves that field blank in the output.
			mainFields.put("receivingLab", order.getReceivingLab());
			mainFields.put("referringClinic", order.getReferringClinic());
			mainFields.put("contactEmail", order.getContactEmail());
			mainFields.put("contactName", order.getContactName());
			mainFields.put("patientName", order.getPatientName());
			mainFields.put("patientId", order.getPatientId());
			mainFields.put("patientAge", order.getPatientAge());
			mainFields.put("patientGender", order.getPatientGender());
			mainFields.put("toothMap", order.getToothAreaImage());
			
			// Dates are only added when set, so a missing order date or shipping date leaves its
			// key out of the map rather than storing null.
			Calendar cal = order.getOrderDate();
			if(cal != null){
				mainFields.put("date", new Date(cal.getTimeInMillis()));
			}
			cal = order.getShippingDate();
			if(cal != null){
				mainFields.put("shippingDate", new Date(cal.getTimeInMillis()));
			}
			mainFields.put("orderDescription", order.getOrderDescription());
			
			// "OrderRestorationFlat" names the row type and "orderPdf.pdf" names the output file
			// passed to the base generator.
			pdf = generatePDF(mainFields, restorationsData, "OrderRestorationFlat", "orderPdf.pdf");
			
		} catch (Exception e) {
			// Errors are written to standard output and swallowed. The caller only sees the null
			// return.
			System.out.println("Order pdf generation may have failed: " + e.getMessage());
			e.printStackTrace(System.out);
		}
		return pdf;
	}
}
