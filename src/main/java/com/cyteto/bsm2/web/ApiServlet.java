/*
 * Serves a JSON API over HTTP for one application. Every request goes through service, which sets
 * response headers, requires the CSRF header on non-GET methods, splits the path info into
 * segments and hands them to route. route dispatches on the first segment. The login, logout,
 * session, tenant, password, user-password, tenant-admin, version and text routes each handle
 * their own session checks. Every other route first needs a resolved login session with no pending
 * password change and works through a tenant-scoped UserSession. Handlers either return the JSON
 * answer, which is sent with status 200 unless a status was set earlier, or throw one of the
 * private exception types, which service maps to 400, 401, 403, 404 or 500 with an error body.
 */
package com.cyteto.bsm2.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyteto.bsm2.auth.Auth;
import com.cyteto.bsm2.auth.LoginResult;
import com.cyteto.bsm2.auth.LoginSession;
import com.cyteto.bsm2.auth.OidcLogin;
import com.cyteto.bsm2.auth.PasswordChange;
import com.cyteto.bsm2.auth.SystemScope;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.edit.EditSessionNotFoundException;
import com.cyteto.bsm2.edit.EditState;
import com.cyteto.bsm2.i18n.Translations;
import com.cyteto.bsm2.i18n.Translator;
import com.cyteto.bsm2.runtime.AppVersion;
import com.cyteto.bsm2.script.ScriptException;
import com.cyteto.bsm2.service.AppServices;
import com.cyteto.bsm2.service.UserSession;
import com.cyteto.bsm2.store.CommitResult;
import com.cyteto.bsm2.store.Page;
import com.cyteto.bsm2.store.PageRequest;
import com.cyteto.bsm2.store.SeriesQuery;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.FieldFilter;
import com.cyteto.bsm2.template.SeriesDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;
import com.cyteto.bsm2.value.ValueFormatException;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntSupplier;

/** The JSON endpoint the SPA talks to.
  *
  * One servlet per application, each with its own session cookie. The servlet resolves the
  * logged-in session from the cookie, continues it inside a {@link UserSession} and maps
  * exceptions to status codes and an `error` message.
  *
  * Every non-GET request must carry the {@link #CSRF_HEADER} header; the session cookie is
  * {@code HttpOnly} and {@code SameSite=Strict}, and {@code Secure} on secure requests.
  */
public final class ApiServlet extends HttpServlet {

    /** The login methods the login screen offers. */
    public record LoginMethods(boolean password, boolean oidc, String oidcLabel, boolean oidcIcon) {

        /**
         * Password login only, with no OIDC button, an empty label and no icon. The shorter
         * constructor uses it as its default.
         */
        public static final LoginMethods PASSWORD = new LoginMethods(true, false, "", false);

        /**
         * Offers the given methods without an OIDC label or icon.
         */
        public LoginMethods(boolean password, boolean oidc) {
            this(password, oidc, "", false);
        }
    }

    /** The developer login of a local development server: a request on the given port
      * without a session is logged in as this login. */
    public record DeveloperLogin(IntSupplier port, String login) {
    }

    private static final long serialVersionUID = 1L;

    private static final System.Logger LOG = System.getLogger(
            ApiServlet.class.getName());

    /**
     * Prefix of the per-application cookie name; cookieName appends the sanitized application
     * name.
     */
    public static final String COOKIE = "bsm2_session_";
    /**
     * service tests only whether this header is present on non-GET requests; its value is never
     * examined.
     */
    public static final String CSRF_HEADER = "X-Bsm2";

    private final transient AppServices services;
    private final transient Auth auth;
    /**
     * Empty unless a developer login is configured; session() consults it only when a request
     * carries no resolvable token.
     */
    private final transient Optional<DeveloperLogin> developer;
    private final transient LoginMethods methods;
    private final transient Optional<OidcLogin> oidc;
    private final transient AppVersion version;
    /**
     * Application name that withApp writes into every session and anonymous answer.
     */
    private final String app;
    /**
     * Derived once from app, so every request reads and writes the same cookie name.
     */
    private final String cookie;

    /**
     * Password-only setup without OIDC, with an AppVersion built for the current directory.
     */
    public ApiServlet(String app, AppServices services, Auth auth,
                      Optional<DeveloperLogin> developer) {
        this(app, services, auth, developer, LoginMethods.PASSWORD, Optional.empty(),
                AppVersion.of(app, Path.of("."), "default",
                        Optional.empty()));
    }

    /** Largest accepted request body in bytes. */
    private static final int MAX_BODY = 1024 * 1024;

    /**
     * Stores the collaborators unchanged; only the cookie name is computed here.
     */
    public ApiServlet(String app, AppServices services, Auth auth,
                      Optional<DeveloperLogin> developer, LoginMethods methods,
                      Optional<OidcLogin> oidc, AppVersion version) {
        this.methods = methods;
        this.version = version;
        this.oidc = oidc;
        this.app = app;
        this.cookie = cookieName(app);
        this.services = services;
        this.auth = auth;
        this.developer = developer;
    }

