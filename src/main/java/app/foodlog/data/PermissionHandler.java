package app.foodlog.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.veltato.foodlog.R;

import app.messagedialog.MessageDialogFragment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * as there should only be one of these, we're using the singleton pattern
 */
public class PermissionHandler implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback
{
   public   static   final   String   TAG = "PermHndl";

   public   static   final   int   NOT_SET = -1;
   public   static   final   int   DENIED = 0;
   public   static   final   int   GRANTED = 1;


   /**
    * Created lazily by getInstance. Later calls return this same object and ignore the context
    * they pass.
    */
   public   static   PermissionHandler   instance = null;

   public   Context   context;
   public   int   requestCounter = 0;
   public   int   lastRequestCode;
   /**
    * A Handler built with no arguments binds to the current thread's Looper, so the first instance
    * must be created on a thread that has one.
    */
   public   Handler   handler = new Handler();


   /**
    * gets the singleton instance and restores the state.
    */
   public static PermissionHandler getInstance(Context context)
   {
      // If the saved state cannot be read, a fresh handler is used and its request counter
      // restarts at 0.
      if (instance == null)
      {
         StateHelper stateHelper = StateHelper.getInstance(context);
         // A null stream means no state has been saved yet.
         FileInputStream stream = stateHelper.openForRead(FILE_NAME);
         if (stream != null)
         {
            instance = new PermissionHandler(context);
            if (!instance.loadState(stream))
               instance = new PermissionHandler(context);
         }
         else
         {
            instance = new PermissionHandler(context);
         }
      }

      return instance;
   }

   public   static   final   String   FILE_NAME = "PermHandler.dat";
   public   static   final   String   REASON_TAG = "perm-reason";

   public   PermissionHandler(Context context)
   {
      setContext(context);
   }

