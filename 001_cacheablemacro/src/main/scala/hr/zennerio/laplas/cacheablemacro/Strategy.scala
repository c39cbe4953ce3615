/*
 * Lists three caching strategies; CacheableApi defaults to CACHE_VALUES_ONLY.
 */
package hr.zennerio.laplas.cacheablemacro

object Strategy extends Enumeration {
  type Strategy = Value
  val CACHE_EMPTY_VALUES, CACHE_VALUES_ONLY, CONFIG_PROVIDED = Value
}
