/*
 * Turns each log record into one text block and prints it on TestRunner's current print stream.
 * The message comes from a localized string if present, otherwise from the formatted plain
 * message. The thrown exception's stack trace, if any, is appended after it.
 */
package test.framework;

import mellano.core.strings.LocalizableString;

import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class TestHandler extends Handler {

    public TestHandler()
    {
        // Level.ALL stops the handler from dropping any record by level.
        super.setLevel(Level.ALL);
    }

    public void publish(LogRecord record)
    {
        try {
            StringBuffer sb = new StringBuffer();
            String message = "";
            LocalizableString ls = null;
            mellano.core.logging.LogRecord alr = null;
            // A localized string on an mellano record takes precedence over the plain message.
            if (record instanceof mellano.core.logging.LogRecord) {
                alr = (mellano.core.logging.LogRecord) record;
                ls = alr.getLocalizedString();
            }
            if (ls != null) {
                message = ls.toString();
            } else {
                String msg = record.getMessage();
                if (msg != null) {
                    // Placeholders are filled only when parameters exist, e.g. "count={0}" with
                    // [5] gives "count=5"; without parameters the raw text is printed, braces
                    // included.
                    if (record.getParameters() != null) {
                        msg = MessageFormat.format(msg, record.getParameters());
                    }
                    message = msg;
                }
            }
            sb.append(message);
            Throwable t = record.getThrown();
            if (t != null) {
                // The platform line separator keeps the stack trace on its own lines below the
                // message.
                sb.append(System.getProperty("line.separator"));
                sb.append(TestRunner.exceptionToString(t));
            }
            // The stream is fetched on every record, so after TestRunner.setPrintStream the next
            // records go to the new stream.
            TestRunner.getPrintStream().println(sb.toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void reportError(String msg, Exception ex, int code)
    {
    }

    public void flush()
    {
    }

    public void close()
    {
    }

}
