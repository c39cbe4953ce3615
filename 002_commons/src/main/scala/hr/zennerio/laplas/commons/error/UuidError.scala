/*
 * Contract for errors that carry an id, readable text and a throwable form.
 */
package hr.zennerio.laplas.commons.error

trait UuidError {
  def message: String
  def uuid: String
  def description: String
  def throwable: Throwable
  def throwException(): Nothing
}
