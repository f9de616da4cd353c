package com.veltato.util.eventnotifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides a framework for notifying observers of events identified by numeric ids.
 * Listeners are registered under String ids and notified by calling a named method on their
 * observer through reflection.
 * 
 * Events which carry a value queue each value for every listener, so that each listener sees
 * every value. Events without a value only count how often they occurred.
 */
public class EventNotifierBase {
  
  /**
   * Event ids map to their Events; createEvent with an id already in use replaces the old Event
   * and drops its listeners without flushing them.
   */
  public ConcurrentHashMap<Long, Event> mEvents;
  
  /**
   * An Event stores all of the information needed to quickly deliver notifications
   * of an "event" to the registered listeners. 
   * 
   * Listeners are stored in a map keyed by their listener ids.
   */
  public static class Event<T, U> implements Serializable {
    /**
     * For serialization
     */
    public static final long serialVersionUID = 1L;

    public ConcurrentHashMap<String, Listener<T, U>> mListeners;
    
    public String mEventName;
    public Class<T> mTClass;
    public Class<U> mUClass;
    public String mMethodName;
    
    /**
     * Per-listener state. A null observer means the listener is suspended: updates still
     * accumulate and are delivered once an observer is set.
     */
    public static class Listener<T, U> implements Serializable {
      /**
       * For serialization
       */
      public static final long serialVersionUID = 1L;

      public Object mLock = new Object();
      
      public T mObserver;
      public AtomicInteger mEventCounter;
      public ConcurrentLinkedQueue<U> mQueue;
      public Method mMethod;
      
      public Listener(T observer, String methodName, Class<T> tClass, Class<U> uClass) throws NoSuchMethodException {
        mObserver = observer;
        
        Class<?>[] parameterType = {};
        
        // Events with a value need a Serializable value type because the pending queue is written
        // out by saveState; the observer method then takes one argument of that type.
        if ((uClass != null) && (uClass != Void.class)) {
          if (Serializable.class.isAssignableFrom(uClass)) {
            parameterType = new Class<?>[1];
            parameterType[0] = uClass;
          
            mQueue = new ConcurrentLinkedQueue<U>();
          } else {
            throw new RuntimeException(new StringBuilder().append("Class ").append(uClass.getName()).append(
                " must impelment Serializable to be used in the Event Notification framework.").toString());
          }
        } else {
          // Events without a value need only a count of pending calls, and the method takes no
          // arguments.
          mQueue = null;
          mEventCounter = new AtomicInteger(0);
        }
        
        // getMethod finds public methods only, including inherited ones; a missing method fails
        // registration with NoSuchMethodException.
        mMethod = tClass.getMethod(methodName, parameterType);
      }
      
      private boolean pushUpdates() {
        boolean ok = true;
        if (mQueue != null) {
          // Delivers queued values in order until the queue is empty or a call fails. The value
          // whose call failed was already polled, so it is not retried.
          for (U arg = mQueue.poll(); arg != null; arg = mQueue.poll()) {
            try {
              mMethod.invoke(mObserver, arg);
            } catch (Exception e) {
              ok = false;
              e.printStackTrace(System.err);
              break;
            }
          }
        } else {
          int callCount;
          do {
            // Each pass claims one pending call. The pass that finds nothing still decrements, so
            // with a count of 2 there are calls at 2 and 1, the read of 0 leaves -1, and the
            // increment below restores 0.
            callCount = mEventCounter.getAndDecrement();
            if (callCount > 0) {
              try {
                mMethod.invoke(mObserver);
              } catch (Exception e) {
                ok = false;
                e.printStackTrace(System.err);
                // On failure the count is left as it is, so the failed call is dropped rather than
                // repeated.
                break;
              }
            } else {
              break;
            }
          } while (true);
          
          // the final check decremented an empty counter; restore it
          if (ok) {
            mEventCounter.incrementAndGet();
          }
        }
        
        return ok;
      }
      /**
       * Used as a safety check so that if there's an attempt to deserialize
       * a listener without the appropriate object information, a
       * RuntimeException is thrown.
       */
      @SuppressWarnings("unused")
      private void readObjectNoData() {
        throw new RuntimeException("Deserialization of Listener failed.");
      }
      
      /**
       * Fields must be read in exactly the order writeObject writes them.
       */
      @SuppressWarnings("unchecked")
      private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mEventCounter = (AtomicInteger) in.readObject();
        
        // The lock is not written out, so a new one is created.
        mLock = new Object();
        
        String declaringClassName = (String) in.readObject();
        Class<?> declaringClass = Class.forName(declaringClassName);
        String methodName = (String) in.readObject();
        
        int args = in.readInt();
        Class[] parameters = new Class[args];
        for (int i = 0; i < args; ++i) {
          parameters[i] = Class.forName((String) in.readObject());
        }
        
