/*
 * Draws one or more data series as polylines inside a fixed rectangle, all sharing one vertical
 * scale. Add stores each series with its color and stroke at the same index of three parallel
 * vectors and raises the running maximum; Plot then maps every series against that maximum.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Vector;

public class XYPlot
{
	private int m_X;
	private int m_Y;
	private int m_Width;
	private int m_Height;
	private Vector m_Plots;
	private Vector m_Colors;
	private Vector m_Strokes;
	private double m_MaximumValue;

	/**
	 * Must be set before Add, since the maximum is taken under the setting in force when each
	 * series is added.
	 */
	boolean doscale=true; //plot square roots of the values

	XYPlot (int x, int y, int width, int height)
	{
		m_X = x;
		m_Y = y;
		m_Width = width;
		m_Height = height;
		m_Plots = new Vector();
		m_Colors = new Vector();
		m_Strokes = new Vector();
		m_MaximumValue = 0;
	}
	public void Add (double [] plot, Color color, Stroke stroke)
	{
		m_Plots.add (plot);
		m_Colors.add (color);
		m_Strokes.add (stroke);
		double d;
		for (int  i= 0; i < plot.length; ++i) 
			{
				if (doscale) d=Math.sqrt(plot[i]);
				else d=plot[i];
				if (d > m_MaximumValue) m_MaximumValue = d;
			}
    }
	public void Plot (Graphics g)
	{
			
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color color;
		Stroke stroke;
		for (int i = 0; i < m_Plots.size(); ++i)
		{
			double [] plot = (double [])m_Plots.get (i);
			color = (Color)m_Colors.get (i);
			stroke = (Stroke)m_Strokes.get (i);
			g2d.setColor (color);
			g2d.setStroke (stroke);
			int [] x = new int [plot.length];
			int [] y = new int [plot.length];
			double d;
			for (int j = 0; j < plot.length; ++j)
			{
				// Points are spread evenly from m_X to m_X plus the width; five points over width
				// 100 sit at offsets 0, 25, 50, 75 and 100.
				x[j] = (int) ( (double)m_Width / (double)(plot.length-1) * (double)j
						+ (double)m_X);
				if (doscale) d=Math.sqrt(plot[j]);
				else d=plot[j];
				// Zero sits on the bottom edge and the maximum reaches the top; with height 100,
				// maximum 10 and value 25 scaled to 5, the point sits 50 pixels above the bottom.
				y[j] = (int) ( (double)(m_Y+m_Height)
						- ((double)m_Height / m_MaximumValue * d));
			}
			g2d.drawPolyline (x, y, plot.length);
		}
	}
}
