/*
 * Passes each element's key and token back through returnRateLimitToken, then emits only the
 * element, undoing the wrapping done by RedisParallelismLimitInFlow.
 */
package hr.zennerio.laplas.llama.streams.ratelimit

import akka.NotUsed
import akka.stream.scaladsl._
import hr.zennerio.laplas.redis.RedisService

object RedisParallelismLimitOutFlow {
  def apply[T](implicit redisService: RedisService): Flow[ElemWithToken[T], T, NotUsed] =
    Flow[ElemWithToken[T]]
      .map{ elemWithToken =>
        redisService.returnRateLimitToken(elemWithToken.key, elemWithToken.token)
        elemWithToken.elem
      }
}
