/*
 * Every published record is kept twice. It is added to a list, which hasRecord searches and
 * clearRecords empties. It is also put in a one-slot field, which getLastLogRecord hands out once.
 */
package test.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Assert;

/**
 * A java Logging handler for testing purposes. It intercepts the logging records, keeps them for later
 * inspection and fails when a message starts with "!!!".
 */
public class TestHandlerLogRecordProvider extends Handler {

    private LogRecord lastRecord = null;
    private List<LogRecord> records = new ArrayList<LogRecord>();

    public TestHandlerLogRecordProvider() {
        super.setLevel(Level.ALL);
    }

    public void publish(
            LogRecord record) {
        // Both stores are filled before the assertion, so a "!!!" record that fails the test can
        // still be inspected.
        lastRecord = record;
        records.add(record);
        Assert.assertFalse(lastRecord.getMessage() != null && lastRecord.getMessage().startsWith("!!!"));
    }

    public LogRecord getLastLogRecord() {
        LogRecord toReturn = lastRecord;
        // Reading resets the slot, so a second call with no new record in between returns null.
        lastRecord = null;
        return toReturn;
    }

    public void clearRecords() {
        // Only the list is emptied; the last-record slot keeps its value.
        records.clear();
    }

    public boolean hasRecord(
            Level level,
            String message) {
        for (LogRecord record : records) {
            if (record.getLevel().equals(level)
                    && (record.getMessage() == null ? message == null : record.getMessage().equals(message))) {
                return true;
            }
        }

        return false;
    }

    public void flush() {
    }

    public void close() {
    }

    public void reportError(
            String msg,
            Exception ex,
            int code) {
    }
}
