/*
 * Decides, for each study in a set, which other studies in a RelevantResult should be retrieved
 * with it. The constructor picks one of two sources. The first is relevancy scores from a web
 * service, when that is enabled. The second is the locally loaded retrieve rules, used when the
 * service is off, or when its call fails and fallback is allowed. One SinglePriorRetrieveManager
 * is built per study. Its process method walks the result, fills m_retrieveStudies, and resets the
 * result so the caller can read it again. isAutoRetrieveStudy then answers from that set.
 */
package mellevex.dcprocessing;

import mellevex.dcprocessing.priorrelevancy.GetPriorRelevancy;
import mellevex.dcprocessing.priorrelevancy.StudyKey;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyFinder;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

// holds logic and info to check if a prior study should be retrieved
public class PriorRetrieveManager {
	/**
	 * Column keys read from each RelevantResult row.
	 */
	public static final String SYUI = "SYUI";
	public static final String ACCN = "ACCN";
	public static final String PAID = "PAID";

	PriorRetrieveConfig m_priorConfig;
	Set<String> m_studies;
    /**
     * Keyed by study UID. In the web-service path the keys come from the service's reply, so a
     * requested study may have no entry.
     */
    private final Map<String,SinglePriorRetrieveManager> m_sprmMap = new HashMap<>();
	StringBuilder m_debug;
	public static final String STUDYMISSING = "Could not find original study";
	
	/**
	 * Returns null if the service reply did not include study_.
	 */
	public static SinglePriorRetrieveManager createSingleRetrieveManager(IMSession session_, final String study_) {
		Set<String> studies = new HashSet<>();
		studies.add(study_);
		PriorRetrieveManager prm = new PriorRetrieveManager(session_, studies);
		return prm.getSinglePriorRetrieveManager( study_ );
	}
	
	public PriorRetrieveManager(IMSession session_, Set<String> studies_)
	{
		this( session_, studies_, false );
	}
	
	public PriorRetrieveManager(IMSession session_, Set<String> studies_, boolean debug_)
	{		
		// On success this returns early, so m_priorConfig, m_studies and m_debug stay null and
		// debug_ is ignored. That is safe only because every manager built here takes the
		// web-service branch in process.
		if( GetPriorRelevancy.useWmiForPriorRelevancy() ) {
			try {
				Map<String, Map<StudyKey,Integer> > map = GetPriorRelevancy.getPriorRelevancy( session_, studies_ );
				for( String study : map.keySet() ) {
					m_sprmMap.put( study, new SinglePriorRetrieveManager( study, map.get(study)) );
				}				
				return;
			} catch( IMException e ) {
				// When fallback is allowed, control falls through to the rule-based setup below.
				Helper.defaultCatch( e );
				if( ! GetPriorRelevancy.allowPacsFallback() ) {
					final String message = "Querying WS for prior relevancy failed and fallback is not allowed.";
					Helper.ERRORLOG( message );
					throw new RuntimeException( message );
				}
			}			
		}
		
		PriorToolbox.m_retrieveConfigReader.checkAndLoad();
		m_priorConfig = PriorToolbox.m_retrieveConfigReader.getConfiguration();
		m_studies = new HashSet<>();
		m_studies.addAll( studies_ );
				
		for( String study : studies_ )
			m_sprmMap.put( study, new SinglePriorRetrieveManager(study) );
		m_debug = debug_ ? new StringBuilder() : null;
	}

	public SinglePriorRetrieveManager getSinglePriorRetrieveManager( String study_ ) {
		return m_sprmMap.get( study_ );
	}
	
	public class SinglePriorRetrieveManager { // prior retrieve manager for a single study (this study).
		final boolean m_useWs;
		private String m_wsError = null;
		private final Map<StudyKey,Integer> m_priorsMap;
		
		private final String m_study;
		/**
		 * m_retrieveStudies is the approved set. m_noRetrieveStudies keeps result order and may
		 * hold the same UID more than once.
		 */
		Set<String> m_retrieveStudies = new HashSet<>();
		Vector<String> m_noRetrieveStudies = new Vector<>();
		
		private SinglePriorRetrieveManager( final String study_ ) {
			m_useWs = false;
			m_study = study_;	
			m_priorsMap = null;
		}

		/**
		 * process returns wsError_ directly without reading the result.
		 */
		private SinglePriorRetrieveManager( final String study_, final String wsError_ ) {
			m_useWs = true;
			m_study = study_;
			m_wsError = wsError_;
			m_priorsMap = null;
		}

