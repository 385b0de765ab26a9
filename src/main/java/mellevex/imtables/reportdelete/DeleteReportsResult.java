/*
 * Presents one study's reports as table rows. The static block builds the field list from the
 * Field constants in declaration order, gives all of them to the field manager, and shows all but
 * ID by default. generateResult must run before nextRow: it parses the study's report parts, wraps
 * each interpretation and external report as a Report, and keeps them in a sorted set. Rows are
 * then read from that set, reset rewinds without re-reading, and isFinalReport inspects the
 * current row.
 */
package mellevex.imtables.reportdelete;

import mellevex.layout.datasource.ReportDataSource;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeSet;

public class DeleteReportsResult extends Result
{
	public static final DeleteReportsFM FM;
	public static final TableParams TP;

  static final String[] ID_FIELDS;
  
	static 
	{
		LinkedList<String> allFields = new LinkedList<String>();
		for(Field fld:Field.values())
		   allFields.add(fld.colid);
		String []fieldNames=allFields.toArray(new String[allFields.size()]); 
		
    FM = new DeleteReportsFM(fieldNames);
    
    ID_FIELDS=new String[]{Field.ID.colid};
    // ID is removed only after the full array was built, so it stays a field and key but is not
    // displayed.
    allFields.remove(Field.ID.colid);
    String []displayedFields= allFields.toArray(new String[allFields.size()]); 

    TP = new TableParams();
		TP.setDefaultFields(displayedFields);
	}

	TreeSet<Report> reports;
	Iterator<Report> iterator;
	Report cur;
  String study;

	public DeleteReportsResult(String study)
	{
		super(FM, TP, FM.getFields());
    this.study=study;
    reports=new TreeSet<Report>();
    iterator=null;
    cur=null;
	}

  @Override
	public int countAll()
	{
    return reports.size();
	}

  @Override
	public boolean generateResult()
	{
	  ReportDataSource.DicomReportParts drp;
    try
    {
      drp = ReportDataSource.parseDRP(null, study);
      // n runs across both loops, so every report gets a distinct index; the set's ordering
      // therefore never treats two reports as equal and drops one.
      int n=0;
      for(Properties p:drp.m_interpretations)
        reports.add(new Report(study,n++, ReportType.REPORT, p));
      for(Properties p:drp.m_externals)
        reports.add(new Report(study,n++, ReportType.EXTERNAL, p));
    }
    catch (Exception e)
    {
      throw new RuntimeException("Collecting reports failed",e);
    }
    iterator=reports.iterator();
		return true;
	}

  @Override
	protected boolean nextRow()
	{
      // iterator is null until generateResult or reset has run.
      if(iterator.hasNext()) {
        cur=iterator.next();
        return true;
      }
      else
        return false;
	}

  @Override
	protected String getFieldValue(final String colid, final String fv)
	{
		return cur.values.getProperty(colid, fv);
	}

  @Override
  protected String[] getFieldValues( String colid)
  {
    final String s=cur.values.getProperty(colid);
    // Every field holds at most one value; an absent field yields null, not an empty array.
    return s==null?null:new String []{s};
  }

  @Override
  public String[] getIDFields()
  {
    return ID_FIELDS;
  }
  @Override
	public boolean reset()
	{
    m_rowNum=-1;
    iterator=reports.iterator();
    cur=null;
		return true;
	}

  public boolean isFinalReport()
  {
    // Only a REPORT row with APPROVED status counts, so addenda and external reports are never
    // final.
    if(cur==null)
      return false;
    if(cur.type!=ReportType.REPORT)
      return false;
    return "APPROVED".equals(cur.values.getProperty(Field.STATUS.colid,""));
  }
}
