/*
 * Resolves, at compile time, an implicit value of type T with the members of the object infer is
 * called on imported, and expands to Some of it, or to None rather than a compile error.
 */
package hr.zennerio.laplas.cacheablemacro

import scala.language.experimental.macros
import scala.reflect.macros.blackbox

trait ImplicitsToolBox {
  def infer[T]: Option[T] = macro ImplicitsToolBox.inferImpl[T]
}

object ImplicitsToolBox {

  /**
   * Here c.prefix is the receiver of infer, so that object's members join the implicit search.
   */
  def inferImplicitInPrefixContext[T: c.WeakTypeTag](c: blackbox.Context): c.Tree = {
    import c.universe._
    val tpe = weakTypeOf[T]
    // silent typecheck yields EmptyTree when no implicit is found
    c.typecheck(q"{import ${c.prefix}._;implicitly[$tpe]}", silent = true)
  }

  def inferImpl[T: c.WeakTypeTag](c: blackbox.Context): c.Expr[Option[T]] = {
    import c.universe._
    c.Expr[Option[T]](
      inferImplicitInPrefixContext[T](c) match {
        case EmptyTree =>
          q"_root_.scala.None"
        case tree =>
          q"_root_.scala.Some($tree)"
      }
    )
  }
}
