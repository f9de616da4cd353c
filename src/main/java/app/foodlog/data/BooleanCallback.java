package app.foodlog.data;

/** Callback for a boolean result. */
public interface BooleanCallback {

    /**
     * The boxed type lets a callback receive null as well as true or false.
     */
    void onResult(Boolean value);
}
