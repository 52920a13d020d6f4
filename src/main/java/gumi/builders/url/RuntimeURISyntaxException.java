/*
 * Unchecked exception that wraps any Throwable and records no stack trace.
 */
package gumi.builders.url;

public class RuntimeURISyntaxException extends RuntimeException{
    public RuntimeURISyntaxException(Throwable throwable) {
        super(throwable);
    }

    @Override
    public Throwable fillInStackTrace() {
        return null;
    }
}
