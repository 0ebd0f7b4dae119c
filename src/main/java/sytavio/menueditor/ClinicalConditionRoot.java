/*
 * Holds the top-level clinical condition categories as an editable tree root and indexes the
 * condition descriptors beneath them. init walks every category depth first. It numbers
 * categories, sub-categories and conditions with one running counter, and gives each condition its
 * category and two semicolon-joined paths (CH and NGF). It fills a name-keyed condition map and a
 * separate map of built attribute-group conditions. getClinicalConditions builds the maps lazily,
 * and getClinicalCondition checks them before searching the tree; editing the category list does
 * not refresh them, but clearConditions makes the next lookup rebuild them.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;

import ralradex.tools.StrTools;

public class ClinicalConditionRoot implements Serializable , DragableNode , XMLInterface , Iterable<ClinicalConditionCategory>
{
	private static String XML_NAME = "clinical-condition-root";

	private LinkedList<ClinicalConditionCategory> 				m_Categories			= new LinkedList<ClinicalConditionCategory>();
	/**
	 * Conditions keyed by name, in walk order; null until init runs and again after
	 * clearConditions.
	 */
	private LinkedHashMap<String, ClinicalConditionDesc>		m_Conditions;
	/**
	 * One built condition per attribute-group name; not returned by getClinicalConditions, but
	 * found by getClinicalCondition.
	 */
	private LinkedHashMap<String, ClinicalConditionDesc>		m_AttrGroupConditions;
	/**
	 * Running counter shared by init and walkSubCategories, so order numbers run across the whole
	 * tree; an attribute-group condition shares its number with the sub-category numbered right
	 * after it.
	 */
	private int													orderno;

	/**
	 * Only m_Conditions is cleared, but since init tests that field alone, the next init also
	 * recreates the attribute-group map and restarts numbering at 0.
	 */
	public void clearConditions()
	{
		m_Conditions			= null;
	}

	public void init()
	{
		// Returns early once built, so repeated calls keep the existing order numbers.
		if 	(m_Conditions != null)
			return;
		m_Conditions 			= new LinkedHashMap<String,ClinicalConditionDesc>();
		m_AttrGroupConditions	= new LinkedHashMap<String,ClinicalConditionDesc>();
		orderno					= 0;
		
		for (ClinicalConditionCategory category : m_Categories)
		{
			// A path starts with the top category's text only when it is included; otherwise a
			// sub-category adds a leading ';', e.g. an excluded top with included sub "Occlusal"
			// gives ";Occlusal".
			String	chPath = "";
			String	ngfPath = "";
			
			if (category.includeInCH()) chPath = chPath + category.getNodeText();
			if (category.includeInNGF()) ngfPath = ngfPath + category.getNodeText();
			
			category.setOrder(orderno);
			orderno++;
			
			walkSubCategories(category, category, chPath, ngfPath);
		}
	}
		
	/**
	 * Builds the maps on first use; the result is the values view of the condition map, in walk
	 * order.
	 */
	public Collection<ClinicalConditionDesc> getClinicalConditions()
	{
		if 	(m_Conditions != null)
			return m_Conditions.values();
		
		init();
		
		return m_Conditions.values();
	}

	/**
	 * Recursive step: category is the node being scanned, parentCategory its parent, and
	 * chPath/ngfPath the paths accumulated down to category.
	 */
	private void walkSubCategories(ClinicalConditionCategory category, 
								   ClinicalConditionCategory parentCategory, 
								   String chPath, 
								   String ngfPath)
	{
		for (Object child : category)
		{
			if (child instanceof ClinicalConditionDesc) 
			{
				((ClinicalConditionDesc) child).setOrder(orderno);
				
				((ClinicalConditionDesc) child).setCategory(category);
				((ClinicalConditionDesc) child).setCategoryCH(chPath);
				((ClinicalConditionDesc) child).setCategoryNGF(ngfPath);
				orderno++;
				
				String name = ((ClinicalConditionDesc) child).getName();
				
				// The value comes from getClinicalCondition, which returns an entry already stored
				// under the name, so with duplicate names the first walked stays. An
				// attribute-group condition with that name is returned before the tree search. For
				// a unique name the search finds this child again and sets the same category and
				// paths.
				m_Conditions.put(name, getClinicalCondition(name));
			}

			if (child instanceof ClinicalConditionCategory) 
			{
				ClinicalConditionCategory subCategory = (ClinicalConditionCategory) child;
				String chSubPath = chPath;
				String ngfSubPath = ngfPath;
				// Sub-paths grow by ';' plus the sub-category text only where included, e.g.
				// "Caries" plus included "Occlusal" gives "Caries;Occlusal".
				if (subCategory.includeInCH()) chSubPath = chSubPath + ";" + subCategory.getNodeText();
				if (subCategory.includeInNGF()) ngfSubPath = ngfSubPath + ";" + subCategory.getNodeText();
				
				if (subCategory.isAttributeGroup())
				{
					// The group is named after the enclosing category (tags stripped), not the
					// attribute-group sub-category, so attribute-group sub-categories under one
					// category share a single condition.
					String attrGroupName = StrTools.stripTags(category.getNodeText());
					ClinicalConditionDesc attrGroupCondition = m_AttrGroupConditions.get(attrGroupName);
					
					// Created once per name; later groups with the same name add nothing.
					if (attrGroupCondition == null)
					{
						ClinicalConditionDesc desc = new ClinicalConditionDesc();
						desc.setName(attrGroupName);
						desc.setConditionDescription(category.getNodeText());
						desc.setCategory(parentCategory);
						
						ConditionLocationType location = ConditionLocationType.MOUTH;
						boolean showInNgf = true;
					    int priority = 0;
						
						if (((ClinicalConditionCategory) child).getChildCount() > 0)
						{
							// Each condition child overwrites the values, so the last one wins;
							// with none, MOUTH, priority 0 and shown in NGF remain.
							for (Object grandChild : subCategory)
							{
								if (grandChild instanceof ClinicalConditionDesc)
								{
									location = ((ClinicalConditionDesc) grandChild).getLocation();
									priority = ((ClinicalConditionDesc) grandChild).getPriority();
									showInNgf = ((ClinicalConditionDesc) grandChild).m_ShowInNGF;
								}
							}
						}
						desc.setLocation(location);
						desc.setPriority(priority);
						
						// orderno is not advanced here, so the sub-category set below receives the
						// same number.
						desc.setOrder(orderno);
						
						// Uses the enclosing category's paths, not the sub-paths that include the
						// attribute group.
						desc.setCategoryCH(chPath);
						desc.setCategoryNGF(ngfPath);
						
						desc.m_ShowInNGF = showInNgf;
						
						LinkedList<AttributeType> attrs = new LinkedList<AttributeType>();
						attrs.add(AttributeType.HAS_CONDITION);
						desc.setAttributes(attrs);
						
						m_AttrGroupConditions.put(attrGroupName, desc);
					}
				}
				
				((ClinicalConditionCategory) child).setOrder(orderno);
				orderno++;
				
				// category becomes parentCategory for the next level, so attribute-group
				// conditions created there get this category.
				walkSubCategories((ClinicalConditionCategory) child, category, chSubPath, ngfSubPath);
			}
		}
	}

	/**
	 * Looks in the condition map, then the attribute-group map, then searches the tree, returning
	 * null if nothing matches; the search runs before init or for names absent from both maps, and
	 * needs a non-null name.
	 */
	public ClinicalConditionDesc getClinicalCondition(String name)
	{
		if (m_Conditions != null) {
			ClinicalConditionDesc desc = m_Conditions.get(name);
			if (desc != null)
				return desc;
		}
		if (m_AttrGroupConditions != null) {
			ClinicalConditionDesc desc= m_AttrGroupConditions.get(name);
			if (desc != null)
				return desc;
		}
		
		for (ClinicalConditionCategory category : m_Categories)
		{
			// Fresh builders per top category, so one category's path never carries into the next.
			StringBuilder chPath = new StringBuilder(256);
			StringBuilder ngfPath = new StringBuilder(256);
			
			if (category.includeInCH()) chPath.append(category.getNodeText());
			if (category.includeInNGF()) ngfPath.append(category.getNodeText());
			ClinicalConditionDesc desc = getSubCC(category, name, chPath, ngfPath);
			if (desc != null)
				return desc;
		}
		return null;
	}

	/**
	 * Depth-first search in child order; the first condition with the name wins and, as a side
	 * effect, receives this category and the accumulated paths.
	 */
	private ClinicalConditionDesc getSubCC(ClinicalConditionCategory category, 
										   String name,
										   StringBuilder chPath,
										   StringBuilder ngfPath)
	{
		for (Object child : category)
		{
			if (child instanceof ClinicalConditionDesc)
			{
				ClinicalConditionDesc desc = (ClinicalConditionDesc) child;
				if 	(name.equals(desc.getName()))
				{
					desc.setCategory(category);
					desc.setCategoryCH(chPath.toString());
					desc.setCategoryNGF(ngfPath.toString());
					return desc;
				}
			}
			
			if (child instanceof ClinicalConditionCategory)
			{
				ClinicalConditionCategory childCategory = (ClinicalConditionCategory) child;
				// Copied so each sibling sub-category starts from the parent's path.
				StringBuilder chSubPath = new StringBuilder(chPath);
				StringBuilder ngfSubPath = new StringBuilder(ngfPath);
				String nodeText = childCategory.getNodeText();
				
				if 	(childCategory.includeInCH()) {
					chSubPath.append(';');
					chSubPath.append(nodeText);
				}
				if 	(childCategory.includeInNGF()) {
					ngfSubPath.append(';');
					ngfSubPath.append(nodeText);
				}
				
				ClinicalConditionDesc desc = getSubCC(childCategory, name, chSubPath, ngfSubPath);
				if (desc != null)
					return desc;
			}
		}
		return null;
	}
	
	// Iterable<ClinicalConditionCategory>
	@Override
	public Iterator<ClinicalConditionCategory> iterator()
	{
		return m_Categories.iterator();
	}

	// XMLInterface
	@Override
	public void writeXMLAttributes(XMLOutputStream stream)
	{
	}

	@Override
	public void readXMLAttributes(Attributes attributes)
	{
	}

	/**
	 * Returns null outside 0..size-1 instead of throwing.
	 */
	@Override
	public XMLInterface getXMLElement(int index)
	{
		if (index >= 0 && index < m_Categories.size())
			return m_Categories.get(index);
		return null;
	}

	@Override
	public void addXMLElement(int index, XMLInterface element)
	{
		// The element must be a ClinicalConditionCategory or the cast fails; index must lie in
		// 0..size.
		m_Categories.add(index, (ClinicalConditionCategory) element);
	}

	// DragableNode
	@Override
	public boolean canBeSelected()
	{
		return true;
	}

	@Override
	public boolean isAlwaysVisible()
	{
		return false;
	}

	@Override
	public boolean paintNode(DragableTree tree, Graphics2D g, Rectangle bounds, Rectangle clipBounds, int state,
			boolean selected)
	{
		return false;
	}

	@Override
	public String getNodeText()
	{
		return "Clinical Conditions";
	}

	@Override
	public Image getNodeIcon()
	{
		return null;
	}

	@Override
	public boolean canHaveChildren()
	{
		return true;
	}

	@Override
	public boolean canInsert(Object item)
	{
		// Accepts either a Class or an instance; the match is on the exact class, so subclasses
		// are refused.
		if (item instanceof Class == false)
			item = item.getClass();

		return item.equals(ClinicalConditionCategory.class);
	}

	@Override
	public void remove(DragableTree tree, DragableNode node)
	{
		m_Categories.remove(node);
	}

	@Override
	public void insert(DragableTree tree, DragableNode node, int index)
	{
		// Only ClinicalConditionCategory nodes pass the cast.
		m_Categories.add(index, (ClinicalConditionCategory) node);
	}

	@Override
	public int getChildCount()
	{
		return m_Categories.size();
	}

	@Override
	public DragableNode getChildAt(DragableTree tree, int index)
	{
		// An out-of-range index throws from LinkedList.get.
		return m_Categories.get(index);
	}

	@Override
	public DragableNode createClone(DragableTree tree)
	{
		// Returns null, so the root is never copied.
		return null;
	}

	@Override
	public String cannotBeDeleted(DragableTree tree, DragableNode node)
	{
		// Returns this fixed message for any node, where ColumnDesc returns null.
		return "Clinical Condtion Root cannot be deleted";
	}
}
