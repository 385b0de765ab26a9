package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

/**
 * Date and time, stored as "yyyyMMdd_HHmmss" (DICOM date and time joined by '_') and shown as
 * "yyyy-MM-dd HH:mm:ss". A filter "(from)(to)(...)" is a period, its bounds yyyyMMdd[_HHmmss].
 */
public class IMTypeDA_TM extends IMType
{
    public String displayText(String value)
    {
        if (value == null || !value.matches("\\d{8}_\\d{6}.*"))
        {
            return value;
        }
        return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8) + " "
             + value.substring(9, 11) + ":" + value.substring(11, 13) + ":" + value.substring(13, 15);
    }

    /**
     * A DICOM date, or date '_' time of any precision, in the stored form yyyyMMdd_HHmmss: a short
     * time is padded with zeros, fractions are dropped. Another value stays as it is.
     */
    public String canonize(String value)
    {
        if (value == null || !value.matches("\\d{8}(_\\d*(\\.\\d*)?)?"))
        {
            return value;
        }
        String time = value.length() > 9 ? value.substring(9).replaceAll("\\..*", "") : "";
        return value.substring(0, 8) + "_" + (time + "000000").substring(0, 6);
    }

    /** The text shown for a date yyyyMMdd and a time HHmmss. */
    public String displayTextFromTypes(String date, String time)
    {
        return displayText(date + "_" + time);
    }

    public String getSQLClause(String filter, String column) throws IMException
    {
        if (!filter.startsWith("("))
        {
            return super.getSQLClause(filter, column);
        }
        String[] bounds;
        try
        {
            bounds = Helper.shiftLogDTFilter(filter, 0).substring(1).split("\\)\\(", -1);
        }
        catch (RuntimeException e)
        {
            throw new IMException(LocalizedMessage.getSimpleMessage("LOGS_PERIOD"));
        }
        // "(a)(b)(c)" gives a, b and "c)"; the checked bounds hold digits and '_' only.
        String clause = (bounds[0].isEmpty() ? "" : " AND " + column + ">='" + bounds[0] + "'")
                      + (bounds[1].isEmpty() ? "" : " AND " + column + "<='" + bounds[1] + "'");
        return clause.isEmpty() ? " AND 1=1" : " AND (" + clause.substring(5) + ")";
    }
}
