/*
 * Tests the @Cacheable annotation against MapCacheableApi, an in-memory cache whose entries map
 * the tests read directly. Calculator covers four return shapes: a plain value, an Option, a
 * Future and a Future of an Option. It counts in calls how often a body really ran, so a test
 * tells a cache hit from a computation by comparing calls with the number of invocations. Keys
 * join the namespace, the class name, the method name and the arguments with colons.
 * Cacheable.evict takes a call expression and removes its entry from the CacheableApi that is
 * implicit at that call.
 */
package hr.zennerio.laplas.cacheablemacro

import hr.zennerio.laplas.cacheablemacro.Strategy._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.reflect.ClassTag

/**
 * The caller's cache, kept in memory; expiration is not needed by these tests.
 */
class MapCacheableApi(override val enabled: Boolean = true,
                      override val defaultCacheStrategy: Strategy = CACHE_VALUES_ONLY) extends CacheableApi {
  val entries: TrieMap[String, Any] = TrieMap.empty
  override def remove(key: String): Unit = entries.remove(key)
  override def get[T: ClassTag](key: String): Option[T] = entries.get(key).map(_.asInstanceOf[T])
  override def set(key: String, value: Any, expiration: Duration): Unit = entries.put(key, value)
  override def namespace: String = "test"
}

class Calculator(implicit cacheableApi: CacheableApi) {
  // parasitic runs the futures' callbacks at once, so a result is cached when the call returns
  implicit val ec: ExecutionContext = ExecutionContext.parasitic
  /**
   * Rises once per body that actually runs; a cache hit leaves it unchanged.
   */
  var calls = 0

  @Cacheable(1.minute)
  def answer: Int = { calls += 1; 42 }

  @Cacheable(1.minute)
  def double(x: Int): Int = { calls += 1; x * 2 }

  @Cacheable(1.minute)
  def positive(x: Int): Option[Int] = { calls += 1; Some(x).filter(_ > 0) }

  @Cacheable(1.minute, CONFIG_PROVIDED)
  def positiveAsConfigured(x: Int): Option[Int] = { calls += 1; Some(x).filter(_ > 0) }

  @Cacheable(1.minute)
  def later(x: Int): Future[Int] = { calls += 1; Future(x + 1) }

  @Cacheable(Duration.Inf, CACHE_EMPTY_VALUES)
  def positiveLater(x: Int): Future[Option[Int]] = { calls += 1; Future(Some(x).filter(_ > 0)) }
}

/**
 * A cached method declared in an object, whose class name ends in "$".
 */
object Counter {
  /**
   * Counter has its own cache, apart from the one in CacheableTest, so evicting its entries needs
   * this one in implicit scope.
   */
  implicit val cacheableApi: MapCacheableApi = new MapCacheableApi()

  @Cacheable(1.minute)
  def next(x: Int): Int = x + 1
}

class CacheableTest {
  implicit val cacheableApi: MapCacheableApi = new MapCacheableApi()
  val calculator = new Calculator()

  /**
   * Evaluates call three times, twice for the comparison and once for the result, so a cached
   * method adds 1 to calls and an uncached one adds 3.
   */
  private def twice[T](call: => T): T = { assertEquals(call, call); call }
  private def await[T](future: Future[T]): T = Await.result(future, 5.seconds)

  @Test def eachReturnShapeIsComputedOnceThenServedFromTheCache(): Unit = {
    assertEquals(6, twice(calculator.double(3)))
    assertEquals(Some(3), twice(calculator.positive(3)))
    assertEquals(4, twice(await(calculator.later(3))))
    assertEquals(Some(3), twice(await(calculator.positiveLater(3))))
    // Twelve invocations, three per method, yet only four computations: every later call was a
    // hit.
    assertEquals(4, calculator.calls)
    assertEquals(Some(6), cacheableApi.entries.get("test:hr.zennerio.laplas.cacheablemacro.Calculator:double:3"))
  }

  @Test def emptyResultsAreCachedOnlyUnderCacheEmptyValues(): Unit = {
    twice(calculator.positive(0))
    // positive(0) is None, and the api's default CACHE_VALUES_ONLY does not store it, so all three
    // invocations compute.
    assertEquals(3, calculator.calls)
    twice(await(calculator.positiveLater(0)))
    // positiveLater caches empty values, so its None is stored and only one of three invocations
    // computes: 3 + 1 = 4.
    assertEquals(4, calculator.calls)
    twice(calculator.positiveAsConfigured(0))
    // CONFIG_PROVIDED follows the api's default, CACHE_VALUES_ONLY here, so None is not stored: 4
    // + 3 = 7.
    assertEquals(7, calculator.calls)
    val cachingEmpty = new Calculator()(new MapCacheableApi(defaultCacheStrategy = CACHE_EMPTY_VALUES))
    twice(cachingEmpty.positive(0))
    twice(cachingEmpty.positiveAsConfigured(0))
    // With an api defaulting to CACHE_EMPTY_VALUES, positive, which names no strategy, and
    // positiveAsConfigured both store None, so each computes once.
    assertEquals(2, cachingEmpty.calls)
  }

  @Test def aDisabledCacheAlwaysComputes(): Unit = {
    val uncached = new Calculator()(new MapCacheableApi(enabled = false))
    twice(uncached.double(3))
    assertEquals(3, uncached.calls)
  }

  @Test def evictRemovesExactlyThatKey(): Unit = {
    calculator.double(3)
    calculator.double(4)
    calculator.answer
    Cacheable.evict(calculator.double(3))
    Cacheable.evict(calculator.answer)
    assertEquals(Set("test:hr.zennerio.laplas.cacheablemacro.Calculator:double:4"), cacheableApi.entries.keySet)
    calculator.double(3)
    // The three earlier calls plus this recomputation; evict did not run a body.
    assertEquals(4, calculator.calls)
    Counter.next(1)
    locally { implicit val cacheableApi: CacheableApi = Counter.cacheableApi; Cacheable.evict(Counter.next(1)) }
    assertEquals(Set.empty, Counter.cacheableApi.entries.keySet)
  }
}
