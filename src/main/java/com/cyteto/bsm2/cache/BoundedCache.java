/*
 * Keeps up to maxEntries values per key, dropping the least recently accessed one when a put goes
 * past the limit and treating an entry as stale once its age reaches the TTL. Reads go through
 * get, which checks freshness under the instance lock, runs the loader without it, then locks
 * again and stores the result only if no invalidation happened meanwhile. invalidate and
 * invalidateAll bump a shared counter for that check. The map and every counter are guarded by the
 * instance monitor.
 */
package com.cyteto.bsm2.cache;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Small, in-memory cache with an upper bound of entries, LRU eviction
 * and an optional time-to-live per entry (a zero TTL never expires).
 * <p>
 * An entry leaves the cache by {@link #invalidate invalidation},
 * by eviction or by TTL expiry; the next read then loads a
 * fresh copy through the loader.
 */
public final class BoundedCache<K, V> {

   /** The hit, miss and eviction counters. */
   public record Stats( long hits, long misses, long evictions ) {
   }


   /**
    * Pairs a value with the clock instant it was stored at, which fresh compares against the TTL.
    */
   private record Item<V>( V value, Instant loadedAt ) {
   }


   private final int maxEntries;

   private final Duration ttl;

   private final Clock clock;

   // LinkedHashMap in access order is an LRU without further ado
   // and removes its eldest entry by itself once full
   private final LinkedHashMap<K, Item<V>> map;

   // Counts invalidations - a load that started before one
   // must not store its value afterwards
   private long invalidations;

   /**
    * Only get counts hits and misses; getIfPresent leaves them unchanged.
    */
   private long hits, misses, evictions;


   public BoundedCache( int maxEntries, Duration ttl, Clock clock ) {
      if ( maxEntries < 1 ) {
         throw new IllegalArgumentException( "maxEntries must be 1 or more" );
      }
      this.maxEntries = maxEntries;
      this.ttl = Objects.requireNonNull( ttl, "ttl" );
      this.clock = Objects.requireNonNull( clock, "clock" );
      // The last constructor argument true selects access order, so each map get moves its key to
      // the end and the eldest entry is the least recently used.
      this.map = new LinkedHashMap<>( 16, 0.75f, true ) {
         private static final long serialVersionUID = 1L;

         @Override
         protected boolean removeEldestEntry( Map.Entry<K, Item<V>> eldest ) {
            // Called by put after inserting: with maxEntries 2, a third distinct key makes size 3,
            // so the eldest is removed and counted.
            boolean full = size() > BoundedCache.this.maxEntries;
            if ( full ) {
               ++evictions;
            }
            return full;
         }
      };
   }


   /**
    * The cached value for the key, loaded by the loader and remembered
    * for further calls if it is not there or expired.
    * The loader runs outside the lock -
    * two simultaneous misses may load twice, which is accepted.
    */
   public V get( K key, Function<? super K, ? extends V> loader ) {
      long generation;
      synchronized ( this ) {
         Item<V> entry = fresh( key );
         if ( entry != null ) {
            ++hits;
            return entry.value;
         }
         ++misses;
         // Snapshot of the invalidation count taken under the same lock as the miss, compared
         // again once the load is done.
         generation = invalidations;
      }
      // A null result throws here before anything is stored, and the miss stays counted.
      V value = Objects.requireNonNull( loader.apply( key ), "loaded value" );
      synchronized ( this ) {
         // If invalidate ran between the two locked blocks, the value may predate it, so this
         // caller gets it but it is not cached.
         if ( generation == invalidations ) {
            map.put( key, new Item<>( value, clock.instant() ) );
         }
         // else: something was invalidated across the load
      }
      return value;
   }


   /** The cached value without loading, if there is one and it has not expired. */
   public synchronized Optional<V> getIfPresent( K key ) {
      Item<V> entry = fresh( key );
      return entry == null
         ? Optional.empty()
         : Optional.of( entry.value );
   }


   /** Forgets the entry for that key - the next read loads it again. */
   public synchronized void invalidate( K key ) {
      ++invalidations;
      map.remove( key );
   }


   /** Forgets all entries. */
   public synchronized void invalidateAll() {
      ++invalidations;
      map.clear();
   }


   public synchronized int size() {
      return map.size();
   }


   public synchronized Stats stats() {
      return new Stats( hits, misses, evictions );
   }


   private Item<V> fresh( K key ) {
      Item<V> entry = map.get( key );
      // Stale when now is at or after loadedAt plus ttl: with a 10 second TTL, an entry stored at
      // second 0 is still served at 9.999 and dropped at 10.
      if ( entry != null && !ttl.isZero() && !clock.instant().isBefore( entry.loadedAt.plus( ttl ) ) ) {
         // An expiry is no invalidation -
         // it must not void a concurrent load
         map.remove( key );
         entry = null;
      }
      return entry;
   }

}