        try {
          // Method is not Serializable, so it is rebuilt from the declaring class name, method
          // name and parameter type names.
          mMethod = declaringClass.getMethod(methodName, parameters);
        } catch (NoSuchMethodException e) {
          System.err.println(e);
          throw new RuntimeException(
              "Deserialization of listener failed: no method " + methodName + " for class " + declaringClassName);
        }
        // Observers are never serialized; a restored listener starts out suspended and keeps its
        // backlog until setObserver is called.
        mObserver = null;
        mQueue = (ConcurrentLinkedQueue<U>) in.readObject();
      }
      
      private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(mEventCounter);
        
        out.writeObject(mMethod.getDeclaringClass().getName());
        out.writeObject(mMethod.getName());
        Class[] args = mMethod.getParameterTypes();
        out.writeInt(args.length);
        for (Class c : args)
          out.writeObject(c.getName());
        
        out.writeObject(mQueue);
      }
      
      /**
       * Optionally flushes the backlog to the current observer, then detaches it and discards
       * whatever is still pending.
       */
      public void clearQueue(boolean emptyQueueIfPossible) {
        synchronized (mLock) {
          if (emptyQueueIfPossible && (mObserver != null)) {
            pushUpdates();
          }

          mObserver = null;
        }
        if (mQueue != null) {
          mQueue.clear();
        } else if (mEventCounter != null) {
          mEventCounter.set(0);
        }
      }
      
      public void dump(PrintStream out, String indent) {
        synchronized (mLock) {
          int queueSize;
          if (mQueue == null) {
            queueSize = mEventCounter.get();
          } else {
            queueSize = mQueue.size();
          }
          
          out.println(indent + mObserver + " (" + queueSize + " queued)");
        }
      }
      
      /**
       * Get the observer with minimal locking
       * @return an observer, or possibly null
       */
      public T getObserver() {
        return mObserver;
      }
      
      /**
       * Set the observer (of a previously suspended listener) and
       * push any events left over in the queue up to the listener.
       * @param observer the observer, which will have a specific
       * method called when the sponsoring event is triggered
       */
      public void setObserver(T observer) {
        synchronized (mLock) {
          mObserver = observer;
          if (observer != null)
            pushUpdates();
        }
      }

