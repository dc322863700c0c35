/*
 * A contract for task groupings that start work and return one AsyncResult.
 */
package com.si.celery.task;

import com.si.celery.task.result.AsyncResult;

public interface TaskOrganization {

    AsyncResult applyAsync();
}
