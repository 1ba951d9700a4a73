/*
 * Fires timed template actions when they come due, for every active tenant, and keeps one wake row
 * per tenant and job in the timed_job table. runDue walks the active tenants, their templates and
 * each action with a timed definition, and passes each one to runIfDue. runIfDue works out the
 * interval, skips a job that is still executing on this instance, and reads the wake or creates
 * it. It then claims the next run through a compare-and-set on row_version and hands the action
 * run to the executor. The in-memory running set and the executor and hook fields are shared
 * between runDue and the submitted tasks. The table that syncSchema creates must exist before
 * runDue or wake touches it.
 */
package com.cyteto.bsm2.runtime;

import com.cyteto.bsm2.action.ActionOutcome;
import com.cyteto.bsm2.action.ActionRequest;
import com.cyteto.bsm2.action.ActionRunner;
import com.cyteto.bsm2.app.AppSnapshot;
import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.store.StoreException;
import com.cyteto.bsm2.store.jdbc.Dialect;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.BooleanValue;
import com.cyteto.bsm2.value.DateTimeValue;
import com.cyteto.bsm2.value.IntegerValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

/**
 * The heartbeat: time-dependent actions without an initiating event. Each due timed action
 * runs as an action of the {@code timed} user. For every such action there is a wake row
 * holding its next run; every firing advances the wake first and then executes.
 * <p>
 * Firings are handed to an {@link Executor}, and an action that is still running does not fire
 * again. Cluster-safe: nodes advance the wake with an optimistic lock, only the winner
 * executes.
 */
public final class TimedJobs {

    private static final System.Logger LOG = System.getLogger( TimedJobs.class.getName() );

    /**
     * User name sent in every ActionRequest that a timed firing makes.
     */
    public static final String USER = "timed";

    private final AppSnapshots snapshots;
    private final ActionRunner actions;
    private final DataSource dataSource;
    /**
     * Supplies identifier quoting, column types and the binding and reading of DATETIME values, so
     * the same SQL works on each supported database.
     */
    private final Dialect dialect;
    private final Clock clock;

    public TimedJobs( AppSnapshots snapshots, ActionRunner actions, DataSource dataSource, Dialect dialect, Clock clock ) {
        this.snapshots = snapshots;
        this.actions = actions;
        this.dataSource = dataSource;
        this.dialect = dialect;
        this.clock = clock;
    }

    /**
     * Every table and column name in the SQL below passes through here, so quoting stays
     * consistent with the dialect.
     */
    private String q( String identifier ) {
        return dialect.quote( identifier );
    }

    /**
     * Creates the wake table (idempotently). Returns the executed statements.
     */
    public List<String> syncSchema() {
        // If the current catalog already has a table named timed_job, the method does nothing and
        // returns an empty list, so repeated calls are harmless.
        try ( Connection connection = dataSource.getConnection() ) {
            try (ResultSet rs = connection.getMetaData().getTables(
                    connection.getCatalog(), null, "timed_job", null )) {
                if (rs.next()) {
                    return List.of();
                }
            }
            // The composite primary key allows at most one wake per tenant and job, so a second
            // insert for the same pair fails; insert absorbs that failure. row_version is the
            // counter that claim compares.
            String sql = "CREATE TABLE " + q( "timed_job" ) + " ("
                    + q( "tenant" ) + " " + dialect.idType() + " NOT NULL, "
                    + q( "job" ) + " " + dialect.idType() + " NOT NULL, "
                    + q( "next_run" ) + " " + dialect.columnType( BaseType.DATETIME ) + " NOT NULL, "
                    + q( "row_version" ) + " " + dialect.integerType() + " NOT NULL, "
                    + "PRIMARY KEY (" + q( "tenant" ) + ", " + q( "job" ) + "))" + dialect.tableOptions();
            try (Statement statement = connection.createStatement()) {
                statement.execute( sql );
            }
            return List.of( sql );
        }
        catch (SQLException ex) {
            throw new StoreException( "Cannot create timed_job", ex );
        }
    }

    /**
     * Lanes ("tenant:job") that are currently executing on this instance. The set is concurrent
     * because executor threads remove lanes while runDue adds them. It only guards this instance;
     * other nodes are held off by claim.
     */
    private final Set<String> running = ConcurrentHashMap.newKeySet();

    /**
     * Starts every due timed action (now, on the calling thread). Returns how many started.
     */
    public int runDue() {
        // With a direct executor each action runs to completion inside the loop, so when this
        // returns, every started firing has finished and freed its lane.
        return runDue( Runnable::run, () -> {} );
    }

