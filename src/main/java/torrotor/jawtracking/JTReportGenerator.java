/*
 * Assembles a jaw-tracking PDF report. Callers first hand over the selected records, surface
 * annotations, patient details, snapshot and an optional user coordinate system through the
 * setters, then call generateReportPdf. That method turns each record into a JTReportRecording
 * filled with statistics text and plot images from a JTReportPlotGenerator. It also collects
 * patient and contact data in a context map and passes both to the inherited generatePDF. All
 * inputs live in fields, so the setter calls must come before generation.
 */
package torrotor.jawtracking;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;

import ralradex.iserver.IBaseProxy;

import sellemex.tools.PdfGenerator;
import sellemex.types.Record;

public class JTReportGenerator extends PdfGenerator {

	/**
	 * Records to report, one report section each; must be set before generateReportPdf, whose loop
	 * has no null check, so an unset list makes the method return null.
	 */
	ArrayList<Record> selectedRecords;
	/**
	 * Handed unchanged to every plot generator, so the same annotations are evaluated against each
	 * record.
	 */
	ArrayList<SurfaceMeasurement> selectedAnnotations;

    String m_patName;
    String m_patId; 
	String m_patAge;
	String m_patGender;
	Image m_snapShot = null;
	/**
	 * Passed to each plot generator; stays null unless setUserCoordinateSystem is called.
	 */
	Matrix4d m_UserCoordinateSystem = null;

    /**
     * Text of the placeholder section used when no record is selected.
     */
    String restorationEmptyIndicator = "No recordings defined";
    /**
     * Group id forwarded to every plot generator; fixed at construction.
     */
    int m_lowerGroupId = 0;

	
	
	public JTReportGenerator(IBaseProxy baseProxy,int p_lowerGroupId) {
        super(baseProxy);
        m_lowerGroupId = p_lowerGroupId;
	}

	public void setSelectedRecords(ArrayList<Record> p_selectedRecords){
		selectedRecords=p_selectedRecords;
	}

	public void setSelectedAnnotations(ArrayList<SurfaceMeasurement> p_selectedAnnotations){
		selectedAnnotations=p_selectedAnnotations;
	}
	
	public void setCurrentPatient(String p_patientName,String p_patient_id, 
			String p_patAge,String p_patGender){
		
		m_patName = p_patientName;
		m_patId =p_patient_id;
		m_patAge = p_patAge;
		m_patGender = p_patGender;
	} 

	public void setMainPageLabels() {

	}

	public void setRestorationLabels() {

	}
	


	
	public File generateReportPdf(String p_description,
			String p_refClinicAdress,String p_contactEmail,String p_contactName) {
		
		// Stays null if any step below throws, so a null return signals failure to the caller.
		File recortPdf=null;
		
		try{
			   Map<String, Object> context = new HashMap<String, Object>();
			   List<JTReportRecording> rxrecordings=new ArrayList<JTReportRecording>();
			   
			   // one report recording for each selected recording
   			   for(Record record:selectedRecords ){
   				   
   				JTReportRecording jtRecording = new JTReportRecording(record);
   				// A fresh generator per record, built from the shared annotations, group id and
   				// coordinate system.
   				JTReportPlotGenerator plotGenerator = new JTReportPlotGenerator(selectedAnnotations, 
   																	record,
   																	m_lowerGroupId,
   																	m_UserCoordinateSystem);

   				// Each statistic is appended with a line break, building the HTML text blocks that
   				// JTReportRecording wraps in html tags on read.
   				for(String pointStatistic: plotGenerator.getSurfacePoiStats())
   					jtRecording.addPointStatistic(pointStatistic);

   				for(String distanceStatistic: plotGenerator.getSurfaceDistanceStats())
   					jtRecording.addDistanceStatistic(distanceStatistic);

   				for(String angularStatistic: plotGenerator.getSurfaceAngleStats())
   					jtRecording.addAngularStatistic(angularStatistic);
   				
   				// The three time plots are 1000x420 and the three equal-axes plots 500x500; all
   				// six are set only when point plots exist, otherwise the section keeps null
   				// images.
   				if(plotGenerator.hasPoiPlot()){
                    jtRecording.setXtPlot(plotGenerator.getChartXImage(1000, 420));
                    jtRecording.setYtPlot(plotGenerator.getChartYImage(1000, 420));
                    jtRecording.setZtPlot(plotGenerator.getChartZImage(1000, 420));
                    jtRecording.setXyPlot(plotGenerator.getEqualAxesChartXImage(500,500));
                    jtRecording.setYzPlot(plotGenerator.getEqualAxesChartYImage(500,500));
                    jtRecording.setZxPlot(plotGenerator.getEqualAxesChartZImage(500,500));
   				}
   				
                if(plotGenerator.hasDistancePlot())
                    jtRecording.setLengthTimePlot(plotGenerator.getDistancePlotImage(1000, 420));

                if(plotGenerator.hasAnglePlot())
                    jtRecording.setAngleTimePlot(plotGenerator.getAnglePlotImage(1000, 420));

                jtRecording.setRecordingComment(record.getComment());
                rxrecordings.add(jtRecording);
                
   			   }
   			
   			   // Keeps the list non-empty so the report always has at least one section, holding
   			   // the placeholder text instead of a record.
   			   if(rxrecordings.size()==0){
   				   //add empty recording to indicate no recoding where done
   				   rxrecordings.add(new JTReportRecording(restorationEmptyIndicator));
   			   }
	
			   // body
			   context.put("referringClinic", (p_refClinicAdress!= null)?p_refClinicAdress:"");
			   // Null contact and patient values become empty strings, so the template always
			   // receives a string for these keys.
			   context.put("contactEmail", (p_contactEmail!= null)?p_contactEmail:"");
			   context.put("contactName", (p_contactName!= null)?p_contactName:"");

			   // Current time, stored as the text produced by Date.toString.
			   Date date = new Date(Calendar.getInstance().getTimeInMillis());
			   context.put("timestamp",""+ date );
			   context.put("patientName",(m_patName!= null)?m_patName:"");
			   context.put("patientId",(m_patId!= null)?m_patId:"");
			   context.put("patientAge",(m_patAge!= null)?m_patAge:"");
			   context.put("patientGender", (m_patGender!= null)?m_patGender:"");
			   // snapShot is null unless setJtSnapShot was called; description is passed as given,
			   // without the empty-string default.
			   context.put("snapShot",m_snapShot);
			   context.put("description",p_description);

			   // The inherited generator receives the context, the sections and the name
			   // JTReportRecording, with null as its last argument.
			   recortPdf = generatePDF(context, rxrecordings,"JTReportRecording" , null);
			   
		}catch(Exception e){
		 // no need to throw here - just check for failed pdf generation
            System.out.println("Order pdf generation may have failed: " + e.getMessage());
            // Failure is reported only on standard output; the caller sees it as a null return.
            e.printStackTrace(System.out);
		}
		return recortPdf;
	}


	public void setJtSnapShot(BufferedImage p_snapShot) {
		m_snapShot  = p_snapShot;		
	}

	public void setUserCoordinateSystem(Matrix4d p_matrix) {
		m_UserCoordinateSystem = p_matrix;
	}


}
