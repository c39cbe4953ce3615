/*
 * Pairs a stream element with the key and token it acquired.
 */
package hr.zennerio.laplas.llama.streams.ratelimit

case class ElemWithToken[T](elem: T, key: String, token: String)
