/*
 * Resolves which JTree row lies under a mouse point so a data tip can be shown for that row.
 */
package cyrerex.datatips;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JTree;

class TreeDataTipListener extends DataTipListener {
	
	TreeDataTipListener() {
	    super();
	}

    @Override
    DataTipCell getCell(JComponent c, Point p) {
        JTree tree = (JTree)c;
        int row = tree.getRowForLocation(p.x, p.y);
        // getRowForLocation returns -1 when the point is not on any row.
        if (row < 0) {
            return DataTipCell.NONE;
        } else {
            return new TreeDataTipCell(tree, row);
        }
    }
}
