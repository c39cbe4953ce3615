/*
 * Checks that concatLazy builds its second source only after the first has emitted all of its
 * elements, with a shared log recording the order.
 */
package hr.zennerio.laplas.llama.streams.source

import akka.actor.ActorSystem
import akka.stream.scaladsl.{Sink, Source}
import hr.zennerio.laplas.llama.streams.source.SourceOps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.concurrent.ConcurrentLinkedQueue
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

class SourceOpsTest {

  @Test def theSecondSourceIsBuiltOnlyAfterTheFirstCompletes(): Unit = {
    implicit val system: ActorSystem = ActorSystem("source-ops")
    val log = new ConcurrentLinkedQueue[String]()
    val first = Source(1 to 3).map { i => log.add(s"$i"); i }
    val both = first.concatLazy { log.add("built"); Source(4 to 5) }
    // Nothing is evaluated yet: the stream has not run and the second source has not been built.
    assertTrue(log.isEmpty)
    assertEquals(1 to 5, Await.result(both.runWith(Sink.seq), 5.seconds))
    assertEquals(List("1", "2", "3", "built"), log.asScala.toList)
    system.terminate()
  }
}
