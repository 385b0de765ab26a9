package mellevex.exception;

/**
 * Thrown when a request to another device or program could not be made.
 */
public class IMGeneralException extends IMException
{
    static final long serialVersionUID = 0L;

    public IMGeneralException(String message)
    {
        super(message);
    }
}
