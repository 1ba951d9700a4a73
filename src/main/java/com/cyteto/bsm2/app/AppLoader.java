/*
 * Turns a Distribution into an AppDefinition in a fixed sequence. It resolves module descriptors
 * through the given class loader, parses each module.yaml, sorts the modules so that dependencies
 * come first and rejects overlay files. It then compiles templates, scripts, icons and
 * translations over the ordered modules. Problems go into one shared list instead of stopping at
 * the first; the list is checked twice, and each time a non-empty list becomes a SourceException.
 * The public static helpers build the same per-module source lists without a full load, and
 * override files yield only warnings.
 */
package com.cyteto.bsm2.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyteto.bsm2.i18n.TranslationLoader;
import com.cyteto.bsm2.i18n.Translations;
import com.cyteto.bsm2.kit.IconSprite;
import com.cyteto.bsm2.script.Scripts;
import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.source.YamlReader;
import com.cyteto.bsm2.template.ActionDef;
import com.cyteto.bsm2.template.ActionTarget;
import com.cyteto.bsm2.template.Effects;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.TemplateLoader;
import com.cyteto.bsm2.template.TemplateSource;
import com.cyteto.bsm2.template.Templates;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Loads one app. It reads the distribution and its modules from the class
 * path, compiles templates, scripts and translations, and collects
 * <strong>all</strong> problems before failing.
 *
 * <p>Override files are not applied yet: each one, except those under a
 * {@code .expired/} folder, produces a warning.
 */
public final class AppLoader {

    /** The modules every app has, whether the distribution names them or not. */
    public static final List<String> FRAMEWORK_MODULES = List.of ( "system" );

    /**
     * Accepts a lower-case letter followed by lower-case letters, digits or hyphens. For example,
     * crm-core passes, while Crm or 2fa fails.
     */
    private static final Pattern MODULE_NAME = Pattern.compile ( "[a-z][a-z0-9-]*" );
    /**
     * Accepts dotted segments, each starting with a lower-case letter or an underscore. For
     * example, my_app.scripts matches and my.App does not.
     */
    private static final Pattern JAVA_PACKAGE = Pattern.compile ( "[a-z_][a-z0-9_]*(\\.[a-z_][a-z0-9_]*)*" );

    private final ClassLoader classLoader;
    private final YamlReader yaml = new YamlReader();

    public AppLoader ( ClassLoader classLoader ) {
        this.classLoader = classLoader;
    }

