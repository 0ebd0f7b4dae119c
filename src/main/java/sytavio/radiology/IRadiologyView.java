/*
 * Lets an implementer supply the model properties nested in RadiologyTableModel.
 */
package sytavio.radiology;

public interface IRadiologyView 
{
	RadiologyTableModel.ModelProperties getTableProperties();
}
