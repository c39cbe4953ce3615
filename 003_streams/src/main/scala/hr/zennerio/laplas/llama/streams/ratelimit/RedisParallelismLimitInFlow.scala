/*
 * Holds one element at a time until redisService grants a token for key, then pushes it wrapped
 * with that token. onPush grabs the element and calls tryEmit. A refused token sets isWaiting and
 * schedules a one-shot timer, and onTimer retries every tokenRefreshRate until a token is granted.
 * If upstream completes during a wait, completion is deferred through isFinished.
 */
package hr.zennerio.laplas.llama.streams.ratelimit

import akka.event.Logging
import akka.stream._
import akka.stream.stage._
import hr.zennerio.laplas.redis.RedisService

import scala.concurrent.duration._

class RedisParallelismLimitInFlow[T] private (
  val key: String,
  val limit: Long,
  val interval: FiniteDuration,
  val tokenRefreshRate: FiniteDuration = 1.second
)(
  implicit
  val redisService: RedisService
) extends GraphStage[FlowShape[T, ElemWithToken[T]]] {

  val out: Outlet[ElemWithToken[T]] = Outlet[ElemWithToken[T]](s"${Logging.simpleName(this)}.out")
  val in: Inlet[T] = Inlet[T](s"${Logging.simpleName(this)}.in")

  override def shape: FlowShape[T, ElemWithToken[T]] = FlowShape(in, out)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic =
    new TimerGraphStageLogic(shape) with InHandler with OutHandler {
      // Set only when upstream finishes mid-wait; emitElem then completes the stage after pushing
      // the held element.
      private var isFinished: Boolean = false
      private var isWaiting: Boolean = false
      private var currentElem: Option[T] = None

      override def onPush(): Unit = {
        //if currently waiting or should finish do not consume
        if(!isWaiting && !isFinished){
          currentElem = Some(grab(in))
          tryEmit()
        }
      }
      override def onPull(): Unit = {
        // Skipping the pull while waiting keeps demand from reaching upstream until the held
        // element is out.
        if(!hasBeenPulled(in) && !isFinished && !isWaiting) pull(in)
      }

      override def onTimer(timerKey: Any): Unit = tryEmit()

      // getRateLimitToken yields Some(token) or None. On None the same timer key is rescheduled,
      // so retries run one at a time.
      private def tryEmit(): Unit = {
        val tokenOpt = redisService.getRateLimitToken(key, limit, interval)
        if (tokenOpt.isDefined) {
          emitElem(tokenOpt.get)
          isWaiting = false
        } else {
          isWaiting = true
          scheduleOnce(RedisParallelismLimitInFlow.timerKey, tokenRefreshRate)
        }
      }

      def emitElem(token: String): Unit = {
        if(isAvailable(out) && currentElem.isDefined){
          push(out, ElemWithToken(currentElem.get, key, token))
          currentElem = None
        }
        if(isFinished) completeStage()
      }

      override def onUpstreamFinish(): Unit = {
        if(isWaiting) isFinished = true
        else completeStage()
      }

      setHandlers(in, out, this)
    }
}

object RedisParallelismLimitInFlow {
  private val timerKey: String = "RedisParallelismLimitInFlowRetryTimer"

  def apply[T](key: String, limit: Long, interval: FiniteDuration, tickRate: FiniteDuration = 1.second)(
    implicit
    redisService: RedisService
  ) = new RedisParallelismLimitInFlow[T](key, limit, interval, tickRate)
}
