/*
 * Authenticates users against tenant and user documents held in app snapshots, and keeps login
 * sessions and credentials in auth tables. The password, OIDC and developer logins each pick a
 * tenant through tenant(), find the user document and call open(), which stores only the SHA-256
 * of a fresh random token. resolve() later hashes the presented token again. It checks both
 * timeouts, that the user and tenant are still active, and that the session's tenant is still in
 * the user's scopes, then builds a LoginSession. Password administration checks passwords against
 * the rules read from the system tenant's config, stores hashes through the tables and ends the
 * user's sessions. All time checks read the injected clock.
 */
package com.cyteto.bsm2.auth;

import com.cyteto.bsm2.app.AppSnapshot;
import com.cyteto.bsm2.app.AppSnapshots;
import com.cyteto.bsm2.document.ChangeSet;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Violation;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.jdbc.Dialect;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BooleanValue;
import com.cyteto.bsm2.value.StringValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

/** Users, passwords and sessions. Tenants are {@code Tenant} documents of the {@code system}
  * tenant, identified by their {@code Code}; users are {@code User} documents of their own
  * tenant, found by {@code Login} or {@code OidcIdentifier}. A logged-in session can enter the
  * user's own tenant and, only when {@code SystemAdmin}, the reserved tenant {@code system}.
  * Inactive tenants and users refuse any entry. Passwords follow the rules in the
  * {@code system} tenant's config and are stored hashed; of a session token only its SHA-256
  * goes to the database. */
public final class Auth {

    private static final System.Logger LOG = System.getLogger( Auth.class.getName() );

    /**
     * One shared generator serves session tokens, generated passwords and their shuffling.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The least time between two updates of a session's last-seen time. */
    private static final Duration TOUCH_INTERVAL = Duration.ofMinutes( 1 );

    /**
     * Supplies tenant and user documents, templates and the system config, and takes the commits
     * that create tenants and admins.
     */
    private final AppSnapshots snapshots;

    /**
     * Holds session rows, looked up by token hash, and credentials, looked up by user id, with
     * hash, failure count, lock end and must-change flag.
     */
    private final AuthTables tables;

    /**
     * Built with the iteration count from the settings, so every hash and verify here uses that
     * cost.
     */
    private final PasswordHasher hasher;

    private final AuthSettings settings;

    /**
     * Every timestamp and every timeout comparison reads this clock rather than the system time.
     */
    private final Clock clock;

    /** Hashed on unknown logins and locked users, so that "no such account" costs the same as
      * "wrong password" — the log tells the two apart, the clock does not. */
    private final String dummyHash;

    /**
     * Both login and changePassword check passwords through this, so a wrong current password in a
     * change counts towards the lockout like a failed login.
     */
    private final IdentityProvider.Password passwords;

    public Auth( AppSnapshots snapshots, DataSource dataSource, Dialect dialect,
                 AuthSettings settings, Clock clock ) {
        this.snapshots = Objects.requireNonNull( snapshots, "snapshots" );
        // Auth builds its own tables from the data source and dialect; no other object here shares
        // them.
        this.tables = new AuthTables( dataSource, dialect );
        this.settings = Objects.requireNonNull( settings, "settings" );
        this.clock = Objects.requireNonNull( clock, "clock" );
        this.hasher = new PasswordHasher( settings.iterations() );
        // Computed once with the same hasher, so verifying against it costs as much as verifying a
        // real stored hash.
        this.dummyHash = hasher.hash( "not a password".toCharArray() );
        this.passwords = new LocalPasswords();
    }

    /** Makes the auth tables match the deployment; see {@link AuthTables#syncSchema()}. */
    public List<String> syncSchema() {
        return tables.syncSchema();
    }