    /**
     * Overrides service rather than doGet or doPost, so every HTTP method, including PUT and
     * DELETE, goes through one router and one exception mapping.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // These headers are set before any routing, so error answers carry them as well.
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.setHeader("Referrer-Policy", "same-origin");
        response.setHeader("Cache-Control", "no-store");
        try {
            // A request that fails this check never reaches route, so not even login, logout or
            // the session bootstrap run without the header.
            if ( !request.getMethod().equals("GET")
                    && request.getHeader(CSRF_HEADER) == null )
                error(response, HttpServletResponse.SC_FORBIDDEN, "Missing header " + CSRF_HEADER);
            else {
                var path = path(request);
                JsonNode result = route(request, response, path);
                // A null result leaves the response body unwritten.
                if ( result != null )
                    send(response, HttpServletResponse.SC_OK, result);
            }
        } catch (NotLoggedIn ex) {
            // NotLoggedIn carries no message, so the text is fixed here.
            error(response, HttpServletResponse.SC_UNAUTHORIZED, "Not logged in");
        } catch (Forbidden ex) {
            error(response, HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
        } catch (NotFound | EditSessionNotFoundException ex) {
            error(response, HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
        } catch (BadRequest | ValueFormatException ex) {
            error(response, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        } catch (IllegalArgumentException ex) {
            // Any other IllegalArgumentException that reaches this point is treated as a client
            // error and answered with its own message.
            error(response, HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        } catch (ScriptException ex) {
            // The full exception goes only to the log, together with method and URI; the client
            // learns just which script failed.
            LOG.log(System.Logger.Level.ERROR,
                    "Script failed in " + request.getMethod() + " "
                            + request.getRequestURI(), ex);
            error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "A script failed: " + ex.script());
        } catch (RuntimeException ex) {
            // This catch must stay after the more specific ones, since Java rejects a superclass
            // catch placed before a subclass catch. IOException is not caught and goes to the
            // container.
            LOG.log(System.Logger.Level.ERROR,
                    "Request failed: " + request.getMethod() + " "
                            + request.getRequestURI(), ex);
            error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal error");
        }
    }

    /**
     * Each branch validates the segment count and method with expect before doing any work. The
     * default branch builds the user context that all document, edit, action, app and search
     * routes share.
     */
    private JsonNode route(HttpServletRequest request,
                           HttpServletResponse response, List<String> path) throws IOException {
        var method = request.getMethod();
        // An empty path becomes "", which falls to the default branch: it needs a session and then
        // ends in NotFound.
        var first = path.isEmpty() ? "" : path.get(0);
        return switch ( first ) {
            case "session" -> {
                // expect checks the segment count before the method, so /session/x answers 404
                // while POST /session answers 400.
                expect(method, "GET", path, 1);
                // On the developer port this may log in and set a cookie. Without any session the
                // answer is the anonymous bootstrap, with the language negotiated from
                // Accept-Language.
                var session = session(request, response);
                var bootstrap = session.map(ApiJson::session)
                        .orElseGet(ApiJson::anonymous);
                bootstrap.put("language",
                        translator(session, request).language());
                yield withApp(bootstrap);
            }
            case "login" -> {
                expect(method, "POST", path, 1);
                yield login(request, response);
            }
            case "logout" -> {
                expect(method, "POST", path, 1);
                // The raw token is read here, not through session(), so logout never triggers the
                // developer login.
                var token = token(cookie, request);
                // The id token hint, if any, is read while the session is dropped.
                var idToken = token.flatMap(auth::logout);
                // The cookie is cleared unconditionally, even when no token was sent or the token
                // was unknown.
                clearCookie(cookie, request, response);
                // With an identity provider, the browser visits its logout page as well
                // and returns to the application afterwards.
                var logoutUri = idToken.flatMap(t -> oidc.flatMap(
                        o -> o.logoutUri(t, OidcServlet.origin(request) + "/")));
                // logoutUrl is added only when the logout returned an id token, OIDC is configured
                // and the provider gives a logout URI.
                var anonymous = withApp(ApiJson.anonymous());
                logoutUri.ifPresent(uri -> anonymous.put("logoutUrl", uri.toString()));
                yield anonymous;
            }
            case "tenant" -> {
                expect(method, "POST", path, 1);
                // Works from the raw cookie token rather than session(), so there is no developer
                // auto-login here. The cookie is not reset, and the same token continues in the
                // new tenant.
                var token = token(cookie, request)
                        .orElseThrow(NotLoggedIn::new);
                yield withApp(ApiJson.session(auth.switchTenant(token,
                        text(body(request), "tenant"))));
            }
            case "password" -> {
                expect(method, "POST", path, 1);
                yield changePassword(request, response);
            }
            case "users" -> {
                // Only users/{id}/password exists; segment 1 is the user id and is passed through
                // unchecked.
                expect(method, "POST", path, 3);
                if ( !path.get(2).equals("password") )
                    throw new NotFound("No such resource: /"
                            + String.join("/", path));
                yield setPassword(request, response, path.get(1));
            }
            case "tenants" -> {
                // Only tenants/{tenant}/admin exists; segment 1 names the tenant the administrator
                // is created in.
                expect(method, "POST", path, 3);
                if ( !path.get(2).equals("admin") )
                    throw new NotFound("No such resource: /"
                            + String.join("/", path));
                yield createTenantAdmin(request, response, path.get(1));
            }
            case "version" -> {
                expect(method, "GET", path, 1);
                // The session is only checked for presence, and its value is discarded; version
                // data is withheld from anonymous callers.
                session(request, response).orElseThrow(NotLoggedIn::new);
                var node = ApiJson.version(version);
                node.put("describe", version.describe());
                node.put("java", System.getProperty("java.version"));
                yield node;
            }
            case "texts" -> {
                expect(method, "GET", path, 1);
                var tr = translator(session(request, response), request);
                var texts = ApiJson.object();
                texts.put("language", tr.language());
                var out = texts.putObject("texts");
                var translations = translations();
                // Keys are enumerated from the "en" table, so only ui. keys present there are
                // sent. For example, a key ui.save is sent as save with its text in the negotiated
                // language.
                for ( var key : translations.entries("en").keySet() )
                    if ( key.startsWith("ui.") )
                        out.put(key.substring(3), tr.text(key));
                yield texts;
            }
            default -> {
                // A pending password change blocks every route below but not the named routes
                // above, so the password route stays reachable.
                var session = session(request, response)
                        .orElseThrow(NotLoggedIn::new);
                if ( session.mustChangePassword() )
                    throw new Forbidden("Change your password first");
                // Every route below works through this UserSession, scoped to the session's
                // current tenant, login and language.
                var user = services.as(session.tenant(), session.login(),
                        session.language());
                var tr = translator(Optional.of(session), request);
                // An unknown template name passes the guard silently, because the lookup is empty;
                // the later template lookup then answers 404. A refusal reason becomes a 403 with
                // that reason as its message.
                Guard guard = name -> user.templates().get(name)
                        .flatMap(t -> SystemScope.refusal(t, session.tenant(),
                                session.admin()))
                        .ifPresent(reason -> {
                            throw new Forbidden(reason);
                        });
                // Documents and actions of a template refused in this scope are
                // forbidden, whichever verb or nesting follows.
                if ( (first.equals("documents") || first.equals("actions"))
                        && path.size() > 1 )
                    guard.check(path.get(1));
                // The guard has already run for documents and actions. Edits receive it because
                // their template names arrive in the request body rather than in the path.
                yield switch ( first ) {
                    case "templates" -> templates(method, path, user, tr);
                    case "documents" -> documents(method, path, user, tr,
                            request);
                    case "edits" -> edits(method, path, user, request, tr,
                            guard);
                    case "actions" -> actions(method, path, user, request, tr);
                    case "app" -> appActions(method, path, user, session,
                            request, tr);
                    case "search" -> {
                        expect(method, "GET", path, 1);
                        yield search(user, session, request, tr);
                    }
                    // Unknown first segments are reported only after login, so anonymous callers
                    // get 401 rather than 404.
                    default -> throw new NotFound("No such resource: /"
                            + String.join("/", path));
                };
            }
        };
    }

