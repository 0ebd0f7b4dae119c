/*
 * Root object for the Simple XML framework that pairs a user attribute with a list of cloud file
 * entries.
 */
package ralradex.tools;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 
 * This class represents a user inventory listing cloud case files.
 *
 */
@Root
public class CloudFilesInventoryXML 
{
  /**
   * Written as a child element list in which each item maps to a CloudFileXML.
   */
  @ElementList
  private List<CloudFileXML> cloudFiles;
  /**
   * The Simple XML attribute is required by default, so reading XML that lacks it fails.
   */
  @Attribute
  private String user;
  
  public List<CloudFileXML> getCloudFiles() 
  {
    return cloudFiles;
  }
  public void setCloudFiles(List<CloudFileXML> cloudFiles) 
  {
    this.cloudFiles = cloudFiles;
  }
  public String getUser()
  {
    return user;
  }
  public void setUser(String user)
  {
    this.user = user;
  }
}
