package app.foodlog.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface for hosting activity to listen for a date range selection event.
 */
public interface DateRangeCallback {
    /**Event raised when a date value has been selected */
    void onDateRangeSelected(DateRange range);

    /** Class for encapsulating dates range */
    class DateRange implements Serializable {
        /**
         * Both dates default to null, and nothing here checks that startDate is before endDate.
         */
        public Date startDate;
        public Date endDate;
    }
}
