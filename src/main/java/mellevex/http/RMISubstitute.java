package mellevex.http;

/**
 * Calls between devices of the system.
 */
public class RMISubstitute
{
    /**
     * The context of a call made by another device.
     */
    public static class RMIContext
    {
    }
}
