package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.string.IMTypePANM;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * The type of a field, chosen by its VR: how its values are shown and queried. This base type
 * serves every VR without a type of its own, as plain text.
 */
public class IMType
{
    /** The type of a VR. */
    public static IMType getTypeFor(String fid, String vr)
    {
        return getTypeFor(vr);
    }

    public static IMType getTypeFor(String vr)
    {
        if ("DA_TM".equals(vr))
        {
            return new IMTypeDA_TM();
        }
        if ("PN".equals(vr))
        {
            return new IMTypePN();
        }
        if ("PANM".equals(vr))
        {
            return new IMTypePANM();
        }
        return new IMType();
    }

    /** The type of a field, by its VR in the fields table. */
    public static IMType getTypeForColid(String colid)
    {
        return getTypeFor(colid, IMBaseFieldManager.DEFAULTFIELDMANAGER.getVR(colid));
    }

    /** A setting of a field, from the field configuration FIELD_CONF. */
    public static String getFieldConfProperty(String colid, String key, String defValue)
    {
        return IMProperties.readValueFromFile(IMEnvBase.getEnv("FIELD_CONF"), colid + "." + key, defValue);
    }

    public static void setFieldConfProperty(String colid, String key, String value)
    {
        IMProperties.setValueInFile(IMEnvBase.getEnv("FIELD_CONF"), colid + "." + key, value);
    }

    /** The filter mode (an IMFilter.CBSIGNS index) a search on this type starts with. */
    public int getDefaultSearchFilterMode()
    {
        return IMFilterString.IS;
    }

    public String displayText(String value)
    {
        return value;
    }

    public String displayField(String value, String fid, Result result, Properties params, IMSession session)
    {
        return Helper.htmlEncode(displayText(value));
    }

    /** The SQL condition of a filter string on a column, " AND (...)". */
    public String getSQLClause(String filter, String column) throws IMException
    {
        IMFilterString fs = new IMFilterString();
        fs.parseFilterString(filter);
        return fs.getSQLClause(column, false);
    }

    /**
     * The DICOM query line of a filter on the attribute tag; empty when the filter is invalid or
     * can't be asked of a DICOM peer.
     */
    public String createQRClause(String tag, String filter)
    {
        IMFilterString fs = new IMFilterString();
        try
        {
            fs.parseFilterString(filter);
        }
        catch (IMException e)
        {
            return "";
        }
        String clause = fs.getQRClause(tag, false);
        return clause == null ? "" : clause;
    }
}
