package mellevex.imtables;

import mellevex.imsession.IMEnvBase;

/**
 * The folders of the configuration files of the lists: the site's own and the ones shipped with
 * the component.
 */
public class ConfigFileResult
{
	/** The site's expression files, CALCULATED_FIELDS_DIR/&lt;layout type&gt;/&lt;colid&gt;.exp. */
	public static String getCalculatedFieldsDir()
	{
		return IMEnvBase.getEnv("CALCULATED_FIELDS_DIR");
	}

	/** The component's expression files and their names (fieldNames.rec). */
	public static String getEPCalculatedFieldsDir()
	{
		return IMEnvBase.getEnv("CASES_HOME") + "/cfg/calculated_fields";
	}
}
