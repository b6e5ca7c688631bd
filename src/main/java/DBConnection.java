/*
 * Keeps strings as records in a named device record store and reads them back in sorted order.
 * Each record is one writeUTF-encoded string. joinRecord packs a two-part entry into that string
 * around a fixed separator, and splitRecord takes it apart again. Because the class is its own
 * comparator, getRecords returns records in ascending order of their decoded strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class DBConnection implements RecordComparator {

	RecordStore db;
	//just an ID to full-proof the record
	private String guid = "{f4ed61a0-5901-11dd-ae16-0800200c9a66}";
	
	public DBConnection(String name) throws RecordStoreException{
		db = RecordStore.openRecordStore(name, true);
	}
	
	public RecordEnumeration getRecords() throws RecordStoreNotOpenException {
		// No filter and no tracking of later changes, so the enumeration is a sorted snapshot.
		return db.enumerateRecords(null,this, false);
	}
	public void closeDB() throws RecordStoreNotOpenException, RecordStoreException{
		db.closeRecordStore();
		db = null;
	}
	public int addRecord(String record) throws IOException, RecordStoreNotOpenException, RecordStoreException{
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 DataOutputStream dos = new DataOutputStream(baos);
		 // writeUTF puts a two-byte length before the bytes, which is the format recordToString
		 // reads back.
		 dos.writeUTF(record);
		 byte[] byteRecord = baos.toByteArray();
		return db.addRecord(byteRecord, 0, byteRecord.length);
	}
	public int compare(byte[] rec1, byte[] rec2) {
		if (recordToString(rec1).equals(recordToString(rec2))) {
			return RecordComparator.EQUIVALENT;
		} else if  (recordToString(rec1).compareTo(recordToString(rec2)) < 0) {
			return RecordComparator.PRECEDES;
		} else if  (recordToString(rec1).compareTo(recordToString(rec2)) > 0){
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.PRECEDES;
	}
	public String recordToString(byte[] rec){
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(rec);
			DataInputStream dis = new DataInputStream(bais);
			return dis.readUTF();
		} catch (IOException e) {
			// Records that cannot be decoded read as "Error" in lists and in sorting.
			return "Error";
		}
	}
	public String[] splitRecord(String record){
		int index1 = record.indexOf(guid);
		String[] result = {"",""};
		// Splits at the first separator: "a"+sep+"b" gives {"a","b"}, while "ab" with no separator
		// gives {"",""}.
		if (index1 != -1){
			result[0] = record.substring(0,index1);
			result[1] = record.substring(index1 + guid.length());
		} 		
		return result;
	}
	public String joinRecord(String[] record){
		// A null part is written as the text "null".
		return new StringBuffer(String.valueOf(record[0])).append(guid).append(record[1]).toString(); 
	}
	public int getNumRecords() throws RecordStoreNotOpenException {
		return db.getNumRecords();
	}
	public byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException{
		return db.getRecord(recordId);
	}
	public void deleteRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException{
		db.deleteRecord(recordId);
	}
}
