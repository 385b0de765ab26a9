package mellevex.util;

import mellevex.exception.IMException;

/**
 * Whether a study has been replaced by a newer one: its store state says Obsolete=yes.
 */
public class ObsolescenceInfo
{
    public static boolean isStudyObsolete(String study) throws IMException
    {
        StoreState ss = new StoreState(study);
        ss.load();
        return "yes".equals(ss.getAttribute("Obsolete"));
    }
}
