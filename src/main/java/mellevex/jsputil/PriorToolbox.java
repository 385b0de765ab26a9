/*
 * Static helpers that decide whether prior studies still need fetching and then start the fetch.
 * getPriorResult builds a RelevantResult from the shared prior-retrieve configuration and the
 * table parameters. doRetrieve walks that result, skips obsolete studies and routes each
 * auto-retrieve study by its record source: archive studies are gathered into one archive request,
 * Q/R studies each start their own Q/R retrieve, and local studies get an UnAgeStudy child task.
 * Staging checks read StoreState attributes or ReferenceCounter referrers, and the field and sort
 * helpers read their values from request parameters.
 */
package mellevex.jsputil;

import mellevex.archive.ArchiveRetrieve;
import mellevex.dcprocessing.PriorRetrieveConfig;
import mellevex.dcprocessing.PriorRetrieveConfigReader;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.imtables.RelevantTableParams;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Helper class for Prior studies
 **/

public class PriorToolbox {

	static Syslog m_Logger	= null;

	static {
		// The logger is built once in the static initializer, with its facility taken from the
		// LOG_FACILITY environment setting.
		m_Logger	= new Syslog("PriorToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));
	}

	/**
	 * One reader is shared by all callers; getPriorResult calls checkAndLoad on it before each
	 * read of the configuration.
	 */
	public static PriorRetrieveConfigReader m_retrieveConfigReader =
		new PriorRetrieveConfigReader(IMEnvBase.getEnv("PRIOR_VAR") + "/priorretrieve.cfg");

	public static boolean startRetrieveFromArchive(IMSession rs, IMScriptContext c, Properties studiesAndDevices) {
		// Returns true exactly when getStudies returns null; the last constructor argument is true
		// when the session's regRights contains "A".
		return (null == new ArchiveRetrieve(rs, c, null, rs.regRights.indexOf("A") > -1).getStudies(studiesAndDevices));
	}

	public static boolean isStagedArchive(String StudyUID) {
		StoreState ps=new StoreState(StudyUID);

		try {
			// A load failure is ignored and the attribute is still read with the default "None",
			// so only an exact "Staged" value yields true.
			ps.load();
		} catch(IMException e) {}

		if("Staged".equals(ps.getAttribute("StageState", "None"))) return true;

		return false;
	}

	public static boolean isStagedQR(String StudyUID) throws IOException {
		ReferenceCounter rc = new ReferenceCounter("STUDYDIR", StudyUID);
		rc.load();

		String r;
		// A referrer from any device counts: "qr_PACS1_get" matches, while "qr_PACS1" does not.
		for(Enumeration e=rc.referrers(); e.hasMoreElements();) {

			r=(String)e.nextElement();

			if(r.startsWith("qr_") && r.endsWith("_get"))
				return true;

		}

		return false;
	}

	/**
	 * is this study already staged from this Q/R source ?
	 */
	public static boolean isStagedQR(String StudyUID, String DevName) {

		ReferenceCounter rc = new ReferenceCounter("STUDYDIR", StudyUID);
		rc.load();

		// This form matches exactly "qr_<DevName>_get", so only a reference from this device
		// counts.
		return rc.containsReferrer("qr_" + DevName + "_get");

	}

	/**
	 **	This method initiates a Q/R request and returns immediately.
	 **/
	public static boolean startRetrieveFromQR(String devname, String StudyUID, IMSession rs, IMScriptContext c) {

		// recall is 1 when the rights contain "A"; in that case a study already staged from this
		// device is retrieved again.
		int recall=rs.regRights.indexOf("A")>-1?1:0;

		// Check devname for this request
		try {
			// The device name is bound as a parameter, while the service is fixed to ARtv and the
			// table name comes from DEVSERVTBL.
			String query="select DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL") + " where DEVICE=?" +
				" and SERVICE='" + "ARtv" + "'";

			try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
				stmt.setString(1, devname);
				ResultSet resultSet = stmt.executeQuery();
				// When no row is found, the device does not offer that service, so no retrieve is
				// attempted and false is returned.
				if(!resultSet.next()) {
					m_Logger.syslog(3, "Image server not found ");
			    	return false;
				}
				resultSet.close();
			}
		} catch(Throwable e) {m_Logger.syslog(3, "Exception in startRetrieveFromQR() [1] "+e.toString());}

