package mellevex.dicom;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.CDBurnToolbox;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.jsputil.ViewerProfileManager;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.number.IMTypeATNM;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.StreamRedirecter;
import mellevex.util.Syslog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Class for creating DICOM CDs/DVDs
 */
public class DicomMediaCreator extends DicomMediaSession
{
	/** SOP class UID of PbR */
	static final String PBR_CLASS_UID = "1.2.826.0.1.3680043.2.93.1.0.1";
	
	/** Studies to put on the media, by study UID */
	TreeMap<String, StudySubSet> m_studies;
	
	/** <TT>true</TT> if viewer shall be included in the DICOM media */
	boolean m_addViewer;
	
	/** Indicator if reports shall be included */
	IncludeReports m_includeReports;

	/** Media type */
	String m_mediaType;
	
	/** Compression method */
	String m_compression;
	
	/** Logged in user */
	String m_user;

	/** User the profile of which shall be used for the viewer */
	String m_profileUser;

	/** Our logger */
	Logger m_logger;
	
	String m_coercionRules;
	File m_coercionFile;

    /**
	 * RMI extension method: Called by the GUI prior to creating a DICOM CD, collects the study
	 * data from this device and OTHER devices involved
	 * 
	 * @param context RMI context
	 * @param sessionId media session ID
	 * @param studies list of study UIDs that are to be collected
	 * @param sessionProperties session parameters
	 * @param coercionRules attribute coercion rules, may be <TT>null</TT> or empty
	 * @return Boolean.TRUE if further actions were successfully triggered, Boolean.FALSE otherwise
	 * @throws IMException (by RMI framework) if something goes wrong 
	 * @throws IOException (by RMI framework) if file related communication stops working
	 */
	public static Boolean rmiCollectStudies(RMISubstitute.RMIContext context, String sessionId, 
		TreeMap<String, StudySubSet> studies, IMProperties sessionProperties, String coercionRules)
		throws IMException, IOException
	{
		// The session ID becomes a directory name, so it must resolve inside MEDIA_TEMP_DIR before
		// any session object is built. A null ID, or one with path parts such as "..", returns
		// FALSE and nothing is started or written.
		if(sessionId == null || !isInsideDir(DicomMediaSession.MEDIA_TEMP_DIR, new File(DicomMediaSession.MEDIA_TEMP_DIR, "mediasession_" + sessionId)))
			return Boolean.FALSE;
		DicomMediaCreator mediaSession = new DicomMediaCreator(context, sessionId, studies, sessionProperties);
		if(coercionRules != null && !"".equals(coercionRules))
			mediaSession.setCoercionRules(coercionRules);
		RemoteCollectorThread ct = new RemoteCollectorThread(mediaSession);
		ct.start();
		
		// TRUE only means the collector thread was started. The outcome is reported later through
		// collect.done, which callers poll with rmiGetCollectStatus.
		return Boolean.TRUE;
	}

    /**
     * Call this RMI method repeatedly to check if collecting the studies has
     * finished
     * @param context the RMI invocation context
     * @return one of the <TT>Status.*</TT> constants
     */
    public static Status rmiGetCollectStatus(RMISubstitute.RMIContext context, String sessionId)
    {
	// This uses the same containment check as rmiCollectStudies, so a status query cannot probe
	// paths outside the temp directory.
	File sessDir = new File(DicomMediaSession.MEDIA_TEMP_DIR, "mediasession_" + sessionId);
	if(!isInsideDir(DicomMediaSession.MEDIA_TEMP_DIR, sessDir))
		return Status.ERROR;
	File doneFile = new File(sessDir, "collect.done");
	
	// If there is no collect.done but the session directory exists, collection is still running.
	// If neither exists, the session is unknown or already removed.
	if(!doneFile.exists())
	{
	    if(!sessDir.exists())
		return Status.ERROR;
	    
	    return Status.IN_PROGRESS;
	}
	
	// The text is trimmed so the "DONE\n" written by the collectors matches. Any other content,
	// including "ERROR: " or "ERROR", reports an error.
	String result = Helper.readTextFile(doneFile.getAbsolutePath()).trim();
   	if("DONE".equals(result))
   		return Status.COMPLETED;
    
	return Status.ERROR;
    }

    /**
	 * Constructor for local session creation
	 * @param user logged in user
	 * @param studies list of study UIDs, with attachment file name and objects where applicable
	 * @param mediaType media type
	 * @param compression compression method
	 * @param addViewer <TT>true</TT> if viewer shall be included in the DICOM media
	 * @param includeReports <TT>true</TT> if reports shall be included in the DICOM media
	 */
	public DicomMediaCreator(String user, TreeMap<String, StudySubSet> studies, String mediaType, String compression, boolean addViewer, IncludeReports includeReports)
	{
		// The session ID is the current milliseconds plus a counter, so two sessions started in
		// the same millisecond still get different IDs.
		super(System.currentTimeMillis() + "." + Helper.getCounter());
		m_context = null;
		m_user = user;
		m_studies = studies;
		m_addViewer = addViewer;
		m_includeReports = includeReports;
		m_mediaType = mediaType;
		m_compression = compression;
		m_profileUser = null;
		m_sessionProperties = new IMProperties();
		m_logger = new Logger();
		m_coercionRules = null;
		m_coercionFile = null;
	}

