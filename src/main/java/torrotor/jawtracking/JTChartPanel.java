/*
 * Shows jaw-tracking measurements as eight JFreeChart charts in three views: three planar
 * projections of each point of interest, three coordinate-versus-time charts, and a distance chart
 * and an angle chart. A column of buttons switches between the views, resets the charts and
 * toggles the measurement coordinate system; a view switch also asks the parent UI to clear the
 * charts. Measurements enter through addMeasurement or resetCharts, which place a point of
 * interest's six series at the same index in six collections, while distance and angle series go
 * into their own collections. removeMeasurement and updateMeasurementColor rely on that shared
 * index. The datasets, plots and chart panels are static fields filled by the static factory
 * methods during construction, and each projection plot recomputes equal-scale axis bounds
 * whenever its data changes.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.xy.XYSeriesCollection;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

/**
 * The three view panels are added to this GradientPanel first and the button column last; which
 * view panels are visible decides which charts appear.
 */
public class JTChartPanel extends GradientPanel {
    //construction
    private JawTrackingController m_JTController;
    /**
     * Used for clearChartsAndResetTimer when the view mode changes or the charts are reset, for
     * its record button state, and for the switch whose child mask the coordinate-system toggle
     * edits.
     */
    private JawTrackingUI m_ParentUI;

    //panels
    private JPanel m_JTChartPanel;
    private GradientPanel m_POIProjectionViewPanel; //3 scatter projections
    private GradientPanel m_POITimeViewPanel; //3 time charts
    private GradientPanel m_AngleDistViewPanel; //2 panel...angle and distance as line chart
    private JPanel m_SPanel;
    private JPanel m_CPanel;
    private JPanel m_APanel;
    private JPanel m_STimePanel;
    private JPanel m_CTimePanel;
    private JPanel m_ATimePanel;
    private JPanel m_DistancePanel;
    private JPanel m_AnglePanel;
    private JPanel m_ChartButtonPanel;

    //buttons
    JToggleButton m_AngleDistanceModeButton;
    /**
     * The three mode toggles are kept mutually exclusive by their own actions, not by a
     * ButtonGroup.
     */
    JToggleButton m_POITimeModeButton;
    JToggleButton m_POIProjectionModeButton;
    JToggleButton m_ShowMeasCoordinateSystemButton;
    JButton m_ResetChartsButton;

    //charts
    private static XYSeriesCollection m_STimeCollection;
    /**
     * Static, like the rest of the chart state: the factory methods assign these fields while
     * building charts, so constructing another JTChartPanel repoints every instance at the new
     * datasets. The time and projection collections hold one series per point of interest at
     * matching indices.
     */
    private static XYSeriesCollection m_CTimeCollection;
    private static XYSeriesCollection m_ATimeCollection;
    private static XYSeriesCollection m_SCollection;
    private static XYSeriesCollection m_CCollection;
    private static XYSeriesCollection m_ACollection;
    private static XYSeriesCollection m_DistanceCollection;
    private static XYSeriesCollection m_AngleCollection;
    /**
     * The projection chart panels are also read by updateScatterPlotAxes for the drawn size of
     * their data area.
     */
    private static ChartPanel m_STimeChartPanel;
    private static ChartPanel m_CTimeChartPanel;
    private static ChartPanel m_ATimeChartPanel;
    private static ChartPanel m_SChartPanel;
    private static ChartPanel m_CChartPanel;
    private static ChartPanel m_AChartPanel;
    private static ChartPanel m_DistanceChartPanel;
    private static ChartPanel m_AngleChartPanel;
    /**
     * Kept so updateScatterPlotAxes can tell which projection plot changed and
     * updateMeasurementColor can replace renderers.
     */
    private static XYPlot m_STimePlot;
    private static XYPlot m_CTimePlot;
    private static XYPlot m_ATimePlot;
    private static XYPlot m_SPlot;
    private static XYPlot m_CPlot;
    private static XYPlot m_APlot;
    private static XYPlot m_DistancePlot;
    private static XYPlot m_AnglePlot;

    //enums
    public enum GraphMode {XY, XT}
    /**
     * Names ending in T pick the three time charts; Sagittal, Coronal and Axial pick projection
     * plots from createScatterPlot; Distance and Angle are line charts from createLineChart.
     */
    public enum PlotType {SagittalT, CoronalT, AxialT, Sagittal, Axial, Coronal, Distance, Angle}

