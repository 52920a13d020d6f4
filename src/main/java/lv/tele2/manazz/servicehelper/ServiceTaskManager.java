/*
 * Runs service tasks in the background under string ids, one task per id, and passes their results
 * through wrapper callbacks that hold them back while paused. A one-shot start runs the task once
 * through an AsyncTask and drops its id once the result is delivered. A periodic start keeps the
 * task registered and has a three-thread scheduler launch it again after each fixed delay. While
 * pauseAllTasks is in effect, scheduled runs are skipped and tasks that do not ignore pause are
 * parked until resumeAllTasks. All state is static and shared by every caller.
 */
package lv.tele2.manazz.servicehelper;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.serviceimpl.ServiceError;

public class ServiceTaskManager {
    /**
     * runningTasks is read from the AsyncTask background threads as well as the caller's thread,
     * so it is a concurrent map; the other maps are used on the caller's thread.
     */
    private static final Map<String, ServiceTask> runningTasks = new ConcurrentHashMap<String, ServiceTask>();
    /**
     * Tasks whose result arrived while paused, keyed by id, so a task parked more than once is
     * held once; resumeAllTasks empties it.
     */
    private static final Map<String, ServiceTask<?>> suspendedTasks = new HashMap<String, ServiceTask<?>>();
    /**
     * Set by pauseAllTasks and cleared by resumeAllTasks; TaskToRun reads it before each scheduled
     * run and ResumedCallback reads it before each delivery.
     */
    private static boolean suspended = false;
    private static final ScheduledExecutorService scheduledTaskExecutor = Executors.newScheduledThreadPool(3);
    /**
     * Holds the future for each scheduled id, so a repeated periodic start does not schedule a
     * second run loop; stopTask removes the entry.
     */
    private static final Map<String, ScheduledFuture<?>> scheduledTasks = new HashMap<String, ScheduledFuture<?>>();

    public static void startTask(String taskId, ServiceTask task) {
        ServiceTask prevTask = runningTasks.get(taskId);
        // A new id registers the task and wraps its callback, so the result first passes the pause
        // check, then removes the id, then reaches the caller.
        if (prevTask == null) {
        	runningTasks.put(taskId, task);
            task.setCallback(
                    new ResumedCallback<>(taskId, new TaskRemover<>(taskId, task.getCallback())));
            new ServiceTaskManager.AsyncTaskToRun(taskId, false).execute();
        } else {
            // The id is already running, so the new task is never run and only its callback moves
            // to the running task: two quick calls make one request, and the latest caller gets
            // the result.
            prevTask.setCallback(
                    new ResumedCallback<>(taskId, new TaskRemover<>(taskId, task.getCallback())));
            // A task that ignores pause and already holds its result delivers it at once to the
            // newly attached callback instead of waiting.
            if (prevTask.isIgnorePause() && prevTask.hasResult()) {
                prevTask.onResponseReceived();
            }
        }
    }

    public static boolean isSuspended() {
        return ServiceTaskManager.suspended;
    }

