/* Stand-in for the host web framework: tracing and benchmarks, handed on to java.util.logging. */
package net.galbenia.ajax.internal.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TraceSupport {
    final String name;
    final Logger logger;

    TraceSupport(String name) {
        this.name = name;
        this.logger = Logger.getLogger(name.replace('/', '.'));
    }

    public static TraceSupport create(String name) {
        return new TraceSupport(name);
    }

    public boolean isTracing() {
        return logger.isLoggable(Level.FINE);
    }

    /** The integer setting name/key (a system property), else dflt. */
    public int intValue(String key, int dflt) {
        return Integer.getInteger(name + "/" + key, dflt);
    }

    public void error(Exception e) {
        logger.log(Level.SEVERE, e.toString(), e);
    }

    public void warn(CharSequence... message) {
        logger.warning(String.join("", message));
    }

    public void trace(CharSequence... message) {
        if (isTracing()) {
            logger.fine(String.join("", message));
        }
    }

    /** A token for endBenchmark, or null when not tracing. */
    public Object startBenchmark(String label) {
        return isTracing() ? new Object[] {label, System.nanoTime()} : null;
    }

    public void endBenchmark(Object token) {
        endBenchmark(token, -1);
    }

    /** Traces the time since startBenchmark; past a target of milliseconds, warns. */
    public void endBenchmark(Object token, int targetMillis) {
        if (token != null) {
            Object[] start = (Object[]) token;
            long millis = (System.nanoTime() - (Long) start[1]) / 1000000;
            String message = start[0] + ": " + millis + " ms";
            if (targetMillis >= 0 && millis > targetMillis) {
                warn(message);
            } else {
                trace(message);
            }
        }
    }
}
