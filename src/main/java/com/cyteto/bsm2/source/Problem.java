/*
 * Pairs a location with a message, and its text uses Location's format.
 */
package com.cyteto.bsm2.source;

/** One diagnostic: <code>file.yml:12: message</code>. */
public record Problem(Location location, String message) {

   @Override
   public String toString() {
      return location + ": " + message;
   }

}