    /**
     * Builds every chart first, because the factories assign the static collections and plots that
     * later methods use. Each chart panel then goes into a background-colored box panel, and those
     * panels are grouped into the three views. Only the projection view starts visible, which
     * matches the projection toggle that createChartButtonPanel selects.
     */
    public JTChartPanel (JawTrackingUI parentUI, JawTrackingController JTController){
        m_ParentUI = parentUI;
        m_JTController = JTController;

        m_STimeChartPanel =  new ChartPanel(createLineChart(PlotType.SagittalT));
        m_CTimeChartPanel =  new ChartPanel(createLineChart(PlotType.CoronalT));
        m_ATimeChartPanel =  new ChartPanel(createLineChart(PlotType.AxialT));
        // Passing null removes JFreeChart's right-click popup menu from each chart.
        m_STimeChartPanel.setPopupMenu(null);
        m_CTimeChartPanel.setPopupMenu(null);
        m_ATimeChartPanel.setPopupMenu(null);

        // updateScatterPlotAxes needs these panels and leaves the axes unchanged while the
        // matching field is still null.
        m_SChartPanel = new ChartPanel(createScatterPlot(PlotType.Sagittal));
        m_CChartPanel = new ChartPanel(createScatterPlot(PlotType.Coronal));
        m_AChartPanel = new ChartPanel(createScatterPlot(PlotType.Axial));
        m_SChartPanel.setPopupMenu(null);
        m_CChartPanel.setPopupMenu(null);
        m_AChartPanel.setPopupMenu(null);

        m_DistanceChartPanel = new ChartPanel(createLineChart(PlotType.Distance));
        m_AngleChartPanel = new ChartPanel(createLineChart(PlotType.Angle));
        m_DistanceChartPanel.setPopupMenu(null);
        m_AngleChartPanel.setPopupMenu(null);

        m_SPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_CPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_APanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_STimePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_CTimePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ATimePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_DistancePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_AnglePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_SPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_APanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_STimePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CTimePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ATimePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_DistancePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_AnglePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_STimePanel.add(m_STimeChartPanel);
        m_CTimePanel.add(m_CTimeChartPanel);
        m_ATimePanel.add(m_ATimeChartPanel);
        m_SPanel.add(m_SChartPanel);
        m_CPanel.add(m_CChartPanel);
        m_APanel.add(m_AChartPanel);
        m_STimeChartPanel.setVisible(true);
        m_CTimeChartPanel.setVisible(true);
        m_ATimeChartPanel.setVisible(true);
        m_SChartPanel.setVisible(true);
        m_CChartPanel.setVisible(true);
        m_AChartPanel.setVisible(true);

        m_DistancePanel.add(m_DistanceChartPanel);
        m_AnglePanel.add(m_AngleChartPanel);

        m_POIProjectionViewPanel = new GradientPanel();
        // GridLayout(1,3) gives the sagittal, coronal and axial charts equal-width columns, in
        // that order.
        m_POIProjectionViewPanel.setLayout(new GridLayout(1,3) );
        m_POIProjectionViewPanel.add(m_SPanel);
        m_POIProjectionViewPanel.add(m_CPanel);
        m_POIProjectionViewPanel.add(m_APanel);
        m_POIProjectionViewPanel.setVisible(true);

        m_POITimeViewPanel = new GradientPanel();
        m_POITimeViewPanel.setLayout(new GridLayout(1, 3));
        m_POITimeViewPanel.add(m_STimePanel);
        m_POITimeViewPanel.add(m_CTimePanel);
        m_POITimeViewPanel.add(m_ATimePanel);
        // Hidden at start; the mode buttons or setPanelsVisibility make it visible.
        m_POITimeViewPanel.setVisible(false);

        m_AngleDistViewPanel = new GradientPanel();
        m_AngleDistViewPanel.setLayout( new GridLayout(1,2) );
        m_AngleDistViewPanel.add(m_DistancePanel);
        m_AngleDistViewPanel.add(m_AnglePanel);
        m_AngleDistViewPanel.setVisible(false);

        //other elements
        m_ChartButtonPanel = createChartButtonPanel();
        m_ChartButtonPanel.setVisible(true);

        add(m_POIProjectionViewPanel);
        add(m_POITimeViewPanel);
        add(m_AngleDistViewPanel);
        add(m_ChartButtonPanel);
    }

    /**
     * Gives the whole panel and each of the three views the same preferred size; the button column
     * keeps the fixed 60 by 300 size set in createChartButtonPanel.
     */
    public void setPanelSizes(Dimension size){
        setPreferredSize(size);
        m_POIProjectionViewPanel.setPreferredSize(size);
        m_POITimeViewPanel.setPreferredSize(size);
        m_AngleDistViewPanel.setPreferredSize(size);
    }

    /**
     * Sets each view independently, so a caller can show several views or none; each mode button
     * passes exactly one true.
     */
    public void setPanelsVisibility(boolean POIProjectionVisible, boolean POITimeVisible, boolean AngleDistVisible) {
        m_POIProjectionViewPanel.setVisible( POIProjectionVisible );
        m_POITimeViewPanel.setVisible( POITimeVisible );
        m_AngleDistViewPanel.setVisible( AngleDistVisible );
    }