    /**
     * Returns the compiled app or throws a SourceException with every problem found up to the
     * failing checkpoint. The overrides directory only feeds the warnings; an empty Optional
     * yields none.
     */
    public AppDefinition load ( Distribution distribution, Optional<Path> overrides ) {

        List<Problem> problems = new ArrayList<>();
        // Problems about the distribution itself point at its distribution.yaml when it has a
        // directory, otherwise at a label built from its name.
        Location distributionFile = Location.of ( distribution.directory()
            .map ( d -> d.resolve ( "distribution.yaml" ).toString() )
            .orElse ( "distribution " + distribution.name() ) );

        // 1. Modules: framework modules first, then the distribution's, in its order.
        Set<String> wanted = new LinkedHashSet<> ( FRAMEWORK_MODULES );
        // The LinkedHashSet keeps framework modules in front and drops repeated names. If the
        // distribution names system again, it is still loaded once, in its framework position.
        wanted.addAll ( distribution.modules() );

        Map<String, AppModule> found = new LinkedHashMap<>();
        for ( String name : wanted ) {

            // An invalid name is never looked up on the class path. The loop records the problem
            // and continues, so every name is checked.
            if ( ! MODULE_NAME.matcher ( name ).matches() ) {
                problems.add ( new Problem ( distributionFile,
                    "Invalid module name " + name + "; use lower case, digits and -" ) );
                continue;
            }
            // A module exists for this load only if its descriptor resource is visible to the
            // given class loader.
            URL descriptor = classLoader.getResource ( ModuleScanner.descriptorPath ( name ) );
            if ( descriptor == null ) {
                problems.add ( new Problem ( distributionFile,
                    "Module " + name + " not found: no " + ModuleScanner.descriptorPath ( name )
                    + " on the class path" ) );
                continue;
            }
            // readModule returns null when it added problems for this module, so only modules that
            // read without problems enter found and the later steps.
            AppModule module = readModule ( name, descriptor, problems );
            if ( module != null )
                found.put ( name, module );

        }

        // 2. Depends are ordering only: dependency before dependent.
        List<AppModule> ordered = order ( found, problems );

        // 3. Overlays are not supported yet, so any file in the folder is a problem.
        checkOverlays ( distribution, problems );

        // First checkpoint: a failure in modules, ordering or overlays stops the load here, so
        // template and script compilation never run on an incomplete module set.
        if ( !problems.isEmpty() )
            throw new SourceException ( "app " + distribution.name(), problems );

        // 4. Templates.
        List<TemplateSource> sources = new ArrayList<>();
        // Template sources are listed in dependency order, and within one module in file-name
        // order as returned by list().
        for ( AppModule module : ordered )
            for ( String file : module.list ( "templates", ".yaml" ) )
                sources.add ( new TemplateSource ( module.name(), module.resourcePath ( file ),
                    module.files().get ( file ) ) );
        // Choice files come from the same ordered modules, but as a separate source list.
        Templates templates = new TemplateLoader().load ( sources, choiceSources ( ordered ) );

        // 5. Scripts: what the templates name, and the app actions from module.yaml,
        //    checked against the finished templates.
        Map<String, Optional<String>> packages = new LinkedHashMap<>();
        // Each module name maps to its optional package, in module order, and the map is handed to
        // Scripts.load.
        ordered.forEach ( m -> packages.put ( m.name(), m.javaPackage() ) );
        // Only adds to problems and throws nothing here. Its findings are therefore reported
        // together with those of the script, icon and translation steps.
        checkAppActions ( ordered, templates, problems );
        // withAppActions runs on the loaded scripts with the same ordered modules, class loader
        // and problem list.
        Scripts scripts = Scripts.load ( templates, packages, classLoader, problems )
            .withAppActions ( ordered, classLoader, problems );

        // 5a. Icons on templates and actions must exist in the sprite.
        checkIcons ( templates, ordered, classLoader, problems );

        // 6. Translations.
        Translations translations = new TranslationLoader().load ( bundles ( ordered ), templates, problems );

        // Second checkpoint: it gathers the failures from app-action checks, scripts, icons and
        // translations into one exception.
        if ( !problems.isEmpty() )
            throw new SourceException ( "scripts and texts of app " + distribution.name(), problems );

        // Warnings are computed only after both checkpoints passed, and they never fail the load.
        return new AppDefinition ( distribution, ordered, templates, scripts, translations,
            overrideWarnings ( overrides ) );

    }

    /** The modules' {@code choices/*.yaml} files. */
    public static List<TemplateSource> choiceSources ( List<AppModule> modules ) {

        List<TemplateSource> sources = new ArrayList<>();
        // Uses the same selection as for templates: direct children of choices/ ending in .yaml,
        // modules in the given order, and each file's content taken from the module's map.
        for ( AppModule module : modules )
            for ( String file : module.list ( "choices", ".yaml" ) )
                sources.add ( new TemplateSource ( module.name(), module.resourcePath ( file ),
                    module.files().get ( file ) ) );
        return sources;

    }

    /** The modules' {@code i18n/<language>.yaml} files: language = file base name. */
    public static List<TranslationLoader.Source> bundles ( List<AppModule> modules ) {

        List<TranslationLoader.Source> sources = new ArrayList<>();
        for ( AppModule module : modules )
            for ( String file : module.list ( "i18n", ".yaml" ) ) {
                // Strips the i18n/ prefix and the .yaml suffix, so i18n/de.yaml gives the language
                // de. list() returns only direct children, so what remains is a plain base name.
                String language = file.substring ( "i18n/".length(),
                    file.length() - ".yaml".length() );
                sources.add ( new TranslationLoader.Source ( module.name(), language,
                    module.resourcePath ( file ), module.files().get ( file ) ) );
            }
        return sources;

    }