    /**
     * Same, but each firing is handed to {@code executor}. The hook runs after every
     * firing.
     */
    public int runDue( Executor executor, Runnable afterEach ) {
        // runIfDue reads these fields. A later call replaces them for the firings it starts, while
        // tasks already submitted keep the hook they captured.
        this.executor = executor;
        this.afterEach = afterEach;
        // Counts firings handed to the executor, not completed ones.
        int ran = 0;
        for (String tenant : activeTenants()) {
            AppSnapshot snapshot = snapshots.get( tenant );
            for (Template template : snapshot.templates().all()) {
                for (ActionDef action : template.actions()) {
                    if (action.timed().isPresent() && runIfDue( snapshot, template, action, action.timed().get() )) {
                        ran++;
                    }
                }
            }
        }
        return ran;
    }

    private Executor executor = Runnable::run;
    private Runnable afterEach = () -> {};

    /**
     * Returns true only when this call won the claim and the executor accepted the task.
     */
    private boolean runIfDue( AppSnapshot snapshot, Template template, ActionDef action, ActionDef.Timed timed ) {
        // For example, template "Order" and action "close" give the job key "Order.close".
        String job = template.name() + "." + action.name();
        long minutes = minutes( snapshot, timed );
        if (minutes <= 0) {
            return false; // a disabled job
        }
        // The lane includes the tenant, so the same job can run in two tenants at once.
        String lane = snapshot.tenant() + ":" + job;
        // The wake is left untouched here, so the job is still due and fires on a later round once
        // the running firing ends.
        if (running.contains( lane )) {
            return false; // still running: do not fire again
        }
        Instant now = clock.instant();
        // The row holds {next_run as epoch millis, row_version}.
        Optional<long[]> row = row( snapshot.tenant(), job );
        if (row.isEmpty()) {
            insert( snapshot.tenant(), job, now ); // first sight: due from now
            // The re-read also finds a row that another node inserted first (when this insert
            // failed silently). If it is still empty, the job is skipped this round.
            row = row( snapshot.tenant(), job );
            if (row.isEmpty()) {
                return false;
            }
        }
        // A wake equal to now counts as due, because isAfter is false.
        if (Instant.ofEpochMilli( row.get()[0] ).isAfter( now )) {
            return false; // not yet due
        }
        // Optimistic: only the winner of the wake claim executes
        if (!claim( snapshot.tenant(), job, now.plus( Duration.ofMinutes( minutes ) ), row.get()[1] )) {
            return false;
        }
        // The lane is marked after a successful claim and before submission, so a queued but not
        // yet started task already blocks the next round.
        running.add( lane );
        // Captured now, so that a later runDue that replaces afterEach does not change the hook of
        // this firing.
        Runnable after = afterEach;
        try {
            executor.execute( () -> {
                try {
                    ActionOutcome outcome = actions.run(
                            new ActionRequest( snapshot.tenant(), USER, "en", template.name(),
                                    action.name(), Optional.empty(), Optional.empty() ) );
                    // A non-Done outcome is only logged. The wake stays advanced, so the job is
                    // not retried before its next interval.
                    if (!(outcome instanceof ActionOutcome.Done)) {
                        LOG.log( System.Logger.Level.WARNING, "Timed job {0} in {1}: {2}", job,
                                snapshot.tenant(), outcome );
                    }
                }
                catch (RuntimeException ex) {
                    // Runtime failures are logged rather than thrown, so they do not reach the
                    // executor thread; the wake stays advanced.
                    LOG.log( System.Logger.Level.ERROR, "Timed job " + job + " in " + snapshot.tenant() + " failed", ex );
                }
                finally {
                    // Runs for every firing, whether it succeeded, failed or threw: the lane is
                    // freed and then the hook runs.
                    running.remove( lane );
                    after.run();
                }
            } );
            // With an asynchronous executor the action may not have run yet when this returns.
            return true;
        }
        catch (RuntimeException ex) {
            // The executor refused the job: hand the lane back with a warning
            running.remove( lane );
            LOG.log( System.Logger.Level.WARNING, "Timed job " + job + " in " + snapshot.tenant() + " not started: " + ex );
            // The claim has already moved the wake forward, so this run is lost and the job next
            // comes due one interval later.
            return false;
        }
    }

    /**
     * The effective interval in minutes: the template value, or, when the timed action names a
     * config entry ({@code section.key}), that entry's integer. An unset entry means 0 (disabled).
     */
    private static long minutes( AppSnapshot snapshot, ActionDef.Timed timed ) {
        // Without a config reference, the fixed minutes from the template apply.
        if (timed.config().isEmpty()) {
            return timed.minutes();
        }
        // For example, "jobs.interval" splits into section "jobs" and key "interval". A missing
        // section or a null integer yields 0, which disables the job.
        String[] parts = timed.config().get().split( "\\." );
        return snapshot.config().get( parts[0] )
                .map( c -> c.integer( parts[1] ) )
                .filter( v -> !v.isNull() )
                .map( IntegerValue::value )
                .orElse( 0L );
    }

