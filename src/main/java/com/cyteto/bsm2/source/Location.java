/*
 * Pairs a source name with an optional line and column and formats them for diagnostics. `of`
 * builds a position that prints as the bare source.
 */
package com.cyteto.bsm2.source;

/** A position in source. {@link #line} is 0 when unknown; {@link #column} likewise. */
public record Location(String source, int line, int column) {

   public static Location of(String source) {
      return new Location(source, 0, 0);
   }

   /** <code>customers.yml:12</code> or <code>customers.yml:12:3</code>. */
   @Override
   public String toString() {
      if (line <= 0) {
         return source;
      }
      // The column shows only together with a line: `(f.yml, 12, 0)` prints `f.yml:12`, and
      // `(f.yml, 0, 3)` prints `f.yml`.
      return column <= 0 ? source + ":" + line : source + ":" + line + ":" + column;
   }

}
