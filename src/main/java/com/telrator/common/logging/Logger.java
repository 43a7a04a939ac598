package com.telrator.common.logging;

import java.util.logging.Level;

/**
 * The library's logger: hands on to java.util.logging, under the name of the class it logs for.
 * log() is for errors, isDebug() tells whether FINE is on.
 */
public class Logger {
    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public void log(String message) {
        logger.log(Level.SEVERE, message);
    }

    public void log(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable t) {
        logger.log(Level.WARNING, message, t);
    }

    public boolean isDebug() {
        return logger.isLoggable(Level.FINE);
    }
}
