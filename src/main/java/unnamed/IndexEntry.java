/*
 * Holds one index record made of a kind, a number and a label, written as a byte, an int and a UTF
 * string, encrypted with the shared cipher and kept in the index record store. insertRecord adds a
 * new record and remembers its index. saveRecord overwrites that index, so it needs a prior insert
 * or a loadRecord. loadRecord decrypts a record and rebuilds the entry from it. Labels passed to
 * the public constructor or setLabel are checked against all loaded indices and given or raised a
 * "(n)" suffix on a clash.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import ru.evlatra.cellbox.AppException;
import ru.evlatra.cellbox.CellBox;

public final class IndexEntry {
  private byte kind;
  private int number; 
  private String label;
  /**
   * -1 means not yet stored; uniqueLabel and saveRecord both depend on this value.
   */
  private int recordIndex;
  
  /**
   * Used by loadRecord; assigns the label directly so a stored label is never renamed on load.
   */
  private IndexEntry(byte kind, int number, String label, int recordIndex) {
    this.kind = kind;
    this.number = number;
    this.recordIndex = recordIndex;
    this.label = label;
  }
  
  public IndexEntry(byte kind, int number, String label) {
    this.kind = kind;
    this.number = number;
    // Must be set before setLabel so that uniqueLabel treats this as a new entry.
    this.recordIndex = -1;
    this.setLabel(label);
  }
  
  public final String getLabel() {
    return this.label;
  }
  
  public final void setLabel(String label) {
    this.label = uniqueLabel(label, this.recordIndex);
  }
  
  public final int getNumber() {
    return this.number;
  }
  
  public final int setNumber(int number) {
    return this.number = number;
  }
  
  public final int getRecordIndex() {
    return this.recordIndex;
  }
  
  public final byte getKind() {
    return this.kind;
  }
  
  public final boolean isValid() {
    if (this.kind >= 0) {
      return true;
    }
    return false;
  }
  
  public final int insertRecord() {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      out.writeByte(this.kind);
      out.writeInt(this.number);
      out.writeUTF(this.label);
      byte[] b = buf.toByteArray();
      // Encryption pads to 16-byte blocks, so the stored record can be longer than the serialized
      // bytes; readUTF ignores the trailing zeros.
      b = CellBox.cs.getCipher().encrypt(b);
      this.recordIndex = CellBox.cs.getIndexStore().addRecord(b, 0, b.length);
      return this.recordIndex;
    } catch (Exception e) {
      throw new AppException(e, "Error adding index");
    }
  }
  
  public final void saveRecord() {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buf);
      out.writeByte(this.kind);
      out.writeInt(this.number);
      out.writeUTF(this.label);
      byte[] b = buf.toByteArray();
      b = CellBox.cs.getCipher().encrypt(b);
      // An entry that was never inserted or loaded has no record to overwrite, so it is reported
      // as a save error.
      if (this.recordIndex == -1) {
        throw new Exception();
      }
      CellBox.cs.getIndexStore().setRecord(this.recordIndex, b, 0, b.length);
    } catch(Exception e) {
      throw new AppException(e, "Error saving index");
    }
  }
  
  public static IndexEntry loadRecord(int recordIndex) {
    try {
      byte[] b = CellBox.cs.getIndexStore().getRecord(recordIndex);
      // Decrypts in place on the fetched array, whose length is a multiple of 16 because it was
      // written by encrypt.
      CellBox.cs.getCipher().decrypt(b);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
      byte kind = in.readByte();
      int number = in.readInt();
      String label = in.readUTF();
      return new IndexEntry(kind, number, label, recordIndex);
    } catch (Exception e) {
      throw new AppException(e, "Error reading index");
    }
  }
  
  // gen unique label with beautiful name if possible
  private String uniqueLabel(String label, int recordIndex) {
    boolean matchedLabels = false;
    int matchedGreatestSuffix = -1;
    String labelWoSuffix;
    int labelSuffix = parseSuffix(label);
    if (labelSuffix == 0) {
      labelWoSuffix = label;
    } else {
      labelWoSuffix = label.substring(0, label.lastIndexOf('('));
    }
    
    IndexEntry[] indices;
    try {
      indices = CellBox.cs.loadIndices();
    } catch (AppException e) {
      // If the indices cannot be loaded, the label is kept unchanged.
      return label;
    }
  
    for (int i = 0; i < indices.length; i++) {
      if (indices[i] == null) { continue; }
      if (indices[i].recordIndex == recordIndex) { continue; } // in case if we change label without changing record
      String oldLabelWoSuffix;
      int oldLabelSuffix = parseSuffix(indices[i].label);
      if (oldLabelSuffix == 0) {
        oldLabelWoSuffix = indices[i].label;
      } else {
        oldLabelWoSuffix = indices[i].label.substring(0, indices[i].label.lastIndexOf('('));
      }
      // Tracks the highest suffix among labels with the same base; a bare base counts as suffix 0.
      if ((oldLabelSuffix > matchedGreatestSuffix) && (oldLabelWoSuffix.compareTo(labelWoSuffix) == 0)) {
        matchedGreatestSuffix = oldLabelSuffix;
      }
      if ((labelSuffix == oldLabelSuffix) && (oldLabelWoSuffix.compareTo(labelWoSuffix) == 0)) {
        matchedLabels = true;
      }
    }
    // new entry whose suffix is not above the existing ones
    if ( labelSuffix <= matchedGreatestSuffix && recordIndex == -1) {
      return appendSuffix(labelWoSuffix, matchedGreatestSuffix+1);
    }
    // some new label matches
    if (matchedLabels) {
      return appendSuffix(labelWoSuffix, matchedGreatestSuffix+1);
    }
    return label;
  }
    
  // <= 0 - no suffix
  private static int parseSuffix(String s) {
    int left = s.lastIndexOf('(');
    int right = s.lastIndexOf(')');
    if (left != -1) {
      if ((right == s.length()-1) && (left < right)) {
        String suffix = s.substring(left+1, right);
        try {
          return Integer.parseInt(suffix);
        } catch (Throwable t) {
          // not a digit
          return 0;
        }
      }
    }
    return 0;
  }
  
  private static String appendSuffix(String s, int suffix) {
    StringBuffer buf = new StringBuffer(s).append('(').append(suffix).append(')');
    return buf.toString();
  }

}
