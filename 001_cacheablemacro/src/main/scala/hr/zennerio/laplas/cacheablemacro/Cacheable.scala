package hr.zennerio.laplas.cacheablemacro

import com.typesafe.scalalogging.Logger
import hr.zennerio.laplas.cacheablemacro.Strategy.{CONFIG_PROVIDED, Strategy}

import scala.annotation.StaticAnnotation
import scala.concurrent.duration.Duration
import scala.language.experimental.macros
import scala.reflect.macros.blackbox

class Cacheable(expiration: Duration, defaultCacheStrategy: Strategy = CONFIG_PROVIDED) extends StaticAnnotation {
  def macroTransform(annottees: Any*): Any = macro Cacheable.impl
}

object Cacheable extends ImplicitsToolBox {
  val logger = Logger("cacheable")

  def evict(annottees: Any*): Any = macro evictImpl

  def evictImpl(c: blackbox.Context)(annottees: c.Expr[Any]*): c.Expr[Unit] = {
    import c.universe._
    val foreignCacheKeyComponents = annottees.map(_.tree).toList match {
      case List(Select(className, methodName)) =>
        // The generated helper names an object by its own name and walks up from other
        // compiler-generated "$" classes to the declaring class
        q"""
           def getDesugaredClassName(c: Class[_]): String = {
              val className = c.getName
              if (className.endsWith("$$")) className.dropRight(1).replace('$$', '.')
              else if (className.contains("$$")) getDesugaredClassName(c.getSuperclass)
              else className
           }
           List(getDesugaredClassName($className.getClass), ${methodName.toString})
         """
      case List(Apply(Select(className, methodName), termList)) =>
        q"""
           def getDesugaredClassName(c: Class[_]): String = {
              val className = c.getName
              if (className.endsWith("$$")) className.dropRight(1).replace('$$', '.')
              else if (className.contains("$$")) getDesugaredClassName(c.getSuperclass)
              else className
           }
           List(getDesugaredClassName($className.getClass), ${methodName.toString}, $termList.mkString(":"))
         """
      case _ =>
        c.abort(c.enclosingPosition, "Cacheable.evict() needs method for key generation.")
    }

    c.Expr[Unit](
      q"""
         val cache = Cacheable.infer[CacheableApi].getOrElse {throw new IllegalStateException("Missing implicit val cacheableApi: CacheableApi")}
         if (cache.enabled) {
              val foreignCacheKey = (cache.namespace :: $foreignCacheKeyComponents)
                .filter(_.nonEmpty)
                .mkString(":")
              cache.remove(foreignCacheKey)
              Cacheable.notifyCacheEvict(foreignCacheKey)
         }
       """)
  }

  def notifyCacheHit(key: String): Unit =
    logger.debug(s"${Console.RESET}${Console.GREEN} HIT\t $key${Console.RESET}")

  def notifyCacheMiss(key: String): Unit =
    logger.debug(s"${Console.RESET}${Console.YELLOW} MISS\t $key${Console.RESET}")

  def notifyCacheEvict(key: String): Unit =
    logger.debug(s"${Console.RESET}${Console.BLUE} EVICT\t $key${Console.RESET}")

