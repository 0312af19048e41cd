/*
 * Adapts an Android Parcel to VersionedParcel's field records. Writes go straight into the parcel;
 * setOutputField opens a record and closeField fills in its length afterwards. readField scans
 * record headers between startPosition and endPosition and leaves the parcel just after a matching
 * header, so the typed reads that follow get that record's payload. createSubParcel opens a nested
 * stream over the same parcel that shares the reflection caches and has a longer prefix.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

import app.text.StringUtils;

import java.lang.reflect.Method;

/**
 * Writes fields as records: an int byte length, an int field id, then the payload. readField
 * moves between records by adding each length to the record's start.
 */
public class ParcelStream extends VersionedParcel {
   public final Parcel parcel;
   public final String prefix;
   /**
    * Start and end of the region readField may scan.
    */
   public final int startPosition;
   public final int endPosition;
   /**
    * Maps each written field id to the parcel position of its length slot.
    */
   public final SparseIntArray offsets;
   /**
    * Field being written. It is -1 until the first setOutputField, so closeField does nothing
    * before then.
    */
   public int currentField;
   /**
    * Start of the next record header readField will read.
    */
   public int currentPosition;
   /**
    * Id from the last header read. It is -1 before any header is read.
    */
   public int currentFieldId;

   @Override
   public void setOutputField(int field) {
      // Closing first gives the previous record its length before the next one opens. Example:
      // setOutputField(3) at position 100 writes 0 and 3, writeInt(7) reaches 112, and closeField
      // writes 12 at 100.
      this.closeField();
      this.currentField = field;
      // Stores where the length placeholder sits, so closeField can seek back and overwrite it.
      this.offsets.put(field, this.parcel.dataPosition());
      // Length placeholder, filled in by closeField
      this.parcel.writeInt(0);
      this.parcel.writeInt(field);
   }

   public ParcelStream(Parcel parcel) {
      // Covers from the parcel's current position to the end of its data.
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
   }

   public ParcelStream(Parcel parcel, int start, int end, String prefix, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> classCache) {
      super(readMethods, writeMethods, classCache);
      this.offsets = new SparseIntArray();
      this.currentField = -1;
      this.currentPosition = 0;
      this.currentFieldId = -1;
      this.parcel = parcel;
      this.startPosition = start;
      this.endPosition = end;
      this.currentPosition = start;
      this.prefix = prefix;
   }

   @Override
   public void closeField() {
      if (this.currentField >= 0) {
         int startPos = this.offsets.get(this.currentField);
         int currentPos = this.parcel.dataPosition();
         this.parcel.setDataPosition(startPos);
         // The length is measured from the length slot itself, so it includes the 8-byte header.
         this.parcel.writeInt(currentPos - startPos);
         this.parcel.setDataPosition(currentPos);
      }
   }

   @Override
   public VersionedParcel createSubParcel() {
      // With nothing read yet, the sub-stream may run to the outer end; otherwise it ends at the
      // next record. It starts at the parcel's current position.
      int endPoint = this.currentPosition == this.startPosition ? this.endPosition : this.currentPosition;
      return new ParcelStream(this.parcel, this.parcel.dataPosition(), endPoint, StringUtils.appendTwoAndReturn(new StringBuilder(), this.prefix, "  "), this.mReadCache, this.mWriteCache, this.mParcelizerCache);
   }

   @Override
   public boolean readBoolean() {
      return this.parcel.readInt() != 0;
   }

   @Override
   public byte[] readByteArray() {
      byte[] data = null;
      int length = this.parcel.readInt();
      // A length of -1 stands for null, as writeByteArray writes it.
      if (length >= 0) {
         data = new byte[length];
         // Parcel.readByteArray(byte[]) reads its own stored length and throws if it differs from
         // the array size.
         this.parcel.readByteArray(data);
      }

      return data;
   }

   @Override
   public CharSequence readCharSequence() {
      // Reads the form TextUtils.writeToParcel produces in writeCharSequence.
      return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
   }

