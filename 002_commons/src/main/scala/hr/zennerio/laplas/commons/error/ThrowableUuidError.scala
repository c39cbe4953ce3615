/*
 * Wraps a Throwable as a UuidError and rethrows the original throwable rather than a new one.
 */
package hr.zennerio.laplas.commons.error

import java.io.{PrintWriter, StringWriter}
import java.util.UUID

case class ThrowableUuidError(throwable: Throwable, uuid: String = UUID.randomUUID().toString) extends UuidError {
  val message: String = throwable.getMessage
  /**
   * The multiline literal yields a leading newline, then "[uuid] message", then the full stack
   * trace; a null getMessage prints as "null".
   */
  val description: String = {
    val stringWriter = new StringWriter()
    throwable.printStackTrace(new PrintWriter(stringWriter))

    s"""
       |[$uuid] $message
       | ${stringWriter.toString}
       """.stripMargin
  }

  override def throwException(): Nothing =
    throw throwable
}