    /** The framework modules' template files. */
    public static List<TemplateSource> frameworkTemplateSources ( ClassLoader classLoader ) {

        List<TemplateSource> sources = new ArrayList<>();
        for ( AppModule module : frameworkModules ( classLoader ) )
            for ( String file : module.list ( "templates", ".yaml" ) )
                sources.add ( new TemplateSource ( module.name(), module.resourcePath ( file ),
                    module.files().get ( file ) ) );
        return sources;

    }

    /** The framework modules, scanned from the class path. */
    public static List<AppModule> frameworkModules ( ClassLoader classLoader ) {

        List<AppModule> modules = new ArrayList<>();
        for ( String name : FRAMEWORK_MODULES ) {
            URL descriptor = classLoader.getResource ( ModuleScanner.descriptorPath ( name ) );
            // Unlike load, a missing framework module here is an IllegalStateException thrown at
            // once, not a collected problem.
            if ( descriptor == null )
                throw new IllegalStateException ( "Framework module " + name
                    + " is missing on the class path" );
            ModuleScanner.Scanned scanned = ModuleScanner.scan ( name, descriptor );
            // The module.yaml is not parsed on this path, so the module gets no package, no
            // dependencies and, through the five-argument constructor, no app actions.
            modules.add ( new AppModule ( name, Optional.empty(), List.of(),
                scanned.origin(), scanned.files() ) );
        }
        return modules;

    }

    /**
     * Reports every bad key of the file instead of stopping at the first. The result is null
     * exactly when this call added problems.
     */
    private AppModule readModule ( String name, URL descriptor, List<Problem> problems ) {

        ModuleScanner.Scanned scanned = ModuleScanner.scan ( name, descriptor );
        String path = ModuleScanner.descriptorPath ( name );
        // Remembers the list size so the method can tell whether this module added problems,
        // regardless of problems left by earlier modules.
        int before = problems.size();
        Optional<JsonNode> root;
        try {
            // An empty result is handled like a non-object root further down and reported as
            // Expected module.
            root = yaml.readOrEmpty ( path, scanned.files().get ( "module.yaml" ) );
        }
        catch ( SourceException ex ) {   // a syntax error – continue with the rest
            // The syntax problems are kept, but no other key can be checked without a parsed tree.
            problems.addAll ( ex.problems() );
            return null;
        }

        List<String> depends = new ArrayList<>();
        List<ActionDef> actions = new ArrayList<>();
        String javaPackage = null;

        // Only a mapping at the top level is accepted; a list, a scalar or an empty document falls
        // through to the else branch.
        if ( !root.isEmpty() && root.get().isObject() ) {

            for ( var entry : root.get().properties() ) {

                Location location = YamlReader.location ( path, entry.getValue() );
                switch ( entry.getKey() ) {

                    case "module":
                        // The module key must repeat the name under which the descriptor was
                        // looked up.
                        if ( ! entry.getValue().asText().equals ( name ) )
                            problems.add ( new Problem ( location,
                                "The module in " + path + " must be called " + name ) );
                        break;

                    case "depends":
                        if ( ! entry.getValue().isArray() ) {
                            problems.add ( new Problem ( location, "Expected a list of modules" ) );
                            break;
                        }
                        // Names are only collected here. Whether they name loaded modules is
                        // checked later, in visit.
                        entry.getValue().forEach ( d -> depends.add ( d.asText() ) );
                        break;

                    case "package":
                        if ( ! JAVA_PACKAGE.matcher ( entry.getValue().asText() ).matches() )
                            problems.add ( new Problem ( location,
                                "Not a Java package: " + entry.getValue().asText() ) );
                        // The package is stored even when invalid, but the added problem makes the
                        // method return null, so an invalid package never reaches an AppModule.
                        javaPackage = entry.getValue().asText();
                        break;

                    case "actions":
                        if ( ! entry.getValue().isObject() ) {
                            problems.add ( new Problem ( location, "Expected actions by name" ) );
                            break;
                        }
                        // Each action is parsed on its own, so one bad action does not hide the
                        // problems of the others.
                        entry.getValue().properties().forEach ( a -> {
                            ActionDef action = appAction ( path, a.getKey(), a.getValue(), problems );
                            if ( action != null )
                                actions.add ( action );
                        } );
                        break;

                    // Any other key is a problem, so a misspelt key such as dependsOn is reported
                    // rather than ignored.
                    default:
                        problems.add ( new Problem ( location,
                            "Unknown key " + entry.getKey() + "; expected actions, depends, module, package" ) );
                        break;

                }
            }

            // A mapping without a module key is rejected even when all its keys were valid.
            if ( ! root.get().has ( "module" ) )
                problems.add ( new Problem ( Location.of ( path ), "Missing module: " + name ) );

        }
        else
            problems.add ( new Problem ( Location.of ( path ), "Expected module: " + name ) );

        // Worked case: earlier modules left 3 problems; if this module adds none, the size is
        // still 3 and the module is built. One added problem makes it 4 and the result null.
        return problems.size() == before
            ? new AppModule ( name, Optional.ofNullable ( javaPackage ), depends,
                scanned.origin(), scanned.files(), actions )
            : null;

    }

