package codec.hex;

public class HexException
    extends IllegalStateException
{
    private Throwable cause;

    HexException(
        String  message,
        Throwable exception)
    {
        super(message);

        // super receives only the message, so the cause is kept in this field and returned by the
        // overridden getCause.
        this.cause = exception;
    }

    @Override
    public Throwable getCause()
    {
        return cause;
    }
}
