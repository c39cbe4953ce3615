/*
 * Records the progress of a piece of work in Redis under a key built from a ProcessKey, stored as
 * JSON. The watch and watchF methods first store a PENDING record stamped with the start time.
 * They then evaluate the caller's block and overwrite that record with COMPLETED or FAILED plus a
 * finish time, chosen by the block's isSuccess flag. getProcessWatchInfo reads the latest record
 * back.
 */
package hr.zennerio.laplas
package commons.processwatcher

import commons.json.EnumJsonFormat
import commons.processwatcher.ProcessWatcherService.{ProcessKey, ProcessResult, ProcessWatchInfo}
import redis.RedisService

import play.api.libs.json._

import java.time.Instant
import javax.inject.Inject
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.language.postfixOps

trait ProcessWatcherService {

  /**
   * Execute and watch process execution status
   */
  def watch[T](processKey: ProcessKey)(block: => ProcessResult[T]): T

  /**
   * Execute and watch asynchronous process execution status
   */
  def watchF[T](processKey: ProcessKey)(block: => Future[ProcessResult[T]])(implicit executionContext: ExecutionContext): Future[T]

  /**
   * Get the stored watch information of a process
   */
  def getProcessWatchInfo(processKey: ProcessKey): Option[ProcessWatchInfo]

}

object ProcessWatcherService extends EnumJsonFormat {

  case class ProcessKey(referenceId: String,
                        referenceType: String,
                        actionType: String) {

    /**
     * Joins the fields into the Redis key, so ProcessKey("42", "order", "export") gives
     * "process-watch-export-order-42".
     */
    def value: String = s"process-watch-$actionType-$referenceType-$referenceId"

  }

  /**
   * The block reports success through isSuccess rather than by throwing, and the watch methods
   * return the result to the caller either way.
   */
  case class ProcessResult[T](isSuccess: Boolean, result: T)

  /**
   * Both times are epoch seconds; finishedAt stays None while the process is pending.
   */
  case class ProcessWatchInfo(status: ProcessStatus,
                              startedAt: Long,
                              finishedAt: Option[Long] = None)

  implicit val processTrackerStatusJsonFormat: OFormat[ProcessWatchInfo] = Json.format[ProcessWatchInfo]

}

class ProcessWatcherServiceImpl @Inject()(val redisService: RedisService) extends ProcessWatcherService {

  import ProcessWatcherService._

  /**
   * Expiry passed to setEx for the PENDING record only.
   */
  protected val DEFAULT_PROCESS_TTL: FiniteDuration = 24 hours

  override def watch[T](processKey: ProcessKey)(block: => ProcessResult[T]): T = {
    // The block is evaluated after this write, as finishWatch's argument. If it throws, the
    // PENDING record is left in place.
    val processWatchInfo: ProcessWatchInfo = startWatch(processKey)
    finishWatch(processKey, processWatchInfo, block)
  }

  override def watchF[T](processKey: ProcessKey)(block: => Future[ProcessResult[T]])(implicit executionContext: ExecutionContext): Future[T] = {
    val processWatchInfo: ProcessWatchInfo = startWatch(processKey)
    // A failed future skips the map, so the record stays PENDING.
    block.map(r => finishWatch(processKey, processWatchInfo, r))
  }

  override def getProcessWatchInfo(processKey: ProcessKey): Option[ProcessWatchInfo] = {
    // Gives None when the key is absent or the stored JSON does not validate as a
    // ProcessWatchInfo.
    redisService.get(processKey.value)
      .flatMap(processData => Json.parse(processData).validate[ProcessWatchInfo].asOpt)
  }

  private def startWatch(processKey: ProcessKey): ProcessWatchInfo = {
    val processWatchInfo = ProcessWatchInfo(ProcessStatus.PENDING, Instant.now().getEpochSecond)
    redisService.setEx(processKey.value, Json.toJson(processWatchInfo).toString(), DEFAULT_PROCESS_TTL)
    processWatchInfo
  }

  private def finishWatch[T](processKey: ProcessKey,
                             processWatchInfo: ProcessWatchInfo,
                             processResult: ProcessResult[T]): T = {
    // Keeps the original startedAt and changes only the status and the finish time.
    if (processResult.isSuccess) {
      redisService.set(processKey.value, Json.toJson(processWatchInfo.copy(
        status = ProcessStatus.COMPLETED,
        finishedAt = Some(Instant.now().getEpochSecond)
      )).toString())
    } else {
      redisService.set(processKey.value, Json.toJson(processWatchInfo.copy(
        status = ProcessStatus.FAILED,
        finishedAt = Some(Instant.now().getEpochSecond)
      )).toString())
    }
    processResult.result
  }

}
