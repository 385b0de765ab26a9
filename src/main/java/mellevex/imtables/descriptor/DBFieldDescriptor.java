/*
 * Describes a column stored in the database, with every attribute set at once by the constructor.
 * It adds the DICOM tag, custom field, length, modification flag and maximum length to the base
 * fields. getUiName looks first in fieldNames.rec under CONF, then in the localized FIELD_
 * resource for the id, and falls back to the stored name.
 */
package mellevex.imtables.descriptor;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.LocalizedMessage;

import java.util.MissingResourceException;
import java.util.Set;

public class DBFieldDescriptor extends FieldDescriptor
{
	String m_dicomtag;
	String m_customfield;
	String m_length;
	String m_modflag;
	int m_maxlen;

	public DBFieldDescriptor(final String colid,
									 final String dbname,
									 final String dbtype,
									 final String uiname,
									 final String vr,
									 final String dicomtag,
									 final String customfield,
									 final String defsort,
									 final String modflag,
									 final Set<String> tablesNames,
									 final String length,
										int maxLen)
	{
		super(colid);
		m_dbname = dbname;
		m_dbtype = dbtype;
		m_uiname = uiname;
		m_vr = vr;
		m_dicomtag = dicomtag;
		m_customfield = customfield;
		m_defsort = defsort;
		m_modflag = modflag;
		m_tableNames = tablesNames;
		m_length = length;
		m_maxlen = maxLen; 
	}

	public String getUiName()
	{
		final String envConfPath = IMEnvBase.getEnv("CONF");
		final String path = envConfPath + "/fieldNames.rec"; // TODO cache rec
		// A config entry wins over the localized name; a missing resource is swallowed so the
		// stored name is used.
		final String result = IMEnv.getConfigProperty(path, m_colid);
		if (result != null) return result;

        String resource=null;
        try{
            resource=LocalizedMessage.getLocalFieldName("FIELD_"+m_colid);
            if(resource!=null)
                return resource;
        } catch (MissingResourceException e)
        {
        }
        return m_uiname;
	}

	public String getDicomTag()
	{
		return m_dicomtag;
	}

	public String getCustomField()
	{
		// null, empty and "_" all mean no custom field, and each returns null.
		if (m_customfield == null || "".equals(m_customfield) || "_".equals(m_customfield))
			return null;
		return m_customfield;
	}

	public String getModFlag()
	{
		return m_modflag;
	}

	public String getLength() {
    return m_length;
  }
  
  public int getMaxLen() {
    return m_maxlen;
  }

  @Override
	public String toString()
	{
		return "(dbName=\"" + m_dbname + "\", uiName=\"" + m_uiname + "\")";
	}
}
