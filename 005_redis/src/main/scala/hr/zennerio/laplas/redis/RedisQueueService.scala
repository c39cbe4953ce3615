package hr.zennerio.laplas.redis

import scala.concurrent.duration.FiniteDuration

/**
 * A ticket stays valid only while its holder calls holdPlaceInQueue or tryToUseQueueTicket at
 * least once per queryInterval; otherwise the next call on the same key drops it. Pass the same
 * queryInterval on every call for a key, since it sets both the staleness cutoff and the key
 * expiry. A ticket leaves the queue only when tryToUseQueueTicket returns Some(0).
 */
trait RedisQueueService {

  /**
    * Adds new element to the waiting queue.
    *
    * @param key Base key which will be used for Redis key (will append _line and _query).
    * @param queryInterval Time to wait between queries to system.
    * @return Queue number which client can use to track its position in queue.
    *
    */
  def getQueueTicket(key: String, queryInterval: FiniteDuration): Long

  /**
    * Allows user to confirm that he is still waiting in the queue.
    *
    * @param key Base key which will be used for Redis key (will append _line and _query).
    * @param ticketNumber Number that you got from calling #getQueueTicket
    * @param queryInterval Time to wait between queries to system.
    * @return Queue number that user holds in the queue (starting from 0).
    *         None if ticket number is not currently in the system
    */
  def holdPlaceInQueue(key: String, ticketNumber: Long, queryInterval: FiniteDuration): Option[Long]

  /**
    * Checks whether the user is on the first place in the queue.
    * If he is on the first place he will be removed from waiting queue.
    *
    * @param key Base key which will be used for Redis key (will append _line and _query).
    * @param ticketNumber Number that you got from calling #getQueueTicket
    * @param queryInterval Time to wait between queries to system.
    * @return Optional queue number that user holds in the queue (starting from 0).
    *         If queue number different than 0 user will remain in the queue but will have to call again to confirm new position.
    *         None if ticket number is not currently in the system
    */
  def tryToUseQueueTicket(key: String, ticketNumber: Long, queryInterval: FiniteDuration): Option[Long]

  /**
    * Gets number of active waiters in the queue.
    *
    * @param key Base key which will be used for Redis key (will append _line and _query).
    * @param queryInterval Time to wait between queries to system.
    * @return number of waiters in the queue.
    */
  def getCurrentQueueSize(key: String, queryInterval: FiniteDuration): Long
}
