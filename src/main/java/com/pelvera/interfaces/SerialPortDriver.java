/*
 * Declares a serial port driver: open by name, configure line settings, read with a size and
 * timeout, write length bytes, close; hasBlockingRead reports whether reads block.
 */
package com.pelvera.interfaces;

import java.io.IOException;

public abstract interface SerialPortDriver
{
  public abstract void close() throws IOException;

  public abstract void open(String portName)
    throws IOException, InterruptedException;

  public abstract byte[] read(int size, int timeout)
    throws IOException;

  public abstract boolean hasBlockingRead();

  public abstract void setConfiguration(int baudRate, String dataBits, String parity, int stopBits, String flowControl)
    throws IOException;

  public abstract void write(byte[] data, int length)
    throws IOException;
}
