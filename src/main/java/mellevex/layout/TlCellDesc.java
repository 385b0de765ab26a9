package mellevex.layout;

import mellevex.layout.datasource.PatientFolderDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

/**
 * The cell of a TimeLine for the study its data source points to.
 */
public class TlCellDesc {

   /** The study of the cell. */
   public final String m_styiuid;
   /** The cell's id, unique in this program. */
   public final String m_cellid;
   private final String m_date;
   private final String m_content;
   private final boolean m_hasNote;
   private final boolean m_hasImages;

   public TlCellDesc( TimeLine timeLine, PatientFolderDataSource source ) {
      m_styiuid= source.getValue( "SYUI" );
      m_cellid= "tlc"+Helper.getCounter();
      m_date= source.getValue( "DATE" );
      m_content= TimeLine.substituteFields( timeLine.getProperty( "content", "" ), source );
      m_hasNote= timeLine.hasNote( m_styiuid );
      m_hasImages= timeLine.isPositive( source.getValue( "NIMG" ) );
   }

   /** The cell as the argument of the script's IMTimelineCell. */
   public String toJSON() {
      return "{\"id\":"+JSHelper.toJSON( m_cellid )+",\"study\":"+JSHelper.toJSON( m_styiuid )
            +",\"date\":"+JSHelper.toJSON( m_date )+",\"content\":"+JSHelper.toJSON( m_content )
            +",\"hasNote\":"+m_hasNote+",\"hasImages\":"+m_hasImages+"}";
   }
}
