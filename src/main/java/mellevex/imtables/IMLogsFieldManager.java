/*
 * Describes log record fields for the field machinery. A fixed list of field ids each maps to a
 * descriptor in a static table, and all of them belong to the table set {"Logs"}. The constructor
 * passes the fields and types tables from the environment to the base, with "Logs" as the only
 * table name. It then points the descriptor map at the static table and sets filter mode 0. Field
 * lists, table names, sortability and filterability are answered from this fixed setup rather than
 * by the per-field lookups in IMFieldManager.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.descriptor.DBFieldDescriptor;
import mellevex.imtables.descriptor.FieldDescriptor;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class IMLogsFieldManager extends IMFieldManager
{

	public static final String FID_TASKDT = "TaskDT";
	public static final String FID_PROG = "Prog";
	public static final String FID_TYPE = "TTYP";
	public static final String FID_LEVEL = "TLVL";
	public static final String FID_ACTION = "ACTN";
	public static final String FID_USER = "USID";
	public static final String FID_FNAME = "FNAM";
	public static final String FID_STUDY = "SYUI";
	public static final String FID_PATIENT = "PANM";
	public static final String FID_PATIENTID = "PAID";
	public static final String FID_ACCNO = "ACCN";
	public static final String FID_STUDYDT = "DATE";
	public static final String FID_MODALITY = "MODA";
	public static final String FID_HOST = "Host";
	public static final String FID_SIZE = "OSIZ";
	public static final String FID_PARTIAL = "Partial";
	public static final String FID_CHANGES = "Changes";
	public static final String FID_MESSAGE = "Message";
	public static final String FID_TASKID = "TaskID";
	public static final String FID_SERVER = "LogServer";
	public static final String FID_LOCALTIME = "LocalTime";

	/**
	 * These 18 ids are returned by getFields in this order, and each has an entry in
	 * LOGSFIELDDESCRIPTORS.
	 */
	static final String[] m_fid =
	{
		FID_TASKID, FID_TASKDT, FID_PROG, FID_TYPE, FID_LEVEL, FID_ACTION, FID_USER, FID_FNAME, FID_STUDY, FID_PATIENT, FID_MODALITY, FID_HOST, FID_SIZE, FID_PARTIAL, FID_CHANGES, FID_MESSAGE, FID_SERVER, FID_LOCALTIME
	};

	/**
	 * Static and filled once at class load. Every instance points m_fieldDescriptors at this same
	 * map, so a change made through one manager is seen by all of them.
	 */
	final static Hashtable<String, FieldDescriptor> LOGSFIELDDESCRIPTORS = new Hashtable<String, FieldDescriptor>();

	static
	{
		// One set is shared by all descriptors, so every field reports "Logs" as its only table.
		Set<String> tableSet = new HashSet<String>();
		tableSet.add("Logs");
		// The entries differ only in id, label text and the type code in the fifth argument, for
		// example "DA_TM" for both date fields, "PN" for the patient name and "US" for the size.
		// The other arguments are the same throughout.
		LOGSFIELDDESCRIPTORS.put(FID_TASKID, new DBFieldDescriptor(FID_TASKID, "", "CHAR", "Task ID", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_TASKDT, new DBFieldDescriptor(FID_TASKDT, "", "CHAR", "Log Date", "DA_TM", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_PROG, new DBFieldDescriptor(FID_PROG, "", "CHAR", "Program", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_TYPE, new DBFieldDescriptor(FID_TYPE, "", "CHAR", "Task type", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_LEVEL, new DBFieldDescriptor(FID_LEVEL, "", "CHAR", "Task level", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_ACTION, new DBFieldDescriptor(FID_ACTION, "", "CHAR", "Action", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_USER, new DBFieldDescriptor(FID_USER, "", "CHAR", "Initiating user", "ui", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_FNAME, new DBFieldDescriptor(FID_FNAME, "", "CHAR", "Filename", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_STUDY, new DBFieldDescriptor(FID_STUDY, "", "CHAR", "Study", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_PATIENT, new DBFieldDescriptor(FID_PATIENT, "", "CHAR", "Patient Name", "PN", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_MODALITY, new DBFieldDescriptor(FID_MODALITY, "", "CHAR", "Modality", "CS", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_HOST, new DBFieldDescriptor(FID_HOST, "", "CHAR", "Peer device", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_SIZE, new DBFieldDescriptor(FID_SIZE, "", "CHAR", "Object Size", "US", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_PARTIAL, new DBFieldDescriptor(FID_PARTIAL, "", "CHAR", "Partial Rules", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_CHANGES, new DBFieldDescriptor(FID_CHANGES, "", "CHAR", "Changed value", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_MESSAGE, new DBFieldDescriptor(FID_MESSAGE, "", "CHAR", "Message", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_SERVER, new DBFieldDescriptor(FID_SERVER, "", "CHAR", "Logging Server", "LO", "", "", "", "", tableSet, "64", 0));
		LOGSFIELDDESCRIPTORS.put(FID_LOCALTIME, new DBFieldDescriptor(FID_LOCALTIME, "", "CHAR", "Log Date Local Time", "DA_TM", "", "", "", "", tableSet, "64", 0));

	}

	public IMLogsFieldManager()
	{
		// The base constructor stores {"Logs"} as the table names and runs initFieldManager, which
		// wraps any Throwable in a RuntimeException.
		super(IMEnvBase.getEnv("FIELDSTBL"),
			IMEnvBase.getEnv("TYPESTBL"),
			new String[]
		{"Logs"});
		// These assignments come after super returns, so they replace whatever the base
		// initialisation set.
		m_filterMode = 0;
		m_fieldDescriptors = LOGSFIELDDESCRIPTORS;
	}

	public String[] getFields()
	{
		return m_fid;
	}

	public String getTableName(String fid)
	{
		// Ignores fid and returns "Logs" for every id, including ids not in the list.
		return m_tableNames[0];
	}

	/**
	 * Returns true if the field is sortable.
	 *
	 * @param fid the name of the field
	 * @return true if the field is sortable
	 */
	public boolean isSortable(String fid)
	{
		// Unlike the base version, this does not look at a field's tables, so every name is
		// sortable.
		return true;
	}

	/**
	 * Returns true if the field is filterable.
	 *
	 * @param fid the name of the field
	 * @return true if the field is filterable
	 */
	public boolean isFilterable(String fid)
	{
		// Unlike the base version, this does not reject "IMSZ"; every field can be filtered.
		return true;
	}

}
