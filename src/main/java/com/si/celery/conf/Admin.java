package com.si.celery.conf;

/**
 * An entry of {@link Config#admins}.
 */
public class Admin {
}
