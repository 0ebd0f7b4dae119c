package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import cyrerex.LAFConstants;

/**
 * A small undecorated pop-up for choosing the size of an image grid: a matrix of cells of which
 * the ones from the top left corner to the cell under the mouse are highlighted; a click chooses
 * that many columns and rows and hands them to the receiver. An optional panel (e.g. slice
 * settings) is shown below the matrix. Escape closes the pop-up and reports a cancel (0, 0).
 */
public class GridSelectionDlg extends JDialog {

	/** Gap between cells in pixels. */
	private static final int GAP = 2;

	/** Receives the chosen size. */
	private final IGridSizeReceiver m_Receiver;

	/** The most columns and rows that can be chosen. */
	private final int m_MaxX, m_MaxY;

	/** Side length of a cell in pixels. */
	private final int m_CellSize;

	/** The size under the mouse, 0 when the mouse is outside the matrix. */
	private int m_HoverX, m_HoverY;

	/** The size chosen last, 0 before the first choice. */
	private int m_CurrentX, m_CurrentY;

	/** Shows the size under the mouse. */
	private final JLabel m_SizeLabel = new JLabel(" ", SwingConstants.CENTER);

	/**
	 * @param owner the owner frame
	 * @param receiver receives the chosen columns and rows
	 * @param extraPanel a panel shown below the matrix; may be null
	 * @param maxX the most columns
	 * @param maxY the most rows
	 * @param cellSize side length of a cell in pixels
	 */
	public GridSelectionDlg(Frame owner, IGridSizeReceiver receiver, JPanel extraPanel, int maxX, int maxY,
			int cellSize) {
		// The dialog is not modal, so the constructor and later calls return at once. The size
		// arrives through the receiver.
		super(owner, false);
		m_Receiver = receiver;
		m_MaxX = maxX;
		m_MaxY = maxY;
		m_CellSize = cellSize;
		setUndecorated(true);

		JPanel matrix = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				for (int y = 0; y < m_MaxY; y++) {
					for (int x = 0; x < m_MaxX; x++) {
						boolean lit = x < m_HoverX && y < m_HoverY;
						g.setColor(lit ? LAFConstants.DARK_BLUE : Color.WHITE);
						g.fillRect(GAP + x * (m_CellSize + GAP), GAP + y * (m_CellSize + GAP), m_CellSize, m_CellSize);
						g.setColor(Color.GRAY);
						g.drawRect(GAP + x * (m_CellSize + GAP), GAP + y * (m_CellSize + GAP), m_CellSize - 1,
								m_CellSize - 1);
					}
				}
			}
		};
		// The preferred size is one gap plus a cell and a gap per column or row. Five cells of 16
		// give 2 + 5 * 18 = 92.
		matrix.setPreferredSize(new Dimension(GAP + m_MaxX * (m_CellSize + GAP), GAP + m_MaxY * (m_CellSize + GAP)));
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				setHover(cellAt(e.getX()), cellAt(e.getY()));
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				setHover(0, 0);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int x = cellAt(e.getX());
				int y = cellAt(e.getY());
				// A release outside the matrix chooses nothing. choose does not close the pop-up.
				if (x > 0 && y > 0 && x <= m_MaxX && y <= m_MaxY) {
					choose(x, y);
				}
			}
		};
		matrix.addMouseListener(mouse);
		matrix.addMouseMotionListener(mouse);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		content.add(m_SizeLabel, BorderLayout.NORTH);
		content.add(matrix, BorderLayout.CENTER);
		if (extraPanel != null) {
			content.add(extraPanel, BorderLayout.SOUTH);
		}
		setContentPane(content);

		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		content.getActionMap().put("cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// On Escape the glass panel is hidden before the cancel (0, 0) is reported.
				dispose();
				m_Receiver.setGlassPanelVisible(false);
				m_Receiver.setGridSize(0, 0);
			}
		});
		pack();
	}

	/**
	 * @return the columns chosen last, 0 before the first choice
	 */
	public int getCurrentX() {
		return m_CurrentX;
	}

	/**
	 * @return the rows chosen last, 0 before the first choice
	 */
	public int getCurrentY() {
		return m_CurrentY;
	}

	/** The 1-based cell count up to a pixel position of the matrix. */
	private int cellAt(int pos) {
		// The gap after a cell counts for that cell. With cells of 16, positions 2 to 19 give 1,
		// position 20 gives 2, and positions 0 to 1 give 0.
		return pos < GAP ? 0 : (pos - GAP) / (m_CellSize + GAP) + 1;
	}

	private void setHover(int x, int y) {
		// If either count falls outside the matrix, both are reset, so nothing is lit and the
		// label is blank.
		if (x > m_MaxX || y > m_MaxY || x < 1 || y < 1) {
			x = 0;
			y = 0;
		}
		m_HoverX = x;
		m_HoverY = y;
		// The label reads rows x columns.
		m_SizeLabel.setText(x > 0 ? y + " x " + x : " ");
		repaint();
	}

	/**
	 * Takes a size as chosen and hands it to the receiver.
	 * @param x columns
	 * @param y rows
	 */
	private void choose(int x, int y) {
		m_CurrentX = x;
		m_CurrentY = y;
		m_Receiver.setGridSize(x, y);
	}
}
