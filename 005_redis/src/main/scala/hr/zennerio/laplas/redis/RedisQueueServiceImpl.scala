package hr.zennerio.laplas.redis

import java.util.Calendar

import com.redis.{RedisClient, RedisClientPool}
import javax.inject.Inject

class RedisQueueServiceImpl @Inject()(val clients: RedisClientPool) extends RedisQueueService {
  import RedisQueueServiceImpl._
  import concurrent.duration._

  override def getQueueTicket(key: String, queryInterval: FiniteDuration): Long = {
    def now = Calendar.getInstance().getTimeInMillis
    // The ticket is the current time in milliseconds, or the next number not yet taken, and
    // doubles as its score, so line order follows issue order.
    var ticketNumber = now
    val lineKey = s"${key}_line"
    val queryKey = s"${key}_query"
    // zadd counts only a new member, so a ticket already issued in this millisecond is skipped; the
    // one claimed stays in the query set.
    while (!clients.withClient(_.zadd(queryKey, ticketNumber, ticketNumber)).contains(1L)) ticketNumber += 1

    clients.withClient {
      redis =>
        redis.pipeline { p =>
          p.zadd(lineKey, ticketNumber, ticketNumber)
          // The expiry is queryInterval plus one minute and is renewed on every call, e.g. 30 s
          // gives a 90 s TTL. Once no one has called for that long, both keys vanish.
          p.expire(lineKey, (queryInterval + 1.minute).toSeconds.toInt)
          p.expire(queryKey, (queryInterval + 1.minute).toSeconds.toInt)
        }
    }

    ticketNumber
  }

  override def holdPlaceInQueue(key: String, ticketNumber: Long, queryInterval: FiniteDuration): Option[Long] = {
    refreshQueueTicket(key, ticketNumber, popIfFirst = false, queryInterval)
  }

  override def tryToUseQueueTicket(key: String, ticketNumber: Long, queryInterval: FiniteDuration): Option[Long] = {
    refreshQueueTicket(key, ticketNumber, popIfFirst = true, queryInterval)
  }

  private def refreshQueueTicket(key: String, ticketNumber: Long, popIfFirst: Boolean, queryInterval: FiniteDuration): Option[Long] = {
    val now = Calendar.getInstance().getTimeInMillis
    val lineKey = s"${key}_line"
    val queryKey = s"${key}_query"

    clients.withClient {
      redis =>
        redis.pipeline {
          p =>
            // Query scores are last-seen times. With a 10 s interval at now = 100000, scores 0 to
            // 90000 are removed.
            p.zremrangebyscore(queryKey, FIRST, now - queryInterval.toMillis) // remove inactive connections
            // Storing the intersection back into the line drops tickets just evicted from the
            // query set. MIN keeps the issue time, because last-seen is never smaller, so rank
            // still follows issue order.
            p.zinterstore(lineKey, List(lineKey, queryKey), RedisClient.MIN) // clean line
            // Its result is read by index 2 below, so reordering these commands breaks that
            // lookup.
            p.zrank(lineKey, ticketNumber) // check where you are in line
            p.expire(lineKey, (queryInterval + 1.minute).toSeconds.toInt)
            p.expire(queryKey, (queryInterval + 1.minute).toSeconds.toInt)
        }
          .flatMap(_ (2).asInstanceOf[Option[Long]]) // get zrank from pipeline results
          .flatMap { rank =>
            if(rank == FIRST && popIfFirst) {
              redis.zrem(lineKey, ticketNumber)
              redis.zrem(queryKey, ticketNumber)
              Some(rank)
            }
            else {
              // Only the last-seen score is renewed, so the line position is kept.
              redis.zadd(queryKey, now, ticketNumber)
              Some(rank)
            }
          }
    }
  }

  override def getCurrentQueueSize(key: String, queryInterval: FiniteDuration): Long = {
    val now = Calendar.getInstance().getTimeInMillis
    val lineKey = s"${key}_line"
    val queryKey = s"${key}_query"

    clients.withClient {
      redis =>
        redis.pipeline {
          p =>
            // This also evicts stale tickets, so the size check mutates the queue.
            p.zremrangebyscore(queryKey, FIRST, now - queryInterval.toMillis) // remove inactive connections
            p.zinterstore(lineKey, List(lineKey, queryKey), RedisClient.MIN) // clean line
            p.zcard(lineKey) // get line size
        }
          .flatMap(_.last.asInstanceOf[Option[Long]]) // get zcard from pipeline results
          .getOrElse(NO_ELEMENTS)
    }
  }
}

object RedisQueueServiceImpl {
  /**
   * Serves both as rank zero and as the lowest score for range removal.
   */
  private val FIRST = 0
  private val NO_ELEMENTS = 0
}
