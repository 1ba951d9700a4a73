/*
 * Describes which points of a time series to read: optional from and to keys, from which null
 * values are dropped, and a Step that thin uses to keep only the newest point of each calendar
 * bucket. thin compares each point only with the next one. Points of one bucket that are not
 * adjacent therefore each keep their own last point, so the result matches the step only when the
 * input is ordered by key.
 */
package com.cyteto.bsm2.store;

import com.cyteto.bsm2.document.SeriesPoint;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.DateValue;
import com.cyteto.bsm2.value.ScalarValue;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A range and a step for reading a time series. Null bounds count as empty.
 *
 * <p>Step thins the points: the last point of every week, month or year
 * survives. ALL keeps every point.
 */
public record SeriesQuery(
    Optional<ScalarValue> from,
    Optional<ScalarValue> to,
    Step step ) {

  public enum Step {
    ALL, WEEK, MONTH, YEAR;

    /** The step of the given name, ignoring case and surrounding blanks. */
    public static Step of( String spelling ) {
      // For example, " week " gives WEEK. An unknown name throws IllegalArgumentException from
      // valueOf.
      return valueOf( spelling.strip().toUpperCase( Locale.ROOT ) );
    }
  }

  public static final SeriesQuery ALL = new SeriesQuery(
      Optional.empty(), Optional.empty(), Step.ALL );

  public SeriesQuery {
    Objects.requireNonNull( from, "from" );
    Objects.requireNonNull( to, "to" );
    Objects.requireNonNull( step, "step" );
    // A bound that is present but holds a null value becomes empty, so readers of from and to see
    // only real keys.
    from = from.filter( v -> !v.isNull() );
    to = to.filter( v -> !v.isNull() );
  }

  public static SeriesQuery between( ScalarValue from, ScalarValue to ) {
    return new SeriesQuery( Optional.of( from ), Optional.of( to ), Step.ALL );
  }

  public SeriesQuery withStep( Step newStep ) {
    return new SeriesQuery( from, to, newStep );
  }

  /**
   * Thins the points to the step: of consecutive points in one bucket only
   * the last survives, and the last point always survives. Calendar periods
   * are keyed by UTC days.
   */
  public List<SeriesPoint> thin( List<SeriesPoint> points ) {
    // With Step.ALL, or with fewer than two points, the input list itself is returned rather than
    // a copy.
    if( step == Step.ALL || points.size() < 2 ) {
      return points;
    }
    List<SeriesPoint> thinned = new ArrayList<>();
    for( int i = 0; i < points.size(); i++ ) {
      SeriesPoint point = points.get( i );
      // A point survives when it is the last one, or when the next point falls in another bucket.
      // For example, with MONTH, two January keys followed by one February key give buckets Y-1,
      // Y-1, Y-2, so the second January point and the February point survive.
      boolean newestOfItsBucket = (i == points.size() - 1)
          || !bucket( point.key() ).equals( bucket( points.get( i + 1 ).key() ) );
      if( newestOfItsBucket ) {
        thinned.add( point );
      }
    }
    return thinned;
  }

  private String bucket( ScalarValue key ) {
    // Keys must be a DateValue or a DateTimeValue, because any other type fails the cast. A
    // DateTimeValue instant counts by its UTC date.
    LocalDate date = (key instanceof DateValue d) ? d.value()
        : ((DateTimeValue) key).value().atZone( ZoneOffset.UTC ).toLocalDate();
    return switch( step ) {
      case ALL -> date.toString();
      // Pairing the week with the ISO week-based year, rather than the calendar year, keeps the
      // days of an ISO week that spans New Year in one bucket.
      case WEEK -> date.get( IsoFields.WEEK_BASED_YEAR ) + "-"
          + date.get( IsoFields.WEEK_OF_WEEK_BASED_YEAR );
      case MONTH -> date.getYear() + "-" + date.getMonthValue();
      case YEAR -> Integer.toString( date.getYear() );
    };
  }
}
