package mellevex.jsputil;

import mellevex.util.Helper;

/**
 * Helpers for burning DICOM media.
 */
public class CDBurnToolbox
{
    /** A new media (volume) id: the time and a counter of this process. */
    public static String genMediaID()
    {
        return Helper.longToDateTime(System.currentTimeMillis()) + "_" + Helper.getCounter();
    }
}
