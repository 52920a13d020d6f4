package gumi.builders.url;

/**
 * Malformed URL problems which neither you nor the user can't do anything with.<BR/>
 * Only RuntimeException which doesn't have StackTrace filled up for faster execution.
 */
public class RuntimeMalformedURLException extends RuntimeException{
    public RuntimeMalformedURLException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Returning null skips the stack walk, so instances carry no trace; callers must read the
     * wrapped cause for the origin.
     */
    @Override
    public Throwable fillInStackTrace() {
        return null;
    }
}
