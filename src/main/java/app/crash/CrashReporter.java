/*
 * Reports uncaught exceptions by sending the stack trace, under a fixed header line, as a
 * form-encoded POST to a reporting endpoint. It then passes the exception to the handler that was
 * default when the reporter was built, so normal crash handling still follows. The system property
 * match3warriors.crash replaces the built-in endpoint.
 */
package app.crash;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Built by reversing a literal and appending a path. It is used only when the system property
     * is unset.
     */
    private final String url = new StringBuilder("ku.oc.seitilaerlellarap.revresemag//:sptth").reverse().toString() + "/match3warriors/crash.php";

    public CrashReporter() {
        // A default handler should already be set when this is built, because uncaughtException
        // calls it without checking for null.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Runs on the crashing thread and blocks until the response is fully read. Any IOException or
     * runtime exception is swallowed and reported as false, so a failed send never stops the
     * hand-off below.
     */
    private boolean sendReport(final String errorMessage) {
        try {
            URL url = new URL(System.getProperty("match3warriors.crash", this.url));
            StringBuilder request = new StringBuilder();
            // The body holds one field, stacktrace, URL-encoded as UTF-8, so its bytes are ASCII
            // and Content-Length matches the string written below.
            request.append("stacktrace=" + URLEncoder.encode(errorMessage, "UTF-8"));
            byte[] postData = request.toString().getBytes();

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are not followed, so a moved endpoint fails the request instead of sending
            // the body elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(postData.length));
            connection.setUseCaches( false );

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(request.toString());
            wr.flush();
            wr.close();

            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String line;
            // Reading the response to its end makes the call block until the server finishes
            // replying.
            for (line = rd.readLine(); line != null; line = rd.readLine()) {
                request.append(line);
            }

            rd.close();

            return true;
        } catch(IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        // The trace follows the header line and a blank line.
        final String errorMessage = "1.12\n\n" + sw.toString();
        pw.close();
        // The send result is ignored; the default handler runs whether or not the report went
        // through.
        this.sendReport(errorMessage);

        this.defaultHandler.uncaughtException(thread, throwable);
    }
}
