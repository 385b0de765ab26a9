package mellevex.imtables;

import mellevex.http.IMRequest;
import mellevex.tables.TableParams;

/**
 * The table params of the prior studies: the page shown is the request's cPage. A task has no
 * request (null) and shows the default page.
 */
public class RelevantTableParams extends TableParams
{
    public RelevantTableParams(IMRequest request)
    {
        if (request != null && request.getVal("cPage") != null)
        {
            try
            {
                setPage(Integer.parseInt(request.getVal("cPage")));
            }
            catch (NumberFormatException e)
            {
            }
        }
    }
}
