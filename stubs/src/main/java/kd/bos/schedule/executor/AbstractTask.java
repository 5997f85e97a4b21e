/*
 * Stand-in for the platform's scheduled task: the scheduler creates the task class and calls
 * execute with the run-by user's context and the job's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