    public static void startTask(final String taskId, final int periodInMinutes, final ServiceTask<?> task) {
        startTask(taskId, 0, periodInMinutes, task);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void startTask(final String taskId, final int delayInMinutes, final int periodInMinutes, final ServiceTask task) {
        ServiceTask prevTask = runningTasks.get(taskId);
        // An existing periodic task gets the new callback without a TaskRemover, stays registered,
        // and reports its current result to the caller at once.
        if (prevTask != null) {
            prevTask.setCallback(
                    new ResumedCallback<>(taskId, task.getCallback()));
            prevTask.onResponseReceived();
        } else {
            // It is marked periodical and its callback has no TaskRemover, so it stays in
            // runningTasks across runs until stopTask.
            task.setPeriodical(true);
            runningTasks.put(taskId, task);
            task.setCallback(
                    new ResumedCallback<>(taskId, task.getCallback()));
        }

        if (!scheduledTasks.containsKey(taskId)) {
            // With a fixed delay, each run is timed from the end of the previous one; for example,
            // delay 0 and period 15 runs TaskToRun at once, then 15 minutes after each run ends.
            ScheduledFuture<?> scheduledTask =
                    scheduledTaskExecutor.scheduleWithFixedDelay(new TaskToRun(taskId, true), delayInMinutes,
                            periodInMinutes, TimeUnit.MINUTES);
            scheduledTasks.put(taskId, scheduledTask);
        }
    }

    public static void pauseAllTasks() {
        suspended = true;
    }

    public static void resumeAllTasks() {
    	showProgress();
    	
        suspended = false;
        // Each parked task's onResponseReceived is called with suspended already false, so
        // ResumedCallback now forwards the result instead of parking it again.
        for (ServiceTask<?> task : suspendedTasks.values()) {
            task.onResponseReceived();
        }
        suspendedTasks.clear();
    }

    /**
     * The task is canceled and its entry removed, so a later start with the id runs anew; a
     * canceled one-shot task never reaches its TaskRemover.
     */
    public static void stopTask(String taskId) {
    	ServiceTask task = runningTasks.remove(taskId);
    	if(task != null) {
    		task.cancel();
    	}
    	
        ScheduledFuture<?> scheduledTask = scheduledTasks.get(taskId);
        if (scheduledTask != null) {
            // cancel(false) stops later runs but does not interrupt a run already in progress.
            scheduledTask.cancel(false);
            scheduledTasks.remove(taskId);
        }
    }

    /**
     * True when the id is neither registered nor scheduled, for example after a one-shot result
     * was delivered or after stopTask.
     */
    public static boolean isTaskExpired(String taskId) {
        ServiceTask task = runningTasks.get(taskId);
        ScheduledFuture<?> scheduledTask = scheduledTasks.get(taskId);
        return task == null && scheduledTask == null;
    }
    
    // Looks for a non-periodical task; the result is not used
    private static void showProgress() {
    	boolean showProgress = false;
    	
    	for(ServiceTask task : runningTasks.values()) {
    		if(!task.isPeriodical()) {
    			showProgress = true;
    			break;
    		}
    	}
    	
    	if(!showProgress) {
    		for(ServiceTask<?> task : suspendedTasks.values()) {
    			if(!task.isPeriodical()) {
    				showProgress = true;
    				break;
    			}
    		}
    	}
    }

    static class TaskToRun implements Runnable {
        private String taskId;
        private boolean expire;

        TaskToRun(String taskId, boolean expire) {
            this.taskId = taskId;
            this.expire = expire;
        }

        @Override
        public void run() {
            // While paused, the scheduled run is skipped entirely rather than deferred; the next
            // attempt comes one period later.
            if (!ServiceTaskManager.suspended) {
                // An exception escaping run would make the executor suppress all later runs of
                // this schedule, so it is logged here instead.
                try {
                    new AsyncTaskToRun(taskId, expire).execute();
                } catch (Exception e) {
                    Log.e("run", "Error in executing task", e);
                }
            }
        }
    }

    public static class AsyncTaskToRun extends AsyncTask<Object, Integer, Object> {
        private String taskId;
        private boolean expire;
        private ServiceTask task;

        AsyncTaskToRun(String taskId, boolean expire) {
            this.taskId = taskId;
            this.expire = expire;
        }

        @Override
        @SuppressWarnings({"rawtypes"})
        protected Object doInBackground(Object... params) {
            // Only scheduled runs pass expire as true, so ExpireRest.expire is called before each
            // periodic run and never for one-shot starts.
            if (expire) {
                ExpireRest.expire();
            }
            Object ret = null;
            // The task is looked up by id when the work runs and then kept, so onPostExecute can
            // check that the id still maps to this same task; a stopped id yields null and no
            // work.
            task = ServiceTaskManager.runningTasks.get(taskId);
            if (task != null) {
                ret = task.doInBackground(params);
            }
            return ret;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void onPostExecute(Object result) {
            // A task removed, or replaced under its id, while the background work was running gets
            // no onPostExecute, and its result goes to no other task.
            if (task != null && task == ServiceTaskManager.runningTasks.get(taskId)) {
                task.onPostExecute(result);
            }
        }
    }

    static class TaskRemover<T> implements ServiceCallback<T> {
        private String taskId;
        private ServiceCallback<T> serviceCallback;

        TaskRemover(String taskId, ServiceCallback<T> serviceCallback) {
            this.taskId = taskId;
            this.serviceCallback = serviceCallback;
        }

        @Override
        public void onResponseReceived(T result, ServiceError serviceError) {
            // The id is removed before the caller's callback runs, so a callback that starts the
            // same id again gets a fresh run instead of reattaching to this finished task.
            ServiceTaskManager.runningTasks.remove(taskId);
            if(serviceCallback != null) {
                serviceCallback.onResponseReceived(result, serviceError);
            }
        }
    }

    static class ResumedCallback<T> implements ServiceCallback<T> {
        private String taskId;
        private ServiceCallback<T> serviceCallback;

        ResumedCallback(String taskId, ServiceCallback<T> serviceCallback) {
            this.taskId = taskId;
            this.serviceCallback = serviceCallback;
        }

        @Override
        public void onResponseReceived(T result, ServiceError serviceError) {
            if (serviceCallback != null) {
                ServiceTask runningTask = ServiceTaskManager.runningTasks.get(taskId);
                // This pause check runs before TaskRemover, so a parked one-shot task keeps its id
                // until resumeAllTasks delivers it.
                if (ServiceTaskManager.suspended && !runningTask.isIgnorePause()) {
                    ServiceTaskManager.suspendedTasks.put(taskId, runningTask);
                } else {
                    serviceCallback.onResponseReceived(result, serviceError);
                }
            }
        }
    }
}
