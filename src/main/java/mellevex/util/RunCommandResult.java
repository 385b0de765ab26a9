package mellevex.util;

/**
 * The exit code and the error output of a program run by Helper.runCommandEx.
 */
public class RunCommandResult
{
    private final int m_exitCode;
    private final String m_error;

    public RunCommandResult(int exitCode, String error)
    {
        m_exitCode = exitCode;
        m_error = error;
    }

    /** The exit code, -1 when the program could not be run. */
    public int getExitCode()
    {
        return m_exitCode;
    }

    /** What the program wrote to standard error. */
    public String getError()
    {
        return m_error;
    }
}
