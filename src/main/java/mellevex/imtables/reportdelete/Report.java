/*
 * Holds one report row as column-id properties. It is built from a parsed report property set,
 * from which it derives a canonical date and fills type-specific values. For interpretations it
 * also queries the report table for status, author, approval and key images. Reports sort by date
 * with nulls first, then by type in enum order, then by creation index.
 */
package mellevex.imtables.reportdelete;

import mellevex.imtables.IMFieldManager;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.date.IMTypeDA_TM;

import java.io.Serializable;
import java.util.Properties;

class Report implements Comparable<Report>, Serializable
{
  static final long serialVersionUID = 1L;
  String reportDate;
  ReportType type;
  int index;
  Properties values;

  int compareDateTo(Report r)
  {
    // A null date sorts before any date, and two null dates tie.
    if(reportDate==null)
      return r.reportDate==null?0:-1;
    if(r.reportDate==null)
        return 1;
    return reportDate.compareTo(r.reportDate);
    
  }
  @Override
  public int compareTo(Report r)
  {
    int c=compareDateTo(r);
    if(c!=0)
      return c;
    // The constructor may already have changed type to ADDENDUM, so on equal dates addenda sort
    // after reports and before external reports.
    c=type.compareTo(r.type);
    if(c!=0)
      return c;
    return index-r.index;
  }
  
  
  Report(String studyUID, int index, ReportType type,  Properties p)
  {
    this.type=type;
    reportDate=null;
    this.index=index;
    values=new Properties();
    String rd=p.getProperty("recdate");
    String rt=p.getProperty("rectime");
    // The time is appended after an underscore only when present and non-empty; without recdate
    // the date stays null even when a time is given.
    if(rd != null){
      if(rt !=null &&  !rt.isEmpty()) 
        rd +=  "_" + rt;
      reportDate= new IMTypeDA_TM().canonize(rd);
    }
    
    setValue(    Field.DATE, reportDate);
    
    if(type==ReportType.EXTERNAL) {
      setValue(Field.AUTHOR, p.getProperty("author"));
      setValue(Field.EXT_TITLE, p.getProperty("title"));
    } else {
      // An AMENDMENT is re-typed to ADDENDUM before TYPE is stored below, so the stored label
      // matches.
      if("AMENDMENT".equals(p.getProperty("typeid")))
        this.type=ReportType.ADDENDUM;
      if(null != p.getProperty("soundreference"))
        setValue(Field.HAS_DICTATION, "yes");
      fillDbFields(studyUID,p.getProperty("sriuid"));
    }
    setValue(Field.TYPE, this.type.getResourceName());
  }
  void setValue(Field fld, String v)
  {
    // null values are not stored, so the row later reports those fields as absent.
    if(v!=null)
      values.setProperty(fld.colid, v);
  }
  
  void fillDbFields(String studyUID, String repId)
  {
    String []colids={
        Field.STATUS.colid,
        Field.AUTHOR.colid,
        Field.APPROVEDT.colid,
        Field.APPROVER.colid,
        Field.KEY_IMAGES.colid};
    TableDescriptor td=new TableDescriptor();
    TableParams tp=new TableParams();
    tp.setDefaultFields(colids);
    Properties props=new Properties();
    // Both ids are quoted in the filters; only the first matching row is read.
    props.setProperty("SSUI", "\"" + studyUID + "\"");
    props.setProperty("SPUI", "\"" + repId + "\"");
    tp.setFilters(props);
    tp.setDefaultPageSize(-1);
    td.setTableParams(tp);
    td.setFieldManager(new IMFieldManager(DBLayoutFactory.reportTable));
    SQLResult rs=new SQLResult(td);
    try
    {
      if(rs.next())
      {
        for(String colid:colids)
        {
          String v=rs.getValue(colid);
          if(v!=null)
            values.setProperty(colid, v);
        }
      }
    }
    finally
    {
      // The result is closed even when reading throws.
      rs.close();
    }
  }
}
