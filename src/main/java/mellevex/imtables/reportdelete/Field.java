/*
 * Column ids of the report-deletion table; declaration order also sets the table's field order.
 */
package mellevex.imtables.reportdelete;

enum Field{
    DATE("RPDT"),
    TYPE("ITYP"),
    STATUS("ISTI"),
    AUTHOR("ITAN"),
    APPROVEDT("IADT"),
    APPROVER("IAPN"),
    KEY_IMAGES("IKEY"),
    HAS_DICTATION("DeleteReports_DICT"),
    EXT_TITLE("DeleteReports_TITLE"),
    ID("DeleteReports_ID")
    ;
    
      String colid;
      Field(String colid){
        this.colid=colid;
      }
    }
