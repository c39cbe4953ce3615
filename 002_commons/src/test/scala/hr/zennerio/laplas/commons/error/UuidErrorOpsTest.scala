/*
 * Tests the extensions that turn a String or a Throwable into an error tagged with a uuid. It also
 * tests those that lift values into Right and errors into Left, directly as an Eor or wrapped in a
 * Future.
 */
package hr.zennerio.laplas.commons.error

import hr.zennerio.laplas.commons.error.EorOps._
import hr.zennerio.laplas.commons.error.UuidErrorOps._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class UuidErrorOpsTest {

  @Test def aStringBecomesAnErrorWithTheGivenOrARandomUuid(): Unit = {
    assertEquals("[u1] no stock", "no stock".toUuidError("u1").description)
    assertEquals("u2", "no stock".toUuidError(Some("u2")).uuid)
    val random = "no stock".toUuidError(None)
    // With no uuid given, a random one is drawn, 36 characters long as in the standard textual
    // UUID form.
    assertEquals(36, random.uuid.length)
    assertEquals(s"[${random.uuid}] no stock", random.description)
    // A String error is thrown as a RuntimeException whose message is the description.
    val thrown = assertThrows(classOf[RuntimeException], () => random.throwException())
    assertEquals(random.description, thrown.getMessage)
  }

  @Test def aThrowableKeepsItsMessageAndIsThrownAgain(): Unit = {
    val cause = new IllegalStateException("lost connection")
    val error = cause.toUuidError(Some("u3"))
    assertTrue(error.description.contains("[u3] lost connection"))
    // A Throwable's description carries its stack trace too, so frames of this class appear in it.
    assertTrue(error.description.contains("at hr.zennerio.laplas.commons.error.UuidErrorOpsTest"))
    assertNotEquals(cause.toUuidError.uuid, cause.toUuidError(None).uuid)
    // The very same Throwable instance is thrown again.
    assertSame(cause, assertThrows(classOf[IllegalStateException], () => error.throwException()))
  }
}

class EorOpsTest {
  private def await[T](future: Future[T]): T = Await.result(future, 5.seconds)

  @Test def valuesAndErrorsBecomeRightAndLeft(): Unit = {
    val error = "no stock".toUuidError
    assertEquals(Right(5), 5.toEor)
    assertEquals(Left(error), error.toEor[Int])
    assertEquals(Right(5), await(5.toFutureEor))
    assertEquals(Left(error), await(error.toFutureEor[Int]))
  }

  @Test def tapRunsOnlyOnARightAndKeepsTheValue(): Unit = {
    var seen = List.empty[Int]
    assertEquals(Right(5), await(5.toFutureEor.tap(seen ::= _)))
    val error = "no stock".toUuidError
    // On a Left the callback is skipped and the error passes through, so seen holds only the 5.
    assertEquals(Left(error), await(error.toFutureEor[Int].tap(seen ::= _)))
    assertEquals(List(5), seen)
  }
}
