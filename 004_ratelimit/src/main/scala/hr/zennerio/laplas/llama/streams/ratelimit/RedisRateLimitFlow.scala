package hr.zennerio.laplas.llama.streams.ratelimit

import akka.event.Logging
import akka.stream.stage.{GraphStage, GraphStageLogic, InHandler, OutHandler, TimerGraphStageLogic}
import akka.stream.{Attributes, FlowShape, Inlet, Outlet}
import hr.zennerio.laplas.redis.RedisService

import scala.concurrent.duration._

/**
  *
  * @param key            redis key, under which it will save rate limit counter
  * @param limit          number of tokens per interval
  * @param interval       a duration, which defines interval, after which token replenish counter will get automatically reset
  * @param tokenRefreshRate a tick duration to try pulling a new token in case of rate limit hit
  * @param redisService   service used to acquire rate limit tokens
  * @tparam T stream data type
  */
class RedisRateLimitFlow[T] private(val key: String, val limit: Long, val interval: FiniteDuration, val tokenRefreshRate: FiniteDuration = 1.second)
                                   (implicit val redisService: RedisService) extends GraphStage[FlowShape[T, T]] {

  val out: Outlet[T] = Outlet(Logging.simpleName(this) + ".out")
  val in: Inlet[T] = Inlet(Logging.simpleName(this) + ".in")

  override def shape: FlowShape[T, T] = FlowShape(in, out)

  override def createLogic(inheritedAttributes: Attributes): GraphStageLogic = new TimerGraphStageLogic(shape) with InHandler with OutHandler {

    // =====================================================
    // ====================== VARIABLES ====================
    // =====================================================
    private var isFinished: Boolean = false
    private var isWaiting: Boolean = false
    private var currentElem: Option[T] = None

    // ====================================================
    // ====================== HANDLERS ====================
    // ====================================================
    override def onPush(): Unit = {
      if (!isWaiting && !isFinished) {
        currentElem = Some(grab(in))
        tryEmit()
      }
    }

    override def onPull(): Unit = {
      // Only one element is held at a time, so a new element is requested only when none is
      // waiting for a token and the stage is not finishing.
      if (!hasBeenPulled(in) && !isFinished && !isWaiting) {
        pull(in)
      }
    }

    override def onTimer(timerKey: Any): Unit = tryEmit()

    // ====================================================
    // ====================== METHODS =====================
    // ====================================================

    private def tryEmit(): Unit =
      // A defined result means a token was taken from the counter under key; an empty one means
      // the limit for the current interval is used up.
      if (redisService.getRateLimitToken(key, limit, interval).isDefined) {
        emitElem()
        isWaiting = false
      } else {
        isWaiting = true
        // The held element stays in currentElem, and the token request is retried every
        // tokenRefreshRate until it succeeds.
        scheduleOnce(RedisRateLimitFlow.timerKey, tokenRefreshRate)
      }

    def emitElem(): Unit = {
      if (isAvailable(out) && currentElem.isDefined) {
        push(out, currentElem.get)
        currentElem = None
      }

      // Completion deferred by onUpstreamFinish happens here, only after the held element has been
      // pushed.
      if (isFinished) {
        completeStage()
      }
    }

    // While waiting for a token, completion is deferred so the held element is not dropped.
    override def onUpstreamFinish(): Unit = if (isWaiting) isFinished = true else completeStage()

    setHandlers(in, out, this)
  }
}

object RedisRateLimitFlow {
  private val timerKey = "RedisRateLimitFlowRetryTimer"

  /**
   * tickRate is passed on as tokenRefreshRate.
   */
  def apply[T](key: String, limit: Long, interval: FiniteDuration, tickRate: FiniteDuration = 1.second)
              (implicit redisService: RedisService): RedisRateLimitFlow[T] = new RedisRateLimitFlow[T](key, limit, interval, tickRate)
}
