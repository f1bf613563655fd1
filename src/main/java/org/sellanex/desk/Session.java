/*
 * Runs one terminal program under the ptybridge helper and speaks its framed protocol. The
 * constructor starts the helper with the size, directory and argv on its command line. A daemon
 * thread then copies every byte the helper prints to the listener and, at end of stream, reports
 * the exit code. write, resize and signal build frames that send pushes into the helper's stdin,
 * and all three are synchronized so frames never interleave. Once closed is set, by close or by
 * the exit path, further frames are dropped.
 */
package org.sellanex.desk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One terminal subprocess, run through the ptybridge helper. Input, resize and
 * signal requests go to the helper as frames of a one-byte type, a big-endian
 * u16 length and the payload; everything the helper prints is handed to the
 * listener.
 */
final class Session {
    final String id;

    private final Process process;
    private final OutputStream toBridge;
    /**
     * Volatile because the pump thread and close write it while writer threads read it in send.
     */
    private volatile boolean closed;

    interface Listener {
        void onOutput(Session session, byte[] data, int length);
        void onExit(Session session, int code);
    }

    Session(String id, Userland userland, List<String> argv, String cwd, int cols, int rows,
            Map<String, String> env, final Listener listener) throws IOException {
        this.id = id;
        List<String> command = new ArrayList<>();
        command.add(userland.ptyBridge().getAbsolutePath());
        command.add(String.valueOf(cols));
        command.add(String.valueOf(rows));
        command.add(cwd);
        command.addAll(argv);

        ProcessBuilder builder = new ProcessBuilder(command);
        // Falls back to the app files dir when cwd is not an existing directory; cwd is still
        // passed unchanged to the helper as its third argument.
        builder.directory(new File(cwd).isDirectory() ? new File(cwd) : userland.files);
        // Merging stderr means helper diagnostics reach the listener as ordinary output.
        builder.redirectErrorStream(true);
        // The child gets only the given environment, nothing inherited from the app.
        builder.environment().clear();
        builder.environment().putAll(env);
        process = builder.start();
        toBridge = process.getOutputStream();

        InputStream fromBridge = process.getInputStream();
        Thread pump = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[32768];
                try {
                    int count;
                    // Ends at end of stream or on an IOException. The same buffer is reused on
                    // every read, so the listener must use or copy the bytes before returning.
                    while ((count = fromBridge.read(buffer)) > 0) {
                        listener.onOutput(Session.this, buffer, count);
                    }
                } catch (IOException ignored) {
                }
                // Stays -1 if the wait is interrupted.
                int code = -1;
                try {
                    code = process.waitFor();
                } catch (InterruptedException ignored) {
                }
                // Set before onExit so any write made from inside the callback is dropped.
                closed = true;
                listener.onExit(Session.this, code);
            }
        }, "oppc-session-" + id);
        pump.setDaemon(true);
        pump.start();
    }

    synchronized void write(byte[] data) {
        int offset = 0;
        while (offset < data.length) {
            // A chunk of at most 60000 bytes keeps the length within the u16 field: 70000 bytes
            // become two frames of 60000 and 10000, and an empty array sends nothing.
            int count = Math.min(60000, data.length - offset);
            byte[] frame = new byte[3 + count];
            frame[0] = 'd';
            frame[1] = (byte) (count >> 8);
            frame[2] = (byte) count;
            System.arraycopy(data, offset, frame, 3, count);
            send(frame);
            offset += count;
        }
    }

    synchronized void resize(int cols, int rows) {
        // The payload of 4 bytes is cols then rows, each a big-endian u16 keeping only the low 16
        // bits; 80x24 gives r, 0, 4, 0, 80, 0, 24.
        send(new byte[]{'r', 0, 4, (byte) (cols >> 8), (byte) cols, (byte) (rows >> 8), (byte) rows});
    }

    synchronized void signal(int signo) {
        // Only the low 8 bits of signo are sent.
        send(new byte[]{'k', 0, 1, (byte) signo});
    }

    /** Tear the subprocess down. */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            toBridge.close();
        } catch (IOException ignored) {
        }
        // The pump thread is not stopped here; it still calls onExit once the helper's output
        // ends.
        process.destroy();
    }

    private void send(byte[] frame) {
        if (closed) {
            return;
        }
        try {
            // Each frame is flushed so the helper sees it at once rather than when a buffer fills.
            toBridge.write(frame);
            toBridge.flush();
        } catch (IOException ignored) {
            // The exit path reports the death; writes just stop.
        }
    }
}