    /** @param login the {@code Login} field of the user
      * @param password cleared before returning
      * @param tenant the {@code Code} of the tenant, or empty if exactly one tenant is active */
    public LoginResult login( String login, char[] password, Optional< String > tenant ) {
        // The finally wipes the password on every return path, including the early refusals.
        try {
            // With password login switched off, no user lookup or hashing happens and the stored
            // hashes stay as they are.
            if( !settings.passwordLogin() ) {
                LOG.log( System.Logger.Level.INFO,
                    "Login of {0} refused: password login is switched off (auth.password.active)",
                    login );
                return new LoginResult.Failed();
            }
            // An outer empty means several tenants are active and none was named, which the caller
            // must ask about. An inner empty means no usable tenant, which then fails below like
            // an unknown login.
            Optional< Optional< String > > chosen = tenant( tenant );
            if( chosen.isEmpty() ) {
                return new LoginResult.NoTenant();
            }
            Optional< Document > user = chosen.get().flatMap( t -> userByLogin( t, login ) );
            if( user.isEmpty() ) {
                // The result is ignored; the call only makes the refusal take as long as a real
                // password check.
                hasher.verify( password, dummyHash );
                LOG.log( System.Logger.Level.INFO, "Login failed: unknown login {0} in tenant {1}", login, tenant.orElse( "(none)" ) );
                return new LoginResult.Failed();
            }
            // The password is checked before activity. So for an inactive user a wrong password
            // still counts a failure, and a correct one still clears earlier failures before the
            // refusal.
            if( passwords.authenticate( user.get().id(), password ).isEmpty() ) {
                return new LoginResult.Failed();
            }
            if( !active( user.get() ) ) {
                LOG.log( System.Logger.Level.INFO, "Login failed: {0} is inactive", login );
                return new LoginResult.Failed();
            }
            // Password logins carry no id token, so logout returns empty for these sessions.
            return open( user.get(), Optional.empty(), "Login" );
        } finally {
            PasswordHasher.wipe( password );
        }
    }

    /** Opens a session for a user a remote identity provider has authenticated, found by the
      * {@code OidcIdentifier} field. No password is involved. The tenant is chosen the same way
      * as for {@link #login}. The id token is kept with the session and returned by
      * {@link #logout}. */
    public LoginResult loginWithOidc( String identifier, Optional< String > tenant,
                                      Optional< String > idToken ) {
        // The tenant is chosen the same way as in login, so several active tenants and none named
        // again gives NoTenant.
        Optional< Optional< String > > chosen = tenant( tenant );
        if( chosen.isEmpty() ) {
            return new LoginResult.NoTenant();
        }
        // A blank identifier or no usable tenant skips the lookup and falls into the failure
        // below.
        Optional< Document > user = identifier.isBlank() || chosen.get().isEmpty()
            ? Optional.empty()
            : find( chosen.get().get(), "OidcIdentifier", identifier );
        // Unknown and inactive users get the same result and the same log line.
        if( user.isEmpty() || !active( user.get() ) ) {
            LOG.log( System.Logger.Level.INFO,
                "OIDC login failed: no active user with OIDC identifier {0} in tenant {1}",
                identifier, tenant.orElse( "(none)" ) );
            return new LoginResult.Failed();
        }
        return open( user.get(), idToken, "OIDC login" );
    }

    /** A login by login name alone, without password, for a local developer listener.
      * Without a tenant, the active tenants are tried in order and the first one with an active
      * user of that login is entered. Refused without saying why. */
    public LoginResult loginAsDeveloper( String login, Optional< String > tenant ) {
        // A named tenant is tried alone and is not stripped, unlike in tenant(). Otherwise every
        // active tenant is tried in listing order.
        List< String > candidates = tenant.isPresent()
            ? List.of( tenant.get() )
            : activeTenants();
        for( String candidate : candidates ) {
            Optional< Document > user = userByLogin( candidate, login );
            // Active tenants are checked for each candidate, because a named tenant bypasses that
            // list.
            if( user.isPresent() && active( user.get() ) && activeTenants().contains( candidate ) ) {
                LOG.log( System.Logger.Level.WARNING,
                    "Developer login of {0} into {1} without password (local developer listener)",
                    login, candidate );
                return open( user.get(), Optional.empty(), "Developer login" );
            }
        }
        return new LoginResult.Failed();
    }

    /**
     * Three outcomes. A named code that is active, after stripping, gives
     * Optional.of(Optional.of(code)); a named code that is unknown or inactive gives
     * Optional.of(empty). With no code, one active tenant is chosen and zero gives
     * Optional.of(empty). Two or more give empty, which callers answer with NoTenant. Example:
     * active [a, b], no code → NoTenant; code " b " → b; code "c" → login fails.
     */
    private Optional< Optional< String > > tenant( Optional< String > given ) {
        List< String > active = activeTenants();
        if( given.isPresent() ) {
            String code = given.get().strip();
            return Optional.of( active.contains( code ) ? Optional.of( code ) : Optional.empty() );
        }
        if( active.size() == 1 ) {
            return Optional.of( Optional.of( active.get( 0 ) ) );
        }
        return active.isEmpty() ? Optional.of( Optional.empty() ) : Optional.empty();
    }