    /** The keys an app-level action may have. */
    private static final List<String> APP_ACTION_KEYS = List.of (
        "script", "caption", "description", "inputs", "effects", "live", "icon" );

    /**
     * One app-level action from {@code module.yaml}. {@code effects} is required,
     * so "changes nothing" is a conscious {@code effects: {}} and not an omission;
     * unknown keys are problems.
     */
    private static ActionDef appAction ( String path, String name, JsonNode node, List<Problem> problems ) {

        Location location = YamlReader.location ( path, node );
        int before = problems.size();
        // Requires upper camel case: ExportAll passes, while exportAll or Export_All fails. A bad
        // name does not stop the checks below.
        if ( ! name.matches ( "[A-Z][A-Za-z0-9]*" ) )
            problems.add ( new Problem ( location, "Action " + name + ": a name like ExportAll" ) );
        // Without an object holding a non-null script there is nothing to build, so this returns
        // at once and skips the key and effects checks.
        if ( ! node.isObject() || ! node.hasNonNull ( "script" ) ) {
            problems.add ( new Problem ( location, "Action " + name + " needs a script" ) );
            return null;
        }
        // Each unknown key is located at its own value, so the message points to the offending
        // entry.
        node.properties().forEach ( e -> {
            if ( ! APP_ACTION_KEYS.contains ( e.getKey() ) )
                problems.add ( new Problem ( YamlReader.location ( path, e.getValue() ),
                    "Action " + name + ": unknown key " + e.getKey()
                    + "; an app action has " + String.join ( ", ", APP_ACTION_KEYS ) ) );
        } );

        // The effects key must be present, even if empty. A missing key is a problem, not a
        // default of no effects.
        JsonNode e = node.get ( "effects" );
        Optional<Effects> effects = Optional.empty();
        if ( e == null )
            problems.add ( new Problem ( location, "Action " + name + " needs effects (ADR-0051);"
                + " effects: {} if it changes nothing" ) );
        else {
            // An app action has no target document, so changes is rejected, and the first Effects
            // argument below is always an empty list.
            if ( e.has ( "changes" ) )
                problems.add ( new Problem ( YamlReader.location ( path, e ),
                    "effects.changes names fields of a target document; an app action has none" ) );
            // JsonNode.path returns a missing node for an absent key, and iterating it yields
            // nothing, so each omitted list becomes an empty list.
            effects = Optional.of ( new Effects ( List.of(),
                texts ( e.path ( "updates" ) ), texts ( e.path ( "creates" ) ),
                texts ( e.path ( "deletes" ) ), texts ( e.path ( "series" ) ) ) );
        }

        // A missing or non-numeric live value reads as 0, which the check below treats as not
        // live.
        int live = node.path ( "live" ).asInt ( 0 );
        // A live action must declare that it changes nothing. For example, live: 1 together with
        // updates: [Order] is rejected.
        if ( live > 0 && effects.isPresent() && ! effects.get().nothing() )
            problems.add ( new Problem ( location, "Action " + name
                + ": a live action changes nothing (effects: {})" ) );
        // Any problem from this method, a bad name included, drops the action.
        if ( problems.size() > before )
            return null;
        // The values not read from YAML are fixed for every app action, among them the APP target.
        // Caption, description, inputs and icon are null when absent or explicitly null.
        return new ActionDef ( name, node.get ( "script" ).asText(), null,
            text ( node, "caption" ), text ( node, "description" ),
            ActionTarget.APP, text ( node, "inputs" ),
            effects, true, Optional.empty(), Optional.empty(),
            live, text ( node, "icon" ), false, false, location );

    }

