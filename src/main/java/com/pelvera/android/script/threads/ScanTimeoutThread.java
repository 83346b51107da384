/*
 * Thread that waits the given number of milliseconds and then stops the Bluetooth LE scan that
 * used the port as its callback.
 */
package com.pelvera.android.script.threads;

import com.pelvera.android.script.runtimeobjects.BleSerialPort;

@SuppressWarnings("deprecation")
public class ScanTimeoutThread extends Thread {
	
	private static final String TAG = "ScanTimeoutThread";
	
	private final BleSerialPort bleSerialPort;
	private long nScanTimeout = 0;
	
	public ScanTimeoutThread (BleSerialPort bleSerialPort, long nScanTimeout) {
		this.bleSerialPort = bleSerialPort;
		this.nScanTimeout = nScanTimeout;
	}
	
	@Override
	public void run(){
		Thread.currentThread().setName(TAG);
		
		try{
			// Interrupting the thread during the wait skips the stop; other failures go to the
			// port's error handler.
			sleep(nScanTimeout);
			// Passing the port itself matters, since stopLeScan stops only the scan started with
			// this same callback.
			bleSerialPort.getBluetoothAdapter().stopLeScan(bleSerialPort);
			
		}catch(InterruptedException ie){
			// Nothing to do
		}catch (Exception e) {
			bleSerialPort.handleError(e);
		}
	}
	
	
}
