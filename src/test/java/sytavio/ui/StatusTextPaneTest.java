package sytavio.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import sytavio.menueditor.ClinicalConditionCategory;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.model.CustomCondition;

/**
 * Findings of the non-graphical status sort in one consistent order, also when a sub-category's
 * findings are numbered between those of its parent category.
 */
class StatusTextPaneTest
{
	@Test
	void findingsSortTransitively()
	{
		ClinicalConditionCategory parent = new ClinicalConditionCategory();
		ClinicalConditionCategory sub = new ClinicalConditionCategory();
		parent.setOrder(0);
		sub.setOrder(2);
		StatusTextPane.NonGraphicalStatusItem[] items = { item(parent, 1, "b"), item(sub, 3, "c"), item(parent, 4, "a") };
		for (StatusTextPane.NonGraphicalStatusItem a : items)
			for (StatusTextPane.NonGraphicalStatusItem b : items)
				for (StatusTextPane.NonGraphicalStatusItem c : items)
					if (a.compareTo(b) < 0 && b.compareTo(c) < 0)
						assertTrue(a.compareTo(c) < 0, a.m_CText + " < " + b.m_CText + " < " + c.m_CText);
	}

	private static StatusTextPane.NonGraphicalStatusItem item(ClinicalConditionCategory category, int order, String text)
	{
		ClinicalConditionDesc desc = new ClinicalConditionDesc();
		desc.setCategory(category);
		desc.setOrder(order);
		StatusTextPane.NonGraphicalStatusItem item = new StatusTextPane.NonGraphicalStatusItem(desc, (CustomCondition) null);
		item.m_CText = text;
		return item;
	}
}
