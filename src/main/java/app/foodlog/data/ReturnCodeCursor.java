/*
 * Wraps one int or long result as a one-row, one-column cursor under the column returncode, so a
 * result code can be handed back where a Cursor is expected.
 */
package app.foodlog.data;

import android.database.MatrixCursor;

import java.util.ArrayList;

public class ReturnCodeCursor extends MatrixCursor
{
 public static final String RETURN_CODE_COLUMN = "returncode";
 
 public ReturnCodeCursor(int val)
 {
    super(new String[] { RETURN_CODE_COLUMN }, 1);
    ArrayList<Integer> values = new ArrayList<>(1);
    values.add(val);
    addRow(values);
 }
 
 public ReturnCodeCursor(long val)
 {
    super(new String[] { RETURN_CODE_COLUMN }, 1);
    ArrayList<Long> values = new ArrayList<>(1);
    values.add(val);
    addRow(values);
 }
}
