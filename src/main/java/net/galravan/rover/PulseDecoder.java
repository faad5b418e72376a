/*
 * Turns a stream of 16-bit audio samples, fed one per processSample call, into data bits held in
 * 64-slot ring buffers. Normal mode filters the samples and squares them with hysteresis
 * thresholds learned from the preamble. Motorola mode instead flips a square level at each
 * qualifying peak. Edges read ten samples behind the newest sample yield pulse widths, which move
 * BitBuffer through idle, preamble and data states and write one bit per long pulse or per short
 * pulse. When processSample returns true a block is ready and readBits copies it out, while the
 * static helpers compute sample power and run block filters without touching that state.
 */
package net.galravan.rover;

/**
 * Decodes data bits from audio samples by detecting signal edges, either after
 * smoothing with a filter (normal mode) or from signal peaks (Motorola mode).
 */
class PulseDecoder {
    /**
     * Bit written by the last long pulse and repeated by a short one; data entry sets it to 1, and
     * reset sets it to 2, which inversion leaves unchanged.
     */
    private byte currentBit;
    /**
     * Next slot in lowLevels, advanced on each recorded raising edge.
     */
    private int raisingCount;
    /**
     * Next slot in highLevels; thresholds are recomputed whenever it equals 21.
     */
    private int fallingCount;
    /**
     * Mean of the last 48 preamble widths, always divided by 48; data starts only when it lies
     * within 0.45 to 0.55 of a bit.
     */
    private double preambleAverage;
    private int preambleIndex;
    private int sampleIndex;
    /**
     * Width of the pulse before the current one; 99999 after reset or an unpaired first edge, so
     * no width sum can match.
     */
    private int previousWidth;
    /**
     * Samples since the last counted edge; past four bit lengths it forces IDLE.
     */
    private int idleCount;
    private int pulseWidth;
    private long lastEdgeTime;
    private EdgeType previousEdge;
    private EdgeType edge;
    private long sampleCount;
    /**
     * delay1 to delay8 trail sampleIndex by 1 to 8 slots and advance with it, giving the filter
     * taps and glitch checks their history.
     */
    private int delay1;
    private int delay2;
    private int delay3;
    private int delay4;
    private int delay5;
    private int delay6;
    private int delay7;
    private int delay8;
    /**
     * Slot ten samples behind sampleIndex where edges are read, late enough that Motorola marks at
     * delay5 and glitch fixes at delay1 and delay2 are final.
     */
    private int historyIndex;
    /**
     * Hysteresis levels for squaring the filtered signal: plus and minus 300 until learned from
     * recorded peaks.
     */
    private int highThreshold;
    private int lowThreshold;
    private BitBuffer bitBuffer;
    private DecodeMode decodeMode;
    private double[] rawSamples;
    private double[] filteredSamples;
    private double[] edgeSamples;
    /**
     * The 24 most recent peaks before falling edges and the 24 most recent troughs before raising
     * edges, averaged into the thresholds.
     */
    private double[] highLevels;
    private double[] lowLevels;
    private int preambleCount;
    private int preambleSum;
    /**
     * Circular window of the last 48 preamble widths; preambleSum is kept as their running total.
     */
    private int[] preambleWidths;
    private byte nextBit;
    /**
     * Width of the short pulse that wrote the last bit, added to the next width sum; zero after a
     * long pulse.
     */
    private int pendingSkip;
    /**
     * Set after a short pulse writes a bit, so that the next edge, its second half, writes
     * nothing.
     */
    private boolean halfBitPending;
    /**
     * Motorola mode: samples left before another peak may be accepted; 7 after each peak.
     */
    private int holdoffCount;
    /**
     * sampleCount of the last accepted peak; a new peak 15 to 17 samples after it is rejected.
     */
    private long lastMotorolaEdge;
    /**
     * Samples the normal-mode filter keeps running even while IDLE; set to 150 on preamble entry.
     */
    private int settleCount;

