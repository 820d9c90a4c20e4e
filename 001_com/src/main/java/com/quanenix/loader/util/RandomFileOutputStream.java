/*
 * Lets code that expects an OutputStream write into a file opened read/write, starting at byte 0,
 * while callers can still read or move the file pointer between writes.
 */
package com.quanenix.loader.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomFileOutputStream extends OutputStream {

    private RandomAccessFile out;
    private int offset;

    public RandomFileOutputStream(String filename) throws IOException {
        // Mode "rw" does not truncate an existing file, so bytes past the last write keep their
        // old content.
        out = new RandomAccessFile(filename, "rw");
        out.seek(0);
        offset = 0;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        offset += 1;
        outputChanged();
    }

    private void outputChanged() {}

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
        offset += b.length;
        outputChanged();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        offset += len;
        outputChanged();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public long getPosition() throws IOException {
        return out.getFilePointer();
    }

    public void setPostion(long pos) throws IOException {
        out.seek(pos);
    }

    /**
     * Writes n zero bytes at the current pointer instead of seeking; for example, n=4 overwrites
     * the next 4 bytes with zeros, and n<=0 writes nothing.
     */
    public void skip(int n) throws IOException {
        for(int i=0;i<n;i++) {
            out.write(0);
        }
    }


}
