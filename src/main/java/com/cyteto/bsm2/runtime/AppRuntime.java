/*
 * Opens and wires one app's runtime. start creates the directories, opens the database, loads the
 * app definition, builds the snapshot store, edit sessions, action runner, auth, optional OIDC
 * login and timed jobs, syncs each schema, seeds the initial admin and reads the version. The
 * constructor then starts two single-thread daemon schedulers: one expires edits, login sessions
 * and history every 15 minutes, the other runs due timed jobs every minute on a cached pool of
 * daemon workers. A wake from the action runner marks the job in TimedJobs and queues at most one
 * extra run on the timer thread. close stops all three executors without waiting for them.
 */
package com.cyteto.bsm2.runtime;

import com.cyteto.bsm2.action.ActionRunner;
import com.cyteto.bsm2.app.AppLoader;
import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.app.Distribution;
import com.cyteto.bsm2.auth.Auth;
import com.cyteto.bsm2.auth.AuthSettings;
import com.cyteto.bsm2.auth.OidcLogin;
import com.cyteto.bsm2.config.Bootstrap;
import com.cyteto.bsm2.edit.EditSessions;
import com.cyteto.bsm2.edit.JdbcEditSessionStore;
import com.cyteto.bsm2.script.Services;
import com.cyteto.bsm2.service.AppServices;
import com.cyteto.bsm2.store.jdbc.Database;
import com.cyteto.bsm2.store.jdbc.Dialect;
import com.cyteto.bsm2.store.jdbc.JdbcDocumentStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

/**
 * The runtime core of one app: configuration, database, services and
 * the engines behind the transports.
 */