    /**
     * The session starts in the user's home tenant with created and seen both set to now. The
     * plain token leaves only through the returned result.
     */
    private LoginResult open( Document user, Optional< String > idToken, String what ) {
        String token = newToken();
        Instant now = clock.instant();
        // The session starts in the user's own tenant; resolve() checks it against the user's scopes.
        AuthTables.SessionRow row = new AuthTables.SessionRow(
            hash( token ), user.id(), user.tenant(), user.tenant(), now, now, idToken );
        // Only the hash is stored, so the row alone cannot be presented as a token.
        tables.insertSession( row );
        LOG.log( System.Logger.Level.INFO, "{0} of {1} into {2}", what, login( user ), user.tenant() );
        return new LoginResult.Success( token, session( row, user ) );
    }

    /** Whether a login form must ask for the tenant. */
    public boolean tenantNeeded() {
        // With one active tenant login picks it itself; with none login fails anyway, so only two
        // or more need the question.
        return activeTenants().size() > 1;
    }

    // --- sessions ---

    public Optional< LoginSession > resolve( String token ) {
        // A session is valid only while now is before both created plus the absolute timeout and
        // seen plus the idle timeout. With the defaults, a session created at 08:00 and last seen
        // at 09:30 holds until 11:30, and never beyond 20:00.
        String tokenHash = hash( token );
        Optional< AuthTables.SessionRow > found = tables.session( tokenHash );
        if( found.isEmpty() ) {
            return Optional.empty();
        }
        Instant now = clock.instant();
        AuthTables.SessionRow row = found.get();
        if( now.isBefore( row.created().plus( settings.absoluteTimeout() ) )
                && now.isBefore( row.seen().plus( settings.idleTimeout() ) ) ) {
            // The user and tenant are checked again on every resolve. Deactivating the user or the
            // home tenant, or taking away SystemAdmin from a session in system, ends the session
            // at its next use.
            Optional< Document > user = user( row.userTenant(), row.userId() );
            if( user.isEmpty() || !active( user.get() )
                    || !activeTenants().contains( row.userTenant() )
                    || !scopes( user.get() ).contains( row.tenant() ) ) {
                // A session that fails these checks is deleted, not just refused, so the token
                // stays unknown afterwards.
                tables.deleteSession( tokenHash );
                return Optional.empty();
            }
            AuthTables.SessionRow seen = row;
            // The last-seen time is written at most once per TOUCH_INTERVAL. Seen at 10:00:00 and
            // resolved at 10:00:40 → no write; resolved at 10:01:00 → written. The stored seen
            // time can thus lag real use by up to a minute, and the idle timeout counts from it.
            if( !now.isBefore( row.seen().plus( TOUCH_INTERVAL ) ) ) {
                tables.touchSession( tokenHash, now );
                // Rebuilt so the returned session reports the new seen time without reading the
                // row again.
                seen = new AuthTables.SessionRow( row.tokenHash(), row.userId(), row.userTenant(),
                    row.tenant(), row.created(), now, row.idToken() );
            }
            return Optional.of( session( seen, user.get() ) );
        }
        // A session past either timeout is removed as soon as it is presented.
        tables.deleteSession( tokenHash );
        return Optional.empty();
    }

    /** Ends the session — the token becomes unknown — and returns the id token it was opened
      * with, if any. */
    public Optional< String > logout( String token ) {
        // The id token is read before the row is deleted; an unknown token gives an empty result.
        String tokenHash = hash( token );
        Optional< String > idToken =
            tables.session( tokenHash ).flatMap( AuthTables.SessionRow::idToken );
        tables.deleteSession( tokenHash );
        return idToken;
    }

    /** Moves the session into another of the user's scopes. */
    public LoginSession switchTenant( String token, String tenant ) {
        // Resolving first means an expired or revoked session cannot switch. tenants() holds the
        // scopes computed during that resolve.
        LoginSession session = resolve( token )
            .orElseThrow( () -> new IllegalArgumentException( "Not logged in" ) );
        if( !session.tenants().contains( tenant ) ) {
            throw new IllegalArgumentException(
                session.login() + " may not enter " + tenant );
        }
        // After the row update the session is resolved again. The returned session then carries
        // the new tenant and the admin rights that apply there.
        tables.switchTenant( hash( token ), tenant );
        return resolve( token ).orElseThrow();
    }

