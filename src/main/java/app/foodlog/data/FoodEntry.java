package app.foodlog.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.veltato.foodlog.FoodLogProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Holds one meal: the entry row plus its food rows. Edits only set flags and removedIds; nothing
 * reaches the database until save() runs.
 */
public class FoodEntry implements Serializable {
   public static final String TAG = "LogEntry";

   // Local data
   public HashSet<Long> removedIds = new HashSet<Long>();  // ids of foods removed since the last save
   public boolean dirty = false;
   public boolean foodsDirty = false;
   public long entryId = 0;
   /**
    * Whole seconds, cut to the minute. For example, 125,000 ms gives 2 minutes, which is stored as
    * 120.
    */
   public long time = System.currentTimeMillis() / 60000 * 60;  // seconds, truncated to the minute
   public String savedTimeZone = TimeZone.getDefault().getID(); // set at creation time
   public String displayTimeZone = savedTimeZone;               // original may be changed
   /**
    * Set by the first setTime() call only. Later calls move time but leave this alone, so
    * isDifferentDay() can compare them.
    */
   public long firstTime = 0; // use to detect multiple days (midnight)
   public String notes = null;                                  // optional notes for meal
   public ArrayList<Food> foods = null;  // if null, then use stored values
   // These 2 are used if foods have not been loaded
   public int storedCalories = 0;
   public int storedFoodCount = 0;
   /**
    * Used by isAllCaloriesKnown() only while foods is null.
    */
   public boolean storedCaloriesKnown;  // returned by isAllCaloriesKnown() while foods are not loaded

   public static class Food implements Serializable {
      public long foodId;
      public String name;
      public String notes;         // optional item notes (about food)
      public double servings;
      public int caloriesPerServing;
      public boolean caloriesKnown;

      public static long getFoodId(Food food) {
         return food.foodId;
      }
      public static long setFoodId(Food food, long foodId) {
         food.foodId = foodId;
         return foodId;
      }
      public static String getFoodName(Food food) {
         return food.name;
      }
      public static String getFoodNotes(Food food) {
         return food.notes;
      }
      public static String setFoodNotes(Food food, String notes) {
         food.notes = notes;
         return notes;
      }
      public static int  getFoodCaloriesPerServing(Food food) {
         return food.caloriesPerServing;
      }
      public static int setFoodCaloriesPerServing(Food food, int caloriesPerServing) {
         food.caloriesPerServing = caloriesPerServing;
         return caloriesPerServing;
      }
      public static double getFoodServings(Food food) {
         return food.servings;
      }
      public boolean isCaloriesKnown() {
         return caloriesKnown;
      }
      public static boolean isFoodCaloriesKnown(Food food) {
         return food.caloriesKnown;
      }
      public static boolean setFoodCaloriesKnown(Food food, boolean caloriesKnown) {
         food.caloriesKnown = caloriesKnown;
         return caloriesKnown;
      }
      public double getServings() {
         return servings;
      }
      public void setServings(double servings) {
         this.servings = servings;
      }
      public String getNotes() {
         return this.notes;
      }
      public String getNotesOrEmpty() {
         return this.notes==null ? "" : this.notes;
      }
      public long getFoodId() {
         return foodId;
      }
      public String getName() {
         return name;
      }
      public int getCaloriesPerServing() {
         return caloriesPerServing;
      }
      private void init(long id, String name, String notes, double servings,
                        int caloriesPerServing, boolean caloriesKnown) {
         this.foodId = id;
         this.name = name;
         this.notes = notes;
         this.servings = servings;
         this.caloriesPerServing = caloriesPerServing;
         this.caloriesKnown = caloriesKnown;
      }
      public Food(long id, String name, String notes, double servings,
                  int caloriesPerServing, boolean caloriesKnown) {
         init(id, name, notes, servings, caloriesPerServing, caloriesKnown);
      }
      public Food(long id, String name, String notes, double servings) {
         init(id, name, notes, servings, 0, false);
      }
      public Food(long id, String name, String notes) {
         init(id, name, notes, 1, 0, false);
      }
      public Food(String name, String notes) {
         init(0, name, notes, 1, 0, false);
      }
   }

