/*
 * Keeps an in-memory list of Record objects and persists it with Java object serialization.
 * addRecord appends to the list. saveToFile writes only that list, and loadFromFile reads it back
 * and replaces the current list, so a file written by saveToFile is what loadFromFile expects.
 */
package app.foodlog.data;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class RecordStore {
   public static final short KIND_ONE = 1;
   public static final short KIND_TWO = 2;
   public static final short KIND_THREE = 3;
   public static final boolean ENABLED = true;
   public static final boolean DISABLED = false;
   public ArrayList<Record> records = new ArrayList<Record>();

   public RecordStore() {
      // when saving to disk
   }

   /**
    * The kind argument goes into the record's count field. Both arrays are stored as passed, not
    * copied, so later changes the caller makes to them show up in the record.
    */
   public void addRecord(int kind, long time, boolean bool, long[] longs,
                         boolean[] bools) {
      Record rec = new Record();
      rec.count = kind;
      rec.time = time;
      rec.enabled = bool;
      rec.ids = longs;
      rec.states = bools;
      records.add(rec);
   }
   public int getRecordCount() {
      return records.size();
   }
   public Record getRecord(int index) {
      return records.get(index);
   }
   public void saveToFile(String filename) throws IOException {
      FileOutputStream fileOut =  new FileOutputStream(filename);
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(this.records);
      out.close();
   }
   // Expect to throw exceptions
   public RecordStore(String filename) throws IOException, ClassNotFoundException {
      loadFromFile(filename);
   }
   public void loadFromFile(String filename) throws IOException, ClassNotFoundException {
      FileInputStream fileIn =  new FileInputStream(filename);
      ObjectInputStream in = new ObjectInputStream(fileIn);
      // The loaded list replaces the current one entirely, so records added before loading are
      // lost.
      this.records = (ArrayList<Record>)in.readObject();
      in.close();
   }

   public static class Record implements Serializable {
      public int count;
      public long time;
      public boolean enabled;
      public long[] ids;
      public boolean[] states;
   }
}
