package app.config2;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * Holds configuration data/settings related to data volume and network usage.
 */
public class DataPolicy {
    private boolean dataTracking;
    private int maxConnections;
    private boolean reloadNotify;
    private boolean reloadScreenCapture;
    private boolean reloadOnClose;

    public DataPolicy(boolean dataTracking, int maxConnections, boolean reloadNotify, boolean reloadScreenCapture, boolean reloadOnClose) {
        this.dataTracking = dataTracking;
        this.maxConnections = maxConnections;
        this.reloadNotify = reloadNotify;
        this.reloadScreenCapture = reloadScreenCapture;
        this.reloadOnClose = reloadOnClose;
    }

    /**
     * Close failures are only logged.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                logStackTrace(e);
            }
        }
    }

    private static void logStackTrace(Exception e) {
        for (StackTraceElement traceElement : e.getStackTrace())
            Log.e("MSTRKeyManager", traceElement.toString());
    }

    /**
     * @return The maximum number of connections allowed.
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * @return Whether or not data usage tracking is active.
     */
    public boolean isDataTracking() {
        return dataTracking;
    }

    public boolean isReloadOnClose() {
        return reloadOnClose;
    }

    /**
     * Determines whether or not this instance is equal to a specified object.
     * @param obj The object to test for equality.
     * @return True if the specified object is a DataPolicy and all of its fields match this instance's.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares all five fields, matching hashCode.
        boolean eq = false;
        if (obj != null && obj instanceof DataPolicy) {
            DataPolicy test = (DataPolicy) obj;
            eq = test.dataTracking == dataTracking &&
                    test.maxConnections == maxConnections &&
                    test.reloadNotify == reloadNotify &&
                    test.reloadScreenCapture == reloadScreenCapture &&
                    test.reloadOnClose == reloadOnClose;
        }
        return eq;
    }

    public boolean isReloadNotify() {
        return reloadNotify;
    }

    public boolean isReloadScreenCapture() {
        return reloadScreenCapture;
    }

    /**
     * Serialize this instance's data to a byte array.
     * @return  A byte representation of this instance or null if there was an exception
     */
    public byte[] toBytes() {
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(dataTracking);
            dos.writeInt(maxConnections);
            dos.writeBoolean(reloadNotify);
            dos.writeBoolean(reloadScreenCapture);
            dos.writeBoolean(reloadOnClose);
            bytes = baos.toByteArray();
        } catch (IOException e) {
            logStackTrace(e);
        } finally {
            closeQuietly(dos);
            closeQuietly(baos);
        }
        return bytes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataTracking, maxConnections, reloadNotify, reloadScreenCapture, reloadOnClose);
    }

    /**
     * Initialize from a given set of bytes.
     * @param bytes The serialized DataPolicy information.
     */
    public DataPolicy(byte[] bytes) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);
            dataTracking = dis.readBoolean();
            maxConnections = dis.readInt();
            reloadNotify = dis.readBoolean();
            reloadScreenCapture = dis.readBoolean();
            reloadOnClose = dis.readBoolean();
        } catch (IOException e) {
            logStackTrace(e);
        } finally {
            closeQuietly(dis);
            closeQuietly(bais);
        }
    }
}
