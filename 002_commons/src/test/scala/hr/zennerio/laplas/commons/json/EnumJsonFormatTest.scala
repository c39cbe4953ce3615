/*
 * Checks that jsonFormat for ProcessStatus writes a value as its name in a JSON string and reads
 * that exact name back.
 */
package hr.zennerio.laplas.commons.json

import hr.zennerio.laplas.commons.processwatcher.ProcessStatus
import hr.zennerio.laplas.commons.json.EnumJsonFormat._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

class EnumJsonFormatTest {
  val format: Format[ProcessStatus] = jsonFormat[ProcessStatus]

  @Test def writesTheNameAndReadsItBack(): Unit = {
    assertEquals(JsString("FAILED"), Json.toJson(ProcessStatus.FAILED))
    assertEquals(JsSuccess(ProcessStatus.COMPLETED), format.reads(JsString("COMPLETED")))
  }

  @Test def anUnknownNameOrANonStringIsAnError(): Unit = {
    // Names match case-sensitively, and any JSON other than a string is rejected.
    assertTrue(format.reads(JsString("completed")).isError)
    assertTrue(format.reads(JsNumber(1)).isError)
  }
}