    /** Deletes the sessions past either timeout; {@link #resolve(String)} stays correct without
      * it. @return the number of deleted sessions */
    public int expire() {
        // Cutoffs are created before now minus the absolute timeout, or seen before now minus the
        // idle timeout. At 20:00 with the defaults: created before 08:00 or seen before 18:00.
        Instant now = clock.instant();
        return tables.deleteExpired( now.minus( settings.absoluteTimeout() ),
            now.minus( settings.idleTimeout() ) );
    }

    // --- password administration ---

    /** Sets the password if it follows the rules; empty list on success, otherwise the
      * violations. Ends all sessions of the user. */
    public List< Violation > setPassword( String tenant, String userId, char[] password ) {
        // The public path never sets the must-change flag.
        return setPassword( tenant, userId, password, false );
    }

    private List< Violation > setPassword( String tenant, String userId, char[] password,
                                           boolean mustChange ) {
        try {
            // The rules are read from the current system config on each call.
            List< Violation > violations = rules().check( password );
            if( !violations.isEmpty() ) {
                return violations;
            }
            // The user is looked up only after the rules. So a rule-breaking password for an
            // unknown user returns violations rather than throwing.
            user( tenant, userId ).orElseThrow(
                () -> new IllegalArgumentException( "No user " + userId + " in " + tenant ) );
            // The must-change flag is stored with the hash; among the callers of this method only
            // resetPassword passes true.
            tables.setHash( userId, hasher.hash( password ), clock.instant(), mustChange );
            // Every session of the user ends, including the caller's own; changePassword opens a
            // fresh one afterwards.
            int ended = tables.deleteSessionsOf( userId );
            LOG.log( System.Logger.Level.INFO, "Password of user {0} in {1} set, {2} sessions ended",
                userId, tenant, ended );
            return List.of();
        } finally {
            PasswordHasher.wipe( password );
        }
    }

    /** Sets a generated one-time password for the named user, which must be changed after
      * login, and returns it. Ends all sessions of the user. */
    public char[] resetPassword( String tenant, String login ) {
        // An unknown login throws the message from noUser, which lists the tenant's users or the
        // existing tenants.
        Document user = userByLogin( tenant, login )
            .orElseThrow( () -> noUser( tenant, login ) );
        char[] password = randomPassword( rules() );
        // setPassword wipes what it gets, so it receives a clone; the original is returned, and
        // the caller must wipe it.
        List< Violation > violations = setPassword( tenant, user.id(), password.clone(), true );
        if( !violations.isEmpty() ) {
            throw new IllegalStateException( "The generated password breaks the rules: " + violations );
        }
        LOG.log( System.Logger.Level.WARNING, "One-time password set for {0} in {1} (reset-password)", login, tenant );
        return password;
    }

    /** The user changes their password; requires the current one. On success, all sessions
      * of the user end and a fresh one is handed out. */
    public PasswordChange changePassword( String token, char[] current, char[] password ) {
        try {
            // A password change needs a valid session, which also supplies the user id and
            // tenants.
            LoginSession session = resolve( token )
                .orElseThrow( () -> new IllegalArgumentException( "Not logged in" ) );
            // The current password goes through the same check as login, including lock refusal
            // and failure counting.
            if( passwords.authenticate( session.userId(), current ).isEmpty() ) {
                LOG.log( System.Logger.Level.INFO, "Password change of {0} refused: wrong current password", session.login() );
                return new PasswordChange.WrongPassword();
            }
            // The fresh session keeps the id token of the old one.
            Optional< String > idToken =
                tables.session( hash( token ) ).flatMap( AuthTables.SessionRow::idToken );
            // A clone goes in because setPassword wipes it; the finally wipes the original.
            // setPassword deletes this session too, which is why the id token was read just
            // before.
            List< Violation > violations = setPassword( session.userTenant(), session.userId(), password.clone() );
            if( !violations.isEmpty() ) {
                return new PasswordChange.Invalid( violations );
            }
            String fresh = newToken();
            // The fresh session keeps the old created time and current tenant, so the absolute
            // timeout still counts from the first login.
            tables.insertSession( new AuthTables.SessionRow( hash( fresh ), session.userId(),
                session.userTenant(), session.tenant(), session.created(), clock.instant(), idToken ) );
            // Read back through resolve so the result carries the same checks and fields as any
            // other session.
            return new PasswordChange.Changed( fresh, resolve( fresh ).orElseThrow() );
        } finally {
            PasswordHasher.wipe( current );
            PasswordHasher.wipe( password );
        }
    }

