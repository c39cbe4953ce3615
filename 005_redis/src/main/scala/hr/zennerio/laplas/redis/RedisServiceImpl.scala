package hr.zennerio.laplas.redis

import java.util.UUID

import com.redis.{RedisClient, RedisClientPool}
import javax.inject.Inject

import scala.concurrent.duration._

class RedisServiceImpl @Inject()(val clients: RedisClientPool) extends RedisService {
  import RedisServiceImpl._

  override def set(key: String, value: String): Boolean =
    clients.withClient { redis => redis.set(key, value) }

  override def setEx(key: String, value: String, ttl: FiniteDuration): Boolean =
    clients.withClient { redis => redis.set(key, value, expire = ttl) }

  override def get(key: String): Option[String] =
    clients.withClient { redis => redis.get[String](key) }

  override def del(key: String): Long =
    clients.withClient { redis => redis.del(key).getOrElse(NO_ELEMENTS) }

  override def expire(key: String, ttl: FiniteDuration): Boolean =
    // PEXPIREAT takes a Long, so a ttl is cut neither below a second nor beyond an Int of millis.
    clients.withClient { redis => redis.pexpireat(key, System.currentTimeMillis() + ttl.toMillis) }

  override def getTTL(key: String): Option[Duration] =
    clients.withClient { redis =>
      // PTTL gives -1 for a key with no expiry and -2 for a missing key, which counts as expired.
      redis.pttl(key).filter(_ != NO_EXPIRY).map(millis => math.max(millis, 0L).millis)
    }

  override def zRem(key: String, member: String): Boolean =
    clients.withClient { redis => redis.zrem(key, member).exists(_ > 0) }

  override def zCard(key: String): Long =
    clients.withClient { redis => redis.zcard(key).getOrElse(NO_ELEMENTS) }

  override def zScore(key: String, member: String): Option[Double] =
    clients.withClient { redis => redis.zscore(key, member) }

  override def zRevRank(key: String, member: String): Option[Long] =
    clients.withClient { redis => redis.zrank(key, member, reverse = true) }

  override def zAdd(key: String, score: Double, member: String): Long =
    clients.withClient { redis => redis.zadd(key, score, member).getOrElse(NO_ELEMENTS) }

  override def zIncrBy(key: String, score: Double, member: String): Double =
    clients.withClient { redis => redis.zincrby(key, score, member).get }

  override def zRank(key: String, member: String): Option[Long] =
    clients.withClient { redis => redis.zrank(key, member) }

  override def zRange(key: String, start: Long, end: Long): List[String] =
    clients.withClient { redis => redis.zrange[String](key, start.toInt, end.toInt).getOrElse(Nil) }

  override def zRevRangeWithScore(key: String, start: Long, end: Long): List[(String, Double)] =
    clients.withClient { redis => redis.zrangeWithScore[String](key, start.toInt, end.toInt, RedisClient.DESC).getOrElse(Nil) }

  override def zAddByScoreAtomically(key: String, score: Double, member: String): Long =
    clients.withClient { redis =>
      redis.pipeline { p =>
        p.zadd(key, score, member)
        p.zrank(key, member) // read by index 1 below
      }
        .flatMap(_ (1).asInstanceOf[Option[Long]])
        .get
    }

  /**
   * Tokens are scored by the epoch millisecond of their grant; a new one is kept only when fewer
   * than limit tokens were granted within the last interval.
   */
  override def getRateLimitToken(key: String, limit: Long, interval: Duration): Option[String] = {
    val token = UUID.randomUUID().toString
    clients.withClient { redis => redis.zremrangebyscore(key, end = System.currentTimeMillis() - interval.toMillis) }
    // Renewed before the grant as well, so the expiry set by the previous grant cannot fire between
    // adding this token and renewing it below, which would drop the whole bucket.
    expire(key, interval.toMillis.millis)
    // read just before the grant, so a slow first connection does not date the token back
    val now = System.currentTimeMillis()
    zAdd(key, now, token)
    // Counted by score, not ranked: a token of the same millisecond may rank after this one.
    if (clients.withClient(_.zcount(key, max = now)).getOrElse(NO_ELEMENTS) <= limit) {
      // An idle bucket vanishes once all of its tokens are out of the interval.
      expire(key, interval.toMillis.millis)
      Some(token)
    } else {
      zRem(key, token)
      None
    }
  }

  override def returnRateLimitToken(key: String, token: String): Boolean = zRem(key, token)

  override def validateRateLimitToken(key: String, token: String, interval: Duration): Boolean =
    zScore(key, token).exists(_ > System.currentTimeMillis() - interval.toMillis)

  override def getCurrentBucketSize(key: String, interval: Duration): Long =
    clients.withClient { redis =>
      redis.zcount(key, System.currentTimeMillis() - interval.toMillis, minInclusive = false).getOrElse(NO_ELEMENTS)
    }
}

object RedisServiceImpl {
  private val NO_EXPIRY = -1L
  private val NO_ELEMENTS = 0L
}