    /** The elements of a YAML list as strings. */
    private static List<String> texts ( JsonNode array ) {

        List<String> result = new ArrayList<>();
        // A missing node, as passed in for an absent key, gives an empty list.
        array.forEach ( n -> result.add ( n.asText() ) );
        return result;

    }

    /**
     * Returns null both for a missing key and for an explicit YAML null.
     */
    private static String text ( JsonNode node, String key ) {
        JsonNode value = node.get ( key );
        return value != null && !value.isNull() ? value.asText() : null;
    }

    /**
     * App-level actions need unique names across the app, and the templates
     * they refer to must exist.
     */
    private static void checkAppActions ( List<AppModule> modules, Templates templates,
        List<Problem> problems ) {

        // The name set spans all modules in order, so each repeated declaration after the first is
        // reported, whichever module it sits in.
        Set<String> names = new HashSet<>();
        for ( AppModule module : modules )
            for ( ActionDef action : module.actions() ) {
                if ( ! names.add ( action.name() ) )
                    problems.add ( new Problem ( action.location(),
                        "App action " + action.name() + " is declared twice in the app" ) );
                // inputs must name an existing template that is marked as a form. A missing
                // template and a non-form template give the same message.
                if ( action.inputs() != null ) {
                    Optional<Template> form =
                        templates.get ( action.inputs() );
                    if ( form.isEmpty() || !form.get().form() )
                        problems.add ( new Problem ( action.location(),
                            "App action " + action.name() + ": inputs " + action.inputs()
                                + " is not a form template (form: true)" ) );
                }
                action.effects().ifPresent ( effects -> {
                    // Updated, created and deleted names must be templates; series names are not
                    // checked here.
                    List<String> named = new ArrayList<> ( effects.updates() );
                    named.addAll ( effects.creates() );
                    named.addAll ( effects.deletes() );
                    for ( String target : named )
                        if ( templates.get ( target ).isEmpty() )
                            problems.add ( new Problem ( action.location(),
                                "App action " + action.name() + ": no template " + target ) );
                } );
            }

    }

    /** Depends-first, depth-first; a cycle is a problem instead. */
    private static List<AppModule> order ( Map<String, AppModule> modules, List<Problem> problems ) {

        List<AppModule> ordered = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        // The walk follows the insertion order of found: framework modules, then distribution
        // order, so unrelated modules keep that order. Each top-level visit gets a fresh path set,
        // while done is shared across all of them.
        for ( AppModule module : modules.values() )
            visit ( module, modules, done, new LinkedHashSet<>(), ordered, problems );
        return ordered;

    }

    private static void visit ( AppModule module, Map<String, AppModule> modules, Set<String> done,
            Set<String> path, List<AppModule> ordered, List<Problem> problems ) {

        // An already placed module returns at once, which keeps every module in ordered exactly
        // once.
        if ( done.contains ( module.name() ) )
            return;
        // A failed add means the module is already on the current path, so the walk has come back
        // to it. Trace: a depends on b and b on a; visit a puts a on the path, visit b adds b, and
        // a second add of a fails. This reports a → b → a at a's descriptor.
        if ( ! path.add ( module.name() ) ) {
            problems.add ( new Problem ( Location.of ( ModuleScanner.descriptorPath ( module.name() ) ),
                "Modules depend on each other in a cycle: "
                + String.join ( " → ", path ) + " → " + module.name() ) );
            // Returning without placing the module keeps the walk finite. The modules on the cycle
            // are still placed when their own visits finish.
            return;
        }
        for ( String dependency : module.depends() ) {
            AppModule needed = modules.get ( dependency );
            // A dependency missing from the map is reported and skipped. This also happens for a
            // module that was listed but did not load.
            if ( needed == null ) {
                problems.add ( new Problem ( Location.of ( ModuleScanner.descriptorPath ( module.name() ) ),
                    "Module " + module.name() + " needs module " + dependency
                    + ", which the distribution does not include" ) );
                continue;
            }
            visit ( needed, modules, done, path, ordered, problems );
        }
        // Taking the module off the path after its dependencies lets another branch reach it again
        // without mistaking that for a cycle.
        path.remove ( module.name() );
        // A module is appended only after all its dependencies were visited, which gives the
        // dependency-first order.
        if ( done.add ( module.name() ) )
            ordered.add ( module );

    }