    public static double computeMeanSquare(double[] samples, int count) {//Computes the mean square of the given audio samples
        // A zero count returns 0 instead of dividing by zero.
        if (count == 0)
            return 0;
        double accumulator = 0.0;
        for (double sample : samples) {
            accumulator += sample * sample;  // power = v^2
        }
        return (accumulator / count);
    }

    public static double computeMeanSquareBuckets(double[] samples, int count, double[] buckets) {   //Computes the mean square of the given audio samples.  Also fills each bucket with the mean square of an equal interval
        if (count == 0)
            return 0;
        int bucket = 1;
        // Each bucket covers count / buckets.length samples; count 100 with 4 buckets gives 25 and
        // closes buckets at i = 24, 49, 74 and 99.
        int subTotalCount = count / buckets.length;
        int threshold = subTotalCount * bucket - 1;
        double mean = 0.0;
        double subTotal = 0.0;
        for (int i = 0; i < count; i++) {
            double d = samples[i] * samples[i];
            mean += d;
            subTotal += d;
            // When count does not divide evenly, the remainder adds to the overall mean but fills
            // no bucket: count 10 with 3 buckets closes at 2, 5 and 8, leaving sample 9 out.
            if (i >= threshold) {
                buckets[bucket - 1] = subTotal / subTotalCount;
                subTotal = 0.0;
                bucket++;
                threshold = subTotalCount * bucket - 1;
            }
        }
        return (mean / count);
    }

