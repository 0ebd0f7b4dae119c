package belsatec.implant;

import java.awt.GridLayout;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel with a tree of the library: manufacturers under a hidden root, their product lines
 * under them. The dialogs add the nodes and reach the tree directly.
 */
public class DynamicTree extends JPanel
{
  /** The root of the tree */
  public DefaultMutableTreeNode rootNode;

  /** The model of the tree */
  protected DefaultTreeModel treeModel;

  /** The tree */
  public JTree tree;

  public DynamicTree()
  {
    super(new GridLayout(1, 0));
    rootNode = new DefaultMutableTreeNode("Root");
    treeModel = new DefaultTreeModel(rootNode);
    tree = new JTree(treeModel);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // Handles on the top-level nodes let the manufacturers be expanded and collapsed.
    tree.setShowsRootHandles(true);
    add(tree);
  }

  /**
   * Removes all nodes but the root.
   */
  public void clear()
  {
    rootNode.removeAllChildren();
    // removeAllChildren changes the nodes without telling the model, so reload is needed for the
    // tree to show the empty root.
    treeModel.reload();
  }

  /**
   * Adds a node for the object under the root and returns it.
   */
  public DefaultMutableTreeNode addObject(Object child)
  {
    return addObject(rootNode, child);
  }

  /**
   * Adds a node for the object under the given parent (the root if null) and returns it.
   */
  public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child)
  {
    DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
    if (parent == null)
    {
      parent = rootNode;
    }
    // Inserting through the model fires the event the tree needs to show the node; the node goes
    // after the parent's last child.
    treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
    return childNode;
  }

  /**
   * Returns the node of the product line under the manufacturer, or null if there is none.
   */
  public DefaultMutableTreeNode locateNode(String manufacturer, String productLine)
  {
    Enumeration manus = rootNode.children();
    while (manus.hasMoreElements())
    {
      DefaultMutableTreeNode manu = (DefaultMutableTreeNode)manus.nextElement();
      // Matches by equals on the user objects, so nodes must hold the names as Strings; a null
      // manufacturer throws. Every manufacturer of that name is searched, not only the first.
      if (manufacturer.equals(manu.getUserObject()))
      {
        Enumeration prods = manu.children();
        while (prods.hasMoreElements())
        {
          DefaultMutableTreeNode prod = (DefaultMutableTreeNode)prods.nextElement();
          if (productLine.equals(prod.getUserObject()))
          {
            return prod;
          }
        }
      }
    }
    return null;
  }

  /**
   * Selects the node and scrolls it into view; null clears the selection.
   */
  public void setNodeSelected(DefaultMutableTreeNode node)
  {
    if (node == null)
    {
      tree.clearSelection();
      return;
    }
    // The path runs from the root down to the node, as the tree needs it for selecting and
    // scrolling.
    TreePath path = new TreePath(node.getPath());
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  /**
   * Collapses every node below the root.
   */
  public void collapseAll()
  {
    // Goes from the last row upwards, because collapsing a row removes the rows below it and
    // renumbers them, while the rows above keep their numbers.
    for (int row = tree.getRowCount() - 1; row >= 0; row--)
    {
      // A path count of 1 is the root's own row, which is left expanded.
      if (tree.getPathForRow(row).getPathCount() > 1)
      {
        tree.collapseRow(row);
      }
    }
  }
}