    /** Creates the first tenant and its admin — only into an empty deployment: with any tenant
      * present the call does nothing and returns empty. The password must follow the rules; on
      * violation the call throws and creates nothing.
      * @return the admin's id */
    public Optional< String > createInitialAdmin( String tenantCode, String login, char[] password ) {
        // Any Tenant document, active or not, counts as present and makes this call do nothing.
        AppSnapshot system = snapshots.get( "system" );
        if( !system.store().list( "system", system.templates().require( "Tenant" ) ).isEmpty() ) {
            PasswordHasher.wipe( password );
            return Optional.empty();
        }
        // Checked before committing, so that a bad password leaves no tenant without admin.
        List< Violation > unacceptable = rules().check( password );
        if( !unacceptable.isEmpty() ) {
            PasswordHasher.wipe( password );
            throw new IllegalArgumentException( "The password does not follow the password rules: " + unacceptable );
        }
        // The tenant document lives in the system tenant, with Code and Name both set to the given
        // code.
        Document tenant = Document.create( system.templates().require( "Tenant" ), "system" )
            .with( "Code", tenantCode )
            .with( "Name", tenantCode );
        // Both Admin and SystemAdmin are set, so this first user's scopes are its own tenant and
        // system.
        Document admin = Document.create( userTemplate(), tenantCode )
            .with( "Login", login )
            .with( "Name", "Administrator" )
            .with( "Admin", BooleanValue.TRUE )
            .with( "SystemAdmin", BooleanValue.TRUE );
        // Tenant and admin are committed in one change set by system; any result other than
        // Committed throws.
        if( !( snapshots.commit( ChangeSet.builder().create( tenant ).create( admin ).build(),
                "system" ) instanceof CommitResult.Committed ) ) {
            throw new IllegalStateException( "Cannot create the first tenant and its admin" );
        }
        // The rules are checked again here, then the password is wiped and stored without the
        // must-change flag.
        List< Violation > violations = setPassword( tenantCode, admin.id(), password );
        if( !violations.isEmpty() ) {
            throw new IllegalStateException( violations.toString() );
        }
        LOG.log( System.Logger.Level.WARNING, "Created tenant {0} and its admin user {1}", tenantCode, login );
        return Optional.of( admin.id() );
    }

    /** Creates a non-system admin of an existing tenant, who must change the password after
      * login. A violation of the password rules is returned (empty means created) and nothing
      * is created. */
    public List< Violation > createTenantAdmin( String tenantCode, String login,
                                                char[] password, String by ) {
        // A password chosen by the caller still gets the must-change flag, because createAdmin
        // always stores true.
        return createAdmin( tenantCode, login, password, false, by );
    }

    /** Creates an admin of an existing tenant, a system admin if asked, with a generated
      * one-time password.
      * @return the generated password
      * @throws IllegalArgumentException if the admin cannot be created */
    public char[] createAdmin( String tenantCode, String login, boolean systemAdmin, String by ) {
        // The private createAdmin wipes its argument, so a clone goes in and the original is
        // returned on success.
        char[] password = randomPassword( rules() );
        List< Violation > violations = createAdmin( tenantCode, login, password.clone(), systemAdmin, by );
        if( !violations.isEmpty() ) {
            // On failure the generated password is wiped, since no caller receives it.
            PasswordHasher.wipe( password );
            throw new IllegalArgumentException(
                "Cannot create " + login + " in tenant " + tenantCode + ": " + violations );
        }
        return password;
    }

    private List< Violation > createAdmin( String tenantCode, String login, char[] password,
                                           boolean systemAdmin, String by ) {
        try {
            // The tenant must exist, but need not be active; an unknown one throws instead of
            // returning violations.
            if( find( "system", "Tenant", "Code", tenantCode ).isEmpty() ) {
                throw new IllegalArgumentException( "No tenant " + tenantCode );
            }
            List< Violation > violations = rules().check( password );
            if( !violations.isEmpty() ) {
                return violations;
            }
            // The login is stripped, matching how userByLogin looks logins up.
            Document admin = Document.create( userTemplate(), tenantCode )
                .with( "Login", login.strip() )
                .with( "Admin", BooleanValue.TRUE );
            if( systemAdmin ) {
                admin = admin.with( "SystemAdmin", BooleanValue.TRUE );
            }
            CommitResult result = snapshots.commit(
                ChangeSet.builder().create( admin ).build(), by );
            // A rejected commit's violations are returned the same way as password violations, and
            // nothing is stored.
            if( result instanceof CommitResult.Rejected rejected ) {
                return rejected.violations().stream().map( v -> v.violation() ).toList();
            }
            if( !( result instanceof CommitResult.Committed ) ) {
                throw new IllegalStateException( "Cannot create the admin of " + tenantCode + ": " + result );
            }
            // The hash is stored only after the commit succeeded, and always with must-change set.
            tables.setHash( admin.id(), hasher.hash( password ), clock.instant(), true );
            LOG.log( System.Logger.Level.WARNING, "{0} created the {1}admin {2} of tenant {3}",
                by, systemAdmin ? "system " : "", login, tenantCode );
            return List.of();
        } finally {
            PasswordHasher.wipe( password );
        }
    }

