/*
 * Carries every problem found in one named source (a file, "templates", "bootstrap configuration")
 * so that callers report them all at once; the message lists them, one a line, after the name.
 */
package com.cyteto.bsm2.source;

import java.util.List;

/**
 * Unchecked, since the readers throw it from lambdas and the launchers catch it once at the top.
 */
public class SourceException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final String name;

   private final List<Problem> problems;

   public SourceException(String name, List<Problem> problems) {
      super(message(name, problems));
      this.name = name;
      this.problems = List.copyOf(problems);
   }

   public String name() {
      return name;
   }

   public List<Problem> problems() {
      return problems;
   }

   /** <code>templates: 2 problems</code>, then each problem on a line of its own. */
   private static String message(String name, List<Problem> problems) {
      StringBuilder text = new StringBuilder(name).append(": ").append(problems.size())
          .append(problems.size() == 1 ? " problem" : " problems");
      for (Problem problem : problems) {
         text.append(System.lineSeparator()).append("  ").append(problem);
      }
      return text.toString();
   }

}
