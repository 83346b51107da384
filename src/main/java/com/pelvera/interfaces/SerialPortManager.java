/*
 * Declares a manager that mirrors SerialPortDriver's calls under do-prefixed names and exposes the
 * driver through getDriver; it has no counterpart to hasBlockingRead.
 */
package com.pelvera.interfaces;

import java.io.IOException;

public abstract interface SerialPortManager
{
  public abstract void doClose() throws IOException;

  public abstract void doOpen(String portName)
    throws IOException, InterruptedException;

  public abstract byte[] doRead(int size, int timeout)
    throws IOException;

  public abstract void doSetConfiguration(int baudRate, String dataBits, String parity, int stopBits, String flowControl)
    throws IOException;

  public abstract void doWrite(byte[] data, int length)
    throws IOException;

  public abstract SerialPortDriver getDriver();
}
