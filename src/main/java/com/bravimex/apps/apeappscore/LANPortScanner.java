/*
 * Finds hosts on the device's local subnet that accept TCP connections on one port. The
 * constructor takes the first three parts of the local IPv4 address, starts one LanScanningThread
 * for each last part from 1 to 255, and arms a Timer. Each thread tries a connect, records a
 * success in foundIps and decrements scansRemaining, all under the scanner's lock. The listener
 * gets foundIps once, guarded by doneReported: either from the last thread to finish after the
 * loop has ended, or from the timer, whichever comes first.
 */
package com.bravimex.apps.apeappscore;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class LANPortScanner
{
    private OnScanCompleteListener listener = null;
    private ArrayList<String> foundIps = new ArrayList<>();

    private int ourPort;
    private int timeoutLength;
    /**
     * Counts threads still running; the constructor resets it to 0 before starting them, and each
     * LanScanningThread adds one as it is created.
     */
    private int scansRemaining = 255;
    /**
     * Set only once every thread has been started, so a thread that brings the count to zero while
     * others are still being created does not report.
     */
    private boolean doneIterating = false;
    /**
     * Makes sure the listener is called at most once across all threads and the timer.
     */
    private boolean doneReported = false;

    public interface OnScanCompleteListener
    {
        void scanComplete(ArrayList<String> foundIps);
    }

    public class LanScanningThread extends Thread
    {
        String ipToScan = "";

        /**
         * Incrementing here, on the starting thread, counts the scan before it can run and
         * decrement, so the count cannot reach zero between starts.
         */
        public LanScanningThread(String ipToScan)
        {
            this.ipToScan = ipToScan;
            synchronized (LANPortScanner.this) {
                scansRemaining++;
            }
        }

        public void run()
        {
            try
            {
                // A connect that succeeds within timeoutLength milliseconds means the host listens
                // on ourPort; a refusal, timeout or any other failure lands in the empty catch and
                // the address is not recorded.
                InetSocketAddress sockaddr = new InetSocketAddress(ipToScan, ourPort);
                Socket sock = new Socket();
                sock.connect(sockaddr, timeoutLength);
                sock.close();
                synchronized (LANPortScanner.this) {
                    foundIps.add(ipToScan);
                }
                Log.d("LanScanner", "Found ip: " + ipToScan);
            } catch (Exception e)
            {
            }
            // The count, the results and their report change under one lock, so no thread's
            // update is lost and the list is not added to while the listener reads it.
            synchronized (LANPortScanner.this) {
                scansRemaining--;

                // If we've finished scanning already, offer up the scan results.
                if (scansRemaining == 0 && doneIterating && listener != null && doneReported == false)
                {
                    doneReported = true;
                    listener.scanComplete(foundIps);
                }
            }
        }
    }

    public LANPortScanner(int onlyPort, int timeoutLength, OnScanCompleteListener listener)
    {
        this.listener = listener;
        this.ourPort = onlyPort;
        this.timeoutLength = timeoutLength;
        String localIp = getLocalIpAddress();
        Log.d("IP SCANNER", "local ip listed as: " + localIp);
        // With no usable IPv4 address the listener is told at once with the empty list and no
        // threads or timer start; listener must be non-null on this path.
        if (localIp == null)
        {
            doneReported = true;
            this.listener.scanComplete(foundIps);
            return;
        }

        String[] components = localIp.split("\\."); // Split by periods.
        Timer t = new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancelling ends the timer's background thread after this single run.
                t.cancel();
                synchronized (LANPortScanner.this) {
                    if (doneReported == true) return;
                    doneReported = true;
                    if (listener != null) listener.scanComplete(foundIps);
                }
            }
        }, timeoutLength);
        // A local address a.b.c.d gives the prefix "a.b.c.", so addresses a.b.c.1 through
        // a.b.c.255 are scanned, the device's own address among them.
        String prefix = components[0] + "." + components[1] + "." + components[2] + ".";

        scansRemaining = 0;
        doneIterating = false;
        doneReported = false;
        for (int i = 1; i < 256; i++)
        {
            new LanScanningThread(prefix + Integer.toString(i)).start();
        }

        doneIterating = true;
    }

    /**
     * Walks every interface and keeps the last non-loopback IPv4 address found, so when several
     * interfaces qualify the one enumerated last wins; returns null when none qualify.
     */
    public static String getLocalIpAddress()
    {
        String outgoingAddress = null;
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)
                    {
                        String ipAddress = inetAddress.getHostAddress();
                        // This one fixed address is never taken as the local address.
                        if (ipAddress != null && ipAddress.contentEquals("192.168.49.1"))
                        {
                            continue;
                        }
                        outgoingAddress = ipAddress;
                        Log.d("LANPortScanner", "Got a working ip of: " + outgoingAddress);
                    }
                }
            }
        } catch (Exception ex)
        {
            // An exception during enumeration returns whatever address had been found before it.
            return outgoingAddress;
        }
        return outgoingAddress;
    }

}
