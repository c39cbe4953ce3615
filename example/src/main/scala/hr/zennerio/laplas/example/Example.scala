/*
 * Runs each library part once against a live Redis and prints what it gives. The parts are a
 * watched process, two queue tickets, a rate-limited stream, a parallelism-limited stream, a
 * cached method with eviction, and an error lifted into an Eor. The queue, the process watcher and
 * the limit flows reach Redis through one shared client pool, closed only after the actor system
 * has terminated.
 */
package hr.zennerio.laplas.example

import akka.actor.ActorSystem
import akka.stream.scaladsl.{Sink, Source}
import com.redis.RedisClientPool
import hr.zennerio.laplas.cacheablemacro.{Cacheable, CacheableApi}
import hr.zennerio.laplas.commons.error.EorOps._
import hr.zennerio.laplas.commons.error.UuidErrorOps._
import hr.zennerio.laplas.commons.error.Eor
import hr.zennerio.laplas.commons.processwatcher.ProcessWatcherService.{ProcessKey, ProcessResult}
import hr.zennerio.laplas.commons.processwatcher.ProcessWatcherServiceImpl
import hr.zennerio.laplas.llama.streams.ratelimit._
import hr.zennerio.laplas.redis.{RedisQueueServiceImpl, RedisService, RedisServiceImpl}

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.reflect.ClassTag

/**
 * The caller's cache for @Cacheable, kept in memory.
 */
class MapCacheableApi extends CacheableApi {
  val entries: TrieMap[String, Any] = TrieMap.empty
  override def remove(key: String): Unit = entries.remove(key)
  override def get[T: ClassTag](key: String): Option[T] = entries.get(key).map(_.asInstanceOf[T])
  override def set(key: String, value: Any, expiration: Duration): Unit = entries.put(key, value)
}

class Prices(implicit cacheableApi: CacheableApi) {
  /**
   * The println marks each real computation, so a cache hit prints nothing; the price is the
   * item's length.
   */
  @Cacheable(1.minute)
  def price(item: String): Int = { println(s"  computing the price of $item"); item.length }
}

/**
 * Shows each part once against the Redis at REDIS_HOST:REDIS_PORT (default localhost:6379).
 */
object Example {
  def main(args: Array[String]): Unit = {
    val pool = new RedisClientPool(sys.env.getOrElse("REDIS_HOST", "localhost"), sys.env.getOrElse("REDIS_PORT", "6379").toInt)
    implicit val redisService: RedisService = new RedisServiceImpl(pool)
    implicit val system: ActorSystem = ActorSystem("example")
    import system.dispatcher
    val queue = new RedisQueueServiceImpl(pool)
    val watcher = new ProcessWatcherServiceImpl(redisService)

    val process = ProcessKey("42", "order", "export")
    val exported = watcher.watch(process)(ProcessResult(isSuccess = true, "3 rows"))
    println(s"process watcher: ${process.value} returned $exported, stored ${watcher.getProcessWatchInfo(process)}")

    val tickets = List.fill(2)(queue.getQueueTicket("example-queue", 10.seconds))
    tickets.foreach(ticket => println(s"queue: ticket $ticket at ${queue.holdPlaceInQueue("example-queue", ticket, 10.seconds)}"))
    // Tickets are used in issue order, so each is at place 0 when used and the queue is left
    // empty.
    tickets.foreach(queue.tryToUseQueueTicket("example-queue", _, 10.seconds))

    // Tags each element with the milliseconds elapsed since timed was called.
    def timed[T](source: Source[T, _]): Seq[String] = {
      val start = System.currentTimeMillis()
      Await.result(source.map(e => s"$e at ${System.currentTimeMillis() - start} ms").runWith(Sink.seq), 1.minute)
    }
    // With 2 a second, elements 1 and 2 show near 0 ms, 3 and 4 near 1000 ms and 5 near 2000 ms.
    println(s"rate limit of 2 a second: ${timed(Source(1 to 5).via(RedisRateLimitFlow[Int]("example-rate", 2, 1.second, 50.millis)))}")
    val parallel = Source(1 to 4)
      .via(RedisParallelismLimitInFlow[Int]("example-parallel", 2, 1.minute, 50.millis))
      .mapAsyncUnordered(4)(elemWithToken => Future { Thread.sleep(300); elemWithToken })
      .via(RedisParallelismLimitOutFlow[Int])
    // Two tokens for four elements of 300 ms each give two waves, finishing near 300 ms and 600
    // ms.
    println(s"two at a time, 300 ms each: ${timed(parallel)}")

    implicit val cacheableApi: MapCacheableApi = new MapCacheableApi
    val prices = new Prices
    // apple is computed once, printing one line, and the second call is served from the cache;
    // both give 5.
    println(s"cacheable: ${prices.price("apple")}, again ${prices.price("apple")}, cached under ${cacheableApi.entries.keys}")
    // Removes the entry for price("apple") without computing the price again.
    Cacheable.evict(prices.price("apple"))
    println(s"cacheable after evict: ${cacheableApi.entries.keys}")

    val failed: Eor[Int] = new IllegalStateException("payment refused").toUuidError.toEor[Int]
    // The exception became a Left, printed as its uuid and message.
    println(s"eor: ${failed.left.map(error => s"[${error.uuid}] ${error.message}")}")

    Await.result(system.terminate(), 10.seconds)
    pool.close()
  }
}
