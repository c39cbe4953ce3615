/*
 * Tests RedisServiceImpl against a live Redis, each test instance with its own nanoTime key. It
 * covers plain strings with their expiry, sorted set operations, and the rate limit tokens kept in
 * a sorted set.
 */
package hr.zennerio.laplas.redis

import com.redis.RedisClientPool
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class RedisServiceImplTest {
  val redis = new RedisServiceImpl(
    new RedisClientPool(sys.env.getOrElse("REDIS_HOST", "localhost"), sys.env.getOrElse("REDIS_PORT", "6379").toInt))
  val key = s"redis-test-${System.nanoTime()}"

  @Test def stringsAreSetReadExpiredAndDeleted(): Unit = {
    assertTrue(redis.set(key, "a"))
    assertEquals(Some("a"), redis.get(key))
    // A key with no expiry reports None, while a missing key, further down, reports Duration.Zero.
    assertEquals(None, redis.getTTL(key))
    assertTrue(redis.expire(key, 10.seconds))
    assertTrue(redis.getTTL(key).exists(ttl => ttl > Duration.Zero && ttl <= 10.seconds))
    assertEquals(1L, redis.del(key))
    assertEquals(None, redis.get(key))
    assertEquals(Some(Duration.Zero), redis.getTTL(key))
    assertFalse(redis.expire(key, 10.seconds))
    assertTrue(redis.setEx(key, "b", 100.millis))
    assertEquals(Some("b"), redis.get(key))
    Thread.sleep(200)
    assertEquals(None, redis.get(key))
  }

  @Test def sortedSetMembersAreRankedByScore(): Unit = {
    assertEquals(1L, redis.zAdd(key, 2, "b"))
    assertEquals(1L, redis.zAdd(key, 1, "a"))
    // Adding an existing member counts 0 new elements.
    assertEquals(0L, redis.zAdd(key, 1, "a"))
    // zIncrBy returns the new score: 1 + 2.5 = 3.5.
    assertEquals(3.5, redis.zIncrBy(key, 2.5, "a"))
    assertEquals(Some(3.5), redis.zScore(key, "a"))
    // b has the lower score, 2 against 3.5, so it ranks first ascending and last descending.
    assertEquals((Some(0L), Some(1L)), (redis.zRank(key, "b"), redis.zRevRank(key, "b")))
    assertEquals(List("b", "a"), redis.zRange(key, 0, -1))
    assertEquals(List("a" -> 3.5, "b" -> 2.0), redis.zRevRangeWithScore(key, 0, -1))
    // Returns the member's rank after the add: score 3 falls between b at 2 and a at 3.5, giving
    // rank 1.
    assertEquals(1L, redis.zAddByScoreAtomically(key, 3, "c"))
    assertEquals(3L, redis.zCard(key))
    assertTrue(redis.zRem(key, "c"))
    assertFalse(redis.zRem(key, "c"))
    assertEquals(None, redis.zRank(key, "c"))
  }

  @Test def onlyLimitTokensAreGrantedUntilOneIsReturned(): Unit = {
    // requests in the same millisecond as a granted token are refused too
    val first :: second :: refused = List.fill(20)(redis.getRateLimitToken(key, 2, 1.minute))
    assertTrue(first.isDefined && second.isDefined)
    assertEquals(List.fill(18)(None), refused)
    // Refused tokens were removed again, so only the two grants count.
    assertEquals(2L, redis.getCurrentBucketSize(key, 1.minute))
    assertTrue(redis.getTTL(key).exists(_ <= 1.minute))
    assertTrue(redis.validateRateLimitToken(key, first.get, 1.minute))
    assertTrue(redis.returnRateLimitToken(key, first.get))
    assertFalse(redis.validateRateLimitToken(key, first.get, 1.minute))
    // Returning a token frees one place, taken here; the next request is refused.
    assertTrue(redis.getRateLimitToken(key, 2, 1.minute).isDefined)
    assertEquals(None, redis.getRateLimitToken(key, 2, 1.minute))
  }

  @Test def aTokenOlderThanTheIntervalNoLongerCounts(): Unit = {
    val old = redis.getRateLimitToken(key, 1, 1.minute).get
    Thread.sleep(100)
    assertEquals(0L, redis.getCurrentBucketSize(key, 50.millis))
    assertFalse(redis.validateRateLimitToken(key, old, 50.millis))
    // After 100 ms the first token lies outside a 50 ms interval, so the grant prunes it and only
    // the new token remains.
    assertTrue(redis.getRateLimitToken(key, 1, 50.millis).isDefined)
    assertEquals(1L, redis.zCard(key))
  }
}
