package hr.zennerio.laplas.redis

import scala.concurrent.duration.{Duration, FiniteDuration}

/**
 * Methods mirror the Redis commands of the same names. Sorted-set ranks start at 0, so zRank gives
 * Some(0) for the lowest score and zRevRank gives Some(0) for the highest. Durations are passed to
 * Redis as time to live.
 */
trait RedisService {

  /**
    * Sets the given key to its value.
    */
  def set(key: String, value: String): Boolean

  /**
    * Sets the given key to its value with a time to live.
    */
  def setEx(key: String, value: String, ttl: FiniteDuration): Boolean

  /**
    * Gets the value of the specified key
    */
  def get(key: String): Option[String]

  /**
    * Delete a key
    */
  def del(key: String): Long

  /**
    * Set a key's time to live
    */
  def expire(key: String, ttl: FiniteDuration): Boolean

  /**
    * Get a key's time to live
    *
    * @return None means infinity
    */
  def getTTL(key: String): Option[Duration]

  /**
    * Remove the specified member from the sorted set value stored at key.
    */
  def zRem(key: String, member: String): Boolean

  /**
    * Get the number of members in a sorted set
    */
  def zCard(key: String): Long

  /**
    * Get the score associated with the given member in a sorted set
    */
  def zScore(key: String, member: String): Option[Double]

  /**
    * Determine the index of a member in a sorted set, with scores ordered from high to low
    */
  def zRevRank(key: String, member: String): Option[Long]

  /**
    * Add the specified member to the sorted set stored at key.
    */
  def zAdd(key: String, score: Double, member: String): Long

  /**
    * If member already exists in the sorted set adds the increment to its score and updates the position of the element in the sorted set accordingly.
    * If member does not already exist in the sorted set it is added with increment as its score (as if its previous score was 0.0).
    * If key does not exist a new sorted set with the specified member as its sole member is created.
    *
    * @return new score
    */
  def zIncrBy(key: String, score: Double, member: String): Double

  /**
    * Determine the index of a member in a sorted set
    */
  def zRank(key: String, member: String): Option[Long]

  /**
    * Return a range of members in a sorted set, by index
    */
  def zRange(key: String, start: Long, end: Long): List[String]

  /**
    * Return a range of members in a sorted set by index with scores ordered from high to low
    */
  def zRevRangeWithScore(key: String, start: Long, end: Long): List[(String, Double)]

  def zAddByScoreAtomically(key: String, score: Double, member: String): Long

  def getRateLimitToken(key: String,
                        limit: Long,
                        interval: Duration): Option[String]

  def returnRateLimitToken(key: String,
                           token: String): Boolean

  def validateRateLimitToken(key: String,
                             token: String,
                             interval: Duration): Boolean

  def getCurrentBucketSize(key: String,
                           interval: Duration): Long
}
