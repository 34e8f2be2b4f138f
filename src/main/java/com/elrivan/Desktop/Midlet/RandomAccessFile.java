/*
 * Emulates a random-access file with DataInput and DataOutput methods on top of a record store.
 * The byte stream is cut into records of recordSize bytes, and position p lives in record p /
 * recordSize + 1 at offset p % recordSize, so with 256-byte records position 300 is byte 44 of
 * record 2. Only one record is held in buffer at a time, and every multi-byte method is built on
 * readByte and writeByte. Stores that begin with the signature keep an 8-byte header of signature
 * and length, which close rewrites.
 */
package com.elrivan.Desktop.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class RandomAccessFile implements DataInput, DataOutput {
	private RecordStore store;
	/**
	 * The one record currently in memory; currentRecord is its id, 0 before any load, and dirty
	 * marks unsaved writes in it.
	 */
	private byte[] buffer;
	private boolean dirty;
	private int currentRecord;
	private int signature;
	/**
	 * Total byte count, header included; reads stop here and writes at or past it extend it.
	 */
	private int length;
	private int position;
	/**
	 * Kept for new stores, but replaced by the first record's size for stores without a header.
	 */
	private int recordSize= 256;

	/**
	 * A record id that does not exist yet reads as a zero-filled record, so new positions can be
	 * written into.
	 */
	private void loadRecord(int recid) throws IOException {
		try {
			buffer= store.getRecord(recid);
		} catch (InvalidRecordIDException ex) {
			buffer= new byte[recordSize];
		} catch (RecordStoreException ex) {
			throw new IOException(ex.getClass().getName());
		}
	} // loadRecord

	private void saveRecord(int recid) throws IOException {
		try {
			store.setRecord(recid, buffer, 0, recordSize);
		} catch (InvalidRecordIDException ex) {
			// Each addRecord appends a copy of buffer, so any gap of missing ids is filled with
			// copies before recid itself exists.
			try {
				// Add records until the requested id exists
				while (store.addRecord(buffer, 0, recordSize) != recid);
			} catch (RecordStoreException ex2) {
				throw new IOException(ex2.getClass().getName());
			}
		} catch (RecordStoreException ex) {
			throw new IOException(ex.getClass().getName());
		}
	} // saveRecord

	public RandomAccessFile(String file, String mode) throws IOException {
		if ((!mode.equals("r")) && (!mode.equals("rw"))) {
			throw new IllegalArgumentException();
		}

		try {
			// Open an existing store
			store= RecordStore.openRecordStore(file, false);

			buffer= null;
			currentRecord= 0;
			dirty= false;
			position= 0;
			// length is 8 so the readInt below may read from position 0; that read loads record 1
			// into buffer.
			length= 8;

			// Stores with a header keep their length after the signature;
			// otherwise the first record's size is used
			signature= readInt();
			if (signature == 0x52410001) {
				length= readInt();
				position= 8;
			} else {
				length= buffer.length;
				recordSize= length;
				// No header bytes to skip, so callers start at byte 0 of record 1.
				position= 0;
			}
		} catch (RecordStoreNotFoundException ex) {
			// A missing store is created only in "rw" mode; in "r" mode it is reported as not
			// found.
			if (mode.equals("rw")) {
				try {
					// Create a new store with a header
					store= RecordStore.openRecordStore(file, true);

					buffer= null;
					currentRecord= 0;
					dirty= false;
					// A new store starts with just the 8 header bytes, written on close, and
					// callers begin after them.
					length= 8;
					position= 8;
					signature= 0x52410001;
				} catch (Exception ex2) {
					throw new IOException(ex.getClass().getName());
				}
			} else {
				throw new IOException("File not found");
			}
		} catch (RecordStoreException ex) {
			throw new IOException(ex.getClass().getName());
		}
	} // RandomAccessFile

	public void close() throws IOException {
		try {
			// writeInt at position 0 moves to record 1, saving any other dirty record first, so
			// the saveRecord below stores record 1 with the header. The store is closed even if
			// saving fails, and close errors are dropped.
			if (signature == 0x52410001) {
				position= 0;
				writeInt(signature);
				writeInt(length);
				saveRecord(currentRecord);
			} else if (dirty) {
				saveRecord(currentRecord);
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException ex) {
			}
		}
	} // close

	public byte readByte() throws IOException {
		// Only 0 to length-1 can be read; at or past length it throws EOFException.
		if (position < 0) {
			throw new IOException("Invalid offset");
		} else if (position >= length) {
			throw new EOFException();
		}

		int newRecord= position / recordSize + 1;
		int newOffset= position % recordSize;
		// Unsaved changes are written back before buffer is replaced, or they would be lost.
		if (newRecord != currentRecord) {
			if (dirty) {
				saveRecord(currentRecord);
			}

			loadRecord(newRecord);
			currentRecord= newRecord;
			dirty= false;
		}

		byte value= buffer[newOffset];
		position++;
		return value;
	} // readByte

	public void writeByte(int v) throws IOException {
		if (position < 0) {
			throw new IOException("Invalid offset");
		}

		int newRecord= position / recordSize + 1;
		int newOffset= position % recordSize;
		if (newRecord != currentRecord) {
			if (dirty) {
				saveRecord(currentRecord);
			}

			loadRecord(newRecord);
			currentRecord= newRecord;
			dirty= false;
		}

		buffer[newOffset]= (byte)v;
		dirty= true;
		position++;
		// Writing at or beyond the end grows length to the new position.
		if (position >= length) {
			length= position;
		}
	} // writeByte

	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	} // readBoolean

	public char readChar() throws IOException {
		// Java evaluates the left readByte first, so the first byte is the high one.
		return (char)(((readByte() & 0xff) << 8) | (readByte() & 0xff));
	} // readChar

	public void readFully(byte b[]) throws IOException {
		for (int i= 0; i < b.length; i++) {
			b[i]= readByte();
		}
	} // readFully

	public void readFully(byte b[], int off, int len) throws IOException {
		for (int i= 0; i < len; i++) {
			b[off + i]= readByte();
		}
	} // readFully

	public int readInt() throws IOException {
		return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	} // readInt

	public long readLong() throws IOException {
		// The low word is masked so its sign bit does not spread into the high 32 bits.
		return ((long)readInt() << 32) | (readInt() & 0xffffffffL);
	} // readLong

	public short readShort() throws IOException {
		return (short)(((readByte() & 0xff) << 8) | (readByte() & 0xff));
	} // readShort

	public int readUnsignedByte() throws IOException {
		return readByte() & 0xff;
	} // readUnsignedByte

	public int readUnsignedShort() throws IOException {
		return ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	} // readUnsignedShort

	public String readUTF() throws IOException {
		String ret= null;
		byte[] utf= null;
		// The 2-byte length is peeked and then rewound, so DataInputStream.readUTF sees its own
		// prefix; a prefix of 5 reads 7 bytes.
		int pos= position;
		int len= readUnsignedShort();
		position= pos;
		utf= new byte[len + 2];
		readFully(utf);
		ByteArrayInputStream in= new ByteArrayInputStream(utf);
		DataInputStream data= new DataInputStream(in);
		ret= data.readUTF();
		return ret;
	} // readUTF

	public String readLine() throws IOException {
		// Bytes up to a '\n' (dropped, as is a '\r' before it); null at the end of the file.
		if (position >= length) {
			return null;
		}
		StringBuffer buf= new StringBuffer();
		while (position < length) {
			// Each byte becomes one char, so multi-byte text is not decoded; a last line without
			// '\n' is still returned.
			char c= (char)readUnsignedByte();
			if (c == '\n') {
				break;
			} else if (c != '\r') {
				buf.append(c);
			}
		}
		return buf.toString();
	} // readLine

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	} // readFloat

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	} // readDouble

	public int skipBytes(int n) throws IOException {
		// n must be positive; position moves before the end check, so after EOFException it
		// already lies past length.
		if (n > 0) {
			position+= n;
			if (position > length) {
				throw new EOFException();
			}
			return n;
		} else {
			throw new IOException("Invalid argument");
		}
	} // skipBytes

	public void write(byte b[]) throws IOException {
		for (int i= 0; i < b.length; i++) {
			writeByte(b[i]);
		}
	} // write

	public void write(byte b[], int off, int len) throws IOException {
		for (int i= 0; i < len; i++) {
			writeByte(b[off + i]);
		}
	} // write

	public void write(int b) throws IOException {
		writeByte((byte)b);
	} // write

	public void writeBoolean(boolean v) throws IOException {
		if (v) {
			writeByte(1);
		} else {
			writeByte(0);
		}
	} // writeBoolean

	public void writeChar(int v) throws IOException {
		// High byte first; writeChars uses this for two bytes per char.
		writeByte((v >> 8) & 0xff);
		writeByte(v & 0xff);
	} // writeChar

	public void writeChars(String s) throws IOException {
		for (int i= 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	} // writeChars

	public void writeBytes(String s) throws IOException {
		for (int i= 0; i < s.length(); i++) {
			// Only the low 8 bits of each char are kept.
			writeByte(s.charAt(i));
		}
	} // writeBytes

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	} // writeFloat

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	} // writeDouble

	public void writeInt(int v) throws IOException {
		writeByte((v >> 24) & 0xff);
		writeByte((v >> 16) & 0xff);
		writeByte((v >> 8) & 0xff);
		writeByte(v & 0xff);
	} // writeInt

	public void writeLong(long v) throws IOException {
		writeInt((int)(v >> 32));
		writeInt((int)(v & -1));
	} // writeLong

	public void writeShort(int v) throws IOException {
		writeByte((v >> 8) & 0xff);
		writeByte(v & 0xff);
	} // writeShort

	public void writeUTF(String str) throws IOException {
		ByteArrayOutputStream bos= new ByteArrayOutputStream();
		DataOutputStream out= new DataOutputStream(bos);
		// Produces the 2-byte length prefix plus modified UTF-8, the layout readUTF expects.
		out.writeUTF(str);
		byte[] a= bos.toByteArray();
		for (int i= 0; i < a.length; i++) {
			writeByte(a[i]);
		}
	} // writeUTF

	public int getPosition() {
		// Positions seen by callers are relative to the end of the 8-byte header, if there is one.
		return position - (signature == 0x52410001 ? 8 : 0);
	} // getPosition

	public void setPosition(int position) {
		// A target beyond the end stops at length, and a negative one moves to the end; with a
		// header and length 12, setPosition(10) gives 18, clamped to 12.
		if (position >= 0) {
			this.position= position + (signature == 0x52410001 ? 8 : 0);
			if (this.position > length) {
				this.position= length;
			}
		} else {
			this.position= length;
		}
	} // setPosition
} // RandomAccessFile
