/*
 * An error built from a plain message and tagged with a random UUID by default; both its
 * description and its exception text start with that UUID.
 */
package hr.zennerio.laplas.commons.error

import java.util.UUID

case class SimpleUuidError(message: String, uuid: String = UUID.randomUUID().toString) extends UuidError {
  val description: String = s"[$uuid] $message"
  val throwable: RuntimeException = new RuntimeException(description)

  def throwException(): Nothing = throw throwable
}
