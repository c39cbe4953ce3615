package hr.zennerio.laplas.llama.streams.source

import akka.NotUsed
import akka.stream.scaladsl.Source

trait SourceOps {
  implicit class ConcatLazyOps[E, M](val src: Source[E, M]) {
    // Both sources are kept as thunks, so the second one is only built once the first has completed
    def concatLazy[M1](src2: => Source[E, M1]): Source[E, NotUsed] =
      // Materialized values M and M1 are both discarded, so the result is NotUsed.
      Source(List[() => Source[E, Any]](() => src, () => src2)).flatMapConcat(_())
  }
}

object SourceOps extends SourceOps
