package torrotor.jawtracking;

import java.awt.Image;

import sellemex.types.Record;

/**
 * Holds everything the report shows for one recording: plots, statistic HTML and the comment.
 * Built either from a Record or, for an empty report, from an indicator text only.
 */
public class JTReportRecording {
	Record recording;
	/**
	 * Planar plots; like the others they stay null unless the report generator finds surface
	 * points.
	 */
	Image xyPlot =null,yzPlot=null,zxPlot=null;

	/**
	 * These should be created if there are surface points defined
	 */
	Image xtPlot =null,ytPlot=null,ztPlot=null;

	/**
	 * Time based length plot for all length's defined as surface annotations
	 */
	Image lengthTimePlot=null;
	
	/**
	 * Time based angle plot for all angles defined as surface annotations
	 */
	Image angleTimePlot=null;
	
	/**
	 * HTML text containing information on the recorded points
	 */
	String pointStatsHtml;

	/**
	 * HTML text containing information on the defined lengths (annotations)
	 */
	String distanceStatsHtml;
	
	/**
	 * HTML text containing information on the defined angles (annotations)
	 */
	String angularStatsHtml;
	
	/**
	 * Recording specific comment to be added to report
	 */
	String recordingComment;

	/**
	 * Only set by the String constructor; recording is null in that case.
	 */
	String recortEmptyIndicator;

	
	/**
	 * Placeholder entry used when no recordings were selected.
	 */
	public JTReportRecording(String p_recort_indicator) {
		recortEmptyIndicator = p_recort_indicator;		
	}
	
	public JTReportRecording(Record p_recording) {
		recording = p_recording;
	}

	public Image getXyPlot() {
		return xyPlot;
	}

	public void setXyPlot(Image xyPlot) {
		this.xyPlot = xyPlot;
	}

	public Image getYzPlot() {
		return yzPlot;
	}

	public void setYzPlot(Image yzPlot) {
		this.yzPlot = yzPlot;
	}

	public Image getZxPlot() {
		return zxPlot;
	}

	public void setZxPlot(Image zxPlot) {
		this.zxPlot = zxPlot;
	}

	public Image getXtPlot() {
		return xtPlot;
	}

	public void setXtPlot(Image xtPlot) {
		this.xtPlot = xtPlot;
	}

	public Image getYtPlot() {
		return ytPlot;
	}

	public void setYtPlot(Image ytPlot) {
		this.ytPlot = ytPlot;
	}

	public Image getZtPlot() {
		return ztPlot;
	}

	public void setZtPlot(Image ztPlot) {
		this.ztPlot = ztPlot;
	}

	public Image getLengthTimePlot() {
		return lengthTimePlot;
	}

	public void setLengthTimePlot(Image lengthTimePlot) {
		this.lengthTimePlot = lengthTimePlot;
	}

	public Image getAngleTimePlot() {
		return angleTimePlot;
	}

	public void setAngleTimePlot(Image p_anglePlot) {
		this.angleTimePlot = p_anglePlot;
	}

	/**
	 * Wraps the accumulated fragments in html tags on every call; returns null if no statistic was
	 * ever added.
	 */
	public String getPointStatsHtml() {
		if(pointStatsHtml !=null)
			return "<html>" + pointStatsHtml + "</html>";
		else
			return pointStatsHtml;
	}

	public void setPointStatsHtml(String pointStatsHtml) {
		this.pointStatsHtml = pointStatsHtml;
	}

	public String getDistanceStatsHtml() {
		if(distanceStatsHtml !=null)
			return "<html>" + distanceStatsHtml + "</html>";
		else
			return distanceStatsHtml;
	}

	public void setDistanceStatsHtml(String distanceStatsHtml) {
		this.distanceStatsHtml = distanceStatsHtml;
	}

	public String getAngularStatsHtml() {
		if(angularStatsHtml !=null)
			return "<html>" + angularStatsHtml + "</html>";
		else
			return angularStatsHtml;
	}

	public void setAngularStatsHtml(String angularStatsHtml) {
		this.angularStatsHtml = angularStatsHtml;
	}
	
	/**
	 * Each statistic is followed by a line break, e.g. adding "a" then "b" gives "a<br/>b<br/>".
	 */
	public void addPointStatistic(String p_stat){
		if(pointStatsHtml==null) pointStatsHtml="";
		pointStatsHtml+=p_stat + "<br/>";
	}

	public void addDistanceStatistic(String p_stat){
		if(distanceStatsHtml==null) distanceStatsHtml="";
		distanceStatsHtml+=p_stat + "<br/>";
	}

	/**
	 * Lazily starts from an empty string so the getter can tell "no statistics" (null) from
	 * "some".
	 */
	public void addAngularStatistic(String p_stat){
		if(angularStatsHtml==null) angularStatsHtml="";
		angularStatsHtml+=p_stat + "<br/>";
	}

	public String getRecordingComment() {
		return recordingComment;
	}

	public void setRecordingComment(String p_recordingComment) {
		this.recordingComment = p_recordingComment;
	}
}