    /**
     * Builds one line chart for plotType and, as a side effect, replaces the matching static
     * collection and plot with new ones. Any type not matched by the first four branches,
     * including Angle, builds the angle chart.
     */
    private static JFreeChart createLineChart(PlotType plotType) {
        JFreeChart chart;
        // ChartFactory takes the chart title first and the x-axis label second, so this time label
        // ends up on the x axis and chartName becomes the title.
        String title = ResImg3D.L_JT_CHART_LABEL_TIME;
        String labelY = "";
        String chartName = null;

        if (plotType.equals(PlotType.SagittalT)) {
            chartName = ("Lateral"); //Lateral
            labelY = ("X" + " (" + "mm" + ")");
            // The collection starts empty; addMeasurement and resetCharts add series to it later.
            m_STimeCollection = new XYSeriesCollection(null);
            chart = ChartFactory.createXYLineChart(chartName, title, labelY, m_STimeCollection, PlotOrientation.VERTICAL, true, true, false);
            m_STimePlot = chart.getXYPlot();
        } else if (plotType.equals(PlotType.CoronalT)) {
            chartName = ("AP"); //Anterior-Posterior
            labelY = ("Y" + " (" + "mm" + ")");
            m_CTimeCollection = new XYSeriesCollection(null);
            chart = ChartFactory.createXYLineChart(chartName, title, labelY, m_CTimeCollection, PlotOrientation.VERTICAL, true, true, false);
            m_CTimePlot = chart.getXYPlot();
        } else if (plotType.equals(PlotType.AxialT)) {
            chartName = ("Sup-Inf"); //Superior-Inferior
            labelY = ("Z" + " (" + "mm" + ")");
            m_ATimeCollection = new XYSeriesCollection(null);
            chart = ChartFactory.createXYLineChart(chartName, title, labelY, m_ATimeCollection, PlotOrientation.VERTICAL, true, true, false);
            m_ATimePlot = chart.getXYPlot();
        } else if (plotType.equals(PlotType.Distance)) {
            labelY = (ResImg3D.L_JT_CHART_LABEL_LENGTH + " (" + "mm" + ")");
            chartName = ResImg3D.L_DISTANCE;
            m_DistanceCollection = new XYSeriesCollection(null);
            chart = ChartFactory.createXYLineChart(chartName, title, labelY, m_DistanceCollection, PlotOrientation.VERTICAL, true, true, false);
            m_DistancePlot = chart.getXYPlot();
        } else {
            labelY = (ResImg3D.L_JT_CHART_LABEL_ANGLE + " " + '\u00B0'); //°
            chartName = ResImg3D.L_ANGLE;
            m_AngleCollection = new XYSeriesCollection(null);
            chart = ChartFactory.createXYLineChart(chartName, title, labelY, m_AngleCollection, PlotOrientation.VERTICAL, true, true, false);
            m_AnglePlot = chart.getXYPlot();
        }

        // The gradient runs from white at the top to dark blue at y = 200 pixels.
        chart.setBackgroundPaint(new GradientPaint(0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE));

        chart.getLegend().setBackgroundPaint(new GradientPaint(0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE));
        chart.getLegend().setFrame(BlockBorder.NONE);
        chart.getLegend().setItemPaint(Color.BLACK);
        chart.getXYPlot().setBackgroundAlpha(0.5f);
        chart.getXYPlot().setBackgroundPaint(Color.WHITE);
        chart.getXYPlot().setOutlinePaint(Color.BLACK);

        NumberAxis domainAxis = (NumberAxis) chart.getXYPlot().getDomainAxis();
        domainAxis.setAutoRange(true);
        // With a fixed auto range of 10, the x axis shows only the latest 10 units of data, so the
        // chart scrolls as samples arrive.
        domainAxis.setFixedAutoRange(10);
        domainAxis.setLabelPaint(Color.BLACK);
        domainAxis.setTickLabelPaint(Color.BLACK);

        NumberAxis rangeAxis = (NumberAxis) chart.getXYPlot().getRangeAxis();
        rangeAxis.setAutoRange(true);
        // Zero is not forced into view, and the auto range spans at least 5 units. For example, a
        // series between 12.0 and 12.4 gets a 5-unit span instead of being zoomed to 0.4, so small
        // noise does not fill the whole height.
        rangeAxis.setAutoRangeIncludesZero(false);
        rangeAxis.setAutoRangeMinimumSize(5);
        rangeAxis.setLabelPaint(Color.BLACK);
        rangeAxis.setTickLabelPaint(Color.BLACK);

        return chart;
    }