public final class AppRuntime implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(AppRuntime.class.getName());

    /** Bootstrap user name of a fresh installation, no secret. */
    public static final String INITIAL_ADMIN = "admin";

    /** Default name of the bootstrap tenant (configurable). */
    public static final String INITIAL_TENANT = "main";

    /** File in the data directory with a bootstrap user's password. */
    public static final String INITIAL_PASSWORD_FILE = "initial-admin-password";

    private final Bootstrap bootstrap;
    private final DataSource dataSource;
    private final Dialect dialect;
    private final AppServices services;
    private final Auth auth;
    private final Optional<OidcLogin> oidc;
    private final AppVersion version;
    /**
     * Runs both the minute poll and wake-triggered runs; being a single thread, two polls never
     * overlap.
     */
    private final ScheduledExecutorService timer;
    /**
     * A thread of its own, so a slow expiry pass does not hold up the job poll.
     */
    private final ScheduledExecutorService expiry;
    /**
     * Unbounded pool handed to TimedJobs.runDue for the job bodies; daemon threads so a job still
     * running does not keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        var thread = new Thread(runnable, "bsm2-job");
        thread.setDaemon(true);
        return thread;
    });
    private final TimedJobs jobs;
    /**
     * True while a wake-triggered run is queued but not yet started; it folds a burst of wakes
     * into one queued run.
     */
    private final AtomicBoolean wakePending = new AtomicBoolean();

    private AppRuntime(Bootstrap bootstrap, DataSource dataSource, Dialect dialect, AppServices services, Auth auth,
            Optional<OidcLogin> oidc, TimedJobs jobs, AppVersion version) {
        this.version = version;
        this.jobs = jobs;
        this.bootstrap = bootstrap;
        this.dataSource = dataSource;
        this.dialect = dialect;
        this.services = services;
        this.auth = auth;
        this.oidc = oidc;
        // Scheduling starts here, so the first job poll comes one minute after construction and
        // the first expiry after 15 minutes.
        this.timer = daemon("bsm2-timer");
        this.expiry = daemon("bsm2-expiry");
        // With a fixed delay the next run is counted from the end of the previous one, so a long
        // pass postpones the next instead of stacking runs.
        expiry.scheduleWithFixedDelay(this::expire, 15, 15, TimeUnit.MINUTES);
        timer.scheduleWithFixedDelay(this::runJobs, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * A single-thread scheduler whose one thread carries the given name and is a daemon.
     */
    private static ScheduledExecutorService daemon(String name) {
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Starts an app: opens the database, creates the schema, loads the
     * app definition and prepares authentication. Fails when the
     * database does not answer.
     */
    public static AppRuntime start(Bootstrap bootstrap, Distribution distribution, ClassLoader classLoader,
            Map<String, String> environment, AuthSettings authSettings, Clock clock) {
        var locations = bootstrap.locations();
        // Data and work directories exist before anything below writes to them.
        createDirectories(locations.data(), locations.work());
        var database = Database.open(bootstrap.database().url(), bootstrap.database().user(),
                bootstrap.database().password().resolve(environment)).checked();
        var dialect = database.dialect();
        var dataSource = database.dataSource();
        var definition = new AppLoader(classLoader).load(distribution, Optional.of(locations.overrides()));
        var snapshots = new AppSnapshots(definition,
                templates -> new JdbcDocumentStore(dataSource, dialect, templates, clock), clock,
                Duration.ofSeconds(30), 1000);
        var edits = new JdbcEditSessionStore(dataSource, dialect);
        // Each component syncs its schema right after it is built and before anything uses it;
        // initialAdmin below needs the auth tables in place.
        edits.syncSchema();
        // One set of real services is shared by the snapshots, the edit sessions and the action
        // runner.
        var real = Services.real(locations.work(), locations.root());
        snapshots.scriptServices(real);
        // The waker reaches the runtime once it exists; wakes before
        // that are dropped.
        var runtime = new AtomicReference<AppRuntime>();
        // Until runtime.set below runs, get returns null and the wake is dropped; the timed job
        // poll still picks the job up on its next minute.
        ActionRunner.Waker waker = (tenant, job) -> {
            var current = runtime.get();
            if (current != null) {
                current.wake(tenant, job);
            }
        };
        var services = new AppServices(snapshots,
                new EditSessions(snapshots, edits, real, clock, Duration.ofHours(24)),
                new ActionRunner(snapshots, real, clock, waker));
        var auth = new Auth(snapshots, dataSource, dialect, authSettings, clock);
        auth.syncSchema();
        var oidc = bootstrap.auth().oidc()
                .map(settings -> new OidcLogin(
                        settings, environment, dataSource, dialect, auth, clock));
        oidc.ifPresent(OidcLogin::syncSchema);
        var jobs = new TimedJobs(snapshots, services.actions(), dataSource, dialect, clock);
        jobs.syncSchema();
        // Runs after auth.syncSchema because it may create the first user.
        initialAdmin(bootstrap, auth, environment);
        // The distributed version data, or "dev" for a working copy.
        var version = AppVersion.of(bootstrap.app(), locations.app(), distribution.name(),
                Optional.ofNullable(System.getProperty(bootstrap.app() + ".version")));
        LOG.log(System.Logger.Level.INFO, "{0} started: {1}, modules {2}", bootstrap.app(), version.describe(),
                definition.moduleNames());
        var started = new AppRuntime(bootstrap, dataSource, dialect, services, auth, oidc, jobs, version);
        // Set only after the constructor has started the schedulers, so a wake always finds a
        // running timer.
        runtime.set(started);
        return started;
    }

    /** The action runner's waker: look again right away. */
    void wake(String tenant, String job) {
        // Marking the job before queueing the run means the queued runJobs sees this wake.
        jobs.wake(tenant, job);
        lookAgain();
    }

    private void lookAgain() {
        // Only the first wake of a burst queues a run; later ones return at once because the
        // queued run has not started and will still see their marks.
        if (wakePending.compareAndSet(false, true)) {
            try {
                timer.execute(() -> {
                    // Cleared before runJobs, so a wake arriving during the run queues another
                    // pass instead of being lost.
                    wakePending.set(false);
                    runJobs();
                });
            } catch (RejectedExecutionException e) {
                // shutting down
                wakePending.set(false);
            }
        }
    }

    public Bootstrap bootstrap() {
        return bootstrap;
    }

    public AppServices services() {
        return services;
    }

    public Auth auth() {
        return auth;
    }

    public AppVersion version() {
        return version;
    }

    /** The OIDC login, when the bootstrap configures one. */
    public Optional<OidcLogin> oidc() {
        return oidc;
    }

    public DataSource dataSource() {
        return dataSource;
    }

    public Dialect dialect() {
        return dialect;
    }

    public TimedJobs jobs() {
        return jobs;
    }

    private void runJobs() {
        try {
            // lookAgain is passed along as a callback, so a pass can queue a further pass through
            // the same single flag.
            jobs.runDue(workers, this::lookAgain);
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.ERROR, "Timed jobs failed", e);
        }
    }

    private void expire() {
        try {
            int edits = services.edits().expire();
            int sessions = auth.expire();
            int history = services.snapshots().store().expireHistory();
            // Logs only when at least one of the three counts is above zero, keeping quiet passes
            // out of the log.
            if (edits + sessions + history > 0) {
                LOG.log(System.Logger.Level.INFO, "Expired {0} edits, {1} login sessions and {2} history entries",
                        edits, sessions, history);
            }
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.ERROR, "Expiry failed", e);
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and drops queued ones.
        timer.shutdownNow();
        expiry.shutdownNow();
        workers.shutdownNow();
    }

    private static void initialAdmin(Bootstrap bootstrap, Auth auth, Map<String, String> environment) {
        var variable = Bootstrap.environmentName(bootstrap.app(), "admin.password");
        // The admin password and the tenant name come from app-specific environment variables; a
        // missing tenant variable means "main".
        var given = environment.get(variable);
        var tenant = environment.getOrDefault(
                Bootstrap.environmentName(bootstrap.app(), "initial.tenant"), INITIAL_TENANT);
        // A given password is the caller's own business; a generated one
        // goes to a file only, never to the log.
        var password = given != null ? given.toCharArray() : Auth.randomPassword(auth.rules());
        // A String copy taken before the array is handed over, so the file content does not depend
        // on what createInitialAdmin does with the array.
        var shown = new String(password);
        // The file is written only when an admin was actually created and the password was
        // generated; with a given password, or an existing admin, nothing is written.
        if (auth.createInitialAdmin(tenant, INITIAL_ADMIN, password).isPresent() && given == null) {
            var file = bootstrap.locations().data().resolve(INITIAL_PASSWORD_FILE);
            try {
                // Removing an old file first lets createFile succeed and makes the new file carry
                // the fresh permissions instead of the old ones.
                Files.deleteIfExists(file);
                // On POSIX file stores the file is created owner read/write only before the
                // password goes in; elsewhere writeString creates it with default permissions.
                if (Files.getFileStore(file.getParent()).supportsFileAttributeView("posix")) {
                    Files.createFile(file,
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                }
                Files.writeString(file, shown + "\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                // Failing here aborts start, since the generated password would be lost otherwise.
                throw new UncheckedIOException("Cannot write " + file, e);
            }
            LOG.log(System.Logger.Level.WARNING,
                    "New installation: tenant {0} with user {1} created, its password is in {2}; "
                    + "change it and delete the file", tenant, INITIAL_ADMIN, file);
        }
    }

    private static void createDirectories(Path... directories) {
        for (var directory : directories) {
            try {
                // Creates missing parents too and accepts a directory that already exists.
                Files.createDirectories(directory);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot create " + directory, e);
            }
        }
    }
}
