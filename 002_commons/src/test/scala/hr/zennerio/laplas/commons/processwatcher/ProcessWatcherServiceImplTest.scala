/*
 * Runs ProcessWatcherServiceImpl against a live Redis at REDIS_HOST and REDIS_PORT, defaulting to
 * localhost:6379. watch and watchF store PENDING while the work runs. They then store COMPLETED or
 * FAILED according to ProcessResult.isSuccess, along with a finish time, and return the result's
 * value unchanged.
 */
package hr.zennerio.laplas.commons.processwatcher

import com.redis.RedisClientPool
import hr.zennerio.laplas.commons.processwatcher.ProcessStatus._
import hr.zennerio.laplas.commons.processwatcher.ProcessWatcherService.{ProcessKey, ProcessResult}
import hr.zennerio.laplas.redis.RedisServiceImpl
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class ProcessWatcherServiceImplTest {
  val redisService = new RedisServiceImpl(
    new RedisClientPool(sys.env.getOrElse("REDIS_HOST", "localhost"), sys.env.getOrElse("REDIS_PORT", "6379").toInt))
  val watcher = new ProcessWatcherServiceImpl(redisService)
  /**
   * The nanoTime id keeps each test instance's key apart from the others and from earlier runs;
   * the entry lives in Redis under key.value.
   */
  val key: ProcessKey = ProcessKey(s"${System.nanoTime()}", "order", "export")

  private def status = watcher.getProcessWatchInfo(key).map(_.status)

  @Test def watchStoresPendingWhileTheBlockRunsThenCompleted(): Unit = {
    val result = watcher.watch(key) {
      // Checked inside the block, so PENDING must already be stored before the work starts.
      assertEquals(Some(PENDING), status)
      ProcessResult(isSuccess = true, 42)
    }
    assertEquals(42, result)
    val info = watcher.getProcessWatchInfo(key).get
    assertEquals(COMPLETED, info.status)
    assertTrue(info.finishedAt.exists(_ >= info.startedAt))
    assertTrue(redisService.get(key.value).exists(_.contains("COMPLETED")))
  }

  @Test def anUnsuccessfulResultIsReturnedAndStoredAsFailed(): Unit = {
    assertEquals("half done", watcher.watch(key)(ProcessResult(isSuccess = false, "half done")))
    assertEquals(Some(FAILED), status)
  }

  @Test def watchFStoresTheStatusOfAFuture(): Unit = {
    val result = watcher.watchF(key)(Future {
      assertEquals(Some(PENDING), status)
      ProcessResult(isSuccess = false, "timed out")
    })
    assertEquals("timed out", Await.result(result, 5.seconds))
    assertEquals(Some(FAILED), status)
    assertTrue(watcher.getProcessWatchInfo(key).get.finishedAt.isDefined)
  }

  @Test def aMissingKeyOrForeignJsonGivesNone(): Unit = {
    assertEquals(None, watcher.getProcessWatchInfo(key))
    // UNKNOWN is not a ProcessStatus name, so the stored JSON fails to read and yields None rather
    // than an error.
    redisService.set(key.value, """{"status":"UNKNOWN","startedAt":1}""")
    assertEquals(None, watcher.getProcessWatchInfo(key))
  }
}