		// A database error in the device check above is only logged, and execution still reaches
		// this staged check and the retrieve.
		if(isStagedQR(StudyUID,devname) && (recall==0)) {
			return true;
		}

		try {
			// Only an IMGeneralException turns the result into false; otherwise true is returned
			// once the request is issued, without waiting for it to finish.
			QRToolbox.retrieveStudy(c, StudyUID, "SELF", devname, null, rs.regID);
		} catch(IMGeneralException e) {
			m_Logger.syslog(3, "Exception in startRetrieveFromQR() [2] "+e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * get the fields which should be displayed in the study table which were selected by the user.
	 * If <code>req</code> is <code>null</code> or the <code>cFields</code> parameter cannot be found,
	 * a default selection of fields is returned.
	 * @param req the current IMRequest object
	 * @return an array containing the currently selected fields
	 */
	public static String[] getFields(IMRequest req) {
		String[] fields = new String[] {
			"DATE","PANM","STAT","MODY","DSCR","PHRF","PHRD",
			"SYUI", "NIMG"};

		if (req == null)
			return fields;

		// When cFields is present, TableParams.decomposeFields builds the result and the defaults
		// above are not used.
		String[] cFields = req.getVals("cFields");
		if (cFields == null)
			return fields;
		return TableParams.decomposeFields(cFields);
	}

	/**
	 * find out by which field the study table is sorted currently.
	 * If the <code>cSorts</code> parameter cannot be found,
	 * the given default is returned.
	 * @param rs the current session
	 * @param def the default sort fields
	 * @return an array of currently selected sortable fields
	 */
	public static String[] getSorts(IMSession rs, String[] def) {
		// rs.imRequest must be non-null, because getVal is called on it without a check.
		IMRequest req = rs.imRequest;

		String param = null;
		// cTableParams is tried first and cBack is used only when it is absent; when both are
		// missing, def is returned.
		if ((param = req.getVal("cTableParams")) == null)
			if ((param = req.getVal("cBack")) == null)
				return def;

		String sorts = null;
	    int index;
		// Example: for "cPage=2&cSorts=d_DATE%2CPANM&x=1" the value starts 7 characters after the
		// match and ends at the next '&', giving "d_DATE%2CPANM".
		if ((index = param.indexOf("cSorts=")) == -1) {
			// cSorts param could not be found, try cContext
			if ((index = param.indexOf("cContext=")) == -1)
				return def;

			// load the referenced context and try again.
			String context;
			int index2;
		    // 9 is the length of "cContext=", so the context name runs from there to the next '&'
		    // or to the end.
		    if ((index2 = param.indexOf('&', index + 9)) == -1)
		    	context = param.substring(index + 9);
		    else
		    	context = param.substring(index + 9, index2);
			// The named context is loaded into a fresh request so that its stored cSorts can be
			// read.
			IMRequest rq = new IMRequest(rs);
			rq.loadContext(context);

			if ((sorts = rq.getVal("cSorts")) == null)
				return def;
		} else {
		    int index2;
		    if ((index2 = param.indexOf('&', index + 7)) == -1)
		    	sorts = param.substring(index + 7);
		    else
		    	sorts = param.substring(index + 7, index2);
		}

	    String decodedSorts = null;

	    try {
	    	// Continuing the example, decoding gives "d_DATE,PANM", which the tokenizer splits
	    	// into {"d_DATE", "PANM"}.
	    	decodedSorts = Helper.URLDecode(sorts);
	    }
	    catch (Throwable t) {
	    	return def;
	    }
		StringTokenizer st = null;
		try {
	    	st = new StringTokenizer(decodedSorts, ",");
	    }
	    catch (Throwable t) {
	        return def;
	    }

		// An empty decoded value yields a zero-length array rather than def.
		String[] sortFields = new String[st.countTokens()];
		for (int i = 0; i < sortFields.length; i++)
			sortFields[i] = st.nextToken();
		return sortFields;
	}

	public static TableParams createTableParams(IMSession rs) {
		// An IMContextException is ignored, so imRequest may stay null; getFields then returns its
		// default field list.
		if(rs.imRequest == null) {
			try {
				rs.createIMRequest(false);
			} catch(IMContextException e) {}
		}
		String[] fields = getFields(rs.imRequest);
		String[] sorts = new String[] {"d_DATE"};
		String[] extraParams = new String[] {"cStudy", "cRelevName", "cLocalOnly", "cOpenSingle", "cBack"};
		RelevantTableParams tp = new RelevantTableParams(rs.imRequest);
		tp.setDefaultFields(fields);
		tp.setDefaultSort(sorts);
		tp.setDefaultPage(1);
		tp.setDefaultPageSize(20);
		tp.setExtraParams(extraParams);
		return tp;
	}

	public static TableParams createRelevantTableParams(IMSession rs) {
		TableParams tp = createTableParams(rs);
		// The d_DATE sort is set explicitly rather than only as a default, so it replaces any sort
		// the request chose.
		tp.setSort(new String[] {"d_DATE"});
		return tp;
	}

	public static RelevantResult getPriorResult(IMSession rs, String cStudy, TableParams tp, int filter, String[] add_fields, boolean use_facade_db) {
		m_retrieveConfigReader.checkAndLoad();
		PriorRetrieveConfig cfg = m_retrieveConfigReader.getConfiguration();
		// The set merges the configured fields with add_fields and drops duplicates; the resulting
		// array order follows HashSet iteration.
		Set field_set = new HashSet();
		field_set.addAll(Arrays.asList(cfg.getFields()));
		if(add_fields != null) field_set.addAll(Arrays.asList(add_fields));
		if(tp == null) tp = createTableParams(rs);
		return new RelevantResult(cfg.getFieldManager(), tp, filter, (String[])field_set.toArray(new String[0]), rs, cStudy, rs.regID, use_facade_db);
	}

	public static RelevantResult getPriorResultForAutoRetrieve(IMSession rs, String cStudy) {
		// Uses filter 2, no extra fields, default table parameters and no facade database.
		return getPriorResult(rs, cStudy, null, 2, null, false);
	}

	public static boolean doRetrieve(IMSession rs, IMScriptContext c, String cStudy, RelevantResult rds) {

		// A null rights string becomes "S", so the later indexOf("A") checks in the retrieve
		// helpers never run on null.
		if (rs.regRights == null) rs.regRights = "S";

		boolean val = true;

		PriorRetrieveManager.SinglePriorRetrieveManager sm = 
			PriorRetrieveManager.createSingleRetrieveManager(rs, cStudy);
		// process is given the whole result before the loop starts reading rows with next().
		sm.process(rds, rs);

		Properties studiesAndDevices = new Properties();

		while(rds.next()) {
			String origin = rds.getRecordSource();
			String uid = rds.getValue("SYUI");
			// in case the prior image is obsolete, ignore
			try {
				// An exception from the obsolescence check is swallowed, and the study is then
				// treated as not obsolete.
				if(ObsolescenceInfo.isStudyObsolete(uid)) {
					continue;
				}
			} catch (Throwable t) {}

			if(sm.isAutoRetrieveStudy(uid)) {
				String devname = rds.getValue("RSRC");
				if("ARCHIVE".equals(origin)) {
					// Unstaged archive studies are only collected here as uid to device; one
					// archive request covers them all after the loop.
					if(!isStagedArchive(uid))
						studiesAndDevices.setProperty(uid, devname);
				}
				else if("QR".equals(origin)) {
					try {
						// This overload counts a Q/R staging from any device; an IOException is
						// only logged and leaves val unchanged.
						if(!isStagedQR(uid)) {
							// The call is placed before "&& val" so every retrieve still starts
							// after an earlier failure.
							val = startRetrieveFromQR(devname, uid, rs, c) && val;
						}
					} catch (IOException e) {
						Helper.DEBUG("PriorToolbox.doRetrieve", Helper.throwable2String(e));
					}
				}
				else if("LOCAL".equals(origin)) {
					scheduleUnAge(c, uid, null);
				}
			}
		}
		// The archive request is made only when at least one archive study was collected.
		if(!studiesAndDevices.isEmpty()) {
			val = startRetrieveFromArchive(rs, c, studiesAndDevices) && val;
		}
		return val;
	}

	public static AutoRetrieveStatus checkStudyStatus(String StudyUID) throws SQLException {
		IMEnv.debugLog("AutoRetrieve: check Status for " +  StudyUID); 
		int minStatus = 0;
		try {
			// A missing or unparsable RetrievePriorOrderStatus leaves the minimum at 0.
			minStatus = Integer.parseInt(
				IMEnv.getConfigProperty(IMEnvBase.getEnv("PRIOR_ORDER_CFG"),
										"RetrievePriorOrderStatus", "0"));
		} catch(Throwable e) {}

		int mainstat;
		try (PreparedStatement stmt = IMEnv.getDB().prepareStatement("select MAINST from " + 
																IMEnvBase.getEnv("STUDYTBL") + 
																" where STYIUID=?" + 
																" and Dcstudy_D='no'")) {
			stmt.setString(1, StudyUID);
			ResultSet rs=stmt.executeQuery();
			// Only rows with Dcstudy_D='no' are considered; when none is found, the result is
			// NOT_IN_DB.
			if(!rs.next() ) {
				rs.close();
				return AutoRetrieveStatus.NOT_IN_DB;
			}
			mainstat=rs.getInt("MAINST");
			rs.close();
		}
		// Example: with a minimum of 30, MAINST 20 gives NO_AUTORETRIEVE, while 30 or more gives
		// DO_AUTORETRIEVE.
		if (mainstat < minStatus) {
			IMEnv.debugLog("AutoRetrieve: Prior Retrieve should not be started for " + StudyUID + " [" + minStatus + "]");			
			return AutoRetrieveStatus.NO_AUTORETRIEVE;
		}
		IMEnv.debugLog("AutoRetrieve: start Prior Retrieve for " + StudyUID + " [" + minStatus + "]"); 
		
		return AutoRetrieveStatus.DO_AUTORETRIEVE;
	}

	public static void startAutoretrieving(IMScriptContext context, String studyUid, StoreState ps)
		throws IMException {	
		// When no state is passed in, it is loaded here, and a load failure propagates as
		// IMException.
		if(ps == null) {
			ps = new StoreState(studyUid);
			ps.load();
		}
		// The child task is created only when neither Retrieved nor FromQR is "yes".
		if(!"yes".equals(ps.getAttribute("Retrieved")) && !"yes".equals(ps.getAttribute("FromQR"))) {
			
			// Unless the process mode is Database, acquire a reference on the study
			if(!"Database".equals(ps.getAttribute("ProcessMode", IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process")))) {
				ReferenceCounter.addReference("STUDYDB", studyUid, "autoretrieve");
			}
			String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME")) + ".AutoRetrieve -s \""+studyUid+"\"";
			context.createChildTask("AUTO_RETRIEVE", command, "class");
		}
	}
	
	public static void scheduleUnAge(IMScriptContext c, String cStudy, String cDevice) {
		// Example: cStudy "1.2" with device "D" gives "<converted PRIOR_HOME>.UnAgeStudy -s
		// \"1.2\" -d \"D\"".
		StringBuilder cmd = new StringBuilder(256);
		cmd.append(Helper.convertPathForJavaTask(IMEnvBase.getEnv("PRIOR_HOME")));
		cmd.append(".UnAgeStudy");
		cmd.append(" -s \"").append(cStudy).append("\"");
		if(cDevice != null) {
			cmd.append(" -d \"").append(cDevice).append("\"");
		}
			
		c.createChildTask("UNAGE_STUDY", cmd.toString(), "class");
	}
	
	public static Boolean rmiScheduleUnAge(RMISubstitute.RMIContext context, IMScriptContext scriptContext, String studyUid) {
		// The caller's device becomes the -d argument, and the result is always TRUE once the task
		// has been created.
		scheduleUnAge(scriptContext, studyUid, context.getCallerDevice());		
		return Boolean.TRUE;
	}
}
