package hr.zennerio.laplas.llama.streams.ratelimit

import akka.actor.ActorSystem
import akka.stream.scaladsl.{Flow, Sink, Source}
import com.redis.RedisClientPool
import hr.zennerio.laplas.redis.{RedisService, RedisServiceImpl}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class RedisRateLimitFlowTest {

  @Test def atMostLimitElementsPassWithinOneInterval(): Unit = {
    implicit val system: ActorSystem = ActorSystem("rate-limit-flow")
    implicit val redisService: RedisService = new RedisServiceImpl(
      new RedisClientPool(sys.env.getOrElse("REDIS_HOST", "localhost"), sys.env.getOrElse("REDIS_PORT", "6379").toInt))
    // the fifth element waits for a token when upstream completes, and is still emitted
    val arrivals = Await.result(Source(1 to 5)
      .via(Flow.fromGraph(RedisRateLimitFlow[Int](s"rate-limit-test-${System.nanoTime()}", 2, 500.millis, 20.millis)))
      .map(_ -> System.currentTimeMillis())
      .runWith(Sink.seq), 30.seconds)
    system.terminate()
    assertEquals(1 to 5, arrivals.map(_._1))
    // any three arrivals span an interval, less a margin for the time between grant and arrival
    arrivals.map(_._2).sliding(3).foreach(times => assertTrue(times.last - times.head >= 400))
  }
}
