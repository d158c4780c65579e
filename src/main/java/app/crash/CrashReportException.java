package app.crash;

/**
 * Checked exception that wraps another exception.
 */
public class CrashReportException extends Exception {
    /**
     * Declared by loadDungeon. startDungeon rethrows it wrapped in a RuntimeException.
     */
    public CrashReportException(Exception e) {
        super(e);
    }
}
