/*
 * Wraps the standard CursorLoader query so that any exception thrown while loading in the
 * background is logged under TAG instead of being propagated.
 */
package app.foodlog.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

public class FoodCursorLoader extends CursorLoader {
   public static final String TAG = "MyCursorLoader";

   public FoodCursorLoader(Context context) {
      super(context);
   }

   public FoodCursorLoader(Context context, Uri uri, String[] projection,
                                String selection, String[] selectionArgs,
                                String sortOrder) {
      super(context, uri, projection, selection, selectionArgs, sortOrder);
   }

   @Override
   public Cursor loadInBackground() {
      Cursor cursor = null;
      try {
         cursor = super.loadInBackground();
      }
      catch (Exception e) {
         Log.e(TAG, "Exception in loadInBackground", e);
      }
      // On failure the cursor is still null, so callers get a null result instead of an exception.
      return cursor;
   }

}
