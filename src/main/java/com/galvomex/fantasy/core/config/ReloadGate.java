package com.galvomex.fantasy.core.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Tells a reload caused by one of our own saves apart from one made by editing the file, by
 * holding the file's bytes against the bytes last loaded or written.
 *
 * One thread at a time holds the gate. A holder that never lets go would otherwise block every
 * later caller, so a waiter stops waiting once the holder is older than the stale bound.
 */
public final class ReloadGate {

    /** An entry older than this is not in flight, and no thread may wait on it longer. */
    public static final long STALE_NANOS = TimeUnit.SECONDS.toNanos(2);

    private final long staleNanos;
    private final Object lock = new Object();
    private Thread holder;
    private long heldSince;
    private volatile Path file;
    private volatile byte[] known;

    public ReloadGate() { this(STALE_NANOS); }

    ReloadGate(long staleNanos) { this.staleNanos = staleNanos; }

    /**
     * Records the file and what is already in it.
     */
    public void loaded(Path config) {
        file = config;
        known = config == null ? null : read(config);
    }

    /** Runs a save, held against every reload, and records the bytes it left. */
    public void write(Runnable save) {
        var me = Thread.currentThread();
        // false when this thread already holds the gate, so a save made inside a reload does not
        // release it early.
        boolean outermost = enter(me);
        try {
            save.run();
            // Recorded before release, so the reload this save triggers finds the file unchanged.
            remember();
        } finally {
            if (outermost) exit(me);
        }
    }

    /**
     * True when the file differs from the bytes last recorded; the gate then stays held until
     * {@link #reloaded()}.
     */
    public boolean reloading() {
        var me = Thread.currentThread();
        enter(me);
        // When unchanged, the gate is released at once; otherwise the caller must call reloaded().
        if (unchanged()) {
            exit(me);
            return false;
        }
        return true;
    }

    public void reloaded() {
        var me = Thread.currentThread();
        // A thread whose hold was taken over as stale records nothing and releases nothing.
        synchronized (lock) { if (holder != me) return; }
        remember();
        exit(me);
    }

    /** Whether the given thread currently holds the gate. */
    boolean heldBy(Thread thread) {
        synchronized (lock) { return holder == thread; }
    }

    private boolean enter(Thread me) {
        synchronized (lock) {
            // Reentrant: the outer call keeps ownership.
            if (holder == me) return false;
            boolean interrupted = false;
            while (holder != null) {
                // Recomputed on each pass, since timedWait can wake early. Example: with a 2 s
                // bound and the gate held for 1.5 s, this waits at most 0.5 s more and then takes
                // over.
                long left = staleNanos - (System.nanoTime() - heldSince);
                if (left <= 0) break;
                try {
                    TimeUnit.NANOSECONDS.timedWait(lock, left);
                } catch (InterruptedException e) {
                    // Keeps waiting; the interrupt flag is restored once the gate is taken.
                    interrupted = true;
                }
            }
            holder = me;
            heldSince = System.nanoTime();
            if (interrupted) Thread.currentThread().interrupt();
            return true;
        }
    }

    private void exit(Thread me) {
        synchronized (lock) {
            if (holder == me) {
                holder = null;
                lock.notifyAll();
            }
        }
    }

    private boolean unchanged() {
        var at = file;
        var was = known;
        // No file, no record or an unreadable file all count as changed.
        return at != null && was != null && Arrays.equals(read(at), was);
    }

    private void remember() {
        var at = file;
        known = at == null ? null : read(at);
    }

    private static byte[] read(Path file) {
        // "Gone" must not read the same as "blank": both sides of the comparison come from here,
        // so a vanished file that read as empty would match an empty record.
        try {
            return Files.readAllBytes(file);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
