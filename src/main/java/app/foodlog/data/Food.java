package app.foodlog.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.veltato.foodlog.FoodLogProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/** Represents a Food in the database. */
public class Food implements Serializable {

    public static final String TAG = "Food";

	/**
	 * The setters raise dirty only on a real change. Writing a field directly bypasses that
	 * tracking.
	 */
	public int id = 0;
	public String name = null;
	public String notes = null;
	public int calories = 0;
	public boolean caloriesEnabled = false;
	public boolean autoAdd = false;
    public ArrayList<HelpEntry> ingredients = null;
	public boolean dirty = false;
    public boolean ingredientsChanged;
    /**
     * Ingredient ids marked by removeIngredient(). The matching rows are deleted on the next
     * save().
     */
    public HashSet<Integer> removedIngredientIds = new HashSet<>();

	/** Sets the calorie value of this food. */
	public void setCalories(int calories) {
        if (calories != this.calories) {
            this.calories = calories;
            this.dirty = true;
        }
	}

	/** Sets the id for this food. */
	public void setId(int id) {
        if (id != this.id) {
            this.id = id;
            this.dirty = true;
        }
	}

	/** Returns the DB id of this food. */
	public int getId() {
		return this.id;
	}

	/** Returns the ingredients for this food. */
	public ArrayList<HelpEntry> getIngredients() {
		return this.ingredients;
	}

	/** Returns the name. */
	public String getName() {
		return this.name;
	}

	/** Returns the name or empty if it is null. */
	public String getNameOrEmpty() {
		return (this.name == null) ? "" : this.name;
	}

	/** Returns the notes. */
	public String getNotes() {
		return this.notes;
	}

	/** Returns the notes or empty if it is null. */
	public String getNotesOrEmpty() {
		return (this.notes == null) ? "" : this.notes;
	}

	public boolean isCaloriesEnabled() {
		return this.caloriesEnabled;
	}

	/** Returns true if any data changed. */
	public boolean isDirty() {
		return this.dirty || this.ingredientsChanged;
	}

	/** Sets the notes. */
	public void setNotes(String notes) {
        // A change between null and non-null also counts as a change.
        if ((notes != null) && (this.notes != null)) {
            if (!notes.equals(this.notes)) {
                this.notes = notes;
                this.dirty = true;
            }
        } else if (((this.notes == null) && (notes != null))
                || ((this.notes != null) && (notes == null))) {
            this.notes = notes;
            this.dirty = true;
        }
	}

    public void setAutoAdd(boolean autoAdd) {
        if (autoAdd != this.autoAdd) {
            this.autoAdd = autoAdd;
            this.dirty = true;
        }
    }

    /** Sets the name and lowercases it from the given string. */
    public void setName(String name) {
        // Names that differ only in case are not a change. The stored name is lowercased in the
        // default locale, so setting "Apple" over "apple" leaves dirty unchanged.
        if (name != null && this.name != null) {
            if (!name.equalsIgnoreCase(this.name)) {
                this.name = name.toLowerCase(Locale.getDefault());
                this.dirty = true;
            }
        } else if (((this.name == null) && (name != null))
                || ((this.name != null) && (name == null))) {
            if (name != null) {
                this.name = name.toLowerCase(Locale.getDefault());
            } else {
                this.name = null;
            }
            this.dirty = true;
        }
    }

	public boolean isAutoAdd() {
		return this.autoAdd;
	}

	/** Adds the ingredient to the list of ingredients changed. If that
	 * ingredient already exists for this food, updates its notes.
     * Otherwise adds it to the list of ingredients. Must call save to
     * store the changes.
	 */
	public void addIngredient(HelpEntry ingrd) {
		if (this.ingredients == null) {
			this.ingredients = new ArrayList<>();
		}
		// An id above 0 is an existing ingredient id. A match on that id takes the new notes
		// and cancels any pending removal.
		if (ingrd.getId() > 0) {
            for (HelpEntry ingredient : this.ingredients) {
                if ((ingredient.getId() == ingrd.getId())
                        && !TextUtils.equals(ingredient.getNotes(), ingrd.getNotes())) {
                    ingredient.setNotes(ingrd.getNotes());
                    this.ingredientsChanged = true;
                    this.removedIngredientIds.remove(ingredient.getId());
                    return;
                }
            }
		}
        // Otherwise the ingredient is matched by its exact name. Re-adding a removed
        // ingredient cancels its removal.
        for (HelpEntry ingredient : this.ingredients) {
            if (TextUtils.equals(ingredient.getName(), ingrd.getName())) {
                if (!TextUtils.equals(ingredient.getNotes(), ingrd.getNotes())) {
                    ingredient.setNotes(ingrd.getNotes());
                    this.ingredientsChanged = true;
                }
                this.removedIngredientIds.remove(ingredient.getId());
                return;
            }
        }
        // New ingredients keep id 0 until save() inserts them and stores the assigned id.
        this.ingredients.add(ingrd);
        this.ingredientsChanged = true;
    }