    /**
	 * Constructor for remote operation
	 * @param context RMI invocation context
	 * @param sessionId session ID
	 * @param studies list of study UIDs to collect with attachment file names and objects where applicable
	 * @param sessionParameters media session parameters
	 */
	protected DicomMediaCreator(RMISubstitute.RMIContext context, String sessionId, TreeMap<String, StudySubSet> studies, IMProperties sessionParameters)
	{
		super(context, sessionId);
		m_sessionProperties = sessionParameters;
		m_studies = studies;
		// Any value other than exactly "true" leaves the viewer out.
		m_addViewer = "true".equals(sessionParameters.getProperty("AddViewer"));
		m_includeReports = IncludeReports.AUTO;
		try
		{
			// valueOf throws for a missing property (null) and for an unknown name. Both are
			// caught, so AUTO stays in effect.
			m_includeReports = IncludeReports.valueOf(sessionParameters.getProperty("IncludeReports"));
		}
		catch(Throwable e)
		{
			// Missing or wrong value: keep automatic mode
		}
		m_compression = sessionParameters.getProperty("Compression");
		m_user = sessionParameters.getProperty("User");
		m_profileUser = sessionParameters.getProperty("ProfileUser");
		m_sessionProperties.setProperty("Remote", "true");
		m_sessionProperties.recWrite(new File(m_sessionDir, "sessionparams").getAbsolutePath());
		m_logger = new Logger();
	}
	
	/**
	 * Sets the name of the user the pre-selected Viewer profile shall be taken
	 * @param profileUser name of the user the pre-selected Viewer profile shall be taken
	 */
	public void setProfileUser(String profileUser)
	{
		m_profileUser = profileUser;
	}
	
	public void setCoercionRules(String coercionRules)
	{
		m_coercionRules = coercionRules;
	}

	/**
	 * Checks whether a file lies below the given base directory
	 * @param baseDir base directory
	 * @param file file to check
	 * @return <TT>true</TT> if the file lies below the base directory
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links before comparing. The trailing
			// separator stops a sibling such as "media2" from matching a base of "media". The base
			// directory itself never counts as inside it.
			String base = baseDir.getCanonicalPath();
			if(!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			// If a path cannot be resolved, it is treated as outside the base.
			return false;
		}
	}
	
	/**
	 * Returns the extension for the file to create
	 * @return the extension for the file to create
	 */
	public String getExtension()
	{
		String ext = "iso";
		
		// Removable media types are packaged as zip. Every other type, including null, becomes
		// iso.
		if("CF".equals(m_mediaType)
		|| "MMC".equals(m_mediaType)
		|| "SD".equals(m_mediaType)
		|| "USB".equals(m_mediaType))
			ext = "zip";
		
		return ext;
	}
	
