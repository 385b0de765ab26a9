package mellevex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keys that tie a link to a study to the session it was made for.
 */
public class IMKey
{
    /** The key of a study for a session: the SHA-256 of both, in hex. */
    public static String genStudyKey(String study, String sessionId)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((study + "\n" + sessionId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
            {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