    // --- reading for the admin interfaces ---

    /** The tenants a user may enter: the user's own tenant, plus the reserved {@code system}
      * tenant for a {@code SystemAdmin}. */
    public List< String > scopes( Document user ) {
        // Home tenant first, then system for a SystemAdmin; resolve and switchTenant both check
        // against this list.
        return systemAdmin( user ) ? List.of( user.tenant(), "system" ) : List.of( user.tenant() );
    }

    /** The password rules from the {@code system} tenant's config. */
    public PasswordRules rules() {
        // Read from the system config on each call, so a config change applies to the next check.
        return PasswordRules.of( snapshots.get( "system" ).config().get( PasswordRules.TEMPLATE ) );
    }

    /** A generated password that follows the rules; letters that are easily mixed up (0, O, 1,
      * l, I) are avoided. */
    public static char[] randomPassword( PasswordRules rules ) {
        // The alphabets leave out 0, O, 1, l and I.
        String upper = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        String lower = "abcdefghijkmnopqrstuvwxyz";
        String digits = "23456789";
        String special = "-_.+!?";
        List< Character > chars = new ArrayList<>();
        add( chars, digits, rules.minDigits() );
        add( chars, upper, rules.minUpperCase() );
        add( chars, lower, rules.minLowerCase() );
        add( chars, special, rules.minSpecialChars() );
        // Fills up to the larger of minLength and 16. Example: one digit, one upper, one lower,
        // one special and minLength 12 give 4 characters, then 12 more for 16. When the minimums
        // alone exceed that length, nothing is added.
        add( chars, upper + lower + digits,
            Math.max( Math.max( rules.minLength(), 16 ) - chars.size(), 0 ) );
        // The shuffle keeps the required classes out of fixed positions at the start.
        Collections.shuffle( chars, RANDOM );
        char[] password = new char[ chars.size() ];
        for( int i = 0; i < password.length; i++ ) {
            password[ i ] = chars.get( i );
        }
        return password;
    }

    /**
     * Picks count characters uniformly from the alphabet; a count of zero or less adds nothing.
     */
    private static void add( List< Character > chars, String alphabet, int count ) {
        for( int i = 0; i < count; i++ ) {
            chars.add( alphabet.charAt( RANDOM.nextInt( alphabet.length() ) ) );
        }
    }

    /** @param lockedUntil the end of an active lock, or empty if the user may log in */
    public record UserSummary( String login, String name, boolean admin, boolean systemAdmin,
        boolean active, boolean oidc, boolean password, boolean mustChange,
        Optional< Instant > lockedUntil ) {
    }

    public record TenantSummary( String code, boolean active, List< UserSummary > users ) {
    }

    /** The administration's view of one tenant or of all.
      * @param tenant the code of the tenant, or empty for all
      * @throws IllegalArgumentException if a single tenant is named without existing */
    public List< TenantSummary > users( Optional< String > tenant ) {
        // Every Tenant document is listed; only the matching ones get a summary with their users.
        // The result is sorted by code.
        AppSnapshot system = snapshots.get( "system" );
        List< TenantSummary > summaries = new ArrayList<>();
        List< String > codes = new ArrayList<>();
        for( Document document : system.store().list( "system", system.templates().require( "Tenant" ) ) ) {
            String code = document.string( "Code" ).value();
            codes.add( code );
            if( tenant.isEmpty() || tenant.get().equals( code ) ) {
                summaries.add( new TenantSummary( code, active( document ), usersOf( code ) ) );
            }
        }
        // The error lists every tenant code, sorted: "No tenant x; tenants: a, b".
        if( tenant.isPresent() && summaries.isEmpty() ) {
            Collections.sort( codes );
            throw new IllegalArgumentException(
                "No tenant " + tenant.get()
                    + ( codes.isEmpty() ? "; there are no tenants" : "; tenants: " + String.join( ", ", codes ) ) );
        }
        summaries.sort( Comparator.comparing( TenantSummary::code ) );
        return summaries;
    }

