/*
 * Holds one on/off flag plus start, stop, distance and thickness values for each of the axial,
 * sagittal and coronal directions, as public fields that callers read and write directly.
 */
package sellemex.types;

import java.io.Serializable;

public class StorageParameters implements Serializable
{

	public boolean m_SendAxial;
	public boolean m_SendSagittal;
	public boolean m_SendCoronal;
	
	public double m_AxialStart;
	public double m_AxialStop;
	public double m_AxialDistance;
	public double m_AxialThickness;
	
	public double m_SagittalStart;
	public double m_SagittalStop;
	public double m_SagittalDistance;
	public double m_SagittalThickness;
	
	public double m_CoronalStart;
	public double m_CoronalStop;
	public double m_CoronalDistance;
	public double m_CoronalThickness;
	
}
