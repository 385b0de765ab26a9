/*
 * Describes a column known only by its value representation, table names and a resource key; its
 * label comes from that localized message.
 */
package mellevex.imtables.descriptor;

import mellevex.util.LocalizedMessage;

import java.util.MissingResourceException;
import java.util.Set;

public class SimpleFieldDescriptor extends FieldDescriptor
{
  String   resourceName;
  public SimpleFieldDescriptor(final String colid, final String vr, final String resourceName,
                               final String uiname,final Set<String> tableNames)
  {
    super(colid);
    m_vr=vr;
    m_uiname = uiname;
    m_tableNames=tableNames;
    this.resourceName=resourceName;
  }
  
  /**
   * Unlike the base class, this skips fieldNames.rec; a null or missing message falls back to the
   * given name.
   */
  public String getUiName() {
    String resource;
    try{
      resource=LocalizedMessage.getSimpleMessage(resourceName); 
      if(resource!=null)
        return resource;
    } catch (MissingResourceException e)
    {
    }
    return m_uiname;
  }

}
