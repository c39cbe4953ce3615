/*
 * Describes a string-keyed cache: implementers supply synchronous get, set and remove, and the
 * async variants run those same calls inside a Future on the caller's ExecutionContext. Namespace,
 * default strategy and enabled flag have defaults that implementers can override.
 */
package hr.zennerio.laplas.cacheablemacro

import scala.concurrent.duration.Duration
import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

trait CacheableApi {

  import hr.zennerio.laplas.cacheablemacro.Strategy._

  def remove(key: String): Unit

  def get[T: ClassTag](key: String): Option[T]

  def set(key: String, value: Any, expiration: Duration = Duration.Inf): Unit

  /**
   * Any exception thrown by remove comes back as a failed Future.
   */
  def asyncRemove(key: String)(implicit ec: ExecutionContext): Future[Unit] = Future(remove(key))

  def asyncGet[T: ClassTag](key: String)(implicit ec: ExecutionContext): Future[Option[T]] = Future(get(key))

  def asyncSet(key: String, value: Any, expiration: Duration = Duration.Inf)
              (implicit ec: ExecutionContext): Future[Unit] =
    Future(set(key, value, expiration))

  def namespace: String = ""

  def defaultCacheStrategy: Strategy = Strategy.CACHE_VALUES_ONLY

  def enabled: Boolean = true
}