		private SinglePriorRetrieveManager( final String study_, final Map<StudyKey,Integer> priorsMap_ ) {
			m_useWs = true;
			m_study = study_;
			m_priorsMap = priorsMap_;
		}
		
		public String getStudy() {
			return m_study;
		}
		
		public boolean isAutoRetrieveStudy( final String study_ ) {
			return m_retrieveStudies.contains( study_ );
		}
		
		/**
		 * Returns true whenever the key has a score, whether or not it passes, so the caller stops
		 * trying other keys. A score at or below the threshold means retrieve. With threshold 2, a
		 * score of 1 approves the study and a score of 3 rejects it.
		 */
		private boolean checkPriorKey( final String priorStudyUid_, final StudyKey key, final int threshold_ ) {
			if (m_priorsMap.containsKey(key))
			{
				final int relevancy = m_priorsMap.get(key);
				if (relevancy <= threshold_) {
					m_retrieveStudies.add( priorStudyUid_ );
				} else {
					m_noRetrieveStudies.add( priorStudyUid_ );
				}
				return true;
			}
			return false;
		}
		
		private String processWS( final RelevantResult result  ) {
			if( m_wsError != null )
				return m_wsError;
			final int relevancyThreshold = GetPriorRelevancy.getRelevancyThreshold();
			while( result.next() ) {
				final String priorUid = result.getValue( SYUI );
				if (m_study.equals(priorUid)) 
					continue;  // skip same study oneself
				final String accn = result.getValue( ACCN );
				final String paid = result.getValue( PAID );
				// Keys are tried in a fixed order: UID alone, then accession alone, then accession
				// with patient. The first key that has a score decides.
				if( checkPriorKey( priorUid, new StudyKey( priorUid ), relevancyThreshold ) )
					continue;
				if( checkPriorKey( priorUid, new StudyKey( accn, null ), relevancyThreshold ) )
					continue;
				if( checkPriorKey( priorUid, new StudyKey( accn, paid ), relevancyThreshold ) )
					continue;
				Helper.ERRORLOG( "WS did not provide relevancy info on " + priorUid + ", prior of " + m_study );
			}
			// A null return means success. Any string returned is an error message.
			if( ! result.reset() )
				return "Could not reset result";
			return null;
		}
		
