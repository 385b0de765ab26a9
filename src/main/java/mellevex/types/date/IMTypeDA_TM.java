package mellevex.types.date;

import mellevex.types.IMType;

/**
 * Date and time, stored as "yyyyMMdd_HHmmss" (DICOM date and time joined by '_') and shown as
 * "yyyy-MM-dd HH:mm:ss".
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
}
