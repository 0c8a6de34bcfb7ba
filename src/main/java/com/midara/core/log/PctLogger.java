package com.midara.core.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SDK log: formats with String.format and writes through java.util.logging, so it runs on a plain
 * JVM as well as on Android.
 */
public class PctLogger {
    private static final Logger LOGGER = Logger.getLogger("pct");

    public static void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public static void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public static void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    private static void log(Level level, String format, Object... args) {
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, String.format(format, args));
        }
    }
}
