/*
 * Keeps save data in a MIDP record store of 128-byte records, opening and closing the store around
 * each access. The constructor creates the store on first run with three records. Values are
 * written through beginWrite, the write methods, commitWrite(id) and endWrite, and read through
 * beginRead(id), the read methods and endRead; failures are swallowed, and reads then yield zero.
 * The first byte of record 1 is a flag that isFlagSet reads and that writing record 2 sets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveData {

  /**
   * Reopened and closed by each method rather than held open between calls.
   */
  private RecordStore store;

  /**
   * Size of every record created here and of each read buffer.
   */
  private int recordSize;

  private String storeName;

  private ByteArrayOutputStream outBuffer;

  private DataOutputStream writer;

  private ByteArrayInputStream inStream;

  private DataInputStream reader;

  private byte[] buffer;

  /* initialization */

  public SaveData(String name) {
    // Five fixed 12-character entries, 60 characters in all, written as the first contents of
    // record 3.
    String table = "БОЦМАН  5000" + "ШТУРМАН 4000" + "МАТРОС  3000" +
      "ЮНГА    2000" + "КОК     1000";
    recordSize = 128;
    storeName = name;
    try {
      // Opening without create throws RecordStoreNotFoundException on first run, which leads to
      // the setup branch; otherwise the store is closed again at once.
      store = RecordStore.openRecordStore(storeName, false);
      store.closeRecordStore();
    } catch(RecordStoreNotFoundException nfe) {
      try {
        store = RecordStore.openRecordStore(storeName, true);
        // A new store assigns record IDs from 1, so the three adds create records 1, 2 and 3, each
        // 128 zero bytes.
        byte[] init = new byte[recordSize];
        for(int i = 0; i < init.length; i++) init[i] = 0;
        store.addRecord(init, 0, recordSize);
        buffer = new byte[recordSize];
        store.addRecord(buffer, 0, recordSize);
        buffer = new byte[recordSize];
        store.addRecord(buffer, 0, buffer.length);
        beginWrite();
        // writeChar stores two bytes per char, so the 60 characters fill 120 of record 3's 128
        // bytes.
        for(int i = 0; i < 60; i++) writeChar(table.charAt(i));
        commitWrite(3);
        endWrite();
        store.closeRecordStore();
      } catch(RecordStoreException RSEe) {}
    } catch(RecordStoreException RSEe) {}
    buffer = new byte[recordSize];
  }

  /* save data array on the table of records */

  public final void writeRecord(int id, byte[] value) {
    byte[] header = new byte[recordSize];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      switch(id) {
        // Writing record 2 first sets the flag byte of record 1 to 1; record 1 itself is written
        // as given; any other id writes record 1 back unchanged.
        case 2: { store.getRecord(1, header, 0); header[0] = 1; store.setRecord(1, header, 0, header.length); break; }
        case 1: break;
        default: { store.getRecord(1, header, 0); store.setRecord(1, header, 0, header.length); break; }
      };
      // setRecord stores exactly value.length bytes, so a shorter commit shrinks the record.
      store.setRecord(id, value, 0, value.length);
      store.closeRecordStore();
    } catch(InvalidRecordIDException IRIDe) {
    } catch(RecordStoreNotOpenException RSNOe) {
    } catch(ArrayIndexOutOfBoundsException AIOOBe) {
    } catch(RecordStoreException RSEV) {
    }
  }

  /* save data on the table of records: 'begin method' */

  public final void beginWrite() {
    outBuffer = new ByteArrayOutputStream();
    writer = new DataOutputStream(outBuffer);
  }

  /* save data on the table of recors: 'commit method' */

  public final void commitWrite(int id) {
    try {
      writer.flush();
    } catch(IOException ioe) {}
    // The record receives exactly the bytes written since beginWrite.
    buffer = outBuffer.toByteArray();
    writeRecord(id, buffer);
  }

  /* get one record */

  public final void readRecord(int id, byte[] value) {
    try {
      store = RecordStore.openRecordStore(storeName, false);
      // getRecord copies from offset 0 of value, which must be large enough for the stored record.
      store.getRecord(id, value, 0);
      store.closeRecordStore();
    } catch(RecordStoreException RSEV) {}
  }

  /* begin get data */

  public final void beginRead(int id) {
    // A fresh zeroed 128-byte buffer means bytes past a shorter record read as 0, and reading past
    // 128 bytes returns 0 through the caught end-of-stream exception.
    buffer = new byte[recordSize];
    readRecord(id, buffer);
    inStream = new ByteArrayInputStream(buffer);
    reader = new DataInputStream(inStream);
  }

  /* read data from the table of records */

  public final byte readByte() {
    try {
      return reader.readByte();
    } catch(IOException ioe) {
      return 0;
    }
  }

  /* read data from the table of records */

  public final char readChar() {
    try {
      return reader.readChar();
    } catch(IOException ioe) {
      return 0;
    }
  }

  /* read data from the table of records */

  public final short readShort() {
    try {
      return reader.readShort();
    } catch(IOException ioe) {
      return 0;
    }
  }

  /* read data from the table of records */

  public final int readInt() {
    try {
      return reader.readInt();
    } catch(IOException ioe) {
      return 0;
    }
  }

  /* write1 */

  public final void writeByte(byte value) {
    try {
      writer.writeByte(value);
    } catch(IOException ioe) {}
  }

  /* write2 */

  public final void writeChar(char value) {
    try {
      writer.writeChar(value);
    } catch(IOException ioe) {}
  }

  /* write2 */

  public final void writeShort(short value) {
    try {
      writer.writeShort(value);
    } catch(IOException ioe) {}
  }

  /* write4 */

  public final void writeInt(int value) {
    try {
      writer.writeInt(value);
    } catch(IOException ioe) {}
  }

  /* end 'begin read' operation */

  public final void endRead() {
    try {
      inStream.close();
      reader.close();
    } catch(IOException ioe) {}
  }

  /* end 'begin write' operation */

  public final void endWrite() {
    try {
      outBuffer.close();
      writer.close();
    } catch(IOException ioe) {}
  }

  /* return true if the flag byte of record 1 is set */

  public final boolean isFlagSet() {
    byte[] flag = new byte[recordSize];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      store.getRecord(1, flag, 0);
      store.closeRecordStore();
    } catch(RecordStoreException RSEV) {}
    // If the store could not be opened the array stays zero and this returns false.
    if(flag[0] > 0) return true;
    return false;
  }

  /* update flag */

  public final void setFlag(int value) {
    byte[] flag = new byte[recordSize];
    try {
      store = RecordStore.openRecordStore(storeName, false);
      store.getRecord(1, flag, 0);
      // Only value 0 changes anything, clearing bytes 0 and 2; any other value writes record 1
      // back unchanged.
      if(value == 0) { flag[0] = 0; flag[2] = 0; }
      store.setRecord(1, flag, 0, recordSize);
      store.closeRecordStore();
    } catch(RecordStoreException RSEV) {}
  }

} // class SaveData