      /**
       * Update queue and flush if observer is set.
       * @param arg data to queue if the event carries a value, otherwise ignored
       * @return indicator to caller: true means things OK, false means past problems
       * suggest that interface to observer seems dead and should be cleared by caller
       */
      public boolean update(U arg) {
        // Values are queued outside the lock so producers never wait for a delivery in progress;
        // delivery happens under the lock.
        if (mQueue != null) {
          mQueue.add(arg);
        } else {
          mEventCounter.incrementAndGet();
        }
        
        // I need lock to be sure that "pushUpdates" only runs once a
        // listener becomes alive.
        synchronized (mLock) {
          // If listener is alive this will push events until queue is empty
          if (mObserver != null) {
            return pushUpdates();
          }
        }
        
        // true also when the listener is suspended: its value stays queued for later.
        return true;
      }
    } // Listener

    public Event(String eventName, String methodName, Class<T> tClass, Class<U> uClass) {
      mListeners = new ConcurrentHashMap<String, Listener<T, U>>();

      mEventName = eventName;
      mTClass = tClass;
      mUClass = uClass;
      mMethodName = methodName;
    }
    
    /**
     * Reusing an existing id keeps that listener's backlog and flushes it to the new observer.
     */
    public void addListener(String listenerId, T observer) throws NoSuchMethodException {
      Listener<T, U> listener = mListeners.get(listenerId);
      if (listener == null) {
        listener = new Listener<T, U>(observer, mMethodName, mTClass, mUClass);
        mListeners.put(listenerId, listener);
      } else {
        listener.setObserver(observer);
      }
    }
    
    /**
     * Each listener gets a last chance to receive its backlog before all are dropped.
     */
    public void clearListeners() {
      for (String key : mListeners.keySet()) {
        Listener<T, U> listener = mListeners.get(key);
        if (listener != null)
          listener.clearQueue(true);
      }
      mListeners.clear();
    }
    
    public void dump(PrintStream out, String indent) {
      out.println(new StringBuilder().append(indent).append(mListeners.size()).append(" listeners").toString());
      for (String id : mListeners.keySet()) {
        Listener<T, U> listener = mListeners.get(id);
        if (listener == null)
          continue;
        
        out.println(indent + id);
        listener.dump(out, indent + "\t");
      }
    }
    
    public String getEventName() {
      return mEventName;
    }

    public boolean hasListener(String listenerId) {
      return mListeners.get(listenerId) != null;
    }
    
    /**
     * Returns 1 if suspended, 0 if active, -1 if no listener has this id.
     */
    public int listenerIsSuspended(String listenerId) {
        Listener<T, U> listener = mListeners.get(listenerId);
        if (listener != null) {
          if (listener.getObserver() == null)
            return 1;
          else
            return 0;
        }
        
        return -1;
    }
    
    public void removeListener(String listenerId) {
      mListeners.remove(listenerId);
    }
    
    public void suspendListener(String listenerId) {
      Listener<T, U> listener = mListeners.get(listenerId);
      if (listener != null) {
        listener.setObserver(null);
      }
    }
    
    /**
     * Execute calls on the observer method to notify the observer that its state may
     * have changed. If any listener raises an exception, that listener is placed in 
     * a "suspended" state and calls to it are no longer attempted. 
     */
    public void updateListeners(U arg) {
      // A suspended listener still receives values into its queue on later updates.
      // A listener removed since the key was read (by another thread, or by an earlier call) is
      // skipped.
      for (String listenerId : mListeners.keySet()) {
        Listener<T, U> listener = mListeners.get(listenerId);
        if (listener != null && !listener.update(arg)) {
          // if listener was "not ok" suspend it so no further callbacks are attempted
          suspendListener(listenerId);
        }
      }
    }
  }
  
  public EventNotifierBase() {
    mEvents = new ConcurrentHashMap<Long, Event>();
  }

  /**
   * Generate string which can be used to identify
   * some object.
   * 
   * The string consists of only these characters
   *   {0,1,2,3,4,5,6,7,8,9,a,b,c,d,e,f,g,h,
   *           i,j,k,l,m,n,o,p,q,r,s,t,u,v}
   *  
   * @return random string
   */
  public static String generateIdString() {
    // 130 random bits in base 32 give at most 26 characters; leading zero digits are dropped, so
    // an id can be shorter.
    return new BigInteger(130, new SecureRandom()).toString(32);
  }
  
  /**
   * The listener argument must be an object which implements the
   * method named when the event was created.
   * @return true if the event exists and the listener was registered
   */
  @SuppressWarnings("unchecked")
  public <T> boolean addListener(long eventID, String listenerId, T listener) {
    boolean ok = false;
    
    try {
      Event event = mEvents.get(eventID);
      if (event != null) {
        ((Event<T, String>)event).addListener(listenerId, listener);
        ok = true;
      }
    } catch (NoSuchMethodException e) {
      System.err.println("Exception " + e);
    }
    
    return ok;
  }
  
  public <T, U> void createEvent(String eventName, long id, Class<T> tClass, String methodName, Class<U> uClass) {
    Event<T, U> e = new Event<T, U>(eventName, methodName, tClass, uClass);
    mEvents.put(id, e);
  }
  
  @SuppressWarnings("rawtypes")
  public void deleteEvent(long eventId) {
    // For an unknown id this is null; the resulting exception is caught below, logged, and nothing
    // is removed.
    Event event = mEvents.get(eventId);
    try {
      event.clearListeners();
      mEvents.remove(eventId);
    } catch (Exception e) {
      System.err.println("Error attempting removal of event " + eventId);
      e.printStackTrace();
      System.err.flush();
    }
  }
  
  public void dump(PrintStream out, String indent) {
    for (Long eventID : mEvents.keySet()) {
      Event event = mEvents.get(eventID);
      if (event == null)
        continue;
      
      out.println(new StringBuilder().append(indent).append("Event ").append(event.getEventName()).append(" id# ").append(eventID).toString());
      event.dump(out, indent + "\t");
    }
  }
  
  /**
   * Used to determine quickly which events a listener is registered to.
   * 
   * @return Set<Long> of eventIDs to which the listener is registered
   */
  public Set<Long> getEventsForListener(String listenerId) {
    Set<Long> eventIDs = new HashSet<Long>(10);
    for (Long eventID : mEvents.keySet()) {
      if (mEvents.get(eventID).hasListener(listenerId)) {
        eventIDs.add(eventID);
      }
    }
    
    return eventIDs;
  }
  
  public void removeListener(String listenerId) {
    for (Long eventID : mEvents.keySet()) {
      removeListener(eventID, listenerId);
    }
  }

  /**
   * Restore the events from a stream written by saveState. Restored listeners
   * have no observer until one is set again.
   */
  @SuppressWarnings("unchecked")
  public void restoreState(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    // Replaces every event; all restored listeners are suspended until observers are registered
    // again under their old ids.
    mEvents = (ConcurrentHashMap<Long, Event>)in.readObject();
  }
  
  public void saveState(ObjectOutputStream out) throws IOException {
    out.writeObject(mEvents);
  }
  
  public void suspendListener(String listenerId) {
    for (Long eventID : mEvents.keySet()) {
      suspendListener(eventID, listenerId);
    }
  }
  
  /**
   * Sends the "update" event to all listeners registered for the event id.
   * If the event does not exist, the request is ignored.
   * If a listener throws an exception on update, the listener is placed in
   * a "suspended" state.
   */
  public <U> void updateListeners(Long eventID, U args) {
    Event event = mEvents.get(eventID);
    if (event != null) {
      event.updateListeners(args);
    }
  }
  
  public void removeListener(Long eventID, String listenerId) {
    Event event = mEvents.get(eventID);
    if (event != null) {
      event.removeListener(listenerId);
    }
  }
  
  public void suspendListener(Long eventID, String listenerId) {
    Event event = mEvents.get(eventID);
    if (event != null) {
      event.suspendListener(listenerId);
    }
  }
}
