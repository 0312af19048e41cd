package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import app.text.StringUtils;

import java.lang.reflect.Method;

/**
 * Writes fields as records: an int byte length, an int field id, then the payload. skipToField
 * moves between records by adding each length to the record's start.
 */
public class ParcelStream extends ParcelBase {
   public final Parcel parcel;
   public final String prefix;
   public final int startPosition;
   public final int endPosition;
   public final SparseIntArray offsets;
   public int currentField;
   public int currentPosition;
   public int currentFieldId;

   @Override
   public void startField(int field) {
      // Closes the open field first, so its length is patched before the next header goes in after
      // it.
      this.finishField();
      this.currentField = field;
      // Stores where the length placeholder sits, so finishField can seek back and overwrite it.
      this.offsets.put(field, this.parcel.dataPosition());
      // Length placeholder, filled in by finishField
      this.parcel.writeInt(0);
      this.parcel.writeInt(field);
   }

   public ParcelStream(Parcel parcel) {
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
   public void finishField() {
      if (this.currentField >= 0) {
         int startPos = this.offsets.get(this.currentField);
         int currentPos = this.parcel.dataPosition();
         this.parcel.setDataPosition(startPos);
         this.parcel.writeInt(currentPos - startPos);
         this.parcel.setDataPosition(currentPos);
      }
   }

   @Override
   public ParcelBase copy() {
      // Before any field has been walked, the child reads up to this stream's end. After that, it
      // reads up to the end of the current record. The child's prefix is indented by two more
      // spaces.
      int endPoint = this.currentPosition == this.startPosition ? this.endPosition : this.currentPosition;
      return new ParcelStream(this.parcel, this.parcel.dataPosition(), endPoint, StringUtils.appendTwoAndReturn(new StringBuilder(), this.prefix, "  "), this.readMethods, this.writeMethods, this.classCache);
   }

   @Override
   public boolean readBoolean() {
      // Stored as an int, so any nonzero value reads as true.
      return this.parcel.readInt() != 0;
   }

   @Override
   public byte[] readByteArray() {
      byte[] data = null;
      // A length of -1 is how writeByteArray marks null, so null comes back as null.
      int length = this.parcel.readInt();
      if (length >= 0) {
         data = new byte[length];
         this.parcel.readByteArray(data);
      }

      return data;
   }

   @Override
   public CharSequence readCharSequence() {
      return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
   }

   @Override
   public boolean skipToField(int fieldId) {
      // Walks records forward from currentPosition, reading each header and adding its stored
      // length. That length must include the header, as finishField writes it. Ids are compared as
      // decimal strings, so 10 sorts before 9. The search stops early once the current id sorts
      // after the target. A start id of -1 sorts before any non-negative id.
      do {
         if (this.currentPosition >= this.endPosition) {
            return this.currentFieldId == fieldId;
         }

         if (this.currentFieldId == fieldId) {
            return true;
         }

         String descriptor = String.valueOf(this.currentFieldId);
         String keyString = String.valueOf(fieldId);
         if (descriptor.compareTo(keyString) > 0) {
            return false;
         }

         // After the header is read, the parcel sits at that field's payload, so the next reads
         // return its data.
         this.parcel.setDataPosition(this.currentPosition);
         int byteLength = this.parcel.readInt();
         this.currentFieldId = this.parcel.readInt();
         this.currentPosition += byteLength;
      } while(true);
   }

   @Override
   public int readInt() {
      return this.parcel.readInt();
   }

   @Override
   public <T extends Parcelable> T readParcelable() {
      // Parcelable classes are resolved with this class's loader.
      return this.parcel.readParcelable(ParcelStream.class.getClassLoader());
   }

   @Override
   public String readString() {
      return this.parcel.readString();
   }

   @Override
   public void writeBoolean(boolean b) {
      this.parcel.writeInt(b ? 1 : 0);
   }

   @Override
   public void writeByteArray(byte[] src) {
      if (src != null) {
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
}
