package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.util.IMProperties;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The rules that choose the priors of a study to retrieve, from priorretrieve.cfg (IMPB): Rules
 * (their names, in order), GlobalLimit (default 0), and for each rule &lt;rule&gt;.Limit (default
 * -1, no limit), &lt;rule&gt;.Description and &lt;rule&gt;.Same (the fields a prior shares with
 * the current study). A missing file means no rules.
 */
public class PriorRetrieveConfig
{
    private final IMProperties m_props;

    public PriorRetrieveConfig(IMProperties props)
    {
        m_props = props;
    }

    public List<String> getConfigEntryNames()
    {
        String[] rules = m_props.getValues("Rules");
        return Arrays.asList(rules == null ? new String[0] : rules);
    }

    private int getInt(String key, int defValue)
    {
        try
        {
            return Integer.parseInt(m_props.getProperty(key, "" + defValue).trim());
        }
        catch (NumberFormatException e)
        {
            return defValue;
        }
    }

    public int getEntryLimit(String rule)
    {
        return getInt(rule + ".Limit", -1);
    }

    public int getGlobalLimit()
    {
        return getInt("GlobalLimit", 0);
    }

    public String getEntryDescription(String rule)
    {
        return m_props.getProperty(rule + ".Description", "");
    }

    private String[] getSameFields(String rule)
    {
        return IMProperties.tokenize(m_props.getProperty(rule + ".Same", ""), "\n, ");
    }

    /** The fields the rules name. */
    public String[] getFields()
    {
        Set<String> fields = new LinkedHashSet<>();
        for (String rule : getConfigEntryNames())
        {
            fields.addAll(Arrays.asList(getSameFields(rule)));
        }
        return fields.toArray(new String[0]);
    }

    /** The field manager of the study table, whose fields the rules name. */
    public IMFieldManager getFieldManager()
    {
        return new IMFieldManager(IMEnvBase.getEnv("STUDYTBL"));
    }

    /**
     * Whether the current row of the result shares each Same field of the rule with the current
     * study (its values in props); the fields that differ are noted in debug when it is given.
     */
    public boolean isEntryMatching(String rule, Properties props, RelevantResult result, StringBuilder debug)
    {
        boolean matching = true;
        for (String field : getSameFields(rule))
        {
            String value = result.getValue(field);
            if (value == null || !value.equals(props.getProperty(field)))
            {
                matching = false;
                if (debug != null)
                {
                    debug.append("  " + field + " differs: " + value + " / " + props.getProperty(field) + "\n");
                }
            }
        }
        return matching;
    }
}
