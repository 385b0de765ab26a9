/*
 * Builds one time-ordered log listing from several devices and writes it to a text file in TMP
 * named after the result ID. createTextFile narrows the 0LED date filter, stores it on the session
 * request and runs a GetDBLogsTraversal. It parses the output into one CollectedLogsResultDevice
 * per DEVICE= block in the static m_results list. Each device is aligned with goAfterRealStart and
 * calcCorrigTime, then lines are merged by repeatedly taking the device with the lowest actual
 * time. The completeness flag and sort order go into m_metaData, where isComplete reads the flag
 * back.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.GetDBLogsTraversal;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.TableParams;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CollectedLogsResult extends TextFileResult implements Limited
{
	public static final int TIMESTAMP_SECONDS = 330;
	public static       int ROWLIMIT = 200;

	static
	{
		// ROWLIMIT is read once when the class loads; refreshRowLimit can be called again later to
		// reread the configuration.
		refreshRowLimit();
	}
	
	public static void refreshRowLimit()
	{
		// Reads collectlimit from the two log.conf files; if the key is absent, ROWLIMIT keeps its
		// current value (200 at start), and a value that does not parse is only logged.
		DualPropsConfigReader dpcr = new DualPropsConfigReader( 
				IMEnvBase.getEnv("CONF")+"/log.conf",
				IMEnvBase.getEnv("CASES_HOME")+"/cfg/log.conf" );
		
		String limit = dpcr.getProperties().getProperty( "collectlimit" );
		
		if ( limit != null )
		{
			try
			{
				ROWLIMIT = Integer.parseInt( limit );
			}
			catch ( Throwable t )
			{
				Helper.ERRORLOG( "Strange limit in "+ "log.conf"+":"+limit );
			}
		}
	}

	private IMSession m_is;

	public CollectedLogsResult( FieldManager fm, TableParams tpr, String[] sorts, IMSession is )
	{
		super( fm, tpr, sorts );
		// m_is must be set before objectInit, because createTextFile reads m_is.imRequest.
		m_is = is;
		super.objectInit();
	}

	public String[] getExtraSorts()
	{
		return new String[]{ "d_0LID" };
	}

	protected boolean createTextFile()
	{
		final String fileName = IMEnvBase.getEnv( "TMP" ) + "/txt."+m_resultID+".content";
		
		String currValue = "";
		
		boolean completeListing = true;
		
		// Without a 0LED filter, "()()()" is passed to shiftLogDTFilter; the shifted value is
		// stored as qf_0LED on the same session the traversal is given.
		String limitDTs = m_filters.getProperty( "0LED", "()()()");
		limitDTs = Helper.shiftLogDTFilter( limitDTs, 0 );
		Helper.DEBUG("DTFILTER:"+limitDTs);
		m_is.imRequest.setProperty( "qf_0LED", limitDTs );
		
		GetDBLogsTraversal gdbLogs = new GetDBLogsTraversal( m_fields );
		try
		{
			currValue = gdbLogs.doAndCall( m_is );
		}
		catch ( Exception e )
		{
			// On failure currValue stays "", so no devices are parsed; the listing is marked
			// incomplete, so the page tells that logs are missing.
			completeListing = false;
			Helper.ERRORLOG("IMLogsResult.generateResult", "EXCEPTION: "+Helper.throwable2String(e));
		}
		
		// m_results is shared by all requests (the devices reach it in calcCorrigTime), so one
		// request at a time parses and merges.
		synchronized ( m_results )
		{
			CollectedLogsResultDevice currDevice = null;
		
			// parse what we've got
			StringTokenizer ostk = new StringTokenizer( currValue, "\n" );
			while ( ostk.hasMoreTokens() )
			{
				String line = ostk.nextToken();
			
				if ( line.startsWith("INCOMPLETE=") )
					completeListing = false;
				else
				if ( line.startsWith("DEVICE=") )
				{
					String deviceID = line.substring("DEVICE=".length() );
					currDevice = new CollectedLogsResultDevice( deviceID, m_fields );
					m_results.add( currDevice );

					// The line right after DEVICE= is taken as that device's start time, with the
					// STARTTIME= prefix cut off by its length.
					if ( ostk.hasMoreTokens() )
						currDevice.m_startTime = ostk.nextToken().substring( "STARTTIME=".length() );
				}
				else
				{
					if ( currDevice != null )
						currDevice.m_result+=line+"\n";
				}
			}
		
			currValue = "";
		
			String server = DotcomConfig.selfId();
			for ( int i = 0; i < m_results.size(); i++ )
			{
				CollectedLogsResultDevice ds = m_results.get( i );
				// The flag is true only for devices whose ID differs from this server's selfId.
				ds.goAfterRealStart( !ds.m_device.equals( server ) );
			}
		
			for ( int i = 0; i < m_results.size(); i++ )
			{
				CollectedLogsResultDevice ds = m_results.get( i );
				ds.calcCorrigTime();
			}
		
			// merge the devices' lines ordered by time
			boolean foundFinal = false;
			while ( !foundFinal )
			{
				// A device whose time is not below this sentinel is never picked, and with the
				// strict comparison a tie goes to the device earlier in the list; the loop ends
				// once every device returns a null time.
				String smallestDT = "99999999_999999";
				CollectedLogsResultDevice smDevice = null;
			
				for ( int i = 0; i < m_results.size(); i++ )
				{
					CollectedLogsResultDevice tmp = m_results.get( i );
					String currDT = tmp.getActualTime();
				
					if ( currDT != null && currDT.compareTo( smallestDT ) < 0 )
					{
						smallestDT = currDT;
						smDevice = tmp;
					}
				}
			
				if ( smDevice != null )
					currValue+= smDevice.getNextLine();
				else
					foundFinal = true;
			}
		
			// m_results is static and is emptied here, so it holds devices only while this block
			// runs.
			m_results.clear();
		}
		
		Helper.writeTextFile(fileName, currValue);
			
		// fill the metaData
		m_metaData.setMetaValue( "complete", completeListing?"true":"false" );
		m_metaData.setFields( m_fields );
		m_metaData.setSorts( new String[]{ "a_0LED", "d_0LID" } );
		
		return true;
	}

	public String[] getIDFields()
	{
		return new String[]{"0LID"};
	}

	public int getLimit()
	{
		return -1;
	}

	public boolean isComplete()
	{
		// A missing complete value counts as complete; only the exact string "false" makes this
		// return false.
		return !"false".equals( m_metaData.getMetaValue( "complete" ) );
	}

	public boolean isPostLimit()
	{
		return true;
	}
	
	public static List<CollectedLogsResultDevice> m_results = new ArrayList<CollectedLogsResultDevice>();
}

/*EOF*/