   @Override
   public boolean readField(int fieldId) {
      // Walks records forward from currentPosition, reading each header and adding its stored
      // length. That length must include the header, as closeField writes it. Ids are compared as
      // decimal strings, so 10 sorts before 9. The search stops early once the current id sorts
      // after the target. A start id of -1 sorts before any non-negative id.
      do {
         if (this.currentPosition >= this.endPosition) {
            // At the end of the region, the answer is whether the last header read matched.
            return this.currentFieldId == fieldId;
         }

         if (this.currentFieldId == fieldId) {
            return true;
         }

         String descriptor = String.valueOf(this.currentFieldId);
         String keyString = String.valueOf(fieldId);
         // Example: current id 2 and target 5 compare "2" before "5", so the scan goes on; "-1"
         // also sorts before "5".
         if (descriptor.compareTo(keyString) > 0) {
            return false;
         }

         this.parcel.setDataPosition(this.currentPosition);
         int byteLength = this.parcel.readInt();
         this.currentFieldId = this.parcel.readInt();
         // Adding the stored length moves to the next record's header.
         this.currentPosition += byteLength;
      } while(true);
   }

   @Override
   public int readInt() {
      return this.parcel.readInt();
   }

   @Override
   public <T extends Parcelable> T readParcelable() {
      // Parcelables are resolved with this class's class loader.
      return this.parcel.readParcelable(ParcelStream.class.getClassLoader());
   }

   @Override
   public String readString() {
      return this.parcel.readString();
   }

   @Override
   public void writeBoolean(boolean b) {
      // Stored as an int 1 or 0. readBoolean treats any non-zero value as true.
      this.parcel.writeInt(b ? 1 : 0);
   }

   @Override
   public void writeByteArray(byte[] src) {
      if (src != null) {
         // Parcel.writeByteArray also writes its own length, so a non-null array is preceded by
         // two equal lengths.
         this.parcel.writeInt(src.length);
         this.parcel.writeByteArray(src);
      } else {
         this.parcel.writeInt(-1);
      }

   }

   @Override
   public void writeCharSequence(CharSequence text) {
      TextUtils.writeToParcel(text, this.parcel, 0);
   }

   @Override
   public void writeInt(int src) {
      this.parcel.writeInt(src);
   }

   @Override
   public void writeParcelable(Parcelable parcelable) {
      this.parcel.writeParcelable(parcelable, 0);
   }

   @Override
   public void writeString(String value) {
      this.parcel.writeString(value);
   }

   // The rest of VersionedParcel's record types, written and read straight through the parcel.
   @Override
   public void writeByteArray(byte[] src, int offset, int len) {
      if (src != null) {
         // The length written here must equal len, because Parcel.readByteArray checks it against
         // the array size.
         this.parcel.writeInt(len);
         this.parcel.writeByteArray(src, offset, len);
      } else {
         this.parcel.writeInt(-1);
      }
   }

   @Override
   public void writeLong(long val) { this.parcel.writeLong(val); }

   @Override
   public void writeFloat(float val) { this.parcel.writeFloat(val); }

   @Override
   public void writeDouble(double val) { this.parcel.writeDouble(val); }

   @Override
   public void writeStrongBinder(android.os.IBinder val) { this.parcel.writeStrongBinder(val); }

   @Override
   public void writeStrongInterface(android.os.IInterface val) { this.parcel.writeStrongInterface(val); }

   @Override
   public void writeBundle(android.os.Bundle val) { this.parcel.writeBundle(val); }

   @Override
   public long readLong() { return this.parcel.readLong(); }

   @Override
   public float readFloat() { return this.parcel.readFloat(); }

   @Override
   public double readDouble() { return this.parcel.readDouble(); }

   @Override
   public android.os.IBinder readStrongBinder() { return this.parcel.readStrongBinder(); }

   /**
    * The bundle is read with this class's class loader, as readParcelable is.
    */
   @Override
   public android.os.Bundle readBundle() { return this.parcel.readBundle(ParcelStream.class.getClassLoader()); }
}
