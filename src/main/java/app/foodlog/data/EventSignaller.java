package app.foodlog.data;

import android.content.Context;
import android.util.Log;

import com.veltato.foodlog.ExportImportMergeActivity;
import com.veltato.foodlog.MainActivity;
import com.veltato.util.eventnotifier.EventNotifierBase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class EventSignaller extends EventNotifierBase
{
   public   static   final   String   TAG = "Signaller";

   public   static   final   String   STATE_FILE_NAME = "Signaller.dat";

   public   static   EventSignaller   instance = null;

   //number of identifiers allocated for the events below
   public   static   final   int   EVENT_COUNT = 21;

   public   Context   context;
   /**
    * Kept in ascending startId order. allocateId's gap search and its insertion index both rely on
    * this ordering.
    */
   public   ArrayList<EventEntry>   eventEntries;

   //signal assignments
   public   static   final   long   EVENT_WELCOME_DONT_SHOW = 1;   //boolean
   public   static   final   long   EVENT_WELCOME_DISMISS = 2;      //none
   public   static   final   long   EVENT_ADSUPP_DONT_SHOW = 3;   //boolean
   public   static   final   long   EVENT_ADSUPP_DISMISS = 4;      //none
   /**
    * The ids run 1 to 21 without gaps. The constructor reserves exactly EVENT_COUNT ids starting
    * at 1, so a new event needs EVENT_COUNT raised to match.
    */
   public   static   final   long   EVENT_ENTRY_LIST_CHANGED = 5;
   public   static   final   long   EVENT_EXPORT_START = 6;
   public   static   final   long   EVENT_IMPORT_START = 7;
   public   static   final   long   EVENT_IMPORT_GRANTED = 8;
   public   static   final   long   EVENT_IMPORT_DENIED = 9;
   public   static   final   long   EVENT_EXPORT_GRANTED = 10;
   public   static   final   long   EVENT_EXPORT_DENIED = 11;
   public   static   final   long   EVENT_CHECK_EXPORT_PERMS = 12;
   public   static   final   long   EVENT_CHECK_IMPORT_PERMS = 13;
   public   static   final   long   EVENT_CHECK_MERGE_PERMS = 14;
   public   static   final   long   EVENT_EDIT_FOOD = 15;
   public   static   final   long   EVENT_RENAME_FOOD = 16;
   public   static   final   long   EVENT_RENAME_INGREDIENT = 17;
   public   static   final   long   EVENT_DELETE_FOOD = 18;
   public   static   final   long   EVENT_DB_RELOADED = 19;
   public   static   final   long   EVENT_PERM_RESULT = 20;
   public   static   final   long   EVENT_TZ_CHANGED = 21;

   /******************************************************************************/

   public EventSignaller(boolean initialise)
   {
      // With initialise false, the entries and events are expected to come from loadState instead.
      eventEntries = new ArrayList<EventEntry>();

      if (initialise)
      {
         // This must run before anything else allocates, so that ids 1 to EVENT_COUNT are taken.
         // On the empty list it returns 1, matching the constants.
         allocateId(EVENT_COUNT);

         // The welcome and ad-support events share one interface and its methods. The event id is
         // what tells the two dialogs apart.
         createEvent("Main.WelcomeDontShow", EVENT_WELCOME_DONT_SHOW,
               MainActivity.WelcomeDlgListener.class, "onDontShowAgainClicked", Boolean.class);
         createEvent("Main.WelcomeDismiss", EVENT_WELCOME_DISMISS,
               MainActivity.WelcomeDlgListener.class, "onWelcomeDismissed", null);
         createEvent("Main.AdSuppDontShow", EVENT_ADSUPP_DONT_SHOW,
               MainActivity.WelcomeDlgListener.class, "onDontShowAgainClicked", Boolean.class);
         createEvent("Main.AdSuppDismiss", EVENT_ADSUPP_DISMISS,
               MainActivity.WelcomeDlgListener.class, "onWelcomeDismissed", null);

         // The return code is ignored. An interface without exactly one declared method, or with
         // more than one parameter, silently gets no event.
         registerMethodListener("EntryList.ListChanged",
                                EVENT_ENTRY_LIST_CHANGED,
                                EntryListFragment.RefreshListener.class);

         registerMethodListener("ExpImpMer.Export",
                                EVENT_EXPORT_START,
                                ExportImportMergeActivity.ExportCallback.class);

         registerMethodListener("ExpImpMer.Import",
                                EVENT_IMPORT_START,
                                ExportImportMergeActivity.ImportCallback.class);

         createEvent("ExpImpMer.CheckExpPerms", EventSignaller.EVENT_CHECK_EXPORT_PERMS,
                     ExportImportMergeActivity.PermissionsListener.class, "checkExportPerms", null);

         createEvent("ExpImpMer.CheckImpPerms", EventSignaller.EVENT_CHECK_IMPORT_PERMS,
                     ExportImportMergeActivity.PermissionsListener.class, "checkImportPerms", null);

         createEvent("ExpImpMer.CheckMerPerms", EventSignaller.EVENT_CHECK_MERGE_PERMS,
                     ExportImportMergeActivity.PermissionsListener.class, "checkMergePerms", null);

         createEvent("ExpImpMer.ImportGranted", EventSignaller.EVENT_IMPORT_GRANTED,
                     ExportImportMergeActivity.PermissionsListener.class, "onImportGranted", Boolean.class);

         createEvent("ExpImpMer.ImportDenied", EventSignaller.EVENT_IMPORT_DENIED,
                     ExportImportMergeActivity.PermissionsListener.class, "onImportDenied", Boolean.class);

         createEvent("ExpImpMer.ExportGranted", EventSignaller.EVENT_EXPORT_GRANTED,
                     ExportImportMergeActivity.PermissionsListener.class, "onExportGranted", null);

         createEvent("ExpImpMer.ExportDenied", EventSignaller.EVENT_EXPORT_DENIED,
                     ExportImportMergeActivity.PermissionsListener.class, "onExportDenied", null);

         registerMethodListener("FoodEditFrag.EditFood", EventSignaller.EVENT_EDIT_FOOD, FoodEditorFragment.FoodEditListener.class);

         registerMethodListener("FoodEditFrag.RenameFood", EventSignaller.EVENT_RENAME_FOOD, FoodEditorFragment.NameRevertListener.class);

         registerMethodListener("FoodEditFrag.RenameIngrd", EventSignaller.EVENT_RENAME_INGREDIENT, FoodEditorFragment.IngredientRenameListener.class);

         registerMethodListener("FoodListFrag.DeleteFood", EventSignaller.EVENT_DELETE_FOOD, FoodListFragment.FoodDeleteListener.class);

         registerMethodListener("InfoLoader.DBReloaded", EventSignaller.EVENT_DB_RELOADED, EntryDataLoader.PurgeListener.class);

         registerMethodListener("PermHandler.PermResult", EventSignaller.EVENT_PERM_RESULT, PermissionHandler.PermissionCallback.class);

         registerMethodListener("SysEvents.TZChanged", EventSignaller.EVENT_TZ_CHANGED, Callbacks.StringCallback.class);

      }
   }

   /******************************************************************************/

   /**
    * sets the context after we've been restored.
    */
   public   void   setContext(Context context)
   {
      this.context = context;
   }

   /******************************************************************************/

   /**
    * allocates a set of contiguous identifiers to be used for a set of events.
    *
    * @return the initial identifier
    */
   public synchronized int allocateId(int count)
   {
      // Finds the first gap after an existing range that is large enough. Otherwise it appends
      // after the last range. The space below the first range is never reused. Example: with
      // ranges 1–21 and 30–40 and a count of 5, the gap of 8 fits, so 22–26 is inserted between
      // them and 22 is returned.
      int index, newId;
      EventEntry newEntry;

      newId = 1;//identifiers not allowed to be 0;

      //find a gap in the current list
      for (index = 0; index < eventEntries.size(); ++index)
      {
         EventEntry entry = eventEntries.get(index);
         newId = entry.endId + 1;
         if (index < eventEntries.size() - 1)
         {
            EventEntry nextEntry = eventEntries.get(index + 1);
            if ((nextEntry.startId - entry.endId - 1) >= count)
            {
               // Advances past the current entry, so the insertion lands between it and nextEntry.
               ++index;
               break;
            }
         }
      }

      //insert the new range into the database
      newEntry = new EventEntry();
      newEntry.startId = newId;
      newEntry.endId = newId + count - 1;
      // Inserting at index keeps the list sorted by startId.
      eventEntries.add(index, newEntry);

      return newId;
   }

   /******************************************************************************/

   /**
    * deletes all the allocated range associated with the entry with the given start ID.
    *
    */
   public synchronized void removeEntryById(int startId)
   {
      // Only the first entry with this startId is removed. An unknown id is a no-op.
      for (EventEntry entry : eventEntries)
      {
         if (entry.startId == startId)
         {
            eventEntries.remove(entry);
            // The loop must stop straight after the removal. Continuing the for-each over a
            // modified list would throw ConcurrentModificationException.
            break;
         }
      }
   }

   /******************************************************************************/

   /**
    * this method registers a listener. if the client has not supplied a name, one is
    * generated automatically and returned to the caller.
    *
    * @param eventId    the identity of the  event.
    * @param listener   the listener to be added.
    * @return a string name representing the listener, or null if it could not be added.
    */
   public <T> String addListenerWithId(long eventId, String name, T listener)
   {
      // The generated name is returned so the caller can later pass it to removeListener. Null
      // means the base class did not add the listener.
      if (name == null)
         name = EventNotifierBase.generateIdString();
      return (super.addListener(eventId, name, listener) ? name : null);
   }

   /******************************************************************************/

   /**
    * this method deletes all listeners linked to the given event identity.
    *
    * @param eveId   the identity of the event for which the listeners are to be deleted.
    */
   @Override
   public   void   deleteEvent(long eveId)
   {
      super.deleteEvent(eveId);
   }

   /******************************************************************************/

   /**
    * @see EventNotifierBase#createEvent(String, long, Class, String, Class)
    */
   @Override
   public <T, U> void createEvent(String name, long id, Class<T> iface, String method, Class<U> paraClass)
   {
      super.createEvent(name, id, iface, method, paraClass);
   }

   /******************************************************************************/

   /**
    * @see EventNotifierBase#removeListener(String)
    */
   @Override
   public void removeListener(String name)
   {
      super.removeListener(name);
   }

   /******************************************************************************/

   /**
    * loads a serialized state.
    */
   public boolean loadState(FileInputStream stream)
   {
      // Reads the entry list first and then the base state, mirroring the write order in
      // saveState. On failure, getInstance replaces this instance.
      boolean retVal = false;

      try
      {
         ObjectInputStream objectStream = new ObjectInputStream(stream);
         eventEntries = (ArrayList<EventEntry>) objectStream.readObject();
         super.restoreState(objectStream);
         objectStream.close();
         retVal = true;
      }
      catch (IOException e)
      {
         Log.e(TAG, "Exception restoring state:", e);
      }
      catch (ClassNotFoundException e)
      {
         Log.e(TAG, "Exception restoring state:", e);
      }
      finally
      {
         // Closed on the error paths too; a second close after objectStream's is harmless.
         try { stream.close(); } catch (IOException e) { }
      }

      return retVal;
   }

   /******************************************************************************/

   /**
    * saves the state of the signaller in the state file.
    */
   public boolean saveState()
   {
      // Writes the entry list before the base state. loadState depends on that order.
      boolean retResult = false;
      StateHelper stateHelper = StateHelper.getInstance(context);
      FileOutputStream stream = stateHelper.openForWrite(STATE_FILE_NAME);

      try
      {
         ObjectOutputStream objectStream = new ObjectOutputStream(stream);
         objectStream.writeObject(eventEntries);
         super.saveState(objectStream);
         objectStream.close();
         retResult = true;
      }
      catch (NullPointerException ex)
      {
         // A NullPointerException raised while the stream is non-null is rethrown unchanged. With
         // a null stream, this method always ends in one of the exceptions below and never returns
         // false.
         if(stream != null)
         {
            throw ex;
         }
         else if(stateHelper.recoverFailed == TriState.TRUE)
         {
            // The stream sub-flags are consulted only when dirMissing is TRUE. They are tested
            // in this order, and if none matches, InvalidStateException is thrown.
            if(stateHelper.dirMissing == TriState.TRUE)
            {
               if(stateHelper.listFailed == TriState.TRUE)
               {
                  throw new NullStreamException("Invalid file output stream");
               }
               else if(stateHelper.entryCount > 1)
               {
                  throw new MultiStreamException("Invalid file output stream");
               }
               else if(stateHelper.entryCount == 0)
               {
                  throw new NoDataStreamException("Invalid file output stream");
               }
               else if(stateHelper.entryNotFolder == TriState.TRUE)
               {
                  throw new ReadOnlyStreamException("Invalid file output stream");
               }
               else if(stateHelper.renameFailed == TriState.TRUE)
               {
                  throw new ClosedStreamException("Invalid file output stream");
               }
            }
            throw new InvalidStateException("Invalid file output stream");
         }
         else if(stateHelper.fileMissing == TriState.TRUE)
         {
            throw new BadModeException("Invalid file output stream");
         }
         else if(stateHelper.securityDenied == TriState.TRUE)
         {
            throw new FileTypeException("Invalid file output stream");
         }
         throw new UnknownStreamException("Invalid file output stream");
      }
      catch (IOException e)
      {
         // Only I/O failures are logged, and they return false.
         Log.e(TAG, "Exception saving state:", e);
      }

      return retResult;
   }

   /**
    * These are unchecked and all carry the same message, so the exception type alone identifies
    * the cause.
    */
   public static class NullStreamException extends RuntimeException{
      public NullStreamException(String message) {
         super(message);
      }
   }

   public static class InvalidStateException extends RuntimeException{
      public InvalidStateException(String message) {
         super(message);
      }
   }

   public static class BadModeException extends RuntimeException{
      public BadModeException(String message) {
         super(message);
      }
   }

   public static class FileTypeException extends RuntimeException{
      public FileTypeException(String message) {
         super(message);
      }
   }

   public static class UnknownStreamException extends RuntimeException{
      public UnknownStreamException(String message) {
         super(message);
      }
   }

   public static class NoDataStreamException extends RuntimeException{
      public NoDataStreamException(String message) {
         super(message);
      }
   }


   public static class MultiStreamException extends RuntimeException{
      public MultiStreamException(String message) {
         super(message);
      }
   }


   public static class ReadOnlyStreamException extends RuntimeException{
      public ReadOnlyStreamException(String message) {
         super(message);
      }
   }


   public static class ClosedStreamException extends RuntimeException{
      public ClosedStreamException(String message) {
         super(message);
      }
   }

   /******************************************************************************/

   /**
    * pauses a listener. a paused listener does not receive any signalling events until
    * it is activated again.
    *
    * @param name   the identifying name of the listener to be paused.
    */
   public void   pauseListener(String name)
   {
      // The listener stays registered while paused and can be activated again later.
      super.suspendListener(name);
   }

   /******************************************************************************/

   /**
    * gets an instance of the signaller and restores it.
    */
   public synchronized static EventSignaller getInstance(Context context)
   {
      // Synchronized, so only one instance is ever built. The context comes from the first caller,
      // and later callers' contexts are ignored.
      if (instance == null)
      {
         StateHelper helper = StateHelper.getInstance(context);
         FileInputStream stream = helper.openForRead(STATE_FILE_NAME);
         if (stream != null)
         {
            instance = new EventSignaller(false);
            // A failed load discards the partly loaded signaller and builds a freshly initialised
            // one.
            if (!instance.loadState(stream))
               instance = new EventSignaller(true);//load failed so recreate
         }
         else
         {
            instance = new EventSignaller(true);
         }

         // The context is not part of the saved state, so it is set on both paths.
         instance.setContext(context);
      }
      return instance;
   }

   /**
    * creates an event for an interface with a single method taking at most one parameter.
    *
    * @return 0 on success, 1 if the interface does not have exactly one method, 2 if the method has too many parameters.
    */
   public   int   registerMethodListener(String name, long id, Class<?> iface)
   {
      // Only methods declared directly in iface are counted, not inherited ones. Returns 0 on
      // success, 1 unless there is exactly one method, and 2 if that method has more than one
      // parameter.
      Method[] methods = iface.getDeclaredMethods();
      if (methods.length != 1)
         return 1;
      String methodName = methods[0].getName();
      Class<?>[] params = methods[0].getParameterTypes();
      if (params.length > 1)
         return 2;

      // A method with no parameters registers a null parameter class, just as createEvent is
      // called with null elsewhere.
      super.createEvent(name, id, iface, methodName, params.length == 1 ? params[0] : null);

      return 0;
   }

   /**
    * @see EventNotifierBase#updateListeners(long, Object)
    */
   public <T> void notifyListeners(long eveId, T arg)
   {
      super.updateListeners(eveId, arg);
   }

   /******************************************************************************/

   /**
    * this method dumps the events to stdout.
    */
   public void dumpEvents(String comment)
   {
      // A null comment prints a default heading instead.
      if (comment != null)
         System.out.println(comment);
      else
         System.out.println("Dumping signaller events and listeners");
      super.dump(System.out, "");
   }

   /******************************************************************************/

   /**
    * class used to wrap a range of identifiers
    */
   public static class   EventEntry implements Serializable
   {
      public   int   startId;
      public   int   endId;
   }

}
