/*
 * Adds syntax to wrap plain values and UuidErrors as Eor or already-completed Future[Eor], and to
 * tap a Future[Eor] through cats EitherT.
 */
package hr.zennerio.laplas.commons.error

import cats.data.EitherT
import cats.implicits._

import scala.concurrent.{ExecutionContext, Future}

trait EorOps {

  /**
   * f runs only on a Right, and its result is wrapped as a Right, so tap never turns a success
   * into a Left.
   */
  implicit class FutureEorOps[T](eor: Future[Eor[T]])(implicit val ec: ExecutionContext) {
    // runs f on the success value for its effect and keeps the original value
    def tap[U](f: T => U): Future[Eor[T]] = EitherT(eor).flatTap(t => EitherT(f(t).toFutureEor)).value
  }

  implicit class ToEorEOps(e: UuidError) {
    def toEor[T]: Eor[T] = e.asLeft[T]
    def toFutureEor[T]: Future[Eor[T]] = Future.successful(e.asLeft[T])
  }

  implicit class ToEorOps[T](t: T) {
    def toEor: Eor[T] = t.asRight[UuidError]
    def toFutureEor: Future[Eor[T]] = Future.successful(t.asRight[UuidError])
  }
}

object EorOps extends EorOps
