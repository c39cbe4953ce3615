/*
 * Tests the Redis ticket queue against a live Redis. Tickets are issued in order, and
 * holdPlaceInQueue refreshes a ticket and gives its zero-based place. tryToUseQueueTicket removes
 * a ticket only at place 0 and otherwise just reports its place.
 */
package hr.zennerio.laplas.redis

import com.redis.RedisClientPool
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class RedisQueueServiceImplTest {
  val queue = new RedisQueueServiceImpl(
    new RedisClientPool(sys.env.getOrElse("REDIS_HOST", "localhost"), sys.env.getOrElse("REDIS_PORT", "6379").toInt))
  val key = s"queue-test-${System.nanoTime()}"

  private def ticket(queryInterval: FiniteDuration = 10.seconds): Long = queue.getQueueTicket(key, queryInterval)

  @Test def ticketsLeaveTheQueueInIssueOrder(): Unit = {
    val (first, second, third) = (ticket(), ticket(), ticket())
    assertEquals(Some(2L), queue.holdPlaceInQueue(key, third, 10.seconds))
    // second is at place 1, so it is not used and stays, keeping the size at 3.
    assertEquals(Some(1L), queue.tryToUseQueueTicket(key, second, 10.seconds))
    assertEquals(3L, queue.getCurrentQueueSize(key, 10.seconds))
    assertEquals(Some(0L), queue.tryToUseQueueTicket(key, first, 10.seconds))
    assertEquals(None, queue.holdPlaceInQueue(key, first, 10.seconds))
    assertEquals(Some(0L), queue.tryToUseQueueTicket(key, second, 10.seconds))
    assertEquals(1L, queue.getCurrentQueueSize(key, 10.seconds))
  }

  @Test def ticketsIssuedWithinOneMillisecondAreDistinct(): Unit = {
    val tickets = List.fill(20)(ticket())
    assertEquals(tickets.distinct, tickets)
    assertEquals(20L, queue.getCurrentQueueSize(key, 10.seconds))
  }

  @Test def aTicketNotHeldWithinTheQueryIntervalIsDropped(): Unit = {
    // Neither ticket is held at first. After 1200 ms only stale has gone unheld for longer than
    // the 1 second interval, so it is dropped and held moves to place 0.
    val stale = ticket(1.second)
    val held = ticket(1.second)
    Thread.sleep(600)
    assertEquals(Some(1L), queue.holdPlaceInQueue(key, held, 1.second))
    Thread.sleep(600)
    assertEquals(Some(0L), queue.holdPlaceInQueue(key, held, 1.second))
    assertEquals(None, queue.tryToUseQueueTicket(key, stale, 1.second))
    assertEquals(None, queue.holdPlaceInQueue(key, 42L, 1.second))
  }
}