    /**
     * An icon must exist in the sprite; each icon on a template or action that
     * is missing there becomes a problem naming its carrier.
     */
    private static void checkIcons ( Templates templates, List<AppModule> modules,
            ClassLoader classLoader, List<Problem> problems ) {

        Set<String> icons = IconSprite.names ( classLoader );
        // With an empty set of sprite names the whole check is skipped, so no icon is reported.
        if ( icons.isEmpty() )
            return;            // no sprite icons known – nothing to check against
        // Template actions are checked together with their template. App actions sit on the
        // modules and are checked in the second loop.
        for ( Template template : templates.all() ) {
            if ( template.icon() != null && ! icons.contains ( template.icon() ) )
                problems.add ( new Problem ( template.location(),
                    "Template " + template.name() + ": icon " + template.icon()
                    + " is not in the sprite; add it to bsm2's tools/icons.txt and run ant icons" ) );
            for ( ActionDef action : template.actions() )
                if ( action.icon() != null && ! icons.contains ( action.icon() ) )
                    problems.add ( new Problem ( action.location(),
                        "Action " + action.name() + ": icon " + action.icon()
                        + " is not in the sprite; add it to bsm2's tools/icons.txt and run ant icons" ) );
        }
        for ( AppModule module : modules )
            for ( ActionDef action : module.actions() )
                if ( action.icon() != null && ! icons.contains ( action.icon() ) )
                    problems.add ( new Problem ( action.location(),
                        "Action " + action.name() + ": icon " + action.icon()
                        + " is not in the sprite; add it to bsm2's tools/icons.txt and run ant icons" ) );

    }

    /** Overlays are not supported yet – their mere presence fails the load. */
    private static void checkOverlays ( Distribution distribution, List<Problem> problems ) {

        // Each regular file other than .gitkeep below the overlays directory is one problem, so an
        // empty or absent directory passes.
        for ( Path file : files ( distribution.overlays() ) )
            problems.add ( new Problem ( Location.of ( file.toString() ),
                "Overlays are not supported yet (bsm2 M1); remove the file or wait for M1" ) );

    }

    /**
     * One warning per file in the override directory, since overrides are not
     * applied yet; files under a {@code .expired/} folder are skipped.
     */
    private static List<String> overrideWarnings ( Optional<Path> overrides ) {

        List<String> warnings = new ArrayList<>();
        for ( Path file : files ( overrides ) ) {
            // overrides.get() is reached only when files() found something, which needs a present
            // directory. Backslashes become slashes so the .expired/ test also matches Windows
            // separators.
            String relative = overrides.get().relativize ( file ).toString().replace ( '\\', '/' );
            if ( ! relative.startsWith ( ".expired/" ) )
                warnings.add ( "Override ignored, overrides are active from bsm2 M1: " + file );
        }
        return warnings;

    }

    /** All regular files below a directory, sorted – {@code .gitkeep} files do not count. */
    private static List<Path> files ( Optional<Path> directory ) {

        // An empty Optional, a path that does not exist or a plain file all give an empty list
        // instead of an error.
        if ( directory.isEmpty() || ! Files.isDirectory ( directory.get() ) )
            return List.of();
        // try-with-resources closes the walk stream, which holds directory handles open while it
        // iterates.
        try ( Stream<Path> walk = Files.walk ( directory.get() ) ) {
            // Includes files in subfolders at any depth and sorts them by Path order, so the same
            // files always yield problems and warnings in the same order.
            return walk.filter ( Files::isRegularFile )
                .filter ( p -> ! p.getFileName().toString().equals ( ".gitkeep" ) )
                .sorted ( ).toList();
        }
        catch ( IOException ex ) {
            // I/O failures do not become Problems; they leave load as an UncheckedIOException.
            throw new UncheckedIOException ( "Cannot read " + directory.get(), ex );
        }

    }

}
