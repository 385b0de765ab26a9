/*
 * Report kinds with their label resource keys; declaration order also orders types within one
 * date.
 */
package mellevex.imtables.reportdelete;

enum ReportType {
  REPORT("GENERIC_REPORT"),
  ADDENDUM("GENERIC_ADDENDUM"),
  EXTERNAL("DELETE_REPORTS_LABEL_EXTERNAL_REPORT");
  
    String resourceName;
    ReportType(String resourceName)
    {
      this.resourceName=resourceName; 
    }
    String getResourceName()
    {
      return resourceName;
    }
  }
