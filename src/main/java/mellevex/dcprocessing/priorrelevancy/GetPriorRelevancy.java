package mellevex.dcprocessing.priorrelevancy;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Asks the prior relevancy web service (PriorRelevancyURL of PRIOR_ORDER_CFG) which priors of
 * studies are relevant. It answers a line a prior: study, prior UID, accession number, patient id
 * and relevancy (the lower, the more relevant), separated by tabs.
 */
public class GetPriorRelevancy
{
    private static String getConfig(String key, String defValue)
    {
        return IMEnv.getConfigProperty(IMEnvBase.getEnv("PRIOR_ORDER_CFG"), key, defValue);
    }

    public static boolean useWmiForPriorRelevancy()
    {
        return "yes".equals(getConfig("UsePriorRelevancyWS", "no"));
    }

    /** Whether the rules decide when the web service fails. */
    public static boolean allowPacsFallback()
    {
        return "yes".equals(getConfig("AllowPacsFallback", "no"));
    }

    /** Priors whose relevancy is at most this are retrieved. */
    public static int getRelevancyThreshold()
    {
        try
        {
            return Integer.parseInt(getConfig("RelevancyThreshold", "1").trim());
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }

    /**
     * The relevancy of the priors of each study asked, by their keys: an entry for every study,
     * empty when the service named no prior of it.
     */
    public static Map<String, Map<StudyKey, Integer>> getPriorRelevancy(IMSession session, Set<String> studies) throws IMException
    {
        Map<String, Map<StudyKey, Integer>> map = new HashMap<>();
        StringBuilder url = new StringBuilder(getConfig("PriorRelevancyURL", ""));
        for (String study : studies)
        {
            map.put(study, new HashMap<>());
            url.append(url.indexOf("?") < 0 ? "?" : "&").append("study=").append(Helper.URLEncodeUTF8(study));
        }
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IMException("Prior relevancy service answered " + c.getResponseCode());
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                {
                    String[] f = line.split("\t", -1);
                    if (f.length < 5 || !map.containsKey(f[0])) continue;
                    StudyKey key = f[1].length() > 0 ? new StudyKey(f[1]) : new StudyKey(f[2], f[3].length() > 0 ? f[3] : null);
                    map.get(f[0]).put(key, Integer.valueOf(f[4].trim()));
                }
            }
        }
        catch (IOException | NumberFormatException e)
        {
            throw new IMException("Prior relevancy service failed: " + e);
        }
        return map;
    }
}
