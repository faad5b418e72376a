/*
 * In SILENCE mode BitBuffer closes and flags a block when data stops.
 */
package net.galravan.rover;

enum EndMode
{
    SILENCE,
    LENGTH
}
