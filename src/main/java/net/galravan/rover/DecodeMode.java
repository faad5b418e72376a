/*
 * Selects PulseDecoder's edge source: threshold squaring or peak detection.
 */
package net.galravan.rover;

enum DecodeMode
{
    NORMAL,
    MOTOROLA
}