   /**
    * allocates a permission request.  if the user's already given us this permission we report success.
    * otherwise, if a reason is given and it should be shown, a dialog explains it; else the permission is
    * requested from the OS.  the outcome is signalled via the event signaller.
    *
    * @return the request identity created for this request.  this will match what's passed to the callback.
    */
   public int requestPermission(final androidx.appcompat.app.AppCompatActivity activity, String permission, final String reason)
   {
      // Ids start at 1 and only increase, including across restarts when the counter has been
      // saved.
      final int requestId = nextRequestCode();
      final PermissionCallback.PermissionRequest request = new PermissionCallback.PermissionRequest();
      request.requestCode = requestId;

      //if we don't have permission then use the controller. otherwise report success
      if (androidx.core.content.ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
      {
         // When a reason is given and this check passes, the user sees the reason dialog and the
         // permission is not requested. That path reports -1 instead.
         if (reason != null && androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
         {
            // Remembered so reattachDialogListener can rebuild this request after the dialog is
            // recreated.
            lastRequestCode = request.requestCode;
            //create the dialog and tell it the callback to use when dismissed
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setTitleRes(R.string.permission_required);
            dialog.setMessage(reason);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dlg, int arg)
               {
                  // -1 matches NOT_SET, which is distinct from DENIED, so a listener can tell the
                  // OS was never asked.
                  request.result = NOT_SET;//didn't get permission as not asked
                  EventSignaller.getInstance(context).notifyListeners(EventSignaller.EVENT_PERM_RESULT, request);
               }
            });
            // REASON_TAG is also how reattachDialogListener finds this dialog again.
            dialog.show(activity.getSupportFragmentManager(), REASON_TAG);
         }
         else
         {
            //request the permission from the OS; the result arrives in onRequestPermissionsResult
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
         }
      }
      else
      {
         //if the permission is known then dispatch the event later, outside the current scope, so that the
         //caller can finish setting up.
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               request.result = GRANTED;
               EventSignaller.getInstance(context).notifyListeners(EventSignaller.EVENT_PERM_RESULT, request);
            }
         });
      }
      // The id is returned before any result event is sent, even in the granted case, so the
      // caller can match the event that arrives later.
      return requestId;
   }

   /**
    * reattaches a listener to a dialog. needed on screen rotation.
    */
   public void reattachDialogListener(androidx.fragment.app.FragmentManager manager)
   {
      // The request is rebuilt from lastRequestCode, so only the most recently shown reason dialog
      // can be reattached.
      MessageDialogFragment dialog = (MessageDialogFragment) manager.findFragmentByTag(REASON_TAG);
      if (dialog != null)
      {
         final PermissionCallback.PermissionRequest request = new PermissionCallback.PermissionRequest();
         request.requestCode = lastRequestCode;
         request.result = NOT_SET;
         dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dlg, int arg)
            {
               EventSignaller.getInstance(context).notifyListeners(EventSignaller.EVENT_PERM_RESULT, request);
            }
         });
      }
   }

   /**
    * saves the state of the permissions.
    */
   public boolean saveState()
   {
      // Writes requestCounter and then lastRequestCode. loadState reads them in the same order, so
      // both must change together.
      boolean ret_val = false;
      StateHelper stateHelper = StateHelper.getInstance(context);
      FileOutputStream stream = stateHelper.openForWrite(FILE_NAME);
      try
      {
         ObjectOutputStream objectStream = new ObjectOutputStream(stream);
         objectStream.writeInt(requestCounter);
         objectStream.writeInt(lastRequestCode);
         // Closing the object stream also closes the underlying file stream.
         objectStream.close();
         ret_val = true;
      }
      catch (IOException e)
      {
         Log.e(TAG, "Exception saving state:", e);
      }
      return ret_val;
   }

   /**
    * sets the context after we've been restored.
    */
   public void setContext(Context context)
   {
      this.context = context;
   }

   /** 
    * allocates a new request ID.  this is called for every permission request.
    * 
    * @return the request code to be used.
    */
   private int nextRequestCode()
   {
      // Pre-increment means the first code is 1, and 0 is never handed out.
      return ++requestCounter;
   }

   /**
    * The request code comes from the OS callback and matches the id that requestPermission
    * returned.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull final int[] grantResults)
   {
      //notify the caller of the code and result using the callback
      final PermissionCallback.PermissionRequest request = new PermissionCallback.PermissionRequest();
      request.requestCode = requestCode;
      // Only a single granted result counts as GRANTED. An empty array or several results are
      // reported as DENIED.
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
         request.result = GRANTED;
      }
      else
      {
         request.result = DENIED;
      }
      EventSignaller.getInstance(context).notifyListeners(EventSignaller.EVENT_PERM_RESULT, request);
   }

   /**
    * loads the state of the permissions
    */
   public boolean loadState(FileInputStream stream)
   {
      // Any IOException, including a truncated file, returns false. getInstance then discards this
      // instance rather than keep a partly read counter.
      boolean ret_val = false;
      try
      {
         ObjectInputStream objectStream = new ObjectInputStream(stream);
         requestCounter = objectStream.readInt();
         lastRequestCode = objectStream.readInt();
         objectStream.close();
         ret_val = true;
      }
      catch (IOException e)
      {
         Log.e(TAG, "Exception restoring state:", e);
      }
      finally
      {
         // Closed on the error paths too; a second close after objectStream's is harmless.
         try { stream.close(); } catch (IOException e) { }
      }
      return ret_val;
   }



   /**
    * interface for the callback listener.
    */
   public   interface   PermissionCallback
   {
      /**
       * Invoked through the signaller's EVENT_PERM_RESULT event.
       */
      public void onResult(PermissionRequest request);


      /**
       * the request block passed to the callback.
       */
      class PermissionRequest implements Serializable
      {
         public   int   requestCode;
         /**
          * GRANTED, DENIED, or -1 when only the reason dialog was shown.
          */
         public   int   result;
      }
   }
}