    /**
     * One credential read per user; a lock is reported only while its end is still in the future.
     */
    private List< UserSummary > usersOf( String tenant ) {
        AppSnapshot snapshot = snapshots.get( tenant );
        List< UserSummary > users = new ArrayList<>();
        for( Document user : snapshot.store().list( tenant, snapshot.templates().require( "User" ) ) ) {
            Optional< AuthTables.Credential > credential = tables.credential( user.id() );
            users.add( new UserSummary(
                login( user ),
                user.string( "Name" ).isNull() ? "" : user.string( "Name" ).value(),
                admin( user ),
                systemAdmin( user ),
                active( user ),
                !user.string( "OidcIdentifier" ).isNull(),
                credential.isPresent(),
                credential.map( AuthTables.Credential::mustChange ).orElse( false ),
                credential.flatMap( AuthTables.Credential::lockedUntil )
                    .filter( until -> until.isAfter( clock.instant() ) ) ) );
        }
        // Sorted by login, so the admin views and noUser's message list users in a stable order.
        users.sort( Comparator.comparing( UserSummary::login ) );
        return users;
    }

    /** A lookup error names which users are there — "No user" alone leaves the caller to
      * guess what login or tenant was meant. */
    private IllegalArgumentException noUser( String tenant, String login ) {
        // If the tenant itself is missing, users() throws, and that exception, which names the
        // tenants, is returned instead.
        List< String > logins;
        try {
            logins = users( Optional.of( tenant ) ).get( 0 ).users().stream()
                .map( UserSummary::login )
                .toList();
        } catch( IllegalArgumentException none ) {
            return none;
        }
        return new IllegalArgumentException(
            "No user " + login + " in tenant " + tenant + ( logins.isEmpty()
                ? "; it has no users" : "; its users: " + String.join( ", ", logins ) ) );
    }

    /** The codes of all active tenants. */
    public List< String > activeTenants() {
        // Every call lists the tenants again; a tenant whose Active is unset is left out. The
        // order is the store's listing order.
        AppSnapshot system = snapshots.get( "system" );
        List< String > active = new ArrayList<>();
        for( Document tenant : system.store().list( "system", system.templates().require( "Tenant" ) ) ) {
            if( active( tenant ) ) {
                active.add( tenant.string( "Code" ).value() );
            }
        }
        return active;
    }

    // --- internals ---

    private Optional< Document > userByLogin( String tenant, String login ) {
        // Surrounding blanks are ignored, and a blank login never matches any user.
        String wanted = login.strip();
        return wanted.isEmpty() ? Optional.empty() : find( tenant, "Login", wanted );
    }

    /** Finds a user of the tenant by a field. */
    private Optional< Document > find( String tenant, String field, String value ) {
        return find( tenant, "User", field, value );
    }

    private Optional< Document > find( String tenant, String template, String field, String value ) {
        AppSnapshot snapshot = snapshots.get( tenant );
        // At most one document is asked for. If several users share the value, whichever the store
        // returns first is used.
        return snapshot.store().find( tenant, snapshot.templates().require( template ),
            field, StringValue.of( value ), false, 1 ).stream().findFirst();
    }

    private Optional< Document > user( String tenant, String id ) {
        AppSnapshot snapshot = snapshots.get( tenant );
        // Loads the user by id in the given tenant, as resolve does with the session's home
        // tenant.
        return snapshot.store().load( tenant, snapshot.templates().require( "User" ), id );
    }

    private Template userTemplate() {
        // The User template comes from the system snapshot, for tenants that exist and for the one
        // createInitialAdmin is creating.
        return snapshots.get( "system" ).templates().require( "User" );
    }

    /**
     * The session's public id is the first 8 hex characters of the token hash, so it names a
     * session without carrying the token.
     */
    private LoginSession session( AuthTables.SessionRow row, Document user ) {
        String name = user.string( "Name" ).isNull() ? login( user ) : user.string( "Name" ).value();
        // A user without a Name shows the login, and one without a Language gets en.
        String language = user.string( "Language" ).isNull() ? "en" : user.string( "Language" ).value();
        boolean inSystem = row.tenant().equals( "system" );
        // The must-change flag is read from the credential each time, so a reset shows up at the
        // next resolve.
        boolean mustChange = tables.credential( user.id() )
            .map( AuthTables.Credential::mustChange ).orElse( false );
        return new LoginSession( row.tokenHash().substring( 0, 8 ),
            user.id(), login( user ), name, language,
            // In the system tenant, admin rights come from SystemAdmin; elsewhere from Admin.
            inSystem ? systemAdmin( user ) : admin( user ), systemAdmin( user ),
            row.userTenant(), row.tenant(), scopes( user ), mustChange,
            row.idToken().isPresent(), row.created(), row.seen() );
    }

