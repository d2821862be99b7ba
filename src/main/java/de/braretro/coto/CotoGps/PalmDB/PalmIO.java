/*
 * Reads and writes the fixed-size, big-endian fields of a Palm database file through a
 * DataInputStream or DataOutputStream over a buffered stream; an instance is either a reader or a
 * writer. PalmDatabase.read reads the header and record list in order, then calls reset() and
 * skip() to jump to each stored offset. PalmDatabase.write writes the header and uses size() to
 * learn where the record list begins.
 */
package de.braretro.coto.CotoGps.PalmDB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * helper class for reading and writing Palm specific values
 */
public class PalmIO {

    public final static int READ  = 1;
    public final static int WRITE = 2;


    private DataInputStream in;
    private DataOutputStream out;

    /**
     * Any mode other than READ or WRITE throws an IOException, so neither stream is ever set.
     */
    public PalmIO(File file, int mode) throws IOException {
        in = null;
        out = null;
        if (mode == READ)
            init_read(new FileInputStream(file), file.length());
        else if (mode == WRITE)
                init_write(new FileOutputStream(file));
        else
            throw new IOException("Unsupported method");
    }

    public PalmIO(InputStream in, long length)  {
        init_read(in, length);
    }

    public PalmIO(OutputStream out) {
        init_write(out);
    }

    private void init_read(InputStream in, long length) {
        BufferedInputStream bif = new BufferedInputStream(in);
        this.in = new DataInputStream(bif);
        // The read limit covers the whole input, so reset() can return to the first byte after any
        // number of reads, which is how absolute offsets are reached.
        this.in.mark((int)(length+1));
    }

    private void init_write(OutputStream out) {
        BufferedOutputStream bof = new BufferedOutputStream(out);
        this.out = new DataOutputStream(bof);
    }

    public void flush() throws IOException {
        if (out != null)
            out.flush();
    }

    public void close() throws IOException {
        if (in != null)
            in.close();
        if (out != null)
            out.close();
    }

    public byte[] readBytes(int length) throws IOException {
        byte[] buf = new byte[length];
        // One read call fills the buffer; the array always has length bytes, and any bytes that
        // call did not fill stay zero.
        in.read(buf, 0, length);
        return buf;
    }

    public void writeBytes(byte[] buf) throws IOException {
        // writeByte keeps only the low 8 bits, so a negative byte such as -1 is written as 0xFF.
        for (int i = 0; i < buf.length; ++i)
            writeUnsignedByte(buf[i]);
    }

    /**
     * Always consumes n bytes and keeps only the text before the first zero byte; four bytes
     * "DATA" give "DATA", and 'A','B',0,'C' gives "AB".
     */
    public String readString(int n) throws IOException {
        byte buf[] = readBytes(n);
        int i;
        for (i = 0; i < n; ++i) {
            if (buf[i] == 0)
                break;
        }
        return new String(buf, 0, i);
    }

    public String readStringFully(int n) throws IOException {
        byte buf[] = readBytes(n);
        return new String(buf, 0, buf.length);
    }

    /**
     * Truncates to n characters, writes the low byte of each char, then pads with zeros; "Unfiled"
     * with n = 16 writes 7 bytes and 9 zeros. A string of n or more characters gets no terminating
     * zero.
     */
    public void writeString(String string, int n) throws IOException {
        int l = string.length();
        if (l > n)
            l = n;

        for (int i = 0; i < l; ++i)
            out.writeByte(string.charAt(i));

        for (int i=0, cnt=n-l; i < cnt; ++i)
            out.writeByte(0);
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public void writeDouble(double d) throws IOException {
        out.writeDouble(d);
    }

    public long readUnsignedInt() throws IOException {
        // Combines two unsigned 16-bit halves into a long, so 0xFFFFFFFF reads as 4294967295 and
        // never turns negative.
        return (long)in.readUnsignedShort() << 16 |
                (long)in.readUnsignedShort();
    }

    public void writeUnsignedInt(long value) throws IOException {
        // Writes the high half first, matching readUnsignedInt; bits above 32 are dropped.
        writeUnsignedShort((int)((value >> 16) & 0xFFFF));
        writeUnsignedShort((int)(value & 0xFFFF));
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public int readShort() throws IOException {
        return in.readShort();
    }

    public void writeShort(int i) throws IOException {
        out.writeShort(i);
    }
    public int readUnsignedShort() throws IOException {
        return in.readUnsignedShort();
    }

    public char readChar() throws IOException {
        return in.readChar();
    }

    public void writeUnsignedShort(int value) throws IOException {
        out.writeShort(value);
    }

    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public void writeUnsignedByte(int value) throws IOException {
        out.writeByte(value);
    }

    public void reset() throws IOException {
        in.reset();
    }

    public long skip(long bytes) throws IOException {
        return in.skip(bytes);
    }

    /**
     * Returns the number of bytes written so far, which is 78 after PalmDatabase.write has written
     * the header, and 0 when reading.
     */
    public int size() throws IOException {
       if (out != null) {
            out.flush();
            return out.size();
       }
       return 0;
    }
}
