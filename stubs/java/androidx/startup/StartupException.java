// Stand-in for androidx.startup's StartupException.
package androidx.startup;

/**
 * Takes only a cause; androidx's StartupException also has constructors taking a message.
 */
public final class StartupException extends RuntimeException {

    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
