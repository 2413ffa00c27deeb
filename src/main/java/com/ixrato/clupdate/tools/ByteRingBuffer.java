package com.ixrato.clupdate.tools;

/**
 * Fixed-capacity byte FIFO. read and write move as many bytes as they can and return that count,
 * 0 when the buffer is empty or full; neither blocks, since SerialProtocol polls. Every method
 * holds the lock, so one thread may write while another reads.
 */
public class ByteRingBuffer {

    private final byte[] buffer;
    /** Index of the next byte to read. */
    private int head;
    /** Number of bytes held. */
    private int used;

    public ByteRingBuffer(final int capacity) {
        assert capacity > 0;

        this.buffer = new byte[capacity];
        this.head = 0;
        this.used = 0;
    }

    /**
     * Moves up to length bytes into output, starting at offset.
     *
     * @return the number of bytes read
     */
    public synchronized int read(final byte[] output, final int offset, final int length) {
        assert output != null;
        assert offset >= 0 && length >= 0 && offset + length <= output.length;

        final int count = Math.min(length, this.used);
        for (int i = 0; i < count; i++) {
            output[offset + i] = this.buffer[(this.head + i) % this.buffer.length];
        }
        discard(count);

        return count;
    }

    /**
     * Appends up to length bytes of input, starting at offset.
     *
     * @return the number of bytes written
     */
    public synchronized int write(final byte[] input, final int offset, final int length) {
        assert input != null;
        assert offset >= 0 && length >= 0 && offset + length <= input.length;

        final int count = Math.min(length, this.buffer.length - this.used);
        final int tail = this.head + this.used;
        for (int i = 0; i < count; i++) {
            this.buffer[(tail + i) % this.buffer.length] = input[offset + i];
        }
        this.used += count;

        return count;
    }

    /**
     * Drops up to count bytes from the head.
     */
    public synchronized void discard(final int count) {
        final int discarded = Math.min(count, this.used);

        this.head = (this.head + discarded) % this.buffer.length;
        this.used -= discarded;
    }

    public synchronized int getUsed() {
        return this.used;
    }
}