    /**
     * Returns true at the first bucket at or above threshold; an empty array gives false.
     */
    public static boolean anyAtLeast(double[] buckets, double threshold) {
        for (double bucket : buckets) {
            if (bucket >= threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses samplesD only when it already has samples.length entries, otherwise it allocates, so
     * callers must keep the returned array.
     */
    public static double[] toDoubles(short[] samples, double[] samplesD) {
        if (samplesD == null || samplesD.length != samples.length) {
            samplesD = new double[samples.length];
        }
        for (int i = 0; i < samples.length; i++) {
            samplesD[i] = samples[i];
        }
        return samplesD;
    }

    /**
     * Block form of a fixed recursive filter: y[i] is a weighted sum of x[i], x[i-2] and x[i-4]
     * minus weighted y[i-1] to y[i-4]. lastX and lastY hold the previous block, with their last
     * elements standing for x[-1] and y[-1]. count, lastX and lastY must each be at least 4.
     */
    public static double[] applyIirFilterA(double[] x, double[] lastX, double[] lastY, int count, double[] y) {
        if (y == null || y.length != count) {
            y = new double[count];
        }
        int lastXLength = lastX.length;
        int lastYLength = lastY.length;
        // For sample 0, x[-2] and x[-4] come from lastX and all four past outputs come from lastY.
        y[0] = x[0] * 0.0000502414229943037 - lastX[lastXLength - 2] * 0.0001004828459886070 + lastX[lastXLength - 4] * 0.0000502414229943037 - (lastY[lastYLength - 1] * -3.81946184925032 + lastY[lastYLength - 2] * 5.62701536633424 - lastY[lastYLength - 3] * 3.78117465030320 + lastY[lastYLength - 4] * 0.980052508206337);
        y[1] = x[1] * 0.0000502414229943037 - lastX[lastXLength + 1 - 2] * 0.0001004828459886070 + lastX[lastXLength + 1 - 4] * 0.0000502414229943037 - (y[0] * -3.81946184925032 + lastY[lastYLength + 1 - 2] * 5.62701536633424 - lastY[lastYLength + 1 - 3] * 3.78117465030320 + lastY[lastYLength + 1 - 4] * 0.980052508206337);
        // Samples 2 and 3 find x[i-2] in this block but still take x[i-4] and the oldest outputs
        // from the history arrays.
        y[2] = x[2] * 0.0000502414229943037 - x[0] * 0.0001004828459886070 + lastX[lastXLength + 2 - 4] * 0.0000502414229943037 - (y[1] * -3.81946184925032 + y[0] * 5.62701536633424 - lastY[lastYLength + 2 - 3] * 3.78117465030320 + lastY[lastYLength + 2 - 4] * 0.980052508206337);
        y[3] = x[3] * 0.0000502414229943037 - x[1] * 0.0001004828459886070 + lastX[lastXLength + 3 - 4] * 0.0000502414229943037 - (y[2] * -3.81946184925032 + y[1] * 5.62701536633424 - y[0] * 3.78117465030320 + lastY[lastYLength + 3 - 4] * 0.980052508206337);
        // From sample 4 on, every term lies in the current block.
        for (int i = 4; i < count; i++) {
            y[i] = x[i] * 0.0000502414229943037 - x[i - 2] * 0.0001004828459886070 + x[i - 4] * 0.0000502414229943037 - (y[i - 1] * -3.81946184925032 + y[i - 2] * 5.62701536633424 - y[i - 3] * 3.78117465030320 + y[i - 4] * 0.980052508206337);
        }
        return y;
    }

    /**
     * Same structure and history rules as applyIirFilterA, with different feedback coefficients.
     */
    public static double[] applyIirFilterB(double[] x, double[] lastX, double[] lastY, int count, double[] y) {
        if (y == null || y.length != count) {
            y = new double[count];
        }
        int lastXLength = lastX.length;
        int lastYLength = lastY.length;
        y[0] = x[0] * 0.00005024142299430900 - lastX[lastXLength - 2] * 0.00010048284598861900 + lastX[lastXLength - 4] * 0.00005024142299430900 - (lastY[lastYLength - 1] * -3.350933306709035 + lastY[lastYLength - 2] * 4.78711056936146 - lastY[lastYLength - 3] * 3.317342749914319 + lastY[lastYLength - 4] * 0.980052508206339);
        y[1] = x[1] * 0.00005024142299430900 - lastX[lastXLength + 1 - 2] * 0.00010048284598861900 + lastX[lastXLength + 1 - 4] * 0.00005024142299430900 - (y[0] * -3.350933306709035 + lastY[lastYLength + 1 - 2] * 4.78711056936146 - lastY[lastYLength + 1 - 3] * 3.317342749914319 + lastY[lastYLength + 1 - 4] * 0.980052508206339);
        y[2] = x[2] * 0.00005024142299430900 - x[0] * 0.00010048284598861900 + lastX[lastXLength + 2 - 4] * 0.00005024142299430900 - (y[1] * -3.350933306709035 + y[0] * 4.78711056936146 - lastY[lastYLength + 2 - 3] * 3.317342749914319 + lastY[lastYLength + 2 - 4] * 0.980052508206339);
        y[3] = x[3] * 0.00005024142299430900 - x[1] * 0.00010048284598861900 + lastX[lastXLength + 3 - 4] * 0.00005024142299430900 - (y[2] * -3.350933306709035 + y[1] * 4.78711056936146 - y[0] * 3.317342749914319 + lastY[lastYLength + 3 - 4] * 0.980052508206339);
        for (int i = 4; i < count; i++) {
            y[i] = x[i] * 0.00005024142299430900 - x[i - 2] * 0.00010048284598861900 + x[i - 4] * 0.00005024142299430900 - (y[i - 1] * -3.350933306709035 + y[i - 2] * 4.78711056936146 - y[i - 3] * 3.317342749914319 + y[i - 4] * 0.980052508206339);
        }
        return y;
    }

    /**
     * The BitBuffer built here supplies samplesPerBit, which scales every width test in this
     * class.
     */
    public PulseDecoder(EndMode endMode, CarrierFrequency carrierFreq, DecodeMode mode) {
        decodeMode = mode;
        bitBuffer = new BitBuffer(endMode, carrierFreq);
        highLevels = new double[24];
        lowLevels = new double[24];
        preambleWidths = new int[48];
        reset();
    }

    void reset() {
        bitBuffer.reset();
        sampleIndex = 0;
        // (0 - 10) wraps to 54, so edges are read ten samples behind the write slot.
        historyIndex = getDelayedIndex(sampleIndex, 10, 64);
        sampleCount = 0;
        idleCount = 0;
        edge = EdgeType.NO_EDGE;
        // 99999 widths keep every width sum out of range until two real pulses have been measured.
        pulseWidth = 99999;
        lastEdgeTime = 0;
        previousEdge = EdgeType.NO_EDGE;
        previousWidth = 99999;
        preambleCount = 0;
        // Bit value 2 is neither 0 nor 1, so writeBit leaves the bit unchanged but still advances.
        nextBit = 2;
        currentBit = 2;
        pendingSkip = 0;
        halfBitPending = false;
        rawSamples = new double[64];
        edgeSamples = new double[64];
        filteredSamples = new double[64];
        // Motorola peak search is held off for the first 7 samples.
        holdoffCount = 7;
        lastMotorolaEdge = 0;
        resetLevels(true);
        resetPreamble();
        // The delay slots start at 63 down to 56 and keep these offsets because processSample
        // advances them all together.
        delay1 = getDelayedIndex(sampleIndex, 1, 64);
        delay2 = getDelayedIndex(sampleIndex, 2, 64);
        delay3 = getDelayedIndex(sampleIndex, 3, 64);
        delay4 = getDelayedIndex(sampleIndex, 4, 64);
        delay5 = getDelayedIndex(sampleIndex, 5, 64);
        delay6 = getDelayedIndex(sampleIndex, 6, 64);
        delay7 = getDelayedIndex(sampleIndex, 7, 64);
        delay8 = getDelayedIndex(sampleIndex, 8, 64);
        settleCount = 0;
    }

    /**
     * Restores the 300 and -300 thresholds and zeroes both counters; passing false keeps the old
     * level contents.
     */
    private void resetLevels(boolean reallocate) {
        highThreshold = 300;
        lowThreshold = -300;
        fallingCount = 0;
        raisingCount = 0;
        if (reallocate) {
            highLevels = new double[24];
            lowLevels = new double[24];
        }
    }

    /**
     * Sets each threshold to half the mean of its 24 levels using integer arithmetic; high levels
     * summing to 240000 give 240000 / 24 / 2 = 5000.
     */
    private void updateThresholds() {
        int highSum = 0;
        int lowSum = 0;
        for (int n = 0; n < 24; ++n) {
            highSum += (int) highLevels[n];
            lowSum += (int) lowLevels[n];
        }
        highThreshold = (highSum / 24 / 2);
        lowThreshold = (lowSum / 24 / 2);
    }

    private void resetPreamble() {
        preambleWidths = new int[48];
        preambleIndex = 0;
        preambleSum = 0;
        preambleAverage = 0;
    }

    /**
     * On a raising edge, stores the lowest filtered value among the samplesPerBit slots ending at
     * historyIndex, the trough before the rise. On a falling edge it stores the highest value, and
     * other edges record nothing.
     */
    private void recordLevel() {
        int ringIndex;
        double value;
        if (edge == EdgeType.RAISING) {
            ringIndex = historyIndex;
            value = 32767;
            // (int) truncates, so 22.05 samples per bit scans 22 slots backwards, wrapping from 0
            // to 63.
            for (int n = 0; n < (int) bitBuffer.samplesPerBit; n++) {
                if (filteredSamples[ringIndex] < value) {
                    value = filteredSamples[ringIndex];
                }
                if (--ringIndex < 0) {
                    ringIndex = (64 - 1);
                }
            }
            lowLevels[raisingCount] = value;
            raisingCount = nextIndex(raisingCount, 24);
        } else if (edge == EdgeType.FALLING) {
            ringIndex = historyIndex;
            value = -32768;
            for (int n = 0; n < (int) bitBuffer.samplesPerBit; n++) {
                if (filteredSamples[ringIndex] > value) {
                    value = filteredSamples[ringIndex];
                }
                if (--ringIndex < 0) {
                    ringIndex = (64 - 1);
                }
            }
            highLevels[fallingCount] = value;
            fallingCount = nextIndex(fallingCount, 24);
        }
    }

    /**
     * Stores one sample, updates the squared edge signal, measures pulses and advances every ring
     * index; returns BitBuffer.ready, which is true once a finished block awaits readBits.
     */
    boolean processSample(short shortSample) {
        rawSamples[sampleIndex] = shortSample;
        if (decodeMode == DecodeMode.NORMAL) {
            // While IDLE and not settling, the filter is bypassed, so filteredSamples equals the
            // raw input.
            if (bitBuffer.state == BitBuffer.FrameState.IDLE && settleCount == 0) {
                filteredSamples[sampleIndex] = rawSamples[sampleIndex];
            } else {
                // Recursive filter over the current and eight previous raw samples and the eight
                // previous outputs, with fixed coefficients read from the delay slots.
                double xa = 0.001221302190550 * rawSamples[sampleIndex];
                double xb = 0.009770417524403 * rawSamples[delay1];
                double xc = 0.034196461335411 * rawSamples[delay2];
                double xd = 0.068392922670821 * rawSamples[delay3];
                double xe = 0.085491153338527 * rawSamples[delay4];
                double xf = 0.068392922670821 * rawSamples[delay5];
                double xg = 0.034196461335411 * rawSamples[delay6];
                double xh = 0.009770417524403 * rawSamples[delay7];
                double xi = 0.001221302190550 * rawSamples[delay8];
                double ya = -2.182803717235220 * filteredSamples[delay1];
                double yb = +2.990304913083172 * filteredSamples[delay2];
                double yc = -2.530910169286827 * filteredSamples[delay3];
                double yd = +1.500195796490402 * filteredSamples[delay4];
                double ye = -0.600903424979110 * filteredSamples[delay5];
                double yf = +0.160374894400523 * filteredSamples[delay6];
                double yg = -0.025450316727860 * filteredSamples[delay7];
                double yh = +0.001845385035817 * filteredSamples[delay8];
                filteredSamples[sampleIndex] = xa + xb + xc + xd + xe + xf + xg + xh + xi - (ya + yb + yc + yd + ye + yf + yg + yh);
                // settleCount only counts down here, so after preamble entry the filter runs for
                // 150 samples even if the state falls back to IDLE.
                if (settleCount > 0) {
                    settleCount--;
                }
            }
            // Hysteresis squaring: at or above highThreshold gives 32767, at or below lowThreshold
            // gives -32768, and values in between hold the previous level.
            if (filteredSamples[sampleIndex] >= highThreshold) {
                edgeSamples[sampleIndex] = 32767;
            } else if (filteredSamples[sampleIndex] <= lowThreshold) {
                edgeSamples[sampleIndex] = -32768;
            } else {
                edgeSamples[sampleIndex] = edgeSamples[delay1];
            }
            // A one-sample level opposite to its equal neighbours is overwritten before
            // historyIndex reaches it.
            if (edgeSamples[delay2] <= -32768 && edgeSamples[delay1] >= 32767 && edgeSamples[sampleIndex] <= -32768) {
                edgeSamples[delay1] = -32768;
            } else if (edgeSamples[delay2] >= 32767 && edgeSamples[delay1] <= -32768 && edgeSamples[sampleIndex] >= 32767) {
                edgeSamples[delay1] = 32767;
            }
            // The same applies to two samples: low, high, high, low becomes all low, and the
            // reverse becomes all high.
            if (edgeSamples[delay3] <= -32768 && edgeSamples[delay2] >= 32767 && edgeSamples[delay1] >= 32767 && edgeSamples[sampleIndex] <= -32768) {
                edgeSamples[delay1] = -32768;
                edgeSamples[delay2] = -32768;
            } else if (edgeSamples[delay3] >= 32767 && edgeSamples[delay2] <= -32768 && edgeSamples[delay1] <= -32768 && edgeSamples[sampleIndex] >= 32767) {
                edgeSamples[delay1] = 32767;
                edgeSamples[delay2] = 32767;
            }
        } else if (decodeMode == DecodeMode.MOTOROLA) {
            // Motorola mode uses raw samples and marks levels at delay5, so five newer samples
            // exist for the peak test.
            filteredSamples[sampleIndex] = rawSamples[sampleIndex];
            if (holdoffCount == 0) {
                // A peak is accepted when the value at delay5 is at least each of its five older
                // and five newer neighbours and at least 7000, and is not 15 to 17 samples after
                // the previous accepted peak.
                if (filteredSamples[delay5] >= filteredSamples[getDelayedIndex(sampleIndex, 10, 64)] && filteredSamples[delay5] >= filteredSamples[getDelayedIndex(sampleIndex, 9, 64)] && filteredSamples[delay5] >= filteredSamples[delay8] && filteredSamples[delay5] >= filteredSamples[delay7] && filteredSamples[delay5] >= filteredSamples[delay6] && filteredSamples[delay5] >= filteredSamples[sampleIndex] && filteredSamples[delay5] >= filteredSamples[delay1] && filteredSamples[delay5] >= filteredSamples[delay2] && filteredSamples[delay5] >= filteredSamples[delay3] && filteredSamples[delay5] >= filteredSamples[delay4] && filteredSamples[delay5] >= 7000 && (filteredSamples[delay5] > 0 || filteredSamples[delay4] > 0) && (sampleCount - lastMotorolaEdge <= 14 || sampleCount - lastMotorolaEdge >= 18)) {
                    // Each peak flips the square level, so every accepted peak becomes one edge;
                    // the initial level 0 flips to -32768.
                    if (edgeSamples[delay6] >= 0) {
                        edgeSamples[delay5] = -32768;
                    } else {
                        edgeSamples[delay5] = 32767;
                    }
                    holdoffCount = 7;
                    lastMotorolaEdge = sampleCount;
                } else {
                    edgeSamples[delay5] = edgeSamples[delay6];
                }
            } else {
                // During holdoff the level only carries forward.
                edgeSamples[delay5] = edgeSamples[delay6];
                if (holdoffCount > 0) {
                    holdoffCount--;
                }
            }
        }
        // Edge detection is skipped on the very first sample, which has no predecessor slot.
        if (sampleCount > 0) {
            if (edgeSamples[historyIndex] > edgeSamples[previousIndex(historyIndex, 64)]) {
                edge = EdgeType.RAISING;
            } else if (edgeSamples[historyIndex] < edgeSamples[previousIndex(historyIndex, 64)]) {
                edge = EdgeType.FALLING;
            } else {
                edge = EdgeType.NO_EDGE;
            }
            // Only an edge opposite to the previous one ends a pulse; its width is the number of
            // samples since the last counted edge.
            if (edge == EdgeType.RAISING && previousEdge == EdgeType.FALLING || edge == EdgeType.FALLING && previousEdge == EdgeType.RAISING) {
                pulseWidth = (int) (sampleCount - lastEdgeTime);
                idleCount = 0;
                if (bitBuffer.state == BitBuffer.FrameState.IDLE) {
                    // Preamble starts on two consecutive pulses of 0.25 to 0.75 bit that sum to
                    // 0.75 to 1.25 bit; at 22.05 samples per bit, that means pulses of 6 to 16
                    // samples summing to 17 to 27.
                    if (inRange(pulseWidth + previousWidth, 0.7500, 1.2500) && inRange(pulseWidth, 0.2500, 0.7500) && inRange(previousWidth, 0.2500, 0.7500)) {
                        bitBuffer.setState(BitBuffer.FrameState.PREAMBLE);
                        preambleCount = 0;
                        resetLevels(true);
                        resetPreamble();
                        // 150 samples of forced filtering.
                        settleCount = 150;
                    } else {
                        // Any other pulse while idle leaves the state as it is and resets the
                        // thresholds without reallocating.
                        bitBuffer.setState(BitBuffer.FrameState.IDLE);
                        resetLevels(false);
                    }
                } else if (bitBuffer.state == BitBuffer.FrameState.PREAMBLE) {
                    // Data starts on a short pulse followed by a full-bit pulse, but only after 48
                    // preamble pulses whose windowed average is 0.45 to 0.55 bit; the learned
                    // thresholds are then applied.
                    if (inRange(pulseWidth + previousWidth, 1.2500, 1.7500) && inRange(pulseWidth, 0.7500, 1.2500) && inRange(previousWidth, 0.2500, 0.7500) && preambleCount >= 48 && inRange(preambleAverage, 0.4500, 0.5500)) {
                        // With currentBit at 1, a first short pulse writes 1 and a first long
                        // pulse writes 0.
                        currentBit = 1;
                        pendingSkip = 0;
                        halfBitPending = false;
                        bitBuffer.setState(BitBuffer.FrameState.DATA);
                        updateThresholds();
                    } else if (inRange(pulseWidth + previousWidth, 0.7500, 1.2500)) {
                        preambleCount++;
                        recordLevel();
                        if (fallingCount == 21) {
                            updateThresholds();
                        }
                        int width = pulseWidth;
                        // The accepted width spans 0.35 to 0.65 bit, widened to reach within 2
                        // samples of one full bit; at 22.05 samples per bit, the bounds 7 and 14
                        // become 7 and 24.
                        int widthShortest = (int) (bitBuffer.samplesPerBit * 0.70 / 2.00);
                        int widthLongest = (int) (bitBuffer.samplesPerBit * 1.30 / 2.00);
                        int width1Bit = (int) bitBuffer.samplesPerBit;
                        if (widthShortest > width1Bit - 2)
                            widthShortest = width1Bit - 2;
                        if (widthLongest < width1Bit + 2)
                            widthLongest = width1Bit + 2;
                        // Widths outside the window count as 9999, which lifts the average far
                        // above 0.55 bit until that slot is overwritten 48 pulses later.
                        if (!(width >= widthShortest && width <= widthLongest))
                            width = 9999;
                        // The running sum drops the width leaving the window and adds the new one,
                        // so the average stays low until 48 widths have entered.
                        preambleSum -= preambleWidths[preambleIndex];
                        preambleSum += width;
                        preambleWidths[preambleIndex] = width;
                        preambleAverage = (double) preambleSum / 48;
                        preambleIndex = nextIndex(preambleIndex, 48);
                    } else {
                        // A pulse pair far from one bit aborts the preamble.
                        bitBuffer.setState(BitBuffer.FrameState.IDLE);
                        resetLevels(false);
                    }
                } else if (bitBuffer.state == BitBuffer.FrameState.DATA) {
                    // A short pulse writes the current bit and marks the next edge as its second
                    // half, while a long pulse writes the inverse and makes it current.
                    if (!halfBitPending) {
                        // pendingSkip adds the width of an earlier short pulse to the sum, so
                        // either that sum or the pulse alone can qualify.
                        if (inRange(pulseWidth + previousWidth + pendingSkip, 1.2500, 1.7500) || inRange(pulseWidth, 0.2500, 0.7500)) {
                            nextBit = currentBit;
                            bitBuffer.writeBit(nextBit);
                            halfBitPending = true;
                            pendingSkip = pulseWidth;
                        } else if (inRange(pulseWidth + previousWidth + pendingSkip, 1.7500, 2.5000) || inRange(pulseWidth, 0.7500, 1.2500)) {
                            // Inversion maps 0 to 1 and 1 to 0, and leaves 2 unchanged.
                            nextBit = ((currentBit == 0) ? (byte) 1 : ((currentBit == 1) ? (byte) 0 : (byte) 2));
                            bitBuffer.writeBit(nextBit);
                            currentBit = nextBit;
                            halfBitPending = false;
                            pendingSkip = 0;
                        } else {
                            // A pulse fitting neither width ends the frame; in SILENCE end mode
                            // BitBuffer then closes the block and marks it ready.
                            bitBuffer.setState(BitBuffer.FrameState.IDLE);
                            resetLevels(false);
                        }
                    } else {
                        // The second half of a short-pulse bit writes nothing.
                        halfBitPending = false;
                    }
                    // Levels keep being recorded during data, so the thresholds track the signal.
                    recordLevel();
                    if (fallingCount == 21) {
                        updateThresholds();
                    }
                }
                lastEdgeTime = sampleCount;
                previousEdge = edge;
                previousWidth = pulseWidth;
            } else if (edge != EdgeType.NO_EDGE && previousEdge == EdgeType.NO_EDGE) {
                lastEdgeTime = sampleCount;
                previousEdge = edge;
                previousWidth = 99999;
                bitBuffer.setState(BitBuffer.FrameState.IDLE);
                resetLevels(false);
            }
            // With no counted edge for more than four bit lengths (88.2 samples at 22.05 per bit,
            // so on the 89th sample) the frame ends, which is what flushes a finished block in
            // SILENCE mode.
            if (++idleCount > bitBuffer.samplesPerBit * 4.0) {
                idleCount = 0;
                bitBuffer.setState(BitBuffer.FrameState.IDLE);
                resetLevels(false);
            }
        }
        // All ring indices advance together, so the delay and history slots keep their fixed
        // offsets behind sampleIndex.
        if (++sampleIndex >= 64) {
            sampleIndex = 0;
        }
        if (++delay1 >= 64) {
            delay1 = 0;
        }
        if (++delay2 >= 64) {
            delay2 = 0;
        }
        if (++delay3 >= 64) {
            delay3 = 0;
        }
        if (++delay4 >= 64) {
            delay4 = 0;
        }
        if (++delay5 >= 64) {
            delay5 = 0;
        }
        if (++delay6 >= 64) {
            delay6 = 0;
        }
        if (++delay7 >= 64) {
            delay7 = 0;
        }
        if (++delay8 >= 64) {
            delay8 = 0;
        }
        if (++historyIndex >= 64) {
            historyIndex = 0;
        }
        sampleCount++;
        return bitBuffer.ready;
    }

    int readBits(byte[] result, int wantBytes) {
        // Copies wantBytes of the last finished block and clears the ready flag.
        return bitBuffer.copyBits(result, wantBytes);
    }

    /**
     * Wraps forward, so nextIndex(23, 24) is 0.
     */
    private static int nextIndex(int index, int maxIndex) {
        if (++index >= maxIndex) {
            index = 0;
        }
        return index;
    }

    /**
     * Wraps backward, so previousIndex(0, 64) is 63.
     */
    private static int previousIndex(int index, int maxIndex) {
        if (--index < 0) {
            index = maxIndex - 1;
        }
        return index;
    }

    /**
     * The double modulo keeps negative differences in range.
     */
    private static int getDelayedIndex(int index, int delay, int maxIndex) {
        // getDelayedIndex(3, 10, 64): (3 - 10) % 64 is -7, adding 64 gives 57, and % 64 leaves 57.
        return ((index - delay) % maxIndex + maxIndex) % maxIndex;
    }

    /**
     * Bounds are fractions of a bit, scaled by samplesPerBit and inclusive at both ends.
     */
    private boolean inRange(double value, double lower, double upper) {
        return (value >= bitBuffer.samplesPerBit * lower && value <= bitBuffer.samplesPerBit * upper);
    }
}
