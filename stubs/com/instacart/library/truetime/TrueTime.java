/*
 * Stand-in for com.instacart.library.truetime.TrueTime (truetime-android, served only by JitPack).
 * Only what SystemSettings.getNetworkTime calls: build().withNtpHost(host).initialize() asks the
 * NTP server for the time once (SNTP, RFC 4330, UDP port 123) and keeps the offset of the local
 * clock; now() is the local clock corrected by that offset.
 */
package com.instacart.library.truetime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int TIMEOUT_MS = 30000;
    /** Seconds from 1900-01-01 (NTP era) to 1970-01-01 (Java epoch). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private static volatile Long lClockOffset;

    private String sNtpHost = "1.us.pool.ntp.org";

    public static TrueTime build() {
        return new TrueTime();
    }

    public TrueTime withNtpHost(String sNtpHost) {
        this.sNtpHost = sNtpHost;
        return this;
    }

    public static boolean isInitialized() {
        return lClockOffset != null;
    }

    public static Date now() {
        Long lOffset = lClockOffset;
        if (lOffset == null)
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        // Adds the offset to the wall clock, so a device clock change after initialize shifts the
        // result; TrueTime instead counts on from the cached network time with
        // SystemClock.elapsedRealtime.
        return new Date(System.currentTimeMillis() + lOffset);
    }

    public void initialize() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 0x1B;
            long lRequestTime = System.currentTimeMillis();
            writeTimestamp(buffer, 40, lRequestTime);
            InetAddress address = InetAddress.getByName(sNtpHost);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long lResponseTime = System.currentTimeMillis();

            // The reply is used unchecked here, whereas TrueTime's client rejects a bad stratum,
            // leap indicator, root delay or dispersion with an exception.
            long lReceiveTime = readTimestamp(buffer, 32);
            long lTransmitTime = readTimestamp(buffer, 40);
            lClockOffset = ((lReceiveTime - lRequestTime) + (lTransmitTime - lResponseTime)) / 2;
        } finally {
            socket.close();
        }
    }

    private static long readTimestamp(byte[] buffer, int nOffset) {
        long lSeconds = readUnsigned32(buffer, nOffset);
        long lFraction = readUnsigned32(buffer, nOffset + 4);
        return (lSeconds - OFFSET_1900_TO_1970) * 1000 + (lFraction * 1000L) / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int nOffset) {
        return ((buffer[nOffset] & 0xFFL) << 24) | ((buffer[nOffset + 1] & 0xFFL) << 16)
                | ((buffer[nOffset + 2] & 0xFFL) << 8) | (buffer[nOffset + 3] & 0xFFL);
    }

    private static void writeTimestamp(byte[] buffer, int nOffset, long lTime) {
        long lSeconds = lTime / 1000L + OFFSET_1900_TO_1970;
        long lFraction = (lTime % 1000L) * 0x100000000L / 1000L;
        for (int i = 3; i >= 0; i--) {
            buffer[nOffset + i] = (byte) (lSeconds & 0xFF);
            lSeconds >>= 8;
            buffer[nOffset + 4 + i] = (byte) (lFraction & 0xFF);
            lFraction >>= 8;
        }
    }
}
