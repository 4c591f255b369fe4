/*
 * Routes java.util.logging records to Android logcat. Each record's level is mapped to a logcat
 * priority and the logger name is used as the tag. The shared formatter installed by the
 * constructor adds a thrown exception's stack trace below the message.
 */
package com.ixmeto.rtd.enabler;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogcatHandler extends Handler {

    private static final Formatter throwableFormatter;
    
    static {
        // Appends the stack trace of a thrown exception to the message.
        throwableFormatter = new Formatter() {
            @Override
            public final String format(final LogRecord record) {
                // Output is the message, a newline, then the printed stack trace. Records without
                // a throwable yield the raw message, with no parameters substituted.
                final Throwable thrown = record.getThrown();
                if (thrown != null) {
                    final StringWriter writer = new StringWriter();
                    final PrintWriter printWriter = new PrintWriter(writer);
                    writer.write(record.getMessage());
                    writer.write("\n");
                    thrown.printStackTrace(printWriter);
                    printWriter.flush();
                    return writer.toString();
                }
                return record.getMessage();
            }
        };
    }
    
    public LogcatHandler() {
        this.setFormatter(LogcatHandler.throwableFormatter);
    }
    
    @Override
    public void publish(final LogRecord record) {
        if (this.isLoggable(record)) {
            // Thresholds use the standard level values: SEVERE 1000 maps to ERROR, WARNING 900 to
            // WARN, and INFO 800 to INFO. Anything lower, such as CONFIG 700 or FINE 500, maps to
            // DEBUG, and a custom level falls into the band of the next lower standard level.
            final int level = record.getLevel().intValue();
            int priority;
            if (level >= Level.SEVERE.intValue()) {
                priority = Log.ERROR;
            }
            else if (level >= Level.WARNING.intValue()) {
                priority = Log.WARN;
            }
            else if (level >= Level.INFO.intValue()) {
                priority = Log.INFO;
            }
            else {
                priority = Log.DEBUG;
            }
            try {
                final Formatter formatter = this.getFormatter();
                final String text = (formatter != null) ? formatter.format(record) : record.getMessage();
                Log.println(priority, record.getLoggerName(), text);
            }
            catch (RuntimeException ex) {
                Log.e("AndroidHandler", "Error logging message.", ex);
            }
        }
    }
    
    @Override
    public void close() {
        // Nothing to release.
    }
    
    @Override
    public void flush() {
        // Logcat output is not buffered.
    }
}
