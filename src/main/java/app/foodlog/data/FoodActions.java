package app.foodlog.data;

/** Implemented by Activities to support FoodActionFragment. */
public interface FoodActions {

    /**
     * FoodActionFragment calls these when help mode is off.
     */
    void addFood();

    void searchFoods();
}
