package app.foodlog.data;

import java.io.Serializable;

/**
 * Interface for hosting activity to listen for a range selection event.
 *
 */
public interface RangeCallback {
    /** Event raised when a range has been selected */
    void onRangeSelected(IntRange range);

    /** Class for encapsulating an integer range */
    class IntRange implements Serializable {
        /**
         * Both default to 0, and nothing here enforces minValue <= maxValue.
         */
        public int minValue;
        public int maxValue;
    }
}
