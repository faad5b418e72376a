/*
 * Level change PulseDecoder finds between two successive squared samples.
 */
package net.galravan.rover;

enum EdgeType
{
    NO_EDGE,
    RAISING,
    FALLING
}