    // Authentication --------------------------------------------------------

    private JsonNode login(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {
        // text throws BadRequest when login or password is missing, so both fields are required.
        // The password is passed to auth as a char array.
        var body = body(request);
        var password = text(body, "password").toCharArray();
        var tenant = Optional.ofNullable(body.get("tenant")).map(JsonNode::asText);
        // This pattern switch has no default, so the compiler requires it to cover every
        // LoginResult; adding a result kind requires a new case here.
        return switch ( auth.login(text(body, "login"), password, tenant) ) {
            case LoginResult.Success success -> {
                setCookie(cookie, request, response, success.token());
                yield withApp(ApiJson.session(success.session()));
            }
            // The status is set before the body is returned, and send keeps it because send only
            // replaces a status of 200. This answer is not passed through withApp.
            case LoginResult.Failed failed -> {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                var result = ApiJson.anonymous();
                result.put("message", "Login or password is wrong");
                yield result;
            }
            // withApp first writes tenantNeeded from auth.tenantNeeded(), because the anonymous
            // node is not logged in. The put below then overwrites it with true.
            case LoginResult.NoTenant noTenant -> {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                var result = withApp(ApiJson.anonymous());
                result.put("message", "Which tenant?");
                result.put("tenantNeeded", true);
                yield result;
            }
        };
    }

    /**
     * Needs both a cookie token and a resolvable session, each missing case giving 401. The
     * session is used only to pick the language of violation messages.
     */
    private JsonNode changePassword(HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        var token = token(cookie, request).orElseThrow(NotLoggedIn::new);
        var session = auth.resolve(token).orElseThrow(NotLoggedIn::new);
        var body = body(request);
        var current = text(body, "current").toCharArray();
        var password = text(body, "password").toCharArray();
        var result = ApiJson.object();
        // Exhaustive over PasswordChange with no default, like the login switch. Every outcome is
        // answered with status 200, and the client reads the outcome field.
        switch ( auth.changePassword(token, current, password) ) {
            case PasswordChange.Changed changed -> {
                // The cookie is replaced with the token the change returns, so later requests use
                // that token.
                setCookie(cookie, request, response, changed.token());
                result.put("outcome", "changed");
            }
            case PasswordChange.WrongPassword wrong -> result.put("outcome", "wrong");
            case PasswordChange.Invalid invalid -> {
                result.put("outcome", "invalid");
                result.set("violations",
                        ApiJson.violations(invalid.violations(),
                                translator(Optional.of(session), request)));
            }
        }
        return result;
    }

    /**
     * Lets an administrator set another user's password. It is refused once the session has
     * switched to a tenant other than the administrator's own.
     */
    private JsonNode setPassword(HttpServletRequest request,
                                 HttpServletResponse response, String userId) throws IOException {
        var session = session(request, response).orElseThrow(NotLoggedIn::new);
        if ( !session.admin() )
            throw new Forbidden("Only administrators may set passwords");
        if ( !session.tenant().equals(session.userTenant()) )
            throw new Forbidden(
                    "Passwords are set in the tenant of the user");
        var violations = auth.setPassword(session.userTenant(), userId,
                text(body(request), "password").toCharArray());
        var result = ApiJson.object();
        // An empty violation list means success. Only successes are logged, with the acting login
        // and the target user id.
        result.put("outcome", violations.isEmpty() ? "changed" : "invalid");
        if ( violations.isEmpty() )
            LOG.log(System.Logger.Level.INFO, "{0} set the password of user {1}",
                    session.login(), userId);
        else
            result.set("violations",
                    ApiJson.violations(violations,
                            translator(Optional.of(session), request)));
        return result;
    }

    /**
     * Requires a system administrator whose current tenant is literally "system". The acting login
     * is passed on as the creator.
     */
    private JsonNode createTenantAdmin(HttpServletRequest request,
                                       HttpServletResponse response, String tenant) throws IOException {
        var session = session(request, response).orElseThrow(NotLoggedIn::new);
        if ( !session.systemAdmin() || !session.tenant().equals("system") )
            throw new Forbidden(
                    "Only system administrators in the system scope create tenant administrators");
        var body = body(request);
        var violations = auth.createTenantAdmin(tenant, text(body, "login"),
                text(body, "password").toCharArray(), session.login());
        var result = ApiJson.object();
        result.put("outcome", violations.isEmpty() ? "created" : "invalid");
        if ( !violations.isEmpty() )
            result.set("violations",
                    ApiJson.violations(violations,
                            translator(Optional.of(session), request)));
        return result;
    }

    // Session ---------------------------------------------------------------

    private Optional<LoginSession> session(HttpServletRequest request,
                                          HttpServletResponse response) {
        // The normal path resolves the cookie token. The checks below fall back to a developer
        // login only when no session resolved, a developer login is configured and the request
        // arrived on its port.
        var session = token(cookie, request).flatMap(auth::resolve);
        // The port is read through the supplier on every request, so its value may change after
        // construction.
        if ( session.isPresent() || developer.isEmpty()
                || request.getLocalPort() != developer.get().port().getAsInt() )
            return session;
        // On the developer port, a request without a session logs in as the developer
        // login and gets its cookie.
        if ( auth.loginAsDeveloper(developer.get().login(), Optional.empty())
                instanceof LoginResult.Success success ) {
            // The new cookie lets the following requests resolve the session normally instead of
            // logging in again.
            setCookie(cookie, request, response, success.token());
            return Optional.of(success.session());
        }
        // A failed developer login leaves the request anonymous, and the caller decides whether
        // that means 401.
        return Optional.empty();
    }

    /** The session cookie of an application: one per application, so that a user is
      * logged in to each separately and a logout ends exactly one session. */
    public static String cookieName(String app) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore.
        // For example, app "my app.v2" gives bsm2_session_my_app_v2.
        return COOKIE + app.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static Optional<String> token(String name, HttpServletRequest request) {
        // getCookies returns null when the request carries no cookies, which is handled before
        // streaming.
        var cookies = request.getCookies();
        if ( cookies == null )
            return Optional.empty();
        // When several cookies share the name, the first one in request order wins.
        return Arrays.stream(cookies)
                .filter(c -> c.getName().equals(name)).map(Cookie::getValue).findFirst();
    }

    /**
     * No max age is set, so the cookie lasts for the browser session. Secure follows
     * request.isSecure(), so the cookie still works over plain HTTP.
     */
    static void setCookie(String name, HttpServletRequest request,
                          HttpServletResponse response, String token) {
        var cookie = new Cookie(name, token);
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setPath(cookiePath(request));
        cookie.setAttribute("SameSite", "Strict");
        response.addCookie(cookie);
    }

    /**
     * Name and path must match the cookie that was set, so that the browser replaces that cookie;
     * a max age of 0 then deletes it.
     */
    private static void clearCookie(String name, HttpServletRequest request,
                                    HttpServletResponse response) {
        var cookie = new Cookie(name, "");
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setPath(cookiePath(request));
        cookie.setMaxAge(0);
        cookie.setAttribute("SameSite", "Strict");
        response.addCookie(cookie);
    }

    /**
     * Scopes the cookie to the deployment context, so applications in different contexts do not
     * share it.
     */
    private static String cookiePath(HttpServletRequest request) {
        var path = request.getContextPath();
        // A root deployment has an empty context path, which becomes "/".
        return path.isEmpty() ? "/" : path;
    }

    // Texts -----------------------------------------------------------------

    private Translations translations() {
        // Read from the current definition snapshot on every call rather than cached in the
        // servlet.
        return services.snapshots().definition().translations();
    }

    private Translator translator(Optional<LoginSession> session,
                                  HttpServletRequest request) {
        var translations = translations();
        // A logged-in session's language wins; only anonymous callers get a language negotiated
        // from Accept-Language.
        var language = session.map(LoginSession::language)
                .orElseGet(() -> translations.negotiate(request.getHeader("Accept-Language")));
        return translations.translator(language);
    }

    /**
     * Mutates the given node in place and returns the same node. Callers pass either a session or
     * an anonymous answer.
     */
    private ObjectNode withApp(ObjectNode session) {
        session.put("app", app);
        session.put("icon", services.snapshots().definition().distribution().icon().isPresent());
        // The nested methods object tells the login screen which forms to show. Below, path() on a
        // node without loggedIn yields false, so such a node is treated as logged out.
        var login = session.putObject("methods");
        login.put("password", methods.password());
        login.put("oidc", methods.oidc());
        // Label and icon are sent only when OIDC is enabled.
        if ( methods.oidc() ) {
            login.put("oidcLabel", methods.oidcLabel());
            login.put("oidcIcon", methods.oidcIcon());
        }
        // Logged out, the answer tells whether a tenant must be named; logged in, it
        // carries the version.
        if ( !session.path("loggedIn").asBoolean() )
            session.put("tenantNeeded", auth.tenantNeeded());
        else
            session.set("version", ApiJson.version(version));
        return session;
    }

    // Templates and documents -----------------------------------------------

    private static JsonNode templates(String method, List<String> path,
                                      UserSession user, Translator tr) {
        // /templates lists summaries of every template visible to the user; /templates/{name}
        // returns one template.
        if ( path.size() == 1 ) {
            expect(method, "GET", path, 1);
            var array = ApiJson.JSON.createArrayNode();
            user.templates().all()
                    .forEach(t -> array.add(ApiJson.templateSummary(t, tr)));
            return array;
        }
        // Requires exactly two segments, so any longer path answers 404.
        expect(method, "GET", path, 2);
        return ApiJson.template(template(user, path.get(1)), tr);
    }

    /**
     * Handles every route under /documents/{template}: list or page, history, a single document's
     * GET or DELETE, children, series, references and graph. Every route except the list requires
     * exactly one extra match.
     */
    private static JsonNode documents(String method,
                               List<String> path, UserSession user, Translator tr,
                               HttpServletRequest request) {
        // A bare /documents names no template and answers 404.
        if ( path.size() < 2 )
            throw new NotFound("documents/{template}");
        // An unknown template answers 404 here. The name is taken from the template definition
        // rather than the path segment.
        var template = template(user, path.get(1)).name();
        if ( path.size() == 2 ) {
            expect(method, "GET", path, 2);
            // With a limit the list is paged; without one it is the whole list.
            if ( request.getParameter("limit") != null )
                return page(user, template, request);
            return labeled(user, user.list(template));
        }
        // History is answered before the document is loaded, so it does not require the document
        // to exist currently.
        if ( path.size() == 4 && path.get(3).equals("history") ) {
            expect(method, "GET", path, 4);
            return history(user, template, path.get(2), request);
        }
        // All the routes below need the document. A missing document answers 404 before the method
        // or deeper path is checked.
        var document = user.load(template, path.get(2)).orElseThrow(
                () -> new NotFound("No " + template + " " + path.get(2)));
        if ( path.size() == 3 && method.equals("DELETE") )
            return delete(user, document, request);
        if ( path.size() == 3 ) {
            expect(method, "GET", path, 3);
            var json = ApiJson.document(document);
            json.set("labels", labels(user, List.of(document)));
            // The busy flag is computed only for templates that define busy.
            if ( document.template().busy() != null )
                json.put("busy", user.busy(document));
            var actions = json.putArray("actions");
            // Hidden actions are left out of the list; actions() refuses to run them as well.
            user.actions(document).stream().filter(a -> !a.hidden())
                    .forEach(a -> actions.add(ApiJson.action(document.template(), a, tr)));
            return json;
        }
        if ( path.size() == 5 && path.get(3).equals("children") ) {
            expect(method, "GET", path, 5);
            // The children name must be declared on the template; otherwise the route answers 404
            // before any lookup.
            if ( document.template().childrenDef(path.get(4)).isEmpty() )
                throw new NotFound(template + " has no children " + path.get(4));
            return labeled(user, user.children(document, path.get(4)));
        }
        if ( path.size() == 5 && path.get(3).equals("series") ) {
            expect(method, "GET", path, 5);
            return series(user, document, path.get(4), request);
        }
        if ( path.size() == 4 && path.get(3).equals("references") ) {
            expect(method, "GET", path, 4);
            return references(user, document, tr);
        }
        if ( path.size() == 4 && path.get(3).equals("graph") ) {
            expect(method, "GET", path, 4);
            try {
                // NoGroup becomes 404, and any other IllegalArgumentException from the graph
                // parameters becomes 400.
                return GraphApi.graph(user, document, tr, request.getParameter("group"),
                        request.getParameter("contents"), request.getParameter("offset"),
                        request.getParameter("limit"));
            } catch (GraphApi.NoGroup ex) {
                throw new NotFound(ex.getMessage());
            } catch (IllegalArgumentException ex) {
                throw new BadRequest(ex.getMessage());
            }
        }
        throw new NotFound("No such resource: /" + String.join("/", path));
    }

    private static JsonNode delete(UserSession user, Document document,
                                   HttpServletRequest request) {
        // The version is the one the client last saw, and the delete commits only against it.
        // Without a version, the empty text fails to parse and answers 400. For example, ?version=
        // 7 parses as 7 after stripping.
        long version;
        try {
            version = Long.parseLong(
                    Optional.ofNullable(request.getParameter("version")).orElse(
                            "").strip());
        } catch (NumberFormatException ex) {
            throw new BadRequest("DELETE needs ?version=<the version shown>");
        }
        // The deletable check comes after version parsing, so a missing version answers 400 with
        // the version message even for templates that cannot be deleted.
        if ( !document.template().deletable() )
            throw new BadRequest(document.template().name()
                    + " documents cannot be deleted");
        var result = ApiJson.object();
        // Every commit result is answered with status 200, and the client tells the outcome by the
        // outcome string.
        switch ( user.delete(document.template().name(), document.id(), version) ) {
            case CommitResult.Committed committed -> result.put("outcome", "deleted");
            case CommitResult.Conflicted conflicted -> result.put("outcome", "conflicted");
            case CommitResult.Rejected rejected -> result.put("outcome", "rejected");
        }
        return result;
    }

    /** The navigation search: per searchable template the user may open, the number of
      * documents matching one text. Config and form templates and child templates outside
      * the navigation are left out; a query a template rejects counts as no match. */
    private static JsonNode search(UserSession user, LoginSession session,
                                   HttpServletRequest request, Translator tr) {
        // A missing or whitespace-only q answers 400.
        var query = Optional.ofNullable(request.getParameter("q")).orElse("").strip();
        if ( query.isEmpty() )
            throw new BadRequest("q: empty");
        var result = ApiJson.object();
        result.put("query", query);
        var types = result.putArray("types");
        for ( var template : user.templates().all() ) {
            // && binds tighter than ||, so a child template is skipped only when it is not in the
            // navigation.
            if ( !template.search() || template.config() || template.form()
                    || template.isChild() && !template.navigation() )
                continue;
            // A template refused in this scope is not even counted.
            if ( SystemScope.refusal(template, session.tenant(), session.admin()).isPresent() )
                continue;
            Page page;
            try {
                // The request asks for offset 0 and limit 1; only the total is used, not the
                // document.
                page = user.page(template.name(),
                        new PageRequest(0, 1, Optional.empty(), false, query));
            } catch (RuntimeException ex) {
                // Any runtime failure of one template's query skips that template without failing
                // the whole search.
                continue;
            }
            if ( page.total() <= 0 )
                continue;
            var type = types.addObject();
            type.put("template", template.name());
            type.put("caption", tr.template(template));
            // The icon is taken from the template summary, so search and the template list show
            // the same icon.
            type.put("icon", ApiJson.templateSummary(template, tr).get("icon").asText());
            type.put("total", page.total());
        }
        return result;
    }

    /** One page of a template's documents: offset, limit, sort, filter text and the field
      * filter ({@code where.<field>}) come from the request; the answer carries the
      * labeled documents, the total and, where the template has one, the busy flag. */
    private static JsonNode page(UserSession user, String template, HttpServletRequest request) {
        // Everything that parses request parameters sits in this try, so an
        // IllegalArgumentException from number or FieldFilter.parse answers 400.
        PageRequest page;
        try {
            // Without a sort in the request, the template's own sort and direction apply.
            var sort = request.getParameter("sort");
            // Only the exact text "true" sorts descending.
            var desc = "true".equals(request.getParameter("desc"));
            if ( sort == null || sort.isBlank() ) {
                var def = template(user, template);
                // For example, a template sorted by name in descending order gives sort=name and
                // desc=true. When the template has no sort, sort stays null and desc becomes
                // false.
                sort = def.sort();
                desc = def.sort() != null && def.sortDescending();
            }
            // Every where.<field> parameter gives the values of one field filter.
            Map<String, List<String>> where = new LinkedHashMap<>();
            // Repeated parameters keep all their values. For example,
            // where.status=open&where.status=closed gives the entry status with the values [open,
            // closed].
            for ( var e : request.getParameterMap().entrySet() )
                if ( e.getKey().startsWith("where.") )
                    where.put(e.getKey().substring("where.".length()), List.of(e.getValue()));
            // Offset defaults to 0 and limit to 50. Neither is bounded here, and any range
            // checking is left to PageRequest or the store.
            page = new PageRequest(number(request, "offset", 0), number(request, "limit", 50),
                    sort == null ? Optional.empty() : Optional.of(sort), desc,
                    Optional.ofNullable(request.getParameter("filter")).orElse(""),
                    FieldFilter.parse(
                            template(user, template), where));
        } catch (IllegalArgumentException ex) {
            throw new BadRequest(ex.getMessage());
        }
        Page result;
        try {
            // The store can also reject the request, for instance an unknown sort field, and that
            // rejection likewise answers 400.
            result = user.page(template, page);
        } catch (IllegalArgumentException ex) {
            throw new BadRequest(ex.getMessage());
        }
        var response = ApiJson.object();
        response.set("documents", labeled(user, result.documents()));
        response.put("total", result.total());
        response.put("offset", page.offset());
        response.put("limit", page.limit());
        // A problem reported by the store is passed on as text next to the documents, not as an
        // error.
        result.problem().ifPresent(p -> response.put("problem", p));
        // busy is true when at least one document on this page is busy.
        if ( user.templates().require(template).busy() != null )
            response.put("busy", result.documents().stream().anyMatch(user::busy));
        return response;
    }

    /**
     * A missing or blank parameter gives the fallback. For example, " 20 " gives 20, while "abc"
     * throws an IllegalArgumentException naming the parameter.
     */
    private static int number(HttpServletRequest request, String name, int fallback) {
        var text = request.getParameter(name);
        if ( text == null || text.isBlank() )
            return fallback;
        try {
            return Integer.parseInt(text.strip());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(name + " must be a number: " + text);
        }
    }

    /** Documents, each with the labels of the documents its links point to. A label is the
      * first single string field that is set, the id when there is none. */
    private static ArrayNode labeled(UserSession user, List<Document> documents) {
        // One cache spans every document in the list, so a target linked from many documents is
        // labeled only once.
        var array = ApiJson.JSON.createArrayNode();
        var cache = new HashMap<String, String>();
        for ( var document : documents ) {
            var node = ApiJson.document(document);
            node.set("labels", labels(user, List.of(document), cache));
            array.add(node);
        }
        return array;
    }

    /** The labels of the link targets and parents of a set of documents. */
    static ObjectNode labels(UserSession user, List<Document> documents) {
        // Starts a fresh cache for one call.
        return labels(user, documents, new HashMap<>());
    }

    /**
     * Labels are keyed by the link's canonical form. The parent is labeled like a link, so the
     * client can show the parent's name as well.
     */
    private static ObjectNode labels(UserSession user, List<Document> documents,
                                     Map<String, String> cache) {
        var labels = ApiJson.object();
        for ( var document : documents ) {
            for ( var value : document.values().values() )
                addLabel(user, value, labels, cache);
            if ( document.parent() != null )
                addLabel(user, LinkValue.of(document.parent().template(), document.parent().id()),
                        labels, cache);
        }
        return labels;
    }

    private static void addLabel(UserSession user, Value value, ObjectNode labels,
                                 Map<String, String> cache) {
        // A list contributes each element, and any other value is treated as a single scalar.
        // Non-link scalars and null links add nothing.
        var targets = value instanceof ListValue list ? list.elements() : List.of((ScalarValue) value);
        for ( var target : targets ) {
            if ( target instanceof LinkValue link && !link.isNull() )
                labels.put(link.canonical(),
                        cache.computeIfAbsent(link.canonical(), k -> label(user, link)));
        }
    }

    /**
     * Serves one named series of a document, with optional from/to bounds and a step.
     */
    private static ObjectNode series(
            UserSession user, Document document, String name, HttpServletRequest request) {
        var series = document.template().series(name).orElseThrow(
                () -> new NotFound(document.template().name() + " has no series " + name));
        // Without a step parameter, the step is auto: all points are fetched first and thinned
        // afterwards if there are too many.
        var step = Optional.ofNullable(request.getParameter("step")).orElse("auto").strip();
        SeriesQuery query;
        try {
            // Bounds are parsed with the series key's type, so they must be written in that type's
            // canonical text. An empty bound leaves that end open.
            query = new SeriesQuery(bound(series, request.getParameter("from")),
                    bound(series, request.getParameter("to")),
                    step.equals("auto") ? SeriesQuery.Step.ALL : SeriesQuery.Step.of(step));
        } catch (IllegalArgumentException ex) {
            throw new BadRequest("from and to are " + series.key().templateName()
                    + "s, step is all, week, month, year or auto");
        }
        var points = user.series(document, name, query);
        // With step auto, more than SERIES_POINTS points are thinned to ever coarser steps.
        if ( step.equals("auto") )
            for ( var thinner : List.of(SeriesQuery.Step.WEEK, SeriesQuery.Step.MONTH,
                    SeriesQuery.Step.YEAR) ) {
                // The loop stops as soon as the points fit. If weekly thinning already leaves 1400
                // points, month and year are never tried; if it leaves more than 1500, monthly
                // thinning follows.
                if ( points.size() <= SERIES_POINTS )
                    break;
                points = query.withStep(thinner).thin(points);
            }
        var result = ApiJson.object();
        result.put("name", name);
        result.put("key", series.key().templateName());
        var values = result.putArray("values");
        series.values().forEach(v -> values.add(v.name()));
        var array = result.putArray("points");
        for ( var point : points ) {
            var value = array.addArray();
            // Each point is an array: the key's canonical text first, then one entry per value
            // field in declared order, with null for an unset value.
            value.add(point.key().canonical());
            for ( var field : series.values() ) {
                var scalar = point.get(field);
                if ( scalar.isNull() )
                    value.addNull();
                else
                    value.add(scalar.canonical());
            }
        }
        return result;
    }

    /**
     * Point count above which step auto thins the series.
     */
    private static final int SERIES_POINTS = 1500;

    private static Optional<ScalarValue> bound(SeriesDef series, String value) {
        // A missing or blank bound leaves that end of the range open.
        if ( value == null || value.isBlank() )
            return Optional.empty();
        return Optional.of(Conversions.parse(series.key(), value.strip()));
    }

    private static ObjectNode history(
            UserSession user, String template, String id, HttpServletRequest request) {
        int limit;
        // The limit defaults to 100. The value passed on is clamped to the range 1 to 1000: 5000
        // becomes 1000, and 0 or -3 become 1.
        try {
            limit = Integer.parseInt(
                    Optional.ofNullable(request.getParameter("limit")).orElse("100").strip());
        } catch (NumberFormatException ex) {
            throw new BadRequest("limit is a number");
        }
        var result = ApiJson.object();
        var array = result.putArray("entries");
        var labels = ApiJson.object();
        var cache = new HashMap<String, String>();
        for ( var entry : user.history(template, id, Math.max(1, Math.min(limit, 1000))) ) {
            var node = array.addObject();
            node.put("version", entry.version());
            node.put("changedBy", entry.changedBy());
            node.put("changedAt", entry.changedAt().toString());
            node.put("changeSet", entry.changeSet());
            // Lowercased with Locale.ROOT, so the operation name does not depend on the server's
            // default locale.
            node.put("operation", entry.operation().name().toLowerCase(Locale.ROOT));
            var changes = node.putArray("changes");
            for ( var change : entry.changes() ) {
                var json = changes.addObject();
                json.put("field", change.field());
                json.set("old", ApiJson.value(change.oldValue()));
                json.set("new", ApiJson.value(change.newValue()));
                // Links in old and new values get their labels too.
                addLabel(user, change.oldValue(), labels, cache);
                addLabel(user, change.newValue(), labels, cache);
            }
        }
        // One labels object covers all entries, keyed by canonical link, so the client resolves
        // links in any change from it.
        result.set("labels", labels);
        return result;
    }

    private static String label(UserSession user, LinkValue link) {
        // Turns one link target into display text for the labels map.
        var template = user.templates().get(link.template());
        // A link to an unknown template is labeled with its raw id.
        if ( template.isEmpty() )
            return link.id();
        return user.load(link.template(), link.id()).map(document -> {
            for ( var field : document.template().fields() )
                if ( field.baseType() == BaseType.STRING && !field.many()
                        && !document.string(field.name()).isNull() )
                    return document.string(field.name()).value();
            return document.id();
        }).orElse("");
    }

    private static ArrayNode references(UserSession user, Document target, Translator tr) {
        var array = ApiJson.JSON.createArrayNode();
        var link = target.link();
        // Scans every field of every template for single-valued link fields whose targets include
        // the target's template. Each such field contributes at most 20 referring documents, and
        // fields with no hits are omitted.
        for ( var template : user.templates().all() )
            for ( var field : template.fields() ) {
                if ( !field.isLink() || field.many()
                        || !field.targets().contains(target.template().name()) )
                    continue;
                var found = user.find(template.name(), field.name(), link, 20);
                if ( found.isEmpty() )
                    continue;
                var node = array.addObject();
                node.put("template", template.name());
                node.put("field", field.name());
                node.put("caption", tr.template(template));
                node.set("documents", labeled(user, found));
            }
        return array;
    }

    /**
     * Shared lookup that turns an unknown template name into 404.
     */
    private static Template template(UserSession user, String name) {
        return user.templates().get(name)
                .orElseThrow(() -> new NotFound("No template " + name));
    }

    /**
     * Throws Forbidden when the named template is refused in the current scope and returns
     * normally otherwise.
     */
    @FunctionalInterface
    private interface Guard {
        void check(String templateName);
    }

    // Editing ---------------------------------------------------------------

    private static JsonNode edits(String method, List<String> path,
                                  UserSession user, HttpServletRequest request, Translator tr,
                                  Guard guard) throws IOException {
        // POST /edits opens an edit session. Precedence is config, then parentTemplate, then
        // copyOf, then id; otherwise it creates a new document of the named template.
        if ( path.size() == 1 ) {
            expect(method, "POST", path, 1);
            var body = body(request);
            // Every template the body names passes the guard first.
            for ( var field : List.of("config", "parentTemplate", "template") )
                if ( body.hasNonNull(field) )
                    guard.check(body.get(field).asText());
            EditState state;
            // has() is true even for a JSON null, so a "config": null still selects this branch,
            // and text() then answers 400 "Missing config".
            if ( body.has("config") )
                state = user.editConfig(text(body, "config"));
            else if ( body.has("parentTemplate") )
                state = user.createChild(text(body, "parentTemplate"),
                        text(body, "parentId"), text(body, "children"));
            else if ( body.has("copyOf") )
                state = user.copy(text(body, "template"),
                        text(body, "copyOf"));
            else if ( body.has("id") )
                state = user.edit(text(body, "template"), text(body, "id"));
            else
                state = user.create(text(body, "template"));
            return ApiJson.edit(state, tr);
        }
        // Segment 1 is the edit session id returned when the session was opened.
        var session = path.get(1);
        if ( path.size() == 2 ) {
            // DELETE cancels the session and answers an empty object.
            if ( method.equals("DELETE") ) {
                user.cancel(session);
                return ApiJson.object();
            }
            expect(method, "GET", path, 2);
            return ApiJson.edit(user.edit(session), tr);
        }
        // Only POST reaches save and refresh; any other third segment answers 404.
        if ( path.size() == 3 && method.equals("POST") ) {
            return switch ( path.get(2) ) {
                case "save" -> ApiJson.save(user.save(session), tr);
                case "refresh" -> ApiJson.edit(user.refresh(session), tr);
                default -> throw new NotFound("edits/{session}/save or /refresh");
            };
        }
        if ( path.size() == 3 && path.get(2).equals("parent") ) {
            // Moves the edited document to another parent.
            expect(method, "PUT", path, 3);
            // The new parent's id comes from the body field id.
            return ApiJson.edit(user.moveTo(session, text(body(request), "id")), tr);
        }
        if ( path.size() == 4 && path.get(2).equals("fields") ) {
            var field = path.get(3);
            // DELETE on a field clears it. Clearing, like setting, answers with the whole edit
            // state, so the client can redraw every field.
            if ( method.equals("DELETE") )
                return ApiJson.edit(user.clear(session, field), tr);
            expect(method, "PUT", path, 4);
            var body = body(request);
            var value = body.get("value");
            // A missing or null value is stored as the empty text rather than rejected.
            if ( value == null || value.isNull() )
                return ApiJson.edit(user.set(session, field, ""), tr);
            // An array sets a list of texts, anything else a single text.
            if ( value.isArray() ) {
                List<String> canonicals = new ArrayList<>();
                value.forEach(node -> canonicals.add(node.asText()));
                return ApiJson.edit(user.set(session, field, canonicals), tr);
            }
            return ApiJson.edit(user.set(session, field, value.asText()), tr);
        }
        throw new NotFound("No such resource: /" + String.join("/", path));
    }

    // Actions ---------------------------------------------------------------

    private static JsonNode actions(String method, List<String> path,
                                    UserSession user, HttpServletRequest request, Translator tr)
            throws IOException {
        // Only POST actions/{template}/{action} exists, with exactly three segments.
        expect(method, "POST", path, 3);
        var body = body(request);
        // An absent or null id runs the action without a document.
        var id = Optional.ofNullable(body.get("id")).filter(n -> !n.isNull())
                .map(JsonNode::asText);
        Map<String, String> inputs = new LinkedHashMap<>();
        var given = body.get("inputs");
        // Input values are flattened to text. A non-object inputs value is ignored rather than
        // rejected.
        if ( given != null && given.isObject() )
            given.properties().forEach(e -> inputs.put(e.getKey(), e.getValue().asText()));
        var template = template(user, path.get(1));
        // Hidden actions cannot be run by request.
        if ( template.action(path.get(2)).map(ActionDef::hidden).orElse(false) )
            throw new NotFound(
                    template.name() + "." + path.get(2) + " runs only by itself");
        return ApiJson.action(user.run(template.name(),
                path.get(2), id, inputs), tr);
    }

    private JsonNode appActions(String method, List<String> path, UserSession user,
                                LoginSession session, HttpServletRequest request, Translator tr)
            throws IOException {
        // Only app/actions and app/actions/{name} exist here.
        if ( path.size() < 2 || !path.get(1).equals("actions") )
            throw new NotFound(
                    "No such resource: /" + String.join("/", path));
        // Limited to administrators, for both listing and running.
        if ( !session.admin() )
            throw new Forbidden("Only administrators run app actions");
        if ( path.size() == 2 ) {
            // Lists the actions of the tenant's current definition.
            expect(method, "GET", path, 2);
            // The list comes from the definition of the user's current tenant, grouped by module.
            var definition = services.snapshots().get(user.tenant()).definition();
            var array = ApiJson.JSON.createArrayNode();
            for ( var module : definition.modules() )
                module.actions().forEach(a -> array.add(ApiJson.appAction(module.name(), a, tr)));
            return array;
        }
        expect(method, "POST", path, 3);
        var body = body(request);
        Map<String, String> inputs = new LinkedHashMap<>();
        var given = body.get("inputs");
        if ( given != null && given.isObject() )
            given.properties().forEach(e -> inputs.put(e.getKey(), e.getValue().asText()));
        // The name must be among the user's app actions; otherwise the route answers 404 before
        // anything runs.
        if ( user.appActions().stream().noneMatch(a -> a.name().equals(path.get(2))) )
            throw new NotFound("No app action " + path.get(2));
        return ApiJson.action(user.runApp(path.get(2), inputs), tr);
    }

    // HTTP plumbing ---------------------------------------------------------

    private static List<String> path(HttpServletRequest request) {
        // getPathInfo is null when nothing follows the servlet mapping, which gives an empty list.
        // Empty segments are dropped, so "//documents/Task/" gives [documents, Task].
        var path = request.getPathInfo();
        List<String> elements = new ArrayList<>();
        if ( path != null )
            for ( var element : path.split("/") )
                if ( !element.isEmpty() )
                    elements.add(element);
        return elements;
    }

    private static void expect(String method, String expected, List<String> path,
                               int elements) {
        // The segment count is checked before the method, so a wrong path answers 404 and a wrong
        // method on a right path answers 400.
        if ( path.size() != elements )
            throw new NotFound("No such resource: /" + String.join("/", path));
        if ( !method.equals(expected) )
            throw new BadRequest("Use " + expected + " for /" + String.join("/", path));
    }

    private static JsonNode body(HttpServletRequest request) throws IOException {
        byte[] bytes;
        try (var in = request.getInputStream()) {
            // Reading at most one byte more than the limit detects an oversized body without
            // reading all of it.
            bytes = in.readNBytes(MAX_BODY + 1);
        }
        // For example, a body of exactly 1048576 bytes is accepted, and one byte more answers 400.
        if ( bytes.length > MAX_BODY )
            throw new BadRequest("Request body larger than " + MAX_BODY + " bytes");
        if ( bytes.length == 0 )
            return ApiJson.object();
        try {
            var tree = ApiJson.JSON.readTree(new String(bytes, StandardCharsets.UTF_8));
            // A JSON array or scalar at the top level answers 400. That BadRequest is not a
            // JsonProcessingException, so the catch below lets it pass.
            if ( !tree.isObject() )
                throw new BadRequest("Expected a JSON object");
            return tree;
        } catch (JsonProcessingException ex) {
            throw new BadRequest("Invalid JSON: " + ex.getOriginalMessage());
        }
    }

    private static String text(JsonNode body, String name) {
        // Any scalar is accepted and read as text. For example, {"id": 17} gives "17". A missing
        // field, a JSON null, an object or an array answers 400.
        var node = body.get(name);
        if ( node == null || !node.isValueNode() || node.isNull() )
            throw new BadRequest("Missing " + name);
        return node.asText();
    }

    private static void send(HttpServletResponse response, int status, JsonNode body)
            throws IOException {
        // Only a status of 200 is replaced, so a status a handler set earlier, such as 401 from
        // login, is kept.
        if ( response.getStatus() == HttpServletResponse.SC_OK )
            response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // The body is serialized to UTF-8 bytes and written directly to the output stream.
        response.getOutputStream().write(ApiJson.JSON.writeValueAsBytes(body));
    }

    private static void error(HttpServletResponse response, int status, String message)
            throws IOException {
        var body = ApiJson.object();
        body.put("error", message);
        // The status is set before send, so an error replaces any status set earlier.
        response.setStatus(status);
        send(response, status, body);
    }

    /**
     * Answered as 401 with a fixed message.
     */
    private static final class NotLoggedIn extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Answered as 403 with its own message.
     */
    private static final class Forbidden extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Forbidden(String message) {
            super(message);
        }
    }

    /**
     * Answered as 404 with its own message.
     */
    private static final class NotFound extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotFound(String message) {
            super(message);
        }
    }

    /**
     * Answered as 400 with its own message.
     */
    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }
}