    /**
     * Builds a projection chart for Sagittal, Coronal or Axial only. For any other type, chart
     * stays null and the styling below throws NullPointerException. Each plot is an anonymous
     * XYPlot subclass, so any dataset change reruns updateScatterPlotAxes.
     * XYLineAndShapeRenderer(true, false) draws lines between the points with no markers, so each
     * series traces the path of its point.
     */
    public static JFreeChart createScatterPlot(PlotType plotType) {
        String chartTitle = null;
        String domainAxis = "";
        String rangeAxis = "";
        JFreeChart chart = null;

        if (plotType.equals(PlotType.Sagittal)) {
            Image image = ResImg3D.loadImage("i_view_left.png");
            ImageTextTitle imageImageTextTitle = new ImageTextTitle(image, ResImg3D.L_SAGITTAL);
            domainAxis = ("Y" + " (" + "mm" + ")");
            rangeAxis = ("Z" + " (" + "mm" + ")");

            m_SCollection = new XYSeriesCollection(null);
            // Sagittal plots Y against Z, coronal plots X against Z and axial plots X against Y,
            // as the axis labels show.
            m_SPlot = new XYPlot(m_SCollection, new NumberAxis(domainAxis), new NumberAxis(rangeAxis), new XYLineAndShapeRenderer(true, false)){
                @Override
                public void datasetChanged(DatasetChangeEvent event) {
                    // The bounds are recomputed before super runs, so the redraw the superclass
                    // triggers already uses the new bounds.
                    updateScatterPlotAxes(this);
                    super.datasetChanged(event);
                }
            };
            m_SPlot.setOrientation(PlotOrientation.VERTICAL);
            // The chart title is null; the image-and-text subtitle added after the theme carries
            // the view name instead.
            chart = new JFreeChart(chartTitle, JFreeChart.DEFAULT_TITLE_FONT, m_SPlot, true);
            ChartFactory.getChartTheme().apply(chart);
            chart.addSubtitle(imageImageTextTitle);

        } else if (plotType.equals(PlotType.Coronal)) {
            Image image = ResImg3D.loadImage("i_view_front.png");
            ImageTextTitle imageImageTextTitle = new ImageTextTitle(image, ResImg3D.L_CORONAL);
            domainAxis = ("X" + " (" + "mm" + ")");
            rangeAxis = ("Z" + " (" + "mm" + ")");

            m_CCollection = new XYSeriesCollection(null);
            m_CPlot = new XYPlot(
                    m_CCollection,  new NumberAxis(domainAxis),
                    new NumberAxis(rangeAxis), new XYLineAndShapeRenderer(true, false)){
                @Override
                public void datasetChanged(DatasetChangeEvent event) {
                    updateScatterPlotAxes(this);
                    super.datasetChanged(event);
                }
            };
            m_CPlot.setOrientation(PlotOrientation.VERTICAL);
            chart = new JFreeChart(chartTitle, JFreeChart.DEFAULT_TITLE_FONT, m_CPlot, true);
            ChartFactory.getChartTheme().apply(chart);
            chart.addSubtitle(imageImageTextTitle);

        } else if (plotType.equals(PlotType.Axial)) {
            Image image = ResImg3D.loadImage("i_view_down.png");
            ImageTextTitle imageImageTextTitle = new ImageTextTitle(image, ResImg3D.L_AXIAL);
            domainAxis = ("X" + " (" + "mm" + ")");
            rangeAxis = ("Y" + " (" + "mm" + ")");

            m_ACollection = new XYSeriesCollection(null);
            m_APlot = new XYPlot(
                    m_ACollection, new NumberAxis(domainAxis),
                    new NumberAxis(rangeAxis), new XYLineAndShapeRenderer(true, false)){
                @Override
                public void datasetChanged(DatasetChangeEvent event) {
                    updateScatterPlotAxes(this);
                    super.datasetChanged(event);
                }
            };
            m_APlot.setOrientation(PlotOrientation.VERTICAL);
            chart = new JFreeChart(chartTitle, JFreeChart.DEFAULT_TITLE_FONT, m_APlot, true);
            ChartFactory.getChartTheme().apply(chart);
            chart.addSubtitle(imageImageTextTitle);
        }

        chart.getLegend().setBackgroundPaint(new GradientPaint(0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE));
        chart.getLegend().setFrame(BlockBorder.NONE);
        chart.getLegend().setItemPaint(Color.BLACK);
        chart.setBackgroundPaint(new GradientPaint(0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE));
        chart.getXYPlot().setBackgroundAlpha(0.5f);
        chart.getXYPlot().setBackgroundPaint(Color.WHITE);
        chart.getXYPlot().setOutlinePaint(Color.BLACK);

        // Only colors are set here; unlike the line charts, these axes get their bounds from
        // updateScatterPlotAxes.
        NumberAxis domainAxisUpd = (NumberAxis) chart.getXYPlot().getDomainAxis();
        domainAxisUpd.setLabelPaint(Color.BLACK);
        domainAxisUpd.setTickLabelPaint(Color.BLACK);

        NumberAxis rangeAxisUpd = (NumberAxis) chart.getXYPlot().getRangeAxis();
        rangeAxisUpd.setLabelPaint(Color.BLACK);
        rangeAxisUpd.setTickLabelPaint(Color.BLACK);

        return chart;
    }

