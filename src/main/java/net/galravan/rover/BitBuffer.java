package net.galravan.rover;

/**
 * Storage for decoded data bits.
 * Has two buffers, so that a completed block of data can be
 * read while the next one is being written.
 */
final class BitBuffer
{
    enum FrameState {IDLE, PREAMBLE, DATA}

    private byte[] bufferA = new byte[2048];
    private byte[] bufferB = new byte[2048];
    private byte[] currentBuffer = bufferA;
    private byte[] previousBuffer = null;
    private int byteIndex = 0;
    private byte bitMask = (byte)0x80;

    private int sampleRate;
    private int carrierHz;
    FrameState state = FrameState.IDLE;
    /**
     * Samples per bit period, sampleRate divided by carrier frequency.
     */
    double samplesPerBit;

    boolean ready = false;

    private EndMode endMode;

    public BitBuffer(EndMode endMode, CarrierFrequency carrier)
    {
        this.endMode = endMode;
        // The rate is fixed at 44100 Hz; all timing assumes it.
        sampleRate = 44100;
        if (carrier==CarrierFrequency.FREQ_1K)
            carrierHz = 1000;
        else if (carrier==CarrierFrequency.FREQ_2K)
            carrierHz = 2000;
        else if (carrier==CarrierFrequency.FREQ_3K)
            carrierHz = 3000;
        else if (carrier==CarrierFrequency.FREQ_4K)
            carrierHz = 4000;
        else if (carrier==CarrierFrequency.FREQ_5K)
            carrierHz = 5000;
        else if (carrier==CarrierFrequency.FREQ_6K)
            carrierHz = 6000;
        else if (carrier==CarrierFrequency.FREQ_7K)
            carrierHz = 7000;
        else if (carrier==CarrierFrequency.FREQ_8K)
            carrierHz = 8000;
        else if (carrier==CarrierFrequency.FREQ_9K)
            carrierHz = 9000;
        else if (carrier==CarrierFrequency.FREQ_10K)
            carrierHz = 10000;
        // No branch matches a null carrier, leaving carrierHz 0 and samplesPerBit infinite.
        this.samplesPerBit = (double)sampleRate/carrierHz;
        reset();
    }

    /**
     * Return buffers to initial state, with no buffered data
     */
    final void reset()
    {
        state = FrameState.IDLE;
        bufferA = new byte[2048];
        bufferB = new byte[2048];
        currentBuffer = bufferA;
        previousBuffer = null;
        byteIndex = 0;
        bitMask = (byte)0x80;
        ready = false;
    }

    /**
     * Store a single bit in the buffer and advance write address
     * @param value to write
     */
    final void writeBit(byte value)
    {
        // Bits are written most significant first; a value of 2 leaves the bit unchanged but still
        // advances.
        if (value==0) currentBuffer[byteIndex] &= ~bitMask;
        else if (value==1) currentBuffer[byteIndex] |= bitMask;
        bitMask >>= 1;
        // Masking clears the sign bit that the arithmetic shift copies in from 0x80.
        bitMask &= 0x7f;
        if (bitMask==0)
        {
            bitMask = (byte)0x80;
            // Once the last byte is reached further bits overwrite it instead of overflowing.
            if (byteIndex < 2047) byteIndex++;
        }
    }

    /**
     * Change the frame state.
     *
     * Returning to idle restarts the write address. In silence mode,
     * leaving the data state also closes the current buffer and marks
     * it ready, unless a completed block is still unread.
     * Entering the preamble restarts the write address and clears
     * the ready flag.
     */
    final void setState(FrameState state)
    {
        FrameState oldState = this.state;
        if (state!=this.state)
        {
            this.state = state;
            if (this.state==FrameState.IDLE)
            {
                if (this.endMode==EndMode.SILENCE)
                {
                    // A block is flushed only if the previous one has been read, so an unread
                    // block is kept and the new data dropped.
                    if (oldState==FrameState.DATA && ready==false)
                    { //flush
                        // The buffers swap roles: the finished one becomes previousBuffer for
                        // reading.
                        if (currentBuffer==bufferA)
                        {
                            currentBuffer = bufferB;
                            previousBuffer = bufferA;
                        }
                        else
                        {
                            currentBuffer = bufferA;
                            previousBuffer = bufferB;
                        }
                        ready = true;
                        byteIndex = 0;
                        bitMask = (byte)0x80;
                    }
                }
                byteIndex = 0;
                bitMask = (byte)0x80;
            }
            else if (this.state==FrameState.PREAMBLE)
            {
                ready = false;
                byteIndex = 0;
                bitMask = (byte)0x80;
            }
        }
    }

    /**
     * Copy the completed block out of the buffer
     * @param result Java byte array to receive data
     * @param wantBytes number of bytes to copy
     * @return number of bytes copied
     */
    final int copyBits(byte[] result, int wantBytes)
    {
        // Copies wantBytes bytes from the finished block; it needs a flush to have
        // happened and wantBytes no more than 2048 or result's length.
        System.arraycopy(previousBuffer, 0, result, 0, wantBytes);
        ready = false;
        return wantBytes;
    }
}
