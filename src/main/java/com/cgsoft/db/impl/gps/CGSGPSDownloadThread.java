/*
 * Runs on its own thread: it opens a socket, reads ASCII lines until the source closes, an error,
 * or an interrupt, and passes each line through parseRmc. Every location it gets goes to
 * XoneGPSService.onLocationDownloaded; lines that give null are dropped. Any failure, including
 * one in connecting, ends the thread with a debug log naming host, port and message.
 */
package com.cgsoft.db.impl.gps;

import android.content.Context;
import android.location.Location;

import com.pelvera.android.utils.Utils;
import com.pelvera.maps.services.XoneGPSService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads the NMEA sentences that a GPS source sends on a TCP port (xoneApp starts it on
 * localhost:4242 when the version 1 GPS service already runs) and hands each $GPRMC fix to
 * XoneGPSService. It ends when the source closes the connection or cannot be reached.
 */
public class CGSGPSDownloadThread extends Thread {

    private final Context appContext;
    private final String sHost;
    private final int nPort;

    public CGSGPSDownloadThread(Context context, String sHost, int nPort) {
        super("CGSGPSDownloadThread");
        // The application context is kept rather than the caller's.
        this.appContext = context.getApplicationContext();
        this.sHost = sHost;
        this.nPort = nPort;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket(sHost, nPort);
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            String sLine;
            // The interrupt is only checked between lines, so a thread blocked in readLine stops
            // when the next line arrives or the socket closes.
            while (!isInterrupted() && (sLine = reader.readLine()) != null) {
                Location location = parseRmc(sLine.trim());
                if (location != null)
                    XoneGPSService.onLocationDownloaded(location);
            }
        } catch (Exception e) {
            Utils.DebugLog("XoneAndroidFramework", "CGSGPSDownloadThread: " + sHost + ":" + nPort + ": " + e.getMessage());
        }
    }

    /**
     * "$GPRMC,hhmmss,A,ddmm.mmmm,N,dddmm.mmmm,E,knots,course,..." with status A (valid); anything
     * else gives null.
     */
    static Location parseRmc(String sLine) {
        // $GNRMC lines are accepted as well as $GPRMC.
        if (!sLine.startsWith("$GPRMC") && !sLine.startsWith("$GNRMC"))
            return null;
        int nStar = sLine.indexOf('*');
        // The limit -1 keeps trailing empty fields: "$GPRMC,t,A,4030.000,N,00315.000,E,,," splits
        // into 10 parts with empty speed and course, where the default would drop them and fail
        // the length check.
        String[] parts = (nStar > 0 ? sLine.substring(0, nStar) : sLine).split(",", -1);
        if (parts.length < 9 || !"A".equals(parts[2]))
            return null;
        try {
            Location location = new Location("CGSGPS");
            location.setLatitude(toDegrees(parts[3], 2) * ("S".equals(parts[4]) ? -1 : 1));
            location.setLongitude(toDegrees(parts[5], 3) * ("W".equals(parts[6]) ? -1 : 1));
            // Knots to metres per second: 10 knots become about 5.14 m/s; an empty field leaves
            // speed unset.
            if (parts[7].length() > 0)
                location.setSpeed((float) (Double.parseDouble(parts[7]) * 0.514444));
            if (parts[8].length() > 0)
                location.setBearing(Float.parseFloat(parts[8]));
            // The device clock is used, not the sentence's time field.
            location.setTime(System.currentTimeMillis());
            return location;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // An empty or short coordinate field fails in parsing or substring and ends here as
            // null.
            return null;
        }
    }

    private static double toDegrees(String sValue, int nDegreeDigits) {
        // The first digits are whole degrees and the rest minutes: "4030.000" with 2 gives 40 + 30
        // / 60 = 40.5, "00315.000" with 3 gives 3.25.
        double dDegrees = Double.parseDouble(sValue.substring(0, nDegreeDigits));
        double dMinutes = Double.parseDouble(sValue.substring(nDegreeDigits));
        return dDegrees + dMinutes / 60.0;
    }
}
