package com.si.celery.logging;

import java.util.logging.Logger;

/**
 * The library's one logger, over java.util.logging.
 */
public class CeleryLogger {
    private static final Logger LOGGER = Logger.getLogger("com.si.celery");

    public static void logError(String msg) {
        LOGGER.severe(msg);
    }
}
