/*
 * Gives any Java enum an implicit Play JSON Format that writes the constant's exact name as a JSON
 * string and reads it back by name; mix in the trait or import from the object.
 */
package hr.zennerio.laplas.commons.json

import play.api.libs.json._

import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

trait EnumJsonFormat {

  implicit def jsonFormat[TEnum <: Enum[TEnum]](implicit classTag: ClassTag[TEnum]): Format[TEnum] = {
    new Format[TEnum] {
      override def writes(value: TEnum): JsValue = JsString(value.name())
      override def reads(json: JsValue): JsResult[TEnum] = {
        val enumClass = classTag.runtimeClass.asInstanceOf[Class[TEnum]]
        // A non-string value or an unknown or wrongly cased name throws here, and both become a
        // JsError carrying the exception message.
        Try(Enum.valueOf(enumClass, json.as[String])) match {
          case Success(enumValue) =>
            JsSuccess(enumValue)
          case Failure(error) =>
            JsError(error.getMessage)
        }
      }
    }
  }

}

object EnumJsonFormat extends EnumJsonFormat