  def impl(c: blackbox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    import c.universe._
    val cache = q"""Cacheable.infer[CacheableApi].getOrElse {throw new IllegalStateException("Missing implicit val cacheApi: CacheableApi")}"""
    c.prefix.tree match {
      case q"new Cacheable(..$params)" =>
        val (expirationCandidate, strategyForNone) = params.toList match {
          case duration :: cacheStrategy :: Nil =>
            (duration, q"if ($cacheStrategy == hr.zennerio.laplas.cacheablemacro.Strategy.CONFIG_PROVIDED) $cache.defaultCacheStrategy else $cacheStrategy")
          case duration :: Nil => (duration, q"$cache.defaultCacheStrategy")
          case _ => c.abort(c.enclosingPosition, "Annotation @Cacheable needs duration parameter!")
        }
        val expirationTime: String = expirationCandidate.toString()
        val strategyForNoneBoolean =
          q"hr.zennerio.laplas.cacheablemacro.Strategy.CACHE_EMPTY_VALUES == $strategyForNone"

        annottees.map(_.tree).toList match {
          case q"$mods def $methodName[..$tpes](...$args): $returnType = {..$body}" :: Nil =>

            val ownerName = c.internal.enclosingOwner.fullName
            val paramNames: List[Name] = args.flatten.map { p =>
              val q"$_ val $name: $tpt" = p
              name
            }

            val cacheKey = q"""
              val cacheKeyComponents = List($cache.namespace, ${ownerName.toString}, ${methodName.toString}, $paramNames.mkString(":"))
              cacheKeyComponents.filter(_.nonEmpty).mkString(":")
            """

            val expiration =
              q"""$expirationTime match {
                    case "Duration.Inf" => Duration.Inf
                    case time: String =>  Duration(time)
              }"""

            val result = returnType match {
              case TypeTree() =>
                c.abort(c.enclosingPosition, s"Cacheable needs explicit return type. [${ownerName.toString}.${methodName.toString}]")

              case tq"Future[Option[..$targs]]" =>
                q"""
                  $mods def $methodName[..$tpes](...$args): $returnType = {
                    if ($cache.enabled) {
                      $cache.asyncGet[Option[..$targs]]($cacheKey).flatMap {
                          case Some(cachedResult) =>
                            Cacheable.notifyCacheHit($cacheKey)
                            Future.successful(cachedResult)

                          case None =>
                            Cacheable.notifyCacheMiss($cacheKey)

                            val computation = {..$body}

                            computation.foreach {
                              computedValue =>
                                if (computedValue.isEmpty) {
                                  if ($strategyForNoneBoolean) $cache.asyncSet($cacheKey, computedValue, $expiration)
                                }
                                else
                                  $cache.asyncSet($cacheKey, computedValue, $expiration)
                            }
                            computation
                        }
                    } else {
                      ..$body
                    }
                  }
                 """

              case tq"Future[..$targs]" =>
                q"""
                  $mods def $methodName[..$tpes](...$args): $returnType = {
                    if ($cache.enabled) {
                      $cache.get[..$targs]($cacheKey) match {
                        case Some(cachedResult) =>
                          Cacheable.notifyCacheHit($cacheKey)
                          Future.successful(cachedResult)

                        case None =>
                          Cacheable.notifyCacheMiss($cacheKey)

                          val computation = {..$body}

                          computation.foreach {
                            computedValue => $cache.set($cacheKey, computedValue, $expiration)
                          }
                          computation
                      }
                    } else {
                      ..$body
                    }
                  }
                 """

              case tq"Option[..$targs]" =>
                q"""
                  $mods def $methodName[..$tpes](...$args): $returnType = {
                    if ($cache.enabled) {
                      $cache.get[Option[..$targs]]($cacheKey) match {
                        case Some(cachedResult) =>
                          Cacheable.notifyCacheHit($cacheKey)
                          cachedResult

                        case None =>
                          Cacheable.notifyCacheMiss($cacheKey)

                          val computation = {..$body}

                          if (computation.isEmpty) {
                            if ($strategyForNoneBoolean) $cache.set($cacheKey, computation, $expiration)
                          }
                          else
                            $cache.set($cacheKey, computation, $expiration)
                          computation
                      }
                    } else {
                      ..$body
                    }
                  }
                 """

              case _ =>
                q"""
                  $mods def $methodName[..$tpes](...$args): $returnType = {
                    if ($cache.enabled) {
                      $cache.get[$returnType]($cacheKey) match {
                        case Some(cachedResult) =>
                          Cacheable.notifyCacheHit($cacheKey)
                          cachedResult

                        case None =>
                          Cacheable.notifyCacheMiss($cacheKey)

                          val computation = {..$body}

                          $cache.set($cacheKey, computation, $expiration)
                          computation
                      }
                    } else {
                      ..$body
                    }
                  }
                 """
            }
            c.Expr[Any](result)

          case _ => c.abort(c.enclosingPosition, "Annotation @Cacheable can be used only with methods")
        }

      case _ =>
        c.abort(c.universe.NoPosition, "Oops, something went terribly wrong!")
    }
  }
}
