/*
 * Defines Eor, an Either whose Left side is always a UuidError.
 */
package hr.zennerio.laplas.commons

package object error {
  type Eor[T] = Either[UuidError, T]
}