    private static String login( Document user ) {
        return user.string( "Login" ).value();
    }

    /**
     * An unset flag counts as false, so a tenant or user without Active cannot log in.
     */
    private static boolean active( Document document ) {
        BooleanValue active = document.bool( "Active" );
        return !active.isNull() && active.value();
    }

    private static boolean admin( Document user ) {
        BooleanValue admin = user.bool( "Admin" );
        return !admin.isNull() && admin.value();
    }

    private static boolean systemAdmin( Document user ) {
        BooleanValue admin = user.bool( "SystemAdmin" );
        return !admin.isNull() && admin.value();
    }

    /**
     * 32 random bytes give 43 URL-safe Base64 characters without padding.
     */
    private static String newToken() {
        byte[] random = new byte[ 32 ];
        RANDOM.nextBytes( random );
        return Base64.getUrlEncoder().withoutPadding().encodeToString( random );
    }

    /**
     * 64 lowercase hex characters of the SHA-256 over the token's UTF-8 bytes. It is used as the
     * key of session rows everywhere here.
     */
    static String hash( String token ) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance( "SHA-256" ).digest( token.getBytes( StandardCharsets.UTF_8 ) ) );
        } catch( NoSuchAlgorithmException ex ) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException( ex );
        }
    }

    /** The local password backend: checks passwords against the stored hashes and locks a
      * user after too many failures in a row. */
    private final class LocalPasswords implements IdentityProvider.Password {

        @Override
        public String name() {
            return "password";
        }

        @Override
        public Optional< String > authenticate( String userId, char[] password ) {
            // A user without a stored credential, such as an OIDC-only user, is refused with the
            // same hashing cost.
            Optional< AuthTables.Credential > stored = tables.credential( userId );
            if( stored.isEmpty() ) {
                // Equal cost as for a wrong password, and a message that says which of both.
                hasher.verify( password, dummyHash );
                LOG.log( System.Logger.Level.INFO, "Login failed: user {0} has no password", userId );
                return Optional.empty();
            }
            AuthTables.Credential credential = stored.get();
            Instant now = clock.instant();
            // During a lock the real hash is not checked and no failure is counted, so even the
            // correct password is refused until the lock ends.
            if( credential.lockedUntil().isPresent() && now.isBefore( credential.lockedUntil().get() ) ) {
                hasher.verify( password, dummyHash );
                LOG.log( System.Logger.Level.WARNING, "Login refused: user {0} is locked until {1}", userId, credential.lockedUntil().get() );
                return Optional.empty();
            }
            if( !hasher.verify( password, credential.hash() ) ) {
                // With maxLoginAttempts 5 and 4 failures stored, another wrong password makes 5,
                // which is at least 5. That locks until now plus locked and stores the counter as
                // 0. With maxLoginAttempts 0 no lock is set and the count keeps growing.
                int failures = credential.failures() + 1;
                PasswordRules rules = rules();
                Optional< Instant > lock = rules.maxLoginAttempts() > 0
                    && failures >= rules.maxLoginAttempts()
                        ? Optional.of( now.plus( rules.locked() ) )
                        : Optional.empty();
                tables.recordFailure( userId, lock.isPresent() ? 0 : failures, lock );
                LOG.log( System.Logger.Level.INFO, "Login failed: wrong password for user {0} ({1} in a row){2}",
                    userId, failures, lock.map( l -> ", locked until " + l ).orElse( "" ) );
                return Optional.empty();
            }
            // After a success that follows failures or a lock, or when the hash needs the current
            // iteration count, the credential is rewritten with now and the existing must-change
            // flag. The hash is recomputed only when needsRehash says so.
            if( credential.failures() > 0 || credential.lockedUntil().isPresent()
                    || hasher.needsRehash( credential.hash() ) ) {
                tables.setHash( userId,
                    hasher.needsRehash( credential.hash() ) ? hasher.hash( password ) : credential.hash(),
                    now, credential.mustChange() );
            }
            return Optional.of( userId );
        }
    }
}