		public String process( RelevantResult result_, IMSession session_ ) {
			if( m_useWs )
				return processWS( result_ );
			
			String[] retrieveFields = m_priorConfig.getFields();
			// get properties of current study from result
			Properties props = null;
			// First pass: the row for m_study supplies the configured field values, and every
			// other row starts out as not retrieved.
			while( result_.next() )
			{
				String priorSyui = result_.getValue(SYUI);
				if (m_study.equals(priorSyui)) 
				{ // this is current study, set this for retrieving props later
					props = new Properties();
					for ( int i = 0; i < retrieveFields.length; i++)
					{
						String val = result_.getValue( retrieveFields[i] );
						if (val != null) props.setProperty( retrieveFields[i], val);
					}
				} else {
					m_noRetrieveStudies.add(priorSyui); // add to the list
				}
			 }

			// Properties come from the result row, then from the database, then from the archive.
			// An IMException from the archive is only printed, and the method then returns
			// STUDYMISSING.
			if (props == null) props = StudyToolbox.getStudyProperties(m_study, retrieveFields, session_); // find DB prop-s

			if (props == null)
			{
				try {
					Result res = StudyFinder.getArchiveResultSYUI(m_study, retrieveFields, StudyFinder.ARFM_AUTO);
					if (res.next())
					{
						props = new Properties();
						for (String field : retrieveFields)
						{
							String val = res.getValue( field );
							if (val != null) props.setProperty(field, val);
						}
					}
				} catch (IMException e) {
                    e.printStackTrace();
				}
			}			
			
			if( props == null )
				return STUDYMISSING;
			

			// now check: roll out config-entries one by one
			List<String> cfgEntries = m_priorConfig.getConfigEntryNames();
			// Each rule gets its own remaining-limit counter. A limit of 0 skips the rule. A
			// negative limit is never decremented, so it never reaches 0 and the loop runs to the
			// end of the result.
			int[] limits = new int[cfgEntries.size()];
			// initialize limits for current study
			for (int i=0; i< cfgEntries.size(); i++) limits[i] = m_priorConfig.getEntryLimit(cfgEntries.get(i));

			for (int j=0; j< cfgEntries.size(); j++)
			{
				String cfgName = cfgEntries.get(j);
				if( m_debug != null ) {
					m_debug.append("\nCheck Rule " + cfgName + " (remaining limit: " + limits[j] + ")\n");
					m_debug.append( m_priorConfig.getEntryDescription(cfgName) + "\n");					
				}
				if (limits[j] == 0)
				{
					if( m_debug != null ) {
						m_debug.append("Rule " + cfgName + " limit already reached - skip\n");
					}
					continue; // check next limit
				}
				if( ! result_.reset() )
					return "Could not reset result";
			 	while (result_.next() && (limits[j] != 0))
			 	{
					String studyUID = result_.getValue(SYUI, "");
					if (m_study.equals(studyUID)) continue; // this is current study oneself
					// Studies approved by an earlier rule are not counted against this rule's
					// limit.
					if (m_retrieveStudies.contains(studyUID)) continue;	// already approved
					if( m_debug != null )
						m_debug.append(" Check study " + studyUID + "\n");
					if ( m_priorConfig.isEntryMatching(cfgName, props, result_, m_debug) )
					{
						if( m_debug != null ) {
							m_debug.append(" Rule " + cfgName + " matches\n");
						}
						m_retrieveStudies.add(studyUID); //add to the list
						// Vector.remove(Object) drops only the first occurrence of the UID.
						m_noRetrieveStudies.remove(studyUID);
						if (limits[j] > 0) 
						{
							limits[j]--;
							if( m_debug != null ) {
								m_debug.append(" Decrement limit for rule " + cfgName + "\n");
							}							
						}
						if (limits[j] == 0) {
							if( m_debug != null ) m_debug.append("Rule " + cfgName + " limit reached\n");
						}
						else {
							if( m_debug != null ) {
								m_debug.append(" Remaining limit for rule " + cfgName + ": " + limits[j] + "\n");
							}
						}
						/*	decrement limits for all other rules so they can not retrieve the same study
						*/
						for(int k = j+1; k < cfgEntries.size(); k++) {
							// Later rules are checked against the current row, with null debug so
							// those checks are not logged. Example: rule A has limit 1 and rule B
							// has limit 2. A study approved by A that also matches B drops B to 1,
							// so B can approve only one more study.
							if (limits[k] > 0) {
								if (m_priorConfig.isEntryMatching(cfgEntries.get(k), props, result_, null)) {
									limits[k]--;
									if( m_debug != null ) {
										m_debug.append(" Study also matches to rule " + cfgEntries.get(k) + ". Decrement limit for rule " + cfgEntries.get(k) + " (new limit: " + limits[k] + "\n");
									}
								}
							}
						}
					}
			 	}
			}

			if( m_debug != null ) {
				m_debug.append("\n");
			}			
			
			// check if "global" number of retrieve studies is not reached
			int gNum = m_priorConfig.getGlobalLimit();
			if( m_debug != null ) {
				m_debug.append("Check if GlobalNum reached: Global Num:" + gNum + "  Studies to be retrieved: " + m_retrieveStudies.size() + "\n");
			}			
			// -1 means no global cap, and every remaining candidate is approved regardless of the
			// rules. Otherwise candidates are promoted in result order until the set reaches gNum.
			// Example: with gNum 3, one study already approved and [P,Q,R] left, P and Q are added
			// and R stays.
			if (gNum != -1)
			{
			   // check studies not approved for retrieval, choose some to retrieve
			   while ((! m_noRetrieveStudies.isEmpty()) && (m_retrieveStudies.size() < gNum))
			   {
					String studyUID = m_noRetrieveStudies.remove(0);
					m_retrieveStudies.add(studyUID); //add to the list

					if( m_debug != null ) {
						m_debug.append("Mark study " + studyUID + " to be retrieved [" + m_retrieveStudies.size() + "]");
					}					
			   }
			} else {
			   while ((! m_noRetrieveStudies.isEmpty()) )
			   {
					String studyUID = m_noRetrieveStudies.remove(0);
					m_retrieveStudies.add(studyUID); //add to the list

					if( m_debug != null ) {
						m_debug.append("Mark study " + studyUID + " to be retrieved [" + m_retrieveStudies.size() + "]");
					}
			   }
			}

			// The result is rewound so the caller can iterate it again.
			if( ! result_.reset() )
				return "Could not reset result";	

			return null;
		}
		
		public String getDebug() {
			// m_debug belongs to the outer manager, so its text accumulates across every study
			// processed through it.
			return m_debug==null ? "No debug info was collected" : m_debug.toString();
		}
	}
}
