/*
 * Tree node for a category, built from a display name alone.
 */
package sytavio.txplan;

public class CategoryNode extends TxPlanTreeNode {

	public CategoryNode(String name){
		super(name);

	}

}
