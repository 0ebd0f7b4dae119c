/*
 * Wraps an AbutmentLib record and forwards model, colour, dimension, manufacturer and source data
 * to it, converting between java.awt.Color and the packed RGB int the record stores. The
 * constructor that takes an existing record also keeps a second AbutmentLib built from it, so
 * callers can compare edits made through this wrapper against that starting record. The
 * constructor that takes dimensions leaves the second record null.
 */
package sellemex.types;

import java.awt.Color;

import sellemex.typesg.AbutmentLib;

public class CAbutmentLib
{
  private AbutmentLib m_OldAbutmentLib;
  private AbutmentLib m_AbutmentLib;

  public CAbutmentLib(AbutmentLib _abutmentLib)
  {
    // Built before any setter runs; the setters below change only m_AbutmentLib and never this
    // object.
    m_OldAbutmentLib = new AbutmentLib(_abutmentLib);
    m_AbutmentLib = _abutmentLib;
  }

  public CAbutmentLib(double _collarLength,
                      double _extensionLength,
                      double _platformDiam,
                      double _extensionAngle,
                      Color _color)
  {
    // m_OldAbutmentLib stays null here, so getOldAbutmentLib returns null for wrappers made this
    // way; a null _color throws NullPointerException from getRGB.
    m_AbutmentLib = new AbutmentLib();
    m_AbutmentLib.setExtensionLength(_extensionLength);
    m_AbutmentLib.setPlatformDiam(_platformDiam);
    m_AbutmentLib.setExtensionAngle(_extensionAngle);
    m_AbutmentLib.setCollarLength(_collarLength);
    m_AbutmentLib.setColor(_color.getRGB());
  }

  public int getLibId()
  {
    return m_AbutmentLib.getAbutmentLibID();
  }

  public void setModel(String _model)
  {
    m_AbutmentLib.setModel(_model);
  }

  public String getModel()
  {
    return m_AbutmentLib.getModel();
  }

  public void setColor(Color _color)
  {
    m_AbutmentLib.setColor(_color.getRGB());
  }

  /**
   * new Color(int) treats the stored value as opaque RGB, so alpha is not restored: a colour set
   * with alpha 128 comes back with alpha 255.
   */
  public Color getColor()
  {
    return new Color(m_AbutmentLib.getColor());
  }

  public void setAbutmentLength(double _abtLength)
  {
    m_AbutmentLib.setAbutmentLength(_abtLength);
  }

  public double getAbutmentLength()
  {
    return m_AbutmentLib.getAbutmentLength();
  }

  public double getImplantOverlap()
  {
    return m_AbutmentLib.getImplantOverlap();
  }

  public void setExtensionLength(double _extLength)
  {
    m_AbutmentLib.setExtensionLength(_extLength);
  }

  public double getExtensionLength()
  {
    return m_AbutmentLib.getExtensionLength();
  }

  public double getExtensionHeight()
  {
    return m_AbutmentLib.getExtensionHeight();
  }

  public void setExtensionAngle(double _extAngle)
  {
    m_AbutmentLib.setExtensionAngle(_extAngle);
  }

  public double getExtensionAngle()
  {
    return m_AbutmentLib.getExtensionAngle();
  }

  public void setCollarLength(double _collarLength)
  {
    m_AbutmentLib.setCollarLength(_collarLength);
  }

  public double getCollarLength()
  {
    return m_AbutmentLib.getCollarLength();
  }

  public double getPlatformDiameter()
  {
    return m_AbutmentLib.getPlatformDiam();
  }

  public void setManufacturer(String _manufacturer)
  {
    m_AbutmentLib.setManufacturer(_manufacturer);
  }

  public String getManufacturer()
  {
    return m_AbutmentLib.getManufacturer();
  }

  /**
   * Only a positive external ID counts as external; 0 and negative IDs give false.
   */
  public boolean external()
  {
    if (m_AbutmentLib.getExternalID() > 0)
      return true;
    else
      return false;
  }

  public int getExternalId()
  {
    return m_AbutmentLib.getExternalID();
  }

  public void setProductLine(String _productLine)
  {
    m_AbutmentLib.setProductLine(_productLine);
  }

  public String getProductLine()
  {
    return m_AbutmentLib.getProductLine();
  }

  public void setSourceFile(String _sourceFile)
  {
    m_AbutmentLib.setSourceFile(_sourceFile);
  }

  public String getSourceFile()
  {
    return m_AbutmentLib.getSourceFile();
  }

  public String getConnection()
  {
    return m_AbutmentLib.getConnection();
  }

  public int getAbutmentType()
  {
    return m_AbutmentLib.getAbutmentType();
  }

  public AbutmentLib getAbutmentLib()
  {
    return m_AbutmentLib;
  }
  
  public AbutmentLib getOldAbutmentLib()
  {
    return m_OldAbutmentLib;
  }

}
