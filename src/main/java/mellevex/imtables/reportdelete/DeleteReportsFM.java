/*
 * Field manager for the table of one study's reports offered for deletion. It uses one static
 * descriptor map shared by every instance. In that map, ID is a local CHAR column, dictation and
 * external title use resource-labelled simple descriptors, and the other columns reuse the base
 * manager's descriptors. Every column maps to the single table, and none can be sorted or
 * filtered. display turns type values into localized labels and shows empty status or key-image
 * values as non-breaking spaces.
 */
package mellevex.imtables.reportdelete;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.imtables.descriptor.FieldDescriptor;
import mellevex.imtables.descriptor.SimpleFieldDescriptor;
import mellevex.tables.Result;
import mellevex.util.LocalizedMessage;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class DeleteReportsFM extends IMFieldManager
{
	static final String TABLE_NAME = "ReportsToDelete";

	static final Hashtable<String,FieldDescriptor> DESCRIPTORS = new Hashtable<String,FieldDescriptor>();

	static{
		// Every descriptor created here shares this one set naming the table.
		Set<String> tableNames = new HashSet<String>();
		tableNames.add(TABLE_NAME);
		DESCRIPTORS.put(Field.ID.colid,
				new DBFieldDescriptor(Field.ID.colid, "", "CHAR",
						"ID", "SH", "", "", "", "", tableNames ,"16", 0));

		// Reused descriptors keep the same names and types as the base field manager.
		DESCRIPTORS.put(Field.TYPE.colid, IMBaseFieldManager.staticGetDescriptor(Field.TYPE.colid));
		DESCRIPTORS.put(Field.DATE.colid, IMBaseFieldManager.staticGetDescriptor(Field.DATE.colid));
		DESCRIPTORS.put(Field.STATUS.colid, IMBaseFieldManager.staticGetDescriptor(Field.STATUS.colid));
		DESCRIPTORS.put(Field.AUTHOR.colid, IMBaseFieldManager.staticGetDescriptor(Field.AUTHOR.colid));
		DESCRIPTORS.put(Field.APPROVEDT.colid, IMBaseFieldManager.staticGetDescriptor(Field.APPROVEDT.colid));
		DESCRIPTORS.put(Field.APPROVER.colid, IMBaseFieldManager.staticGetDescriptor(Field.APPROVER.colid));
		DESCRIPTORS.put(Field.KEY_IMAGES.colid, IMBaseFieldManager.staticGetDescriptor(Field.KEY_IMAGES.colid));
		DESCRIPTORS.put(Field.HAS_DICTATION.colid, new SimpleFieldDescriptor(
		    Field.HAS_DICTATION.colid,"yn","DELETE_REPORTS_FLD_HAS_DICTATION","Has Dictation", tableNames));
    DESCRIPTORS.put(Field.EXT_TITLE.colid, new SimpleFieldDescriptor(
        Field.EXT_TITLE.colid,"LO","DELETE_REPORTS_FLD_EXTERNAL_TITLE","External Report Title", tableNames));

		
	}

  String []fields;
  
	public DeleteReportsFM(String []fields)
	{
		super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), new String[]{TABLE_NAME});

		// no filtering on this table
		m_filterMode = -10;
		m_fieldDescriptors = DESCRIPTORS;
		this.fields=fields;
	}

  @Override
  public String[] getFields() {
    return fields;
  }
	 
	@Override
	public String getTableName(String colid)
	{
		// There is only one table, so the column is ignored.
		return m_tableNames[0];
	}

	@Override
	public boolean isSortable(String colid)
	{
		return false;
	}

	@Override
	public boolean isFilterable(String colid)
	{
		return false;
	}

  @Override
  public String display(String[] vals, String colid, Result rs, Properties props, IMSession session)
  {
    // A TYPE value is a resource key from ReportType and is shown translated; no value gives an
    // empty string.
    if(Field.TYPE.colid.equals(colid)) {
      if(vals==null || vals.length==0)
        return "";
      return displayType(vals[0]);
    } else if(Field.STATUS.colid.equals(colid)) {
      // A null or empty first status value yields a non-breaking space so the HTML cell is not
      // blank.
      if(vals==null || vals.length==0 || vals[0]==null ||"".equals(vals[0]))
        return "&nbsp;";
      return super.display(vals, colid, rs, props, session);
    }
    else if(Field.KEY_IMAGES.colid.equals(colid)) {
      if(vals==null || vals.length==0)
        return "&nbsp;";
      return super.display(vals, colid, rs, props, session);
    }
    
    return super.display(vals, colid, rs, props, session);
  }
  /**
   * The key itself is returned when the message is null or the lookup throws, so an untranslated
   * type still shows something.
   */
  String displayType( String resourceName)
  {
    String type;
    try{
      type=LocalizedMessage.getSimpleMessage(resourceName);
      if(type==null)
        return resourceName;
    }
    catch (Exception e)
    {
      return resourceName;
    }
    return type;
  }

}
