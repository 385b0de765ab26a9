package mellevex.exception;

/**
 * Checked exception of the program's own failures.
 */
public class IMException extends Exception
{
    static final long serialVersionUID = 0L;

    public IMException(String message)
    {
        super(message);
    }
}