	/** Sets both the ingredientsChanged and the dirty flag to the given
	 * value.
	 */
	public void setIngredientsChanged(boolean val) {
		// This clears or sets dirty as well, so passing false discards both kinds of pending
		// changes.
		this.ingredientsChanged = val;
        this.dirty = val;
	}

	/** Sets the calorie enabled value for this food. */
	public void setCaloriesEnabled(boolean calEnabled) {
        if (calEnabled != this.caloriesEnabled) {
            this.caloriesEnabled = calEnabled;
            this.dirty = true;
        }
	}

	/** Returns the calorie value. */
	public int getCalories() {
		return this.calories;
	}

	/** Marks the ingredient with the matching name for removal, or drops it at once if it was
	 * never saved. */
	public void removeIngredient(String ingrd) {
        if (this.ingredients == null) {
            return;
        }
        for (int i = 0; i < this.ingredients.size(); i++) {
            HelpEntry h = this.ingredients.get(i);
            // Matching ignores case and only the first match is marked. A saved entry stays in
            // the list until save() deletes its row; one never saved (id 0) has no row.
            if (h.getName().equalsIgnoreCase(ingrd)) {
                if (h.getId() == 0) {
                    this.ingredients.remove(i);
                } else {
                    this.removedIngredientIds.add(h.getId());
                }
                this.ingredientsChanged = true;
                return;
            }
        }
	}

	/** Saves this food to the database.
	 * 
	 * @return true if the save was successful.
	 */
	public boolean save(ContentResolver cr) {
		// Set once a new food row is inserted, so that every ingredient is then inserted under the
		// new food id.
		boolean updateChild = false;
        ContentValues values = new ContentValues();
        Uri uri;

        try {
            if (this.dirty) {
                values.put("food_food", this.name);
                values.put("food_notes", this.notes);
                if (this.caloriesEnabled) {
                    values.put("food_calories", this.calories);
                } else {
                    values.putNull("food_calories");
                }
                values.put("food_autoadd", false);
                if (this.id == 0) {
                    uri = cr.insert(FoodLogProvider.FOOD_URI, values);
                    // The new food id is taken from the last segment of the returned URI.
                    this.id = Integer.parseInt(uri.getLastPathSegment());
                    updateChild = true;
                } else {
                    uri = ContentUris.withAppendedId(FoodLogProvider.FOOD_URI,
                            this.id);
                    if (cr.update(uri, values, null, null) != 1) {
                        throw new SQLException("Error saving food");
                    }
                }
            }
            if (this.ingredientsChanged) {
                int rows;
                Cursor c = null;
                ArrayList<HelpEntry> deleted = new ArrayList<>();
                for (HelpEntry e : this.ingredients) {
                    values.clear();
                    values.put("ifm_food_id", this.id);
                    values.put("ifm_ingrd", e.getName());
                    values.put("ifm_notes", e.getNotes());
                    // Inserted when the ingredient has no id yet or the food itself is new.
                    if ((e.getId() == 0) || updateChild) {
                        uri = cr.insert(FoodLogProvider.FOODINGRD_URI,
                                values);
                        if (uri == null) {
                            throw new SQLException("Error saving food");
                        }
                        // Looks up the ingredient id of the inserted row by its rowid and stores
                        // it as the entry's id.
                        c = cr.query(FoodLogProvider.FOODINGRD_URI,
                                new String[]{"ifm_ingrd_id"},
                                "rowid = ?",
                                new String[]{uri.getLastPathSegment()}, null);
                        try {
                            if ((c == null) || !c.moveToFirst()) {
                                throw new SQLException("Error getting new ingredient id");
                            }
                            e.setId(c.getInt(0));
                        } finally {
                            c.close();
                        }
                    } else {
                        // Existing ingredients are updated unless marked for removal, in which
                        // case their row is deleted. Exactly one row must be affected, otherwise
                        // the save aborts.
                        if (!this.removedIngredientIds.contains(e.getId())) {
                            rows = cr.update(
                                    FoodLogProvider.FOODINGRD_URI, values,
                                    "ifm_food_id = ? and ifm_ingrd_id = ?",
                                    new String[]{Integer.toString(this.id),
                                            Integer.toString(e.getId())});
                            if (rows != 1) {
                                throw new SQLException(
                                        "Invalid # of rows for update: " + rows);
                            }
                        } else {
                            rows = cr.delete(
                                    FoodLogProvider.FOODINGRD_URI,
                                    "ifm_food_id = ? and ifm_ingrd_id = ?",
                                    new String[]{Integer.toString(this.id),
                                            Integer.toString(e.getId())});
                            if (rows != 1) {
                                throw new SQLException(
                                        "Invalid # of rows for delete: " + rows);
                            }
                            deleted.add(e);
                            continue;
                        }
                    }
                }
                // Deleted ingredients leave the list and the removal set, so no later save
                // deletes them again.
                this.ingredients.removeAll(deleted);
                this.removedIngredientIds.clear();
            }
            // Reached only when every write succeeded. After a failure the flags stay set, so a
            // later save() retries.
            setIngredientsChanged(false);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e, e);
            return false;
        }
		return true;
	}
}