    /**
     * Sets both axes of one projection plot so that the data fit with 1 mm of padding and one
     * millimeter covers the same number of pixels horizontally and vertically. The plot is
     * compared with the three static plots to pick its collection and chart panel. A plot that
     * matches none of them, or a chart panel not yet assigned, leaves the axes untouched.
     */
    private static void updateScatterPlotAxes(XYPlot plot) {
        XYPlot xyPlot = null;
        ChartPanel chartPanel = null;
        Range rangeBounds = null;
        Range domainBounds = null;

        if (plot.equals(m_SPlot)){
            xyPlot = m_SPlot;
            chartPanel = m_SChartPanel;
            rangeBounds = m_SCollection.getRangeBounds(false);
            domainBounds = m_SCollection.getDomainBounds(false);

        } else if (plot.equals(m_CPlot)){
            xyPlot = m_CPlot;
            chartPanel = m_CChartPanel;
            rangeBounds = m_CCollection.getRangeBounds(false);
            domainBounds = m_CCollection.getDomainBounds(false);

        } else if (plot.equals(m_APlot)) {
            xyPlot = m_APlot;
            chartPanel = m_AChartPanel;
            rangeBounds = m_ACollection.getRangeBounds(false);
            domainBounds = m_ACollection.getDomainBounds(false);
        }

        if (chartPanel == null || xyPlot == null)
            return;

        // minTicks is the smallest span, in millimeters, that each axis shows.
        double rangeLower, rangeUpper, domainLower, domainUpper, minTicks = 10d;

        //default to a window of minTicks centered on zero
        rangeLower = -(minTicks/2d); rangeUpper = (minTicks/2d); domainLower = -(minTicks/2d); domainUpper = (minTicks/2d);

        // When either bounds object is null, the default window from -5 to 5 stays on both axes.
        if (rangeBounds != null && domainBounds != null) {
            // Each data extent gets 1 mm of margin on both sides.
            double datasetRangeLowerWithPadding = rangeBounds.getLowerBound() - 1.0d;
            double datasetRangeUpperWithPadding = rangeBounds.getUpperBound() + 1.0d;
            double datasetDomainLowerWithPadding = domainBounds.getLowerBound() - 1.0d;
            double datasetDomainUpperWithPadding = domainBounds.getUpperBound() + 1.0d;
            // If either padded extent is wider than 10 mm, both axes take their padded extents
            // directly. For example, range data 0..12 pads to -1..13, a span of 14, so the range
            // becomes -1..13, and the domain also uses its own padded bounds even if they are
            // narrower.
            if ( ( (datasetRangeUpperWithPadding - datasetRangeLowerWithPadding) > minTicks )
                 || ( ( (datasetDomainUpperWithPadding - datasetDomainLowerWithPadding) > minTicks ) ) ) {
                rangeLower = datasetRangeLowerWithPadding;
                rangeUpper = datasetRangeUpperWithPadding;
                domainLower = datasetDomainLowerWithPadding;
                domainUpper = datasetDomainUpperWithPadding;
            } else {
                // Otherwise each axis keeps a 10 mm window that slides only when the padded data
                // reach past -5 or 5. For example, range data 2..7 pads to 1..8; 1 is not below -5
                // but 8 is above 5, so the window becomes -2..8.
                if (datasetRangeLowerWithPadding < -(minTicks/2d)) {
                    rangeLower = datasetRangeLowerWithPadding;
                    rangeUpper = datasetRangeLowerWithPadding + (minTicks);
                }
                if (datasetRangeUpperWithPadding > (minTicks/2d)) {
                    rangeLower = datasetRangeUpperWithPadding - (minTicks);
                    rangeUpper = datasetRangeUpperWithPadding;
                }

                if (datasetDomainLowerWithPadding < -(minTicks/2d)) {
                    domainLower = datasetDomainLowerWithPadding;
                    domainUpper = datasetDomainLowerWithPadding + (minTicks);
                }
                if (datasetDomainUpperWithPadding > (minTicks/2d)) {
                    domainLower = datasetDomainUpperWithPadding - (minTicks);
                    domainUpper = datasetDomainUpperWithPadding;
                }
            }
        }

        // The width and height are those recorded when the chart panel last drew. When they are
        // equal, neither branch below runs and the axes keep their previous bounds.
        Rectangle2D dataArea = chartPanel.getChartRenderingInfo().getPlotInfo().getDataArea();
        // Width is stored under the range name and height under the domain name, and the formulas
        // below use them that way throughout.
        double java2DRangePixelDistance = dataArea.getWidth();
        double java2DDomainPixelDistance = dataArea.getHeight();

        //pad one axis so that both axes get the same scale on the data area

        double psize = 0;

        if (java2DRangePixelDistance > java2DDomainPixelDistance) { //width > height -->
            // psize is the amount added to each end of the domain so its pixels per millimeter
            // match the range. Example: range -5..5, domain -5..5 and a 400x200 data area give
            // psize = (10*2 - 10)/2 = 5. The domain becomes -10..10, and both axes show 20 pixels
            // per mm.
            psize = ((rangeUpper - rangeLower) * java2DRangePixelDistance / java2DDomainPixelDistance - (domainUpper - domainLower)) / 2d;

            // When psize times the width truncates to 0, meaning its magnitude is below 1, the
            // method returns without applying even the computed bounds.
            if ((int)(psize*java2DRangePixelDistance) == 0)
                return;

            // A negative psize means the domain is already relatively too wide, so the range is
            // padded instead. Example: range span 2, domain span 10 and a 400x200 area give psize
            // = (4 - 10)/2 = -3 and psize2 = (10*0.5 - 2)/2 = 1.5. The range span becomes 5 over
            // 200 pixels and the domain stays 10 over 400, both 40 pixels per mm.
            if (psize < 0) {
                double psize2 = ((domainUpper - domainLower) * java2DDomainPixelDistance / java2DRangePixelDistance - (rangeUpper - rangeLower)) / 2d;
                //pad the range axis
                plot.getRangeAxis().setLowerBound(rangeLower - psize2);
                plot.getRangeAxis().setUpperBound(rangeUpper + psize2);

                //keep the computed domain bounds
                plot.getDomainAxis().setLowerBound(domainLower);
                plot.getDomainAxis().setUpperBound(domainUpper);

            } else {
                //keep the computed range bounds
                plot.getRangeAxis().setLowerBound(rangeLower);
                plot.getRangeAxis().setUpperBound(rangeUpper);

                //pad the domain axis
                plot.getDomainAxis().setLowerBound(domainLower - psize);
                plot.getDomainAxis().setUpperBound(domainUpper + psize);
            }

        } else if (java2DDomainPixelDistance > java2DRangePixelDistance) { //height > width
            // Mirrors the width-greater case: when height exceeds width, psize pads the range, and
            // a negative value pads the domain with psize2 instead. Example: equal 10 mm spans in
            // an area 200 wide and 400 high give psize = (10*2 - 10)/2 = 5. The range becomes
            // -10..10 over 400 pixels and the domain stays -5..5 over 200.
            psize = ((domainUpper - domainLower) * java2DDomainPixelDistance / java2DRangePixelDistance - (rangeUpper - rangeLower)) / 2d;
            if ((int)(psize*java2DDomainPixelDistance) == 0)
                return;

            if (psize < 0) {
                double psize2 = ((rangeUpper - rangeLower) * java2DRangePixelDistance / java2DDomainPixelDistance - (domainUpper - domainLower)) / 2d;

                //keep the computed range bounds
                plot.getRangeAxis().setLowerBound(rangeLower);
                plot.getRangeAxis().setUpperBound(rangeUpper);

                //pad the domain axis
                plot.getDomainAxis().setLowerBound(domainLower - psize2);
                plot.getDomainAxis().setUpperBound(domainUpper + psize2);
            } else {
                //pad the range axis
                plot.getRangeAxis().setLowerBound(rangeLower - psize);
                plot.getRangeAxis().setUpperBound(rangeUpper + psize);

                //keep the computed domain bounds
                plot.getDomainAxis().setLowerBound(domainLower);
                plot.getDomainAxis().setUpperBound(domainUpper);
            }

        }
    }

