package com.veltato.foodlog;

import android.content.ContentProvider;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import app.foodlog.data.AppUtil;
import d.f.d_2;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class FoodLogProvider extends ContentProvider {
    public static final String TAG = "FoodLogProvider";

    public static Uri ENTRY_FOOD_URI;
    public static Uri TEMPENTRY_URI;
    public static Uri FOOD_URI;
    public static Uri IMPORTDB_URI;
    public static Uri INGREDIENT_URI;
    public static Uri FOODINGRD_URI;
    public static Uri INGREDIENT_FOOD_URI;

    public static final String DB_ID_COLUMN = "db_id";
    public static final String FOOD_ENTRY_COLUMN = "food_entry";
    public static final String NOTES_CONTENT_COLUMN = "notes_content";
    public static final String OUTFILE_PARAM = "outfile";

    public DatabaseHelper dbHelper;

    public MatrixCursor cursor = null;
    public String lastSelection = null;

    public class CsvImporter {
        public String entryTable;
        public String foodIngredientTable;

        /**
         * This builds "5.3", which parseFormatVersion maps to format 5.
         */
        public final String formatVersion = "5." + Integer.toString(3);
        public final String version2Text = "2." + Integer.toString(2);
        public final String version3Text = "3." + Integer.toString(2);
        public final String version4Text = "4." + Integer.toString(3);
        public final String version6Text = "6." + Integer.toString(3);

        public String timeZoneHeader;
        public String createdHeader;
        public String caloriesHeader;
        public String ingrdMapHeader;
        public String autoAddLabel;

        @SuppressWarnings("serial")
        public class InvalidFormatException extends RuntimeException {
            public int lineNumber;

            public InvalidFormatException(int lineNumber) {
                super("Invalid format at line " + lineNumber);
                this.lineNumber = lineNumber;
            }

            public InvalidFormatException(int lineNumber, String message) {
                super("Invalid format at line " + lineNumber + ":  " + message);
                this.lineNumber = lineNumber;
            }

            public int getLineNumber() {
                return lineNumber;
            }
        }

        @SuppressWarnings("serial")
        public class DuplicateFoodException extends RuntimeException {
            public int line;

            public DuplicateFoodException(int line) {
                super("Duplicate food at line " + line);
                this.line = line;
            }

            public DuplicateFoodException(int line, String message) {
                super("Duplicate food at line " + line + ":  " + message);
                this.line = line;
            }

            public int getLine() { return line; }
        }

        // CSV reader that counts the rows it has read.
        public class CsvLineReader extends d_2 {
            public int lineCount = 0;

            public CsvLineReader(Reader r) {
                super(r, ',', '"', '\0');
            }

            @Override
            public String[] e() throws IOException {
                // The count goes up before the read, so a row whose read throws still carries its
                // own line number.
                ++lineCount;
                return super.e();
            }

            public int getLineCount() {
                return lineCount;
            }
        }

        // Maps the FormatVersion header row to its format number.
        private int parseFormatVersion(String[] versionArray, int lineNumber) {
            // An exact match on version2Text keeps 2. Any text not listed throws, for example
            // "4.3" gives 4 and "7.0" fails.
            int version = 2;
            if (versionArray.length != 2 || !versionArray[0].equals("FormatVersion"))
                throw new InvalidFormatException(lineNumber);
            if (!versionArray[1].equals(version2Text)) {
                if (versionArray[1].equals(version3Text)) version = 3;
                else if (versionArray[1].equals(version4Text)) version = 4;
                else if (versionArray[1].equals(formatVersion)) version = 5;
                else if (versionArray[1].equals(version6Text)) version = 6;
                else throw new InvalidFormatException(lineNumber);
            }
            return version;
        }

        // Returns the creation time in seconds, or a negative error code.
        private long getDataFileCreateTime(final String fileName) {
            File dataFile;

            // An empty name fails here, outside the try, so the caller gets an exception and no
            // error code.
            if (fileName.charAt(0) == File.separatorChar) dataFile = new File(fileName);
            else {
                if (!AppUtil.isExternalStorageReadable()) {
                    Log.e(TAG, "External storage is not readable.");
                    return -7;
                }
                File sdcard = Environment.getExternalStorageDirectory();
                dataFile = new File (sdcard, fileName);
            }
            if (!dataFile.exists()) return -6;

            long createTime = -1;
            CsvLineReader inputFile = null;
            try {
                inputFile = new CsvLineReader(new FileReader(dataFile));
                int formatVersion = parseFormatVersion(inputFile.e(), inputFile.getLineCount());
                Calendar createCal = Calendar.getInstance();

                // Format 2 files hold no creation row, so they report time 0.
                if (formatVersion == 2) createCal.setTimeInMillis(0);
                else {
                    DateFormat dateFormat;

                    // Only format 3 has a separate time zone row between the version and creation
                    // rows.
                    if (formatVersion == 3) {
                        String[] timeZoneArray = inputFile.e();
                        if (timeZoneArray.length != 2 || !timeZoneArray[0].equals(timeZoneHeader))
                            throw new InvalidFormatException(inputFile.getLineCount(), "Expected time zone header");
                        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                        // An unknown zone ID falls back to GMT rather than failing.
                        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneArray[1]));
                    } else dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
                    String[] createdArray = inputFile.e();
                    if (createdArray.length != 2 || !createdArray[0].equals(createdHeader))
                        throw new InvalidFormatException(inputFile.getLineCount(), "Expected created header");
                    // A date that doesn't parse throws ParseException, which ends up as -4.
                    createCal.setTime(dateFormat.parse(createdArray[1]));

                }

                // Milliseconds are cut to whole seconds, so 1500 ms gives 1.
                createTime = createCal.getTimeInMillis()/1000;
            } catch (InvalidFormatException e) {
                Log.e(TAG, "exception getting data file create time: ", e);
                createTime = -2;
            } catch (DuplicateFoodException e) {
                Log.e(TAG, "exception getting data file create time: ", e);
                createTime = -8;
            } catch (SQLiteException e) {
                Log.e(TAG, "exception getting data file create time at csv line "+
                        Integer.toString(inputFile != null ? inputFile.getLineCount() : 0)+": ", e);
                createTime = -3;
            } catch (Exception e) {
                Log.e(TAG, "exception getting data file create time at csv line "+
                        Integer.toString(inputFile != null ? inputFile.getLineCount() : 0)+": ", e);
                createTime = -4;
            } finally {
                if (inputFile != null) {
                    try {
                        // A close failure is ignored so it can't replace the code already chosen.
                        inputFile.close();
                    } catch (IOException ignored) { }
                }
            }
            return createTime;
        }

    }

}
