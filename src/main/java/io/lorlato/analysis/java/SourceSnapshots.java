package io.lorlato.analysis.java;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compressed storage for the source texts of one review; thread-safe. Closing it releases the
 * texts it holds, and texts frozen into it must not be read afterwards.
 */
public final class SourceSnapshots implements AutoCloseable {

    private final Map<Integer, byte[]> slots = new ConcurrentHashMap<>();
    private final AtomicInteger next = new AtomicInteger();
    private volatile boolean closed;

    /** The same text, kept compressed here; a text already kept here is returned as it is. */
    public SourceText freeze(SourceText source) {
        if (source.frozenIn(this)) {
            return source;
        }
        if (closed) {
            throw new IllegalStateException("source snapshots closed");
        }
        byte[] raw = source.text().getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, raw.length / 3));
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            int slot = next.getAndIncrement();
            slots.put(slot, out.toByteArray());
            return source.frozenIn(this, slot);
        } finally {
            deflater.end();
        }
    }

    /** The text kept under a slot. */
    String read(int slot) {
        byte[] packed = slots.get(slot);
        if (packed == null) {
            throw new IllegalStateException("source snapshots closed");
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            ByteArrayOutputStream out = new ByteArrayOutputStream(packed.length * 3);
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalStateException("corrupt source snapshot");
                }
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (DataFormatException e) {
            throw new IllegalStateException("corrupt source snapshot", e);
        } finally {
            inflater.end();
        }
    }

    /** Releases the stored texts; harmless when empty or already closed. */
    @Override
    public void close() {
        closed = true;
        slots.clear();
    }
}
