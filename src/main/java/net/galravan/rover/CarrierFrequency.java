/*
 * Carrier choices, which BitBuffer maps to 1 kHz through 10 kHz.
 */
package net.galravan.rover;

enum CarrierFrequency
{
    FREQ_1K,
    FREQ_2K,
    FREQ_3K,
    FREQ_4K,
    FREQ_5K,
    FREQ_6K,
    FREQ_7K,
    FREQ_8K,
    FREQ_9K,
    FREQ_10K
}