   public void setEntryId(long entryId) {
      this.entryId = entryId;
   }
   public void setTime(long newTime) {
      // Drops the seconds so the value matches the minute precision of the default. For example,
      // 3725 becomes 3720.
      newTime = newTime / 60 * 60;  // zero out seconds
      if (newTime != time) {
         time = newTime;
         dirty = true;
      }
      if (firstTime == 0)
         firstTime = newTime;
   }
   /**
    * Sets dirty only when the new zone differs from the saved zone. Switching back to the saved
    * zone later does not clear dirty.
    */
   public void setDisplayTimeZone(@NonNull String timezone) {
      if (!displayTimeZone.equals(timezone)) {
         displayTimeZone = timezone;
         if (isTimeZoneChanged())
            dirty = true;
      }
   }
   /**
    * Marks dirty only on a real change. A null and any string count as different, but two nulls do
    * not.
    */
   public void setNotes(String notes) {
      if (notes != null && this.notes != null) {
         if (!notes.equals(this.notes)) {
            this.notes = notes;
            dirty = true;
         }
      }
      else if ((this.notes == null && notes != null) || (this.notes != null && notes == null)) {
         dirty = true;
         this.notes = notes;
      }
   }
   /**
    * Replaces both the saved and display zones and does not set dirty.
    */
   public void setTimeZone(@NonNull String timeZone) {
      if (!savedTimeZone.equals(timeZone)) {
         savedTimeZone = timeZone;
         displayTimeZone = timeZone;
      }
   }
   public long getEntryId() {
      return entryId;
   }
   public String getNotes() {
      return notes;
   }
   public String getNotesOrEmpty() {
      return notes == null ? "" : notes;
   }
   public long getTime() {
      return time;
   }
   public boolean isAllCaloriesKnown() {
      if (foods == null)
         return storedCaloriesKnown;
      for (Food food : foods) {
         if (!Food.isFoodCaloriesKnown(food))
            return false;
      }
      return true;
   }
   public boolean isTimeZoneChanged() {
      // TODO: can time zone even change using this object?
      return !savedTimeZone.equals(displayTimeZone);
   }
   /**
    * Both times are in seconds and are turned into milliseconds. Both are read as calendar dates
    * in the given zone.
    */
   public boolean isDifferentDay(TimeZone displayTimeZone) {
      boolean ret = false;
      if (firstTime == 0 || firstTime == time)  // single record for log entry
         return false;
      Calendar cal1 = Calendar.getInstance();
      Calendar cal2 = Calendar.getInstance();
      cal1.setTimeInMillis(this.time * 1000);
      cal2.setTimeInMillis(this.firstTime * 1000);
      cal1.setTimeZone(displayTimeZone);
      cal2.setTimeZone(displayTimeZone);
      if ((cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) ||
            (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) ||
            (cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)))
         ret = true;
      return ret;
   }
   public int getFoodCount() {
      // Removed foods stay in the list until save(), so the removed ids are subtracted. Because
      // removedIds is a set, each id counts once.
      return foods == null ? storedFoodCount : (foods.size() - removedIds.size());
   }
   public String getDisplayTimeZone() {
      return displayTimeZone;
   }
   // set food values that are currently stored
   public FoodEntry() {};
   public void setStoredFoodCount(int foodCount) {
      storedFoodCount = foodCount;
   }

   public void setStoredCalories(int calories) {
      storedCalories = calories;
   }

   public ArrayList<Food> getFoods() {
      return foods;
   }

   // Sum of servings weighted by each food's calories per serving; stored value if foods are not loaded
   public int getTotalCalories() {
      if (foods == null)
         return storedCalories;
      double total = 0;
      for (Food food : foods) {
         total += food.getServings() * food.getCaloriesPerServing();
      }
      return (int) total;
   }

   /**
    * Matches names case-insensitively. Returns 0 if foods is not loaded or no name matches; 0 is
    * also the id of a food not yet saved.
    */
   public long getFoodIdByName(String name) {
      if (foods != null) {
         for (Food food : foods) {
            if (food.getName().equalsIgnoreCase(name))
               return Food.getFoodId(food);
         }
      }
      return 0;
   }

   /**
    * Turns a visible index into a list index by skipping removed items up to the one it names. For
    * example, with [A, B(removed), C], index 1 counts one removed item and returns 2, which is C;
    * with [A, B(removed), C(removed), D] it counts two and returns 3, which is D.
    */
   private int adjustIndex(int index) {
      // Adjust because food array retains removed items
      int adj = 0;
      for (int i = 0; i < foods.size() ; i++) {
         if (i <= index + adj) {
            if (removedIds.contains(Food.getFoodId(foods.get(i))))
               adj++;
         }
         else
            break;
      }
      return (index + adj);
   }

   public void setStoredCaloriesKnown(boolean caloriesKnown) {
      this.storedCaloriesKnown = caloriesKnown;
   }

   public boolean hasFoods() {
      return (foods != null);
   }

   /**
    * The entry row is written first because every food row needs its entryId. The flags and
    * removedIds are cleared only after every write succeeds. After any exception, this returns
    * false and the flags stay set, so the same changes are sent again on the next save.
    */
   public boolean save(ContentResolver cr) {
      boolean ret = false;

      ContentValues values = new ContentValues(); 
      try {
         // 1 log record per meal
         if (dirty || entryId == 0) {
            values.put("entry_time", time);
            values.put("display_tz", displayTimeZone);
            values.put("entry_notes", notes);
            if (entryId == 0) {
               // The provider returns the new row's URI, and its last path segment is the new id.
               entryId = Integer.parseInt(cr.insert(FoodLogProvider.ENTRY_URI,
                     values).getLastPathSegment());
            }
            else {
               int cnt = cr.update(
                     ContentUris.withAppendedId(FoodLogProvider.ENTRY_URI, 
                           entryId), values, null, null);
               // Exactly one row must match the id. Any other count aborts the save before the
               // food rows are written.
               if (cnt != 1)
                  throw new SQLException("Error saving log entry");
            }
         }
   
         // 0 or more items per log record
         if (foodsDirty) {
            ArrayList<Food> deleted = new ArrayList<Food>();
            for (Food food : foods) {
               // One ContentValues is reused, so it is cleared before each row.
               values.clear();
               values.put("entryfood_entry_id", entryId);
               values.put("entryfood_food", Food.getFoodName(food));
               values.put("entryfood_notes", Food.getFoodNotes(food));
               values.put("entryfood_servings", Food.getFoodServings(food));
               // An id of 0 means the food has never been stored. The id assigned on insert is
               // written back into the Food.
               if (Food.getFoodId(food) == 0) {
                  // get the foodId for caller's reference
                  Food.setFoodId(food, Integer.parseInt(cr.insert(FoodLogProvider.ENTRYFOOD_URI, values).getLastPathSegment()));
               }
               else if (!removedIds.contains(Food.getFoodId(food))) {
                  // not a removed item, so proceed with update
                  int cnt = cr.update(
                        ContentUris.withAppendedId(FoodLogProvider.ENTRYFOOD_URI, 
                              Food.getFoodId(food)), values, null, null);
                  if (cnt != 1)
                     throw new SQLException("Invalid # of rows for update: " + cnt);
               }
               else {
                  // This is an existing FoodLog entry which has been removed from the list
                  // Remove from database
                  int cnt = cr.delete(ContentUris.withAppendedId(FoodLogProvider.ENTRYFOOD_URI, 
                        Food.getFoodId(food)), null, null);
                  if (cnt != 1)
                     throw new SQLException("Invalid # of rows for delete: " + cnt);
                  deleted.add(food);
               }
            }
            // The deleted foods leave the list too, so they are neither counted nor saved again.
            foods.removeAll(deleted);
         }
         // Also clears removedIds, so the deletes above are not issued again.
         markSaved(false);
         ret = true;
      }
      catch (Exception e) {
         Log.e(TAG, "Error: " + e, e);
      }
      return ret;
   }

   public Food getFood(int index) {
      if (foods == null)
         throw new IllegalArgumentException("Invalid argument to getFood: " + index);
      // Throws when foods is not loaded; this does not fall back to the stored count.
      return foods.get(adjustIndex(index));
   }

   /**
    * Only the first case-insensitive name match is marked. A stored food stays in the list until
    * save() deletes its row.
    */
   public void removeFood(String name) {
      if (foods != null) {
         for (Food food : foods) {
            if (Food.getFoodName(food).equalsIgnoreCase(name)) {
               if (Food.getFoodId(food) == 0)
                  foods.remove(food);  // never stored: no row to delete, it just leaves the list
               else
                  // save the ID in set for when we save the data
                  removedIds.add(Food.getFoodId(food));
               foodsDirty = true;
               break;
            }
         }
      }
   }

   /**
    * Tries an id match first, then a name match, and appends only if neither matches. Finding an
    * existing food drops its id from removedIds, so re-adding a removed food cancels the delete.
    */
   public void addFood(Food food) {
      // if food Id exists and it has different notes, then it needs to be updated
      // look for Id first, if not found, then check for name as this is a new record
      if (foods == null) {
         foods = new ArrayList<Food>();
         foods.add(food);
         foodsDirty = true;
      }
      else {
         // first look for ID match
         boolean added = false;
         if (Food.getFoodId(food) > 0) {
            for (Food f : foods) {
               if (Food.getFoodId(f) == Food.getFoodId(food)) {
                  // Only a real difference is copied and marks foodsDirty. An equal copy falls
                  // through to the name search below.
                  if (!TextUtils.equals(Food.getFoodNotes(f), Food.getFoodNotes(food)) ||
                      f.getServings() != food.getServings() ||
                      f.getCaloriesPerServing() != food.getCaloriesPerServing() ||
                      f.isCaloriesKnown() != food.isCaloriesKnown()) {
                     // on equal Id; notes, servings, calories per serving, or calories known differ
                     added = true;
                     Food.setFoodNotes(f, Food.getFoodNotes(food));
                     f.setServings(food.getServings());
                     Food.setFoodCaloriesPerServing(f, Food.getFoodCaloriesPerServing(food));
                     Food.setFoodCaloriesKnown(f, Food.isFoodCaloriesKnown(food));
                     foodsDirty = true;
                     removedIds.remove(Food.getFoodId(f));
                     break;
                  }
               }
            }
         }
         if (!added) {
            // search for record with same name
            for (Food f : foods) {
               if (Food.getFoodName(f).equalsIgnoreCase(Food.getFoodName(food))) {
                  added = true;
                  // A name match copies only notes and servings. Calories per serving and calories
                  // known keep their current values.
                  if (!TextUtils.equals(Food.getFoodNotes(f), Food.getFoodNotes(food)) ||
                        f.getServings() != food.getServings()) {
                     // on equal name, existing case; notes or servings differ
                     Food.setFoodNotes(f, Food.getFoodNotes(food));
                     f.setServings(food.getServings());
                     foodsDirty = true;
                  }
                  removedIds.remove(Food.getFoodId(f));
                  break;
               }
            }
         }
         if (!added) { 
            // new to database
            foods.add(food);
            foodsDirty = true;
         }
      }
   }

   /**
    * Passing true sets both flags but keeps removedIds. Only false clears the pending removals.
    */
   public void markSaved(boolean isDirty) {
      dirty = isDirty;
      foodsDirty = isDirty;
      if (!isDirty)
         removedIds.clear();
   }

   /**
    * Food rows are deleted before the entry row. A food with id 0 was never stored and is skipped.
    */
   public boolean delete(ContentResolver cr) {
      boolean ret = false;
      try {
         if (foods != null) {
            // delete records from EntryFoods
            for (Food food : foods) {
               // only delete if this exists in database
               if (Food.getFoodId(food) > 0) {
                  int cnt = cr.delete(ContentUris.withAppendedId(FoodLogProvider.ENTRYFOOD_URI, 
                        Food.getFoodId(food)), null, null);
                  if (cnt != 1)
                     throw new SQLException("Invalid # of rows for delete: " + cnt);
               }
            }
            // clear the foods from the array list
            foods.clear();
            // With foods null, the counts and calories known come from the stored values again.
            foods = null;
         }
         if (entryId > 0) {
            // delete record from Entries
            int cnt = cr.delete(ContentUris.withAppendedId(FoodLogProvider.ENTRY_URI, 
                  entryId), null, null);
            if (cnt != 1)
               throw new SQLException("Error deleting log entry");
         }
         // clear the local data
         entryId = 0;
         notes = null;
         markSaved(false);
         ret = true;
      }
      catch (Exception e) {
         Log.e(TAG, "Error: " + e, e);
      }
      return ret;
   }

}
