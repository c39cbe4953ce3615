/*
 * Lets elements through RedisParallelismLimitInFlow, which acquires a token for each one, then
 * drops the token and emits the bare element. Tokens are never passed to returnRateLimitToken
 * here.
 */
package hr.zennerio.laplas.llama.streams.ratelimit

import akka.NotUsed
import akka.stream.scaladsl._
import hr.zennerio.laplas.redis.RedisService

import scala.concurrent.duration._

object RedisRateLimitFlowV2{
  def apply[T](key: String, limit: Long, interval: FiniteDuration, tickRate: FiniteDuration = 1.second)(
    implicit redisService: RedisService
  ): Flow[T, T, NotUsed] =
    Flow
      .fromGraph(
        RedisParallelismLimitInFlow[T](key, limit, interval, tickRate)
      )
      .map(_.elem)
}