    /**
     * Builds the vertical button column in this order, with 8-pixel gaps: three mutually exclusive
     * view toggles, a reset button and a coordinate-system toggle. Some actions refer to buttons
     * created later in this method; they only run on clicks, after all the fields are assigned.
     */
    protected JPanel createChartButtonPanel() {
        LinkedList<AbstractButton> chartButtons = new LinkedList<>();
        float alignment = Component.CENTER_ALIGNMENT;

        m_POIProjectionModeButton = (JToggleButton) ButtonFactory.createButton(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent evt) {
                        // Acts only when the toggle becomes selected. Clicking the selected toggle
                        // again deselects it but leaves its view shown and the charts untouched.
                        if (m_POIProjectionModeButton.isSelected()) {
                            setPanelsVisibility(true, false, false);
                            m_POITimeModeButton.setSelected(false);
                            m_AngleDistanceModeButton.setSelected(false);
                            // Each mode switch asks the parent UI to clear the charts and restart
                            // its timer.
                            m_ParentUI.clearChartsAndResetTimer();
                        }
                    }
                },
                ResImg3D.loadIcon("i_chartmeas_plane.png"),
                ResImg3D.loadIcon("i_chartmeas_plane_s.png"),
                ResImg3D.loadIcon("i_chartmeas_plane_h.png"),
                ResImg3D.L_JT_SHOW_POI_ON_PLANE, true, null);

        m_POIProjectionModeButton.setEnabled(true);
        // Starts selected, matching the projection view being the only visible view after
        // construction.
        m_POIProjectionModeButton.setSelected(true);
        chartButtons.add(m_POIProjectionModeButton);


        m_POITimeModeButton = (JToggleButton) ButtonFactory.createButton(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent evt) {
                        if (m_POITimeModeButton.isSelected()) {
                            setPanelsVisibility(false, true, false);
                            m_POIProjectionModeButton.setSelected(false);
                            m_AngleDistanceModeButton.setSelected(false);
                            m_ParentUI.clearChartsAndResetTimer();
                        }
                    }
                },
                ResImg3D.loadIcon("i_chartmeas_move.png"),
                ResImg3D.loadIcon("i_chartmeas_move_s.png"),
                ResImg3D.loadIcon("i_chartmeas_move_h.png"),
                ResImg3D.L_JT_SHOW_POI, true, null);

        m_POITimeModeButton.setEnabled(true);
        m_POITimeModeButton.setSelected(false);
        chartButtons.add(m_POITimeModeButton);

        m_AngleDistanceModeButton = (JToggleButton) ButtonFactory.createButton(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent evt) {
                        if (m_AngleDistanceModeButton.isSelected()) {
                            setPanelsVisibility(false, false, true);
                            m_POITimeModeButton.setSelected(false);
                            m_POIProjectionModeButton.setSelected(false);
                            m_ParentUI.clearChartsAndResetTimer();
                        }
                    }
                },
                ResImg3D.loadIcon("i_chartmeas_angle.png"),
                ResImg3D.loadIcon("i_chartmeas_angle_s.png"),
                ResImg3D.loadIcon("i_chartmeas_angle_h.png"),
                ResImg3D.L_JT_SHOW_ANGLE_AND_DISTANCE, true, null);

        m_AngleDistanceModeButton.setEnabled(true);
        m_AngleDistanceModeButton.setSelected(false);
        chartButtons.add(m_AngleDistanceModeButton);

        m_ResetChartsButton = (JButton) ButtonFactory.createButton( //clearChartsAndResetTimer
                new AbstractAction() {
                    public void actionPerformed(ActionEvent evt) {
                        // Reset is ignored while the parent's record button is selected, and when
                        // the controller reports no measurements.
                        if (!m_ParentUI.m_RecordButton.isSelected() ) {
                            if (m_JTController.hasMeasurements()) m_ParentUI.clearChartsAndResetTimer();
                        }
                    }
                },
                ResImg3D.loadIcon("graf_reset.png"),
                ResImg3D.loadIcon("graf_reset_s.png"),
                ResImg3D.loadIcon("graf_reset_h.png"),
                ResImg3D.L_JT_RESET_CHARTS, false, null);
        chartButtons.add(m_ResetChartsButton);

        m_ShowMeasCoordinateSystemButton = (JToggleButton) ButtonFactory.createButton(
                new AbstractAction() {
                    public void actionPerformed(ActionEvent evt) {
                        // Only bit 0 of the child mask changes, following the toggle's state; the
                        // changed mask is passed back through setChildMask so the switch applies
                        // it.
                        BitSet orig = m_ParentUI.m_MeasCoordinateSwitch.getChildMask();
                        if (m_ShowMeasCoordinateSystemButton.isSelected())
                            orig.set(0,true);
                        else orig.set(0,false);
                        m_ParentUI.m_MeasCoordinateSwitch.setChildMask(orig);
                    }
                },
                ResImg3D.loadIcon("i_xyz_planes_gray.png"),
                ResImg3D.loadIcon("i_xyz_planes_gray_s.png"),
                ResImg3D.loadIcon("i_xyz_planes_gray_h.png"),
                ResImg3D.L_JT_MEAS_COORDINATE_SYSTEM, true, null);

        chartButtons.add(m_ShowMeasCoordinateSystemButton);
        // setSelected does not fire the action, so the switch's mask is left as it was at start.
        m_ShowMeasCoordinateSystemButton.setSelected(false);

        JPanel toolsPanel = new JPanel();
        toolsPanel.setLayout(new BoxLayout(toolsPanel, BoxLayout.Y_AXIS));
        toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        toolsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        toolsPanel.setBorder(BorderFactory.createEmptyBorder());
        toolsPanel.setOpaque(false);
        toolsPanel.setPreferredSize(new Dimension(60, 300));
        toolsPanel.add(Box.createVerticalStrut(8));
        // Giving each button the same centered alignment keeps them lined up in the BoxLayout
        // column.
        for (AbstractButton btn : chartButtons) {
            btn.setAlignmentX(alignment);
            toolsPanel.add(btn);
            toolsPanel.add(Box.createVerticalStrut(8));
        }

        return toolsPanel;
    }

    /**
     * Rebuilds every collection from the controller's full measurement list, skipping hidden
     * annotations, then rescales the projection axes. With no measurements it returns at once and
     * leaves the current series in place. Point-of-interest series are added in list order, which
     * keeps each measurement at the same index across the six collections.
     */
    public void resetCharts() {
        if (! m_JTController.hasMeasurements() )
            return;

        removeAllMeasurements();
        for (Iterator iter = m_JTController.getMeasurements().iterator(); iter.hasNext();) {
            SurfaceMeasurement measurement = (SurfaceMeasurement) iter.next();
            MeasurementSeries series = measurement.getSeries();
            if (measurement.getCAnnotation().isVisible()) {
                // The three instanceof tests are independent, so a series matching more than one
                // type is added to each matching chart.
                if (series instanceof SeriesPointOfInterest) {
                    m_STimeCollection.addSeries(series.getTimeSeriesX());
                    m_CTimeCollection.addSeries(series.getTimeSeriesY());
                    m_ATimeCollection.addSeries(series.getTimeSeriesZ());
                    m_SCollection.addSeries(series.getSeriesX());
                    m_CCollection.addSeries(series.getSeriesY());
                    m_ACollection.addSeries(series.getSeriesZ());
                }
                if (series instanceof SeriesDistance) {
                    m_DistanceCollection.addSeries(series.getSeriesDistance());
                }
                if (series instanceof SeriesAngle) {
                    m_AngleCollection.addSeries(series.getSeriesAngle());
                }
            }
        }
        resetAxes();
    }

    /**
     * Rescales the three projection plots only while their view is visible; otherwise they are
     * left to their datasetChanged override.
     */
    private void resetAxes() {
         if ( m_POIProjectionViewPanel.isVisible() ){
             resetEqualAxesPlot(m_SPlot);
             resetEqualAxesPlot(m_CPlot);
             resetEqualAxesPlot(m_APlot);
         }
    }

    /**
     * Restores black axis labels and ticks, then recomputes the equal-scale bounds for the plot.
     */
    private void resetEqualAxesPlot(XYPlot plot){
        NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
        domainAxis.setLabelPaint(Color.BLACK);
        domainAxis.setTickLabelPaint(Color.BLACK);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setLabelPaint(Color.BLACK);
        rangeAxis.setTickLabelPaint(Color.BLACK);

        updateScatterPlotAxes(plot);
    }

    /**
     * Refreshes the series key, removes any copy of the measurement already charted, then adds its
     * series again only if its annotation is visible, so hiding an annotation takes it off the
     * charts. The removal matches by the refreshed key. Point-of-interest series are appended to
     * all six collections, which keeps their indices aligned.
     */
    public void addMeasurement(SurfaceMeasurement m) {
        MeasurementSeries c = m.getSeries();
        c.updateSeriesKey();
        removeMeasurement(m);
        if (m.getCAnnotation().isVisible()) {
            if (c instanceof SeriesPointOfInterest) {
                m_STimeCollection.addSeries(m.getSeries().getTimeSeriesX());
                m_CTimeCollection.addSeries(m.getSeries().getTimeSeriesY());
                m_ATimeCollection.addSeries(m.getSeries().getTimeSeriesZ());
                m_SCollection.addSeries(m.getSeries().getSeriesX());
                m_CCollection.addSeries(m.getSeries().getSeriesY());
                m_ACollection.addSeries(m.getSeries().getSeriesZ());
            }
            if (c instanceof SeriesDistance) {
                m_DistanceCollection.addSeries(m.getSeries().getSeriesDistance());
            }
            if (c instanceof SeriesAngle) {
                m_AngleCollection.addSeries(m.getSeries().getSeriesAngle());
            }
        }
    }

    /**
     * Finds a point of interest by its X series key in the sagittal collection and removes that
     * same index from all six point-of-interest collections, which relies on their indices staying
     * aligned. Distance and angle series are found by key in their own collections. A measurement
     * that is not charted changes nothing.
     */
    public void removeMeasurement(SurfaceMeasurement m) {
        MeasurementSeries c = m.getSeries();
        if (c instanceof SeriesPointOfInterest) {
            for (int i = 0; i < m_SCollection.getSeriesCount(); i++) {
                if (m_SCollection.getSeriesKey(i).equals(c.getSeriesX().getKey())) {
                    m_STimeCollection.removeSeries(i);
                    m_CTimeCollection.removeSeries(i);
                    m_ATimeCollection.removeSeries(i);
                    m_SCollection.removeSeries(i);
                    m_CCollection.removeSeries(i);
                    m_ACollection.removeSeries(i);
                }
            }
        }
        if (c instanceof SeriesDistance) {
            for (int i = 0; i < m_DistanceCollection.getSeriesCount(); i++) {
                if (m_DistanceCollection.getSeriesKey(i).equals(c.getSeriesDistance().getKey())) {
                    m_DistanceCollection.removeSeries(i);
                }
            }
        }
        if (c instanceof SeriesAngle) {
            for (int i = 0; i < m_AngleCollection.getSeriesCount(); i++) {
                if (m_AngleCollection.getSeriesKey(i).equals(c.getSeriesAngle().getKey())) {
                    m_AngleCollection.removeSeries(i);
                }
            }
        }
    }

    /**
     * Empties all eight collections; resetCharts calls this before adding the current measurements
     * back.
     */
    public void removeAllMeasurements() {
        m_STimeCollection.removeAllSeries();
        m_CTimeCollection.removeAllSeries();
        m_ATimeCollection.removeAllSeries();
        m_SCollection.removeAllSeries();
        m_CCollection.removeAllSeries();
        m_ACollection.removeAllSeries();
        m_DistanceCollection.removeAllSeries();
        m_AngleCollection.removeAllSeries();
    }

    /**
     * Builds fresh renderers and colors series index j with the annotation color of the
     * measurement whose series key matches. One renderer is shared by each time chart and its
     * projection plot, because a point of interest sits at the same index in both collections. A
     * renderer is installed only if at least one series matches, so plots without a match keep
     * their previous renderer. DeviationRenderer(true, false) draws lines without shapes.
     */
    public void updateMeasurementColor(ArrayList<SurfaceMeasurement> measurements) {
        DeviationRenderer rendererS = new DeviationRenderer(true, false);
        DeviationRenderer rendererC = new DeviationRenderer(true, false);
        DeviationRenderer rendererA = new DeviationRenderer(true, false);

        for (int j = 0; j < m_SCollection.getSeriesCount(); j++) {
            //Returns the series key for the series with the specified index.
            Comparable tempSeries = m_SCollection.getSeriesKey(j);
            for (SurfaceMeasurement m : measurements) {
                // Annotation type 61 is paired with point-of-interest series here; 62 and 63 below
                // are paired with distance and angle series.
                if ((m.getCAnnotation().getType() == 61)
                        &&
                        (tempSeries.equals(m.getSeries().getSeriesX().getKey()))) {
                    rendererS.setSeriesPaint(j, m.getCAnnotation().getColor());
                    rendererC.setSeriesPaint(j, m.getCAnnotation().getColor());
                    rendererA.setSeriesPaint(j, m.getCAnnotation().getColor());
                    m_STimePlot.setRenderer(rendererS);
                    m_CTimePlot.setRenderer(rendererC);
                    m_ATimePlot.setRenderer(rendererA);
                    m_SPlot.setRenderer(rendererS);
                    m_CPlot.setRenderer(rendererC);
                    m_APlot.setRenderer(rendererA);
                }
            }
        }

        DeviationRenderer rendererD = new DeviationRenderer(true, false);
        for (int j = 0; j < m_DistanceCollection.getSeriesCount(); j++) {
            Comparable tempSeries = m_DistanceCollection.getSeriesKey(j);
            for (SurfaceMeasurement m : measurements) {
                if ((m.getCAnnotation().getType() == 62)
                        &&
                        (tempSeries.equals(m.getSeries().getSeriesDistance().getKey()))) {
                    rendererD.setSeriesPaint(j, m.getCAnnotation().getColor());

                    m_DistancePlot.setRenderer(rendererD);
                }
            }
        }

        DeviationRenderer rendererAA = new DeviationRenderer(true, false);
        for (int j = 0; j < m_AngleCollection.getSeriesCount(); j++) {
            Comparable tempSeries = m_AngleCollection.getSeriesKey(j);
            for (SurfaceMeasurement m : measurements) {
                if ((m.getCAnnotation().getType() == 63)
                        &&
                        (tempSeries.equals(m.getSeries().getSeriesAngle().getKey()))) {
                    rendererAA.setSeriesPaint(j, m.getCAnnotation().getColor());

                    m_AnglePlot.setRenderer(rendererAA);
                }
            }
        }
    }

    /**
     * Goes through addMeasurement's refresh-remove-add sequence, so a text change reaches the
     * charts as a re-added series under its refreshed key.
     */
    public void updateMeasurementText(SurfaceMeasurement m) {
        this.addMeasurement(m);
    }

}
