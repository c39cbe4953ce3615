/*
 * Converts strings into SimpleUuidError and throwables into ThrowableUuidError, each tagged with a
 * given UUID or, by default, a fresh random one.
 */
package hr.zennerio.laplas.commons.error

trait UuidErrorOps {
  implicit class StringToErrorOps(error: String) {
    def toUuidError: UuidError = SimpleUuidError(error)
    def toUuidError(uuid: String): UuidError = SimpleUuidError(error, uuid)
    /**
     * None falls back to a fresh random UUID, while Some("abc") reuses it, so "msg" gets the
     * description "[abc] msg".
     */
    def toUuidError(uuidOpt: Option[String]): UuidError =
      if (uuidOpt.isDefined) toUuidError(uuidOpt.get) else toUuidError
  }

  implicit class ThrowableToErrorOps(throwable: Throwable) {
    def toUuidError: UuidError = ThrowableUuidError(throwable)
    def toUuidError(uuid: String): UuidError = ThrowableUuidError(throwable, uuid)
    def toUuidError(uuidOpt: Option[String]): UuidError =
      if (uuidOpt.isDefined) toUuidError(uuidOpt.get) else toUuidError
  }
}

object UuidErrorOps extends UuidErrorOps
