package mellevex.exception;

/**
 * Thrown when a session has no request context to work on.
 */
public class IMContextException extends IMException
{
    static final long serialVersionUID = 0L;

    public IMContextException(String message)
    {
        super(message);
    }
}
