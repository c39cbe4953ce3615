/*
 * Tests the Redis-backed stream limits against a live Redis. One is an in and out flow pair that
 * keeps at most limit elements between them; the other is a rate flow that lets at most limit
 * elements through per interval.
 */
package hr.zennerio.laplas.llama.streams.ratelimit

import akka.actor.ActorSystem
import akka.stream.scaladsl.{Sink, Source}
import com.redis.RedisClientPool
import hr.zennerio.laplas.redis.{RedisService, RedisServiceImpl}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class RedisLimitFlowsTest {
  implicit val system: ActorSystem = ActorSystem("limit-flows")
  implicit val redisService: RedisService = new RedisServiceImpl(
    new RedisClientPool(sys.env.getOrElse("REDIS_HOST", "localhost"), sys.env.getOrElse("REDIS_PORT", "6379").toInt))
  val key = s"limit-flows-test-${System.nanoTime()}"

  /**
   * Each test instance builds its own ActorSystem, so it is shut down after every test.
   */
  @AfterEach def terminate(): Unit = system.terminate()

  @Test def atMostLimitElementsAreBetweenTheInAndOutFlows(): Unit = {
    import system.dispatcher
    val (inWork, most) = (new AtomicInteger(), new AtomicInteger())
    val done = Source(1 to 8)
      .via(RedisParallelismLimitInFlow[Int](key, 2, 1.minute, 20.millis))
      .mapAsyncUnordered(8) { elemWithToken =>
        Future {
          // Keeps the peak number of futures running at once.
          most.accumulateAndGet(inWork.incrementAndGet(), math.max)
          Thread.sleep(100)
          inWork.decrementAndGet()
          elemWithToken
        }
      }
      .via(RedisParallelismLimitOutFlow[Int])
      .runWith(Sink.seq)
    assertEquals((1 to 8).toSet, Await.result(done, 30.seconds).toSet)
    // mapAsyncUnordered would allow eight at once, so a peak of at most 2 comes from the in flow.
    assertTrue(most.get <= 2)
    // Every token the in flow took was given back by the out flow, leaving the bucket empty.
    assertEquals(0L, redisService.getCurrentBucketSize(key, 1.minute))
  }

  @Test def atMostLimitElementsPassWithinOneInterval(): Unit = {
    // the fifth element waits for a token when upstream completes, and is still emitted
    val arrivals = Await.result(Source(1 to 5)
      .via(RedisRateLimitFlowV2[Int](key, 2, 500.millis, 20.millis))
      .map(_ -> System.currentTimeMillis())
      .runWith(Sink.seq), 30.seconds)
    // With 2 per 500 ms, elements 1 and 2 pass at once, 3 and 4 about 500 ms later and 5 about
    // 1000 ms later, in their original order.
    assertEquals(1 to 5, arrivals.map(_._1))
    // any three arrivals span an interval, less a margin for the time between grant and arrival
    arrivals.map(_._2).sliding(3).foreach(times => assertTrue(times.last - times.head >= 400))
  }
}