	/**
	 * Creates the textual info file based on the already available header information
	 * @throws IOException if something goes wrong
	 * @throws SQLException if something goes wrong
	 */
	void createTextInfoFile() throws SQLException, IOException
	{
		File fInfo = new File(m_sessionDir, "info.txt");
		BufferedWriter bw = new BufferedWriter(new FileWriter(fInfo));
		
		PreparedStatement ps = null;
		try
		{
			bw.write("DICOM CD content");
			bw.newLine();
			bw.newLine();

			String sql = "SELECT PNAME,MODALITY,PID,STYDATE,STYTIME,ACCNO FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?";
			// One statement is reused for all studies. Studies without a row are left out of info.txt.
			ps = IMEnv.getDB().prepareStatement(sql);
			for(String studyUID : m_studies.keySet())
			{
				ps.setString(1, studyUID);
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					String pname = rs.getString("PNAME");
					pname = IMType.getTypeFor("PN").displayText(pname);
					String pid = rs.getString("PID");
					String modality = rs.getString("MODALITY");
					String dateTime = IMType.getTypeFor("DA_TM").displayText(rs.getString("STYDATE") + "_" + rs.getString("STYTIME"));
					String accNo = rs.getString("ACCNO");
				
					bw.write("Patient Name    : ");
					bw.write(pname == null ? "" : pname);
					bw.newLine();
					bw.write("Patient ID      : ");
					bw.write(pid == null ? "" : pid);
					bw.newLine();
					bw.write("Modality        : ");
					bw.write(modality == null ? "" : modality);
					bw.newLine();
					bw.write("Study date      : ");
					bw.write(dateTime);
					bw.newLine();
					bw.write("Accession number: ");
					bw.write(accNo == null ? "" : accNo);
					bw.newLine();
					bw.newLine();
				}
				rs.close();
			}
		}
		finally
		{
			// The statement and the file are closed on errors as well.
			if(ps != null)
				ps.close();
			bw.close();
		}
	}
	
	/**
	 * Creates an error done file if none exists - called after an exception has been catched
	 * @param msg error message
	 * @throws IOException if something goes wrong
	 */
	void checkAndCreateDoneFile(String msg) throws IOException
	{
		// An existing done file is never overwritten, so an earlier DONE or a first error message
		// is kept.
		File fDone = new File(m_sessionDir, "cdimage.done");
		if(fDone.exists())
			return;
		
		FileWriter done = new FileWriter(fDone);
		done.write("ERROR: " + msg + "\n");
		done.close();
	}
	
	/**
	 * Creates the DICOM CD/DVD, runs as thread
	 * @throws IOException if something goes wrong
	 * @throws SQLException if something goes wrong
	 * @throws InterruptedException if execution is interrupted
	 * @throws IMException 
	 */
	void run() throws IOException, SQLException, InterruptedException, IMException
	{
		FileWriter log = new FileWriter(new File(m_sessionDir, "session.log"));
		Process convCD = null;

		try
		{
			InputStream is = null;
			
			// log start
			String dateTime="";
			String startedAt = null;
			try 
			{
				startedAt = Helper.longToDateTime(System.currentTimeMillis());
				// An underscore is inserted after the first eight characters, giving the same
				// date_time shape used with DA_TM in createTextInfoFile.
				startedAt = startedAt.substring(0, 8) + "_" + startedAt.substring(8);
				IMTypeDA_TM dateTM = new IMTypeDA_TM();
				dateTime = dateTM.displayText(startedAt);
			}
			catch(Throwable t)
			{
				// This is the fallback when the DA_TM display formatting throws.
				dateTime = Helper.longToDateTimeSeparated(System.currentTimeMillis());
			}
			
			log.write("Burning CD for " + m_user + " at " + dateTime + "\n");
			log.flush();
			
			// Collect the studies
			log.write("Collecting studies\n");
			// A failed collection still writes cdimage.done, so anyone waiting for the image sees
			// that the session has ended.
			if(!collectStudies())
			{
				checkAndCreateDoneFile("Collecting studies failed");
				return;
			}
			
			// Without an explicit profile user, the logged-in user's profile and locale are used.
			// The same rule applies when choosing the locale below.
			String profileUser = (m_profileUser != null) ? m_profileUser : m_user;
			// refresh properties since the user may just have changed the profile
			String xmlProfile = ViewerProfileManager.getAllDataForViewer(IMSession.getSession(), profileUser, false);
			// The profile is rewritten just before the script runs, so later changes to the
			// profile are included.
			Helper.writeTextFile(IMEnvBase.getEnv("USERS_DATA") + "/" + profileUser + "/tempProfile.xml", xmlProfile);
			
			// check if a specific language file should be used. 
			// this is the case if a user has changed the locale prior burning the DICOMMEDIA
			String languageFile = null;
		    	String locale = null;
	    		if(m_profileUser != null)
	    		{
	    			locale = LocalizedMessage.getUserLocaleAsNamePostfix(m_profileUser);
	    		}
	    		else
	    		{
	    			locale = LocalizedMessage.getUserLocaleAsNamePostfix(m_user);
	    		}
	    		
	    		/*
	    		 * if a locale is found which is different from the default language (which
	    		 * is _en_US) pass it on to the script 
	    		 */
	    		if((locale != null) && (locale.length() > 0) && (!"_en_US".equals(locale)))
	    		{
	    			languageFile = IMEnvBase.getEnv("VIEWERDEFAULTS_HOME") + "/Viewer" + locale + ".properties";
	    			Helper.DEBUG("Media language file name:" + languageFile);
	    		}

			
			String mediaId = CDBurnToolbox.genMediaID();
		
			Vector<String> command = new Vector<String>();
			command.add(IMEnvBase.getEnv("HOME") + "/component/cd/createcd.sh");
			command.add("-d");
			command.add(m_sessionDir.getAbsolutePath());
			
			if(m_addViewer)
			{
				command.add("-v");
				
				String pt = DicomSrvToolbox.getProductTypePrefix();
				// -p is only added for a non-empty product type prefix.
				if(pt != null && pt.length() > 0)
				{
					command.add("-p");
					command.add(pt);
				}

				if(languageFile != null)
				{
					// the image is burned with a viewer
					command.add("-l");
					command.add(languageFile);
				}
			}
			command.add("-t");
			command.add(m_mediaType);
			command.add("-c");
			command.add(m_compression);
			command.add("-u");
			command.add(m_user);
			
			if(m_profileUser != null)
			{
				command.add("-U");
				command.add(m_profileUser);
			}
			
			command.add("-i");
			command.add(mediaId);
			// media password
			String mediaPassword = "MEDIA_PASSWORD_PLACEHOLDER";
			command.add("-m");
			command.add(mediaPassword);
			
			// don't write the media password to the debug log
			Helper.DEBUG(Helper.toString(command).replace(mediaPassword, "********"));
			convCD = Runtime.getRuntime().exec(command.toArray(new String[0]));
	        (new StreamRedirecter(convCD.getErrorStream())).start();
			is = convCD.getInputStream();

			try
			{
				byte[] buf = new byte[2048];
				int len;
				// stdout is copied to session.log until end of stream. The log is flushed after
				// every chunk so it can be followed while the script runs.
				while(-1 != (len = is.read(buf)))
				{
					log.write(new String(buf, 0, len));
					log.flush();
				}
				// Closing here means the log is complete before waitFor. The second close in
				// finally has no further effect.
				log.close();
			}
			catch(Throwable t)
			{
		        // If reading fails, the script is killed and the failure is rethrown as an
		        // IOException. Setting the reference to null stops it being destroyed twice.
		        if(is != null)
		        	is.close();
                convCD.destroy();
	        	convCD = null;
				throw new IOException("Error at DicomMediaCreator: " + Helper.throwable2String(t));
			}
	        if(is != null)
	        	is.close();

			// waitFor is only reached after stdout hit end of stream. Exit code 0 writes DONE; any
			// other code writes an error into cdimage.done.
			if(convCD.waitFor() == 0)
			{
				Syslog.debugLog("Creating DICOM media completed");
				File fCDDone = new File(m_sessionDir, "cdimage.done");
				try
				{
					FileWriter done = new FileWriter(fCDDone);
					done.write("DONE\n");
					done.close();
				}
				catch(IOException ex)
				{
					// ignore, media will be destroyed since the mediasession was not "done" after all
				}
			}
			else
			{
				Syslog.debugLog("Creating DICOM media failed");
				checkAndCreateDoneFile("Creating DICOM media failed");
			}
			convCD.destroy();
		}
		finally
		{
			// just to be sure...
			log.close();
		}
	}

    /**
	 * Checks the given studies. Studies that do not exist will be removed from
	 * the list and a message will be added to the list of messages.
	 * @param studies the studies to check
	 * @param msgs list of messages describing changes in the study list
	 * @throws SQLException if something goes wrong
	 */
	public static void check(TreeMap<String, StudySubSet> studies, Vector<String> msgs) 
	throws SQLException
	{
		// iterate over a copy since studies may be removed from the map
		for(String studyUID : new TreeSet<String>(studies.keySet()))
		{
			StudySubSet subset = studies.get(studyUID);
			// Only studies selected in full are checked for existence. Subsets are kept unchecked.
			if(!subset.includeEntireStudy())
				continue;
			
			String sql = "select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where " +
				"STYIUID='" + Helper.sqlEncode(studyUID) + "'";
			PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			if(!rs.next())
			{
				msgs.add("Study " + studyUID + " does not exist");
				studies.remove(studyUID);
			}
			rs.close();
			ps.close();
		}
	}

    /**
     * Called by the GUI, starts the media taking session
     * @throws IOException ...
     * @throws SQLException ...
     */
    public void start() throws IOException, SQLException 
    {
		// At least one study is required. With an empty map, substring(1) below throws. For
		// studies A and B, this builds "'A','B'" for the IN clause and "A|B" for the Studies
		// property.
		StringBuilder sql = new StringBuilder(256 + 64 * m_studies.size()).append(
			"select STYIUID, NUMOFOBJ from ").append(IMEnvBase.getEnv("STUDYTBL")).append(
			" where STYIUID IN (");
		StringBuilder strStudies = new StringBuilder(64 * m_studies.size());
		StringBuilder strStudiesProperty = new StringBuilder(64 * m_studies.size());
		for(String studyUID : m_studies.keySet())
		{
			strStudies.append(",'").append(Helper.sqlEncode(studyUID)).append("'");
			strStudiesProperty.append("|").append(studyUID);
		}
		sql.append(strStudies.substring(1)).append(")");
		
		if(!MEDIA_TEMP_DIR.exists())
		    MEDIA_TEMP_DIR.mkdir();

		// The session directory must exist before info.txt is written into it.
		m_sessionDir.mkdir();
		
		// create textual info now, Existence of info.txt will be used when creating the CD
		createTextInfoFile();
		
		// fill in all session parameters
		m_sessionProperties.setProperty("Studies", strStudiesProperty.substring(1));
		m_sessionProperties.setProperty("MediaType", m_mediaType);
		m_sessionProperties.setProperty("Compression", m_compression);
		m_sessionProperties.setProperty("Extension", getExtension());
		m_sessionProperties.setProperty("AddViewer", "" + m_addViewer);
		m_sessionProperties.setProperty("IncludeReports", m_includeReports.name());
		m_sessionProperties.setProperty("User", m_user);
		long ct = System.currentTimeMillis();
		m_sessionProperties.setProperty("Date", Helper.longToDate(ct));
		m_sessionProperties.setProperty("Time", Helper.longToTime(ct));
		if(m_profileUser != null)
			m_sessionProperties.setProperty("ProfileUser", m_profileUser);
		m_sessionProperties.setProperty("StudyCount", "" + m_studies.size());

		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString());
		int objCnt = 0;
		try
		{
			ResultSet rs = ps.executeQuery();
			// Each study found gets a study_<UID> object count, and ObjectCount is their sum. UIDs
			// missing from the table get no entry.
			while(rs.next())
			{
			    String uid = rs.getString("STYIUID");
			    int objects = rs.getInt("NUMOFOBJ");
				m_sessionProperties.setProperty("study_" + uid, "" + objects);
			    objCnt += objects;
			}
			rs.close();
		}
		finally
		{
			// closing the statement also closes its result set when reading failed
			ps.close();
		}
		// collectLocalStudies compares Server with its own ID to tell local preparation from
		// preparation for another server.
		m_sessionProperties.setProperty("Server", DotcomConfig.selfId());
		m_sessionProperties.setProperty("ObjectCount", "" + objCnt);
		// Parameters are on disk before the worker thread starts.
		m_sessionProperties.recWrite(m_sessionDir.getAbsolutePath() + "/sessionparams");

		// ready for the launch of the thread
		(new MediaCreatorThread(this)).start();
    }
	
	/**
	 * Collects all studies
	 * @throws IOException if files cannot be copied/handled
	 * @throws IMException 
	 */
	boolean collectStudies() throws IOException, IMException
	{
		// Remote sessions can arrive here before the directory exists.
		if(!m_sessionDir.exists())
		{
			if(!MEDIA_TEMP_DIR.exists())
				MEDIA_TEMP_DIR.mkdir();
			m_sessionDir.mkdir();
		}
		
		boolean result = false;
		m_logger.openlog(new File(m_sessionDir, "collect.log"));
		try
		{
			// Devices holding data prepare locally. Database-only devices delegate to the owner
			// devices of the studies.
			if(!DotcomConfig.selfDevice().isDbOnly())
			{
				result = collectLocalStudies();
			}
			else // remote collecting, i.e. self not neeed and not prepared at all
			{
				result = collectRemoteStudies();
			}
		}
		catch(Throwable t)
		{
			// Any throwable counts as a failed collection and is recorded in collect.log. The
			// logger is closed in every case.
			m_logger.log("E: Exception cought");
			m_logger.log(Helper.throwable2String(t));
			result = false;
		}
		finally
		{
			m_logger.close();
		}

		return result;
	}
    
    /**
	 * Converts legacy reports of a study
	 * @param studyUID UID of the study to convert the reports for
	 * @return <TT>true</TT> if the conversion succeeded, <TT>false</TT> if it failed
	 **/		
	static boolean convertLegacyReports(String studyUID)
	{
	    String srHome = IMEnv.getEnv("SR_HOME");
	    String command = srHome + "/convertreport.sh";
	    
	    String[] cmdLine = new String[] {command, "-S", studyUID};
	    RunCommandResult res = Helper.runCommandEx(cmdLine, null);
	    // Only exit code 0 counts as success.
	    return (res.getExitCode() == 0);
	}
	
	/**
	 * Utility method for debug logging
	 * @param cmd command line as Vector of strings
	 * @return log string for the given command line
	 */
	static String cmd2String(Vector<String> cmd)
	{
		// Each part is preceded by a space, so the result starts with a space.
		StringBuilder log = new StringBuilder(1024);
		for(String part : cmd)
			log.append(" ").append(part);
		
		return log.toString();
	}
	
	/**
	 * This method checks access the current user has on the attachments of a study
	 * and, if access is denied to certain document types, returns the file names of
	 * these attachments. They can be used to exclude them from a collection of
	 * attachments (e.g. when collecting certain attachments for a bluelineSR)
	 * @param studyUID study UID for the check of attachments and corresponding doc types
	 * @return Collection containing file names of all attachments the user has no access to
	 * or an empty collection if there are no attachments or if the user can access all of them
	 * @throws SQLException if something went wrong
	 * @throws IOException if something went wrong
	 */
	HashSet<String> getRestrictedAttachments(String studyUID) throws SQLException, IOException
	{
		HashSet<String> attList = new HashSet<String>();
		HashMap<String, AttachmentManager.ACCESS> docTypeAccess = new HashMap<String, AttachmentManager.ACCESS>();
		String clauseAtNM = IMTypeATNM.isAttachmentClause();
		String sqlQry = "SELECT DISTINCT FNAME, DOCTYPE from " + IMEnvBase.getEnv("OBJECTTBL") + 
			" WHERE STYIUID='" + Helper.sqlEncode(studyUID) + "' AND " + clauseAtNM;
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sqlQry);
		ResultSet rs = ps.executeQuery();
		while(rs.next())
		{
			String fileName = rs.getString("FNAME");
			String docType = rs.getString("DOCTYPE");
			if(docType == null)
				docType = "";
			// Access is cached per document type, so AttachmentManager is asked at most once or
			// twice per type. A null DOCTYPE is treated as "".
			AttachmentManager.ACCESS access = docTypeAccess.get(docType);
			if(access == null)
			{
				// The logged-in user is checked first. The profile user is only checked when they
				// differ and the first check did not deny access. A denial for either user
				// excludes the file.
				access = AttachmentManager.getAccess(docType, m_user, AttachmentManager.LOCATION.THUMBNAILPANEL);
				String wrongUser = null;		
				if(access == AttachmentManager.ACCESS.NO)
					wrongUser = m_user;
				else if(m_profileUser != null && !m_profileUser.equals(m_user))
				{
					access = AttachmentManager.getAccess(docType, m_profileUser, AttachmentManager.LOCATION.THUMBNAILPANEL);
					if(access == AttachmentManager.ACCESS.NO)
						wrongUser = m_profileUser;
				}
				if(access == AttachmentManager.ACCESS.NO)
				{
					String docDisplayName = AttachmentManager.getDoctypeDisplayNameFromID(docType);
					// Unknown document types are logged under the display name of ID "0".
					if(docDisplayName == null)
						docDisplayName = AttachmentManager.getDoctypeDisplayNameFromID("0");
					m_logger.log("User '" + wrongUser + "' has no access to document type '" + docDisplayName + "' (" + docType + ")");
				}
				docTypeAccess.put(docType, access);
			}
			if(access == AttachmentManager.ACCESS.NO)
				attList.add(fileName);
		}
		rs.close();
		ps.close();
		for(String s : attList)
			m_logger.log("No access to attachment file: " + s);

		return attList;
	}
	
	/**
	 * Collects a single study
	 * @param studyUID UID of the study to collect
	 * @param study study subset specification, may be complete
	 * @param targetDir target directory to copy the files to
	 * @return <TT>true</TT> if the preparation of the files succeeded, <TT>false</TT> otherwise
	 * @throws SQLException if something goes wrong
	 * @throws IOException if something goes wrong
	 */
	boolean prepareStudyFiles(String studyUID, StudySubSet study, File targetDir)
	throws SQLException, IOException
	{
	    String studyDir = RepositoryHandler.getLocation(IMEnvBase.getEnv("REPOSITORY_DATA_DICOM"), studyUID);
	    m_logger.log("Study Directory: " + studyDir);
	    // A null location means the study is not in the repository, and this study fails.
	    if(studyDir == null)
	    {
		m_logger.log("E: " + studyUID + " not found");
		return false;
	    }
	    File rawStudyDir = new File(studyDir);
			
			Collection<String> attachmentsNoAccess = getRestrictedAttachments(studyUID);
			
			/*
			 * check if it contains a Presentation by Reference (PBR);
			 * only the first one found is used.
			 */					
			String pbrFileName = null;
			File pbrFile = null;
			
			String pbrSql = "select FNAME from " + IMEnv.getEnv("OBJECTTBL") +
								" where STYIUID='" + Helper.sqlEncode(studyUID) + "'" +
								" AND SOPCLUID='" + PBR_CLASS_UID + "'";
			PreparedStatement ps = IMEnv.getDB().prepareStatement(pbrSql);
			ResultSet rss = ps.executeQuery();
			// Only the first PbR row is used. A null FNAME means no PbR file.
			if(rss.next())
			{
				pbrFileName = rss.getString("FNAME");
				if(pbrFileName != null)
				{
					pbrFile = new File(rawStudyDir, pbrFileName);
				}
			}	
			rss.close();
			ps.close();
			
			if(pbrFile == null)
			{
				m_logger.log("Has no PbR file");
			}
			else
			{
				m_logger.log("PbR: " + pbrFile.getName());
			}
									
			// convert reports
	    if(!convertLegacyReports(studyUID))
	    {
		m_logger.log("E: Could not convert legacy report of " + studyUID);
		return false;
	    }
	    
	    // collect files to be converted and potential PS g objects (saved separately)
	    TreeSet<File> filesToConvert = new TreeSet<File>();
			LinkedList<File> psFiles = new LinkedList<File>();
			
	    if(study.includeEntireStudy())
	    {
	    	File[] files = rawStudyDir.listFiles();
	    	// listFiles returns null if the directory cannot be read. This is treated as a
	    	// failure, not as an empty study.
	    	if(files == null)
	    	{
	    	    m_logger.log("E: Could not list study directory " + studyDir);
	    	    return false;
	    	}
	    	for(File f : files)
			{
				if(!f.isFile())
				{
					m_logger.log("Skipping " + f.getName());
					continue;
				}
	    	    // Files starting with "PSg." go through convPS first and are not converted
	    	    // directly.
	    	    if(f.getName().startsWith("PSg."))
				{
					psFiles.add(f);
				}
	    	    else
				{
					filesToConvert.add(f);
				}
			}
	    }
	    else // the list of files has to be derived from the study subset
		{
	    	if(study.getSeries().size() > 0) // the list of series
			{
				String serSql = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID='" + 
					Helper.sqlEncode(studyUID) + "' AND SERIUID=?";
				PreparedStatement serSt = IMEnv.getDB().prepareStatement(serSql);
				for(String seriesUID : study.getSeries())
				{
					serSt.setString(1, seriesUID);
					ResultSet serRs = serSt.executeQuery();
					while(serRs.next())
					{
						if(serRs.getString("FNAME").startsWith("PSg."))
						{
							psFiles.add(new File(studyDir, serRs.getString("FNAME")));
						}
						else
						{
							filesToConvert.add(new File(studyDir, serRs.getString("FNAME")));
						}
					}
					serRs.close();
				}
				serSt.close();
			}
			if(study.getObjects().size() > 0) // the list of objects
			{
				String objSql = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") + " WHERE STYIUID='" + 
					Helper.sqlEncode(studyUID) + "' AND SOPIUID=?";
				PreparedStatement objSt = IMEnv.getDB().prepareStatement(objSql);
				for(String objUID : study.getObjects())
				{
					objSt.setString(1, objUID);
					ResultSet objRs = objSt.executeQuery();
					while(objRs.next())
					{
						// Individually selected objects are never routed to psFiles, even when
						// their name starts with "PSg.".
						filesToConvert.add(new File(studyDir, objRs.getString("FNAME")));
					}
					objRs.close();
				}
				objSt.close();
			}
			// Subsets only get report objects when reports are forced on. A full-study listing
			// already contains them.
			if(m_includeReports == IncludeReports.TRUE)
			{
				// include report objects: PbR reports, dictations and SRs
				String reportSql = "SELECT FNAME FROM " + IMEnvBase.getEnv("OBJECTTBL") +
					" WHERE STYIUID='" + Helper.sqlEncode(studyUID) + "'" +
					" AND ( SOPCLUID IN ('" + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "','" + IMEnvBase.getEnv("PBDICTATION_SOPCLASS") + "' )" +
					" OR FNAME like 'SR%' )";
				PreparedStatement objSt = IMEnv.getDB().prepareStatement(reportSql);
				ResultSet objRs = objSt.executeQuery();
				while(objRs.next())
				{
					if(objRs.getString("FNAME").startsWith("PSg."))
					{
						psFiles.add(new File(studyDir, objRs.getString("FNAME")));
					}					
					else
					{
						filesToConvert.add(new File(studyDir, objRs.getString("FNAME")));
					}
				}
				objRs.close();
				objSt.close();
			}
	    }
	    
	    // extract grayscale softcopy presentation states
	    if(psFiles.size() > 0)
	    {
	    	File psDir = new File(m_sessionDir, "psconv");
	    	psDir.mkdir();
	    	int psIdx = 1;
	    	
	    	for(File psFile : psFiles)
	    	{
	    		// Each presentation state gets its own numbered subdirectory (1, 2, ...) so
	    		// outputs from different input files cannot overwrite each other.
	    		File psConvDir = new File(psDir, Integer.toString(psIdx++));
	    		psConvDir.mkdir();
			    RunCommandResult psConvRet = Helper.runCommandEx(
					new String[] {IMEnv.getEnv("SR_HOME") + "/bin/convPS", "-f", psFile.getAbsolutePath(), "-o", psConvDir.getAbsolutePath() + "/", "-i", "-x"},
					null);

			    boolean psOK = false;
			    if(psConvRet.getExitCode() == 0)
				{
		    		// ok, it did work; collect converted files also
		    		File[] convFiles = psConvDir.listFiles();
		    		if(convFiles != null)
		    		{
		    			for(File f : convFiles)
		    			{
							if(f.isFile())
							{
								filesToConvert.add(f);	// add converted files to the to be converted list
							}
		    			}
		    			psOK = true;
		    		}
				}
				
			    // If convPS fails or its output cannot be listed, the original file is converted
			    // as it is.
			    if(!psOK) // at least, copy the original stream
				{
					filesToConvert.add(psFile);
				}
			}
		}
		
	    // do the conversion of the files
	    boolean bSRIncluded = false;
	    int cnt = 1;
			for(File f : filesToConvert)
			{
				String destPrefix = "O";
				
				String srcFileName = f.getName();
				
				// Restricted attachments are matched by file name only. They are skipped before
				// the counter advances, so output names stay gap-free.
				if(attachmentsNoAccess.contains(srcFileName))
				{
					m_logger.log("Excluding File: " + srcFileName + " (user has no access to the attachment)");
					continue;
				}
    	    // Name prefixes: "Pb" becomes P, "SR" becomes R (or S when reports are excluded), and
    	    // everything else becomes O.
    	    if(srcFileName.startsWith("Pb"))
    	    {
						destPrefix = "P";
    	    }
    	    else if(srcFileName.startsWith("SR"))	// SRs
    	    {
    		bSRIncluded = true;	// mark report presence (for later viewer build - all or details)
    		destPrefix = (m_includeReports == IncludeReports.FALSE) ? "S" : "R";
					}
    	
					Formatter formatter = new Formatter();
					// The counter is shared by all prefixes. For example, an O file, then a Pb
					// file, then an SR file give O0000001, P0000002 and R0000003.
					formatter.format("%s%07d", destPrefix, cnt++);
					String destFileName = formatter.toString(); 
					formatter.close();
					
					m_logger.log("Preparing File: " + srcFileName + " -> " + destFileName);
					
					Vector<String> cmd = new Vector<String>();
		cmd.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/convert");
		// "AsIs" adds no transfer-syntax option. Any value other than JPEG, JP2K or AsIs,
		// including null, gets +te.
		if("JPEG".equals(m_compression))
		{
		    cmd.add("+tj");
		    cmd.add("+fbe");
		}
		else if("JP2K".equals(m_compression))
		{
		    cmd.add("+tl");
		    cmd.add("+fbe");
		}
		else if(!"AsIs".equals(m_compression))
		{
		    cmd.add("+te");
		}
					if(pbrFile != null)
		{
						// +s is only added for files that receive the R prefix.
						if("R".equals(destPrefix))	// SR prefix, i.e. SRs, archived PR reports 
			{
							// don't remap UIDs for PbR references in these files
							cmd.add("+s");
			}
			cmd.add("--pbr-file");
							cmd.add(pbrFile.getAbsolutePath());
					}
					if(m_coercionFile != null)
					{
						cmd.add("--coerce");
						cmd.add(m_coercionFile.getAbsolutePath());
		}
					cmd.add(f.getAbsolutePath());
					cmd.add(new File(targetDir, destFileName).getAbsolutePath());

					m_logger.log(cmd2String(cmd));

					RunCommandResult cnvErrorOut = Helper.runCommandEx(cmd.toArray(new String[cmd.size()]), null);
					// The first failed conversion aborts this study. Files already written to
					// targetDir are left in place.
					if(cnvErrorOut.getExitCode() != 0)
		    {
						if(cnvErrorOut.getError() != null)
		    {
							m_logger.log("E: " + cnvErrorOut.getError());
		    }
		    m_logger.log("E: Could not convert : " + srcFileName);
		    return false;
		}
					m_logger.flush();
				} // for all files
				
		    if(m_addViewer)
		    {
				// The report PDF is only created when reports are not excluded and at least one SR
				// file was actually converted.
				boolean inclReport = (m_includeReports != IncludeReports.FALSE && bSRIncluded);
				if(inclReport)
		    {
					String[] cmd = new String[] 
			{
						IMEnv.getEnv("CASES_HOME") + "/printrepTask.sh",
				"-d", new File(targetDir, "_REPORT.PDF").getAbsolutePath(),
						"-u", IMSession.getSession().regID,	// regid
						studyUID
			};

					RunCommandResult pdfCreateErrorOut = Helper.runCommandEx(cmd);
					boolean err = (pdfCreateErrorOut.getExitCode() != 0);

			if(err)
			{
						m_logger.log("E: Could not generate _REPORT.PDF (command " + Helper.toString(cmd) + " returned " + 
									pdfCreateErrorOut.getExitCode() + "), error: " + pdfCreateErrorOut.getError());
				return false;
			}
			
		}

				// generate study open file including interactive reporting
				File tmpBluelineSR = new File(targetDir, "bluelineSR");
				m_logger.log("Start Generating Study Open Information for study " + studyUID);
				/*
				 * For a partial study or excluded attachments, the generated
				 * bluelineSR may only reference the files prepared for the media.
				 */
				TreeSet<String> elements = null;
				// A null element set stands for the whole study. Otherwise the set holds the
				// source names of the prepared files, including convPS output, with restricted
				// attachments removed.
				if(!study.includeEntireStudy() || !attachmentsNoAccess.isEmpty())
				{
					elements = new TreeSet<String>();
					for(File filePresent : filesToConvert)
						elements.add(filePresent.getName());
					/*
					 * Now remove all excluded attachments from the list, this
					 * is the same list which constraints the preparation of files above
					 */
					if(!attachmentsNoAccess.isEmpty())					
						elements.removeAll(attachmentsNoAccess);
					
				}
				StudyToolbox.generateBlueLineSRs(studyUID, elements, tmpBluelineSR, pbrFile, m_coercionFile);
				m_logger.log("End Generating Study Open Information for study " + studyUID);

				Vector<String> cmd = new Vector<String>();
				cmd.add(IMEnv.getEnv("UTILS_HOME") + "/bin/convert");
				if(pbrFile != null)
		    {
					cmd.add("--pbr-file");
					cmd.add(pbrFile.getAbsolutePath());
		    }
				if(m_coercionFile != null)
				{
					cmd.add("--coerce");
					cmd.add(m_coercionFile.getAbsolutePath());
				}
				cmd.add(tmpBluelineSR.getAbsolutePath());
				File destFile = new File(targetDir, "B0000001");
				cmd.add(destFile.getAbsolutePath());
				m_logger.log(cmd2String(cmd));

				RunCommandResult cnvErrorOut = Helper.runCommandEx(cmd.toArray(new String[cmd.size()]), null);	
				// If converting the study-open file fails, the raw file is copied instead. Only if
				// that copy also fails does this study fail.
				if(cnvErrorOut.getExitCode() != 0)
		    {
					m_logger.log("E: Could not convert Study Open Information file; copying");
					// just in case, copy over the file
		    try
		    {
						Helper.copy(tmpBluelineSR, destFile);
		    } 
		    catch (IOException e)
		    {
						m_logger.log("E: Could not copy Study Open Information file; deleting");
					// something seriously went wrong
						tmpBluelineSR.delete();
		    	return false;
		    }
		}
				
				// The temporary bluelineSR file is removed on every path except the copy failure
				// above, which deletes it itself.
				tmpBluelineSR.delete();
					m_logger.flush();
					}

				return true;
			}
			
    /**
     * Collects all studies for local processing
     * @throws IOException if files cannot be copied/handled
     */
    boolean collectLocalStudies() throws IOException
    {
    	boolean result = true;
		String server = m_sessionProperties.getProperty("Server");
		// When preparing for another server, "Uncompressed" is sent as "AsIs".
		if(server != null && !server.equals(DotcomConfig.selfId()))
		{
			// studies for another server: "Uncompressed" is handled as "AsIs"
			if("Uncompressed".equals(m_compression))
		    	m_compression = "AsIs";
			m_logger.log("Collecting studies for " + server + " (using compression: " + m_compression + ")");
		}

		File studiesDir = new File(m_sessionDir, "studies");
		if(!studiesDir.exists())
			studiesDir.mkdir();

		// The coercion rules are written once per session. The file is then passed to every
		// convert call and to the bluelineSR generation.
		if(m_coercionRules != null)
		{
			m_coercionFile= new File(m_sessionDir, "coercion");
			FileWriter coercionW = new FileWriter(m_coercionFile);
			coercionW.write(m_coercionRules);
			coercionW.close();
		}
		
		try
		{
			for(String studyUID : m_studies.keySet())
			{
				File studyDir = new File(studiesDir, studyUID);
				// A UID that would resolve outside the studies directory is skipped and marks the
				// run as failed. The other studies continue.
				if(!isInsideDir(studiesDir, studyDir))
				{
					m_logger.log("E: Invalid study UID: " + studyUID);
					result = false;
					continue;
				}
				if(!studyDir.exists())
					studyDir.mkdir();
				
				m_logger.log("Start preparing study: " + studyUID);
				// One failed study does not stop the rest, but the overall result becomes false.
				if(!prepareStudyFiles(studyUID, m_studies.get(studyUID), studyDir))
					result = false;
				m_logger.log("End preparing study: " + studyUID);
			}
		}
		catch(SQLException e)
		{
		    m_logger.log("E: " + e.getMessage());
		    m_logger.log(Helper.throwable2String(e));
		    result = false;
		}
		catch(IOException e)
		{
		    m_logger.log("E: " + e.getMessage());
		    m_logger.log(Helper.throwable2String(e));
		    result = false;
		}
	    
	    // collect.done is written on failure as well, so rmiGetCollectStatus can leave
	    // IN_PROGRESS.
	    File doneFile = new File(m_sessionDir, "collect.done");
	    FileWriter fw = new FileWriter(doneFile);
	    if(result)
	    	fw.write("DONE\n");
	    else
	    	fw.write("ERROR: " + "\n");
	    fw.close();
		
	    // If data is local (no remote involved) the study data is available non compressed
	    if(server != null && server.equals(DotcomConfig.selfId()))
		{
			m_compression = "AsIs";
			m_logger.log("Studies have been prepared locally");
		}

	    return result;
    }

    /**
     * Collects all studies at their owner machines
     * @throws IMException if something goes wrong; don't care much though
     * @throws IOException if something goes wrong; don't care much though
     */
	boolean collectRemoteStudies() throws IMException, IOException
	{
		// collect the studies involved
		HashMap<String, Vector<String>> hubStudies = new HashMap<String, Vector<String>>(); 
		for(String studyUID : m_studies.keySet())
		{
			StoreState ss = new StoreState(studyUID);
			ss.load();
			// The owner device may be null. HashMap accepts a null key, so such studies are
			// grouped together and appear as "null" in the hub lists.
			String hub = ss.getOwnerDevice();
			if((hub != null) && ("NULL".equals(hub)))
			{
			}
			
			Vector<String> astudies = hubStudies.get(hub);
			if(astudies == null)
			{
				astudies = new Vector<String>();
				hubStudies.put(hub, astudies);
			}
			astudies.add(studyUID);
		}
		
		// write informatin about the distribution of studies
		IMProperties collectInfo = new IMProperties();
		StringBuilder strHubs = new StringBuilder();
		for(String hub : hubStudies.keySet())
		{
			strHubs.append(";").append(hub);
			StringBuilder strStudies = new StringBuilder();
			Vector<String> astudies = hubStudies.get(hub);
			for(String studyUID : astudies)
			{
				strStudies.append(";").append(studyUID);
				
				String count = m_sessionProperties.getProperty("study_" + studyUID);
				if(count != null)
					collectInfo.setProperty("study_" + studyUID, count);
			}
			collectInfo.setProperty("hub_numstudies_" + hub, Integer.toString(astudies.size()));
			collectInfo.setProperty("hub_studlist_" + hub, strStudies.substring(1));
		}
		// Hubs are joined with ";" and the leading separator is stripped. This needs at least one
		// study.
		collectInfo.setProperty("hubs", strHubs.substring(1));
		collectInfo.recWrite(new File(m_sessionDir, "collectInfo").getAbsolutePath());
		
		// start the collecting on the remotes, remotes write logs to our session directory
		Map<String, RemoteStudyCollector> threads = new HashMap<String, RemoteStudyCollector>();
		for(String hub : hubStudies.keySet())
		{
			Vector<String> astudies = hubStudies.get(hub);
			TreeMap<String, StudySubSet> subStudies = new TreeMap<String, StudySubSet>();
			for(String studyUID : astudies)
			{
				subStudies.put(studyUID, m_studies.get(studyUID));
			}
			
			// One collector thread is started per hub, and all are started before any is joined,
			// so hubs work in parallel.
			RemoteStudyCollector p = new RemoteStudyCollector(m_context, m_id, hub, subStudies, m_sessionProperties, m_coercionRules);
			threads.put(hub, p);
			p.start();

			m_logger.log("Collecting the study/studies listed below from " + hub + " started");
			for(String studyUID : astudies)
			{
				m_logger.log("     " + studyUID);
			}
		}
		
		// wait for all remotes to complete and log their results
		boolean result = true;
		for(String hub : hubStudies.keySet())
		{
			RemoteStudyCollector p = threads.get(hub);
			try 
			{
				p.join();
				Result pr = p.getResult();
				if(pr == null)
				{
					result = false;
					m_logger.log("E: Collecting studies from " + hub + " failed - no result received");
				}
				else
				{
					if(pr.isOK())
					{
						m_logger.log("Collecting studies from " + hub + " completed");
					}
					else
					{
						result = false;
						m_logger.log("E: Collecting studies from " + hub + " failed");
						if(pr.getErrorMessage() != null)
						{
							m_logger.log(pr.getErrorMessage());
						}
					}
				}
			} 
			catch(InterruptedException e) 
			{
				Helper.DEBUG("collectRemoteStudies", Helper.throwable2String(e));
				result = false;
				m_logger.log("E: Collecting studies from " + hub + " interrupted");
			}
		}		
		
		// finally create the collect.done
	    File doneFile = new File(m_sessionDir, "collect.done");
		try
		{
		    // A failure to write collect.done is ignored, and the collected result is still
		    // returned.
		    FileWriter fw = new FileWriter(doneFile);
		    if(result)
		    	fw.write("DONE\n");
		    else
		    	fw.write("ERROR\n");
		    fw.close();
		}
		catch(IOException e)
		{
			// don't care
		}
	    
	    return result;
	}
}
