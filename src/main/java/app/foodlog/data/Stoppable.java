package app.foodlog.data;

/**
 * interface for a task that can be stopped.
 */
public interface Stoppable
{
 /**
  * Returns no status, so callers cannot tell from this call whether the task stopped.
  */
 public   void   stop();
}