    /**
     * Reads the Tenant documents of the "system" snapshot and keeps the Code of each one whose
     * Active is true; a null Active counts as inactive. The list is rebuilt on every runDue, so
     * activating a tenant takes effect on the next round.
     */
    private List<String> activeTenants() {
        AppSnapshot system = snapshots.get( "system" );
        List<String> tenants = new ArrayList<>();
        for (Document tenant : system.store().list( "system", system.templates().require( "Tenant" ) )) {
            BooleanValue active = tenant.bool( "Active" );
            if (!active.isNull() && active.value()) {
                tenants.add( tenant.string( "Code" ).value() );
            }
        }
        return tenants;
    }

    /**
     * {next run, version} of the wake, or empty.
     */
    private Optional<long[]> row( String tenant, String job ) {
        // Only next_run and row_version are read from the result.
        String sql = "SELECT * FROM " + q( "timed_job" )
                + " WHERE " + q( "tenant" ) + " = ? AND " + q( "job" ) + " = ?";
        try ( Connection connection = dataSource.getConnection();
          PreparedStatement statement = connection.prepareStatement( sql ) ) {
            statement.setString( 1, tenant );
            statement.setString( 2, job );
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                // next_run is read through the dialect as a DATETIME value and converted to epoch
                // millis for the comparison in runIfDue.
                Instant next = ((DateTimeValue) dialect.read( rs, "next_run", BaseType.DATETIME )).value();
                return Optional.of( new long[] { next.toEpochMilli(), rs.getLong( "row_version" ) } );
            }
        }
        catch (SQLException ex) {
            throw new StoreException( "Cannot read timed_job", ex );
        }
    }

    /**
     * A new wake starts at row_version 1. A SQLException is only logged at debug level, because a
     * duplicate key after a concurrent insert is expected; runIfDue re-reads the row afterwards.
     */
    private void insert( String tenant, String job, Instant next ) {
        String sql = "INSERT INTO " + q( "timed_job" )
                + " (" + q( "tenant" ) + ", " + q( "job" ) + ", " + q( "next_run" ) + ", " + q( "row_version" ) + ")"
                + " VALUES (?, ?, ?, 1)";
        try ( Connection connection = dataSource.getConnection();
          PreparedStatement statement = connection.prepareStatement( sql ) ) {
            statement.setString( 1, tenant );
            statement.setString( 2, job );
            dialect.bind( statement, 3, DateTimeValue.of( next ) );
            statement.executeUpdate();
        }
        catch (SQLException ex) {
            LOG.log( System.Logger.Level.DEBUG, "timed_job insert: " + ex.getMessage() );
        }
    }

    /**
     * Makes the job due now: sets its wake to the current time, unconditionally (no
     * optimistic check). Creates the wake if there is none yet.
     */
    public void wake( String tenant, String job ) {
        Instant now = clock.instant();
        String sql = "UPDATE " + q( "timed_job" )
                + " SET " + q( "next_run" ) + " = ?, " + q( "row_version" ) + " = " + q( "row_version" ) + " + 1"
                + " WHERE " + q( "tenant" ) + " = ? AND " + q( "job" ) + " = ?";
        int updated;
        try ( Connection connection = dataSource.getConnection();
          PreparedStatement statement = connection.prepareStatement( sql ) ) {
            dialect.bind( statement, 1, DateTimeValue.of( now ) );
            statement.setString( 2, tenant );
            statement.setString( 3, job );
            updated = statement.executeUpdate();
        }
        catch (SQLException ex) {
            throw new StoreException( "Cannot wake timed_job", ex );
        }
        // No wake yet: create one (due now)
        if (updated == 0) {
            insert( tenant, job, now );
        }
    }

    /**
     * Compare-and-set: next_run and version+1 are written only where row_version still equals the
     * version that was read, and exactly one updated row means this caller won. For example, if
     * two nodes read version 7, the first sets 8 and gets 1, and the second matches nothing and
     * gets 0.
     */
    private boolean claim( String tenant, String job, Instant next, long version ) {
        String sql = "UPDATE " + q( "timed_job" )
                + " SET " + q( "next_run" ) + " = ?, " + q( "row_version" ) + " = ?"
                + " WHERE " + q( "tenant" ) + " = ? AND " + q( "job" ) + " = ? AND " + q( "row_version" ) + " = ?";
        try ( Connection connection = dataSource.getConnection();
          PreparedStatement statement = connection.prepareStatement( sql ) ) {
            dialect.bind( statement, 1, DateTimeValue.of( next ) );
            statement.setLong( 2, version + 1 );
            statement.setString( 3, tenant );
            statement.setString( 4, job );
            statement.setLong( 5, version );
            return statement.executeUpdate() == 1;
        }
        catch (SQLException ex) {
            throw new StoreException( "Cannot claim timed_job", ex );
        }
    }

}
