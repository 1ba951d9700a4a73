/*
 * Turns YAML template files into built templates, or into one TemplateException that lists every
 * problem found. load first reads the choice-list files into the choiceLists field, which
 * parseField later looks up, so that step must come first. Each template file is then parsed,
 * checked against the JSON schema and turned into a mutable Draft. After that, the drafts are
 * checked against each other: names, link and sub-document targets, actions, sources, parent
 * cycles, layouts and dashboards. Every stage adds to one shared problem list and keeps going, so
 * a single run reports as many problems as it can; templates are built only when that list stays
 * empty.
 */
package com.cyteto.bsm2.template;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyteto.bsm2.source.Location;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.source.YamlReader;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.Kind;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.ValueFormatException;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;
import com.networknt.schema.utils.JsonNodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Loads and validates template definitions.
 *
 * <p>Two steps. {@link #read} turns one file into a {@link Draft} or problems; {@link #load} puts
 * all drafts together and checks everything that reaches across files: template names, link
 * targets, sub-document cycles. Only then are the templates built.
 */
public final class TemplateLoader {

    /**
     * Field names the framework uses for every document; a template may not declare a field
     * named like that, in any case.
     */
    public static final Set<String> RESERVED_FIELD_NAMES = Set.of(
        "Id", "Tenant", "Version", "ParentId", "ParentChildren", "Pos",
        "ChangedBy", "ChangedAt", "ChangeSet", "ClearedFields");

    /**
     * Classpath path of the JSON schema that every template file must pass before parse runs on
     * it.
     */
    private static final String SCHEMA_RESOURCE = "/com/cyteto/bsm2/template/template.schema.json";
    /**
     * Loaded once when the class is initialised and shared by every loader instance; a missing
     * resource makes loadSchema throw IllegalStateException during class initialisation.
     */
    private static final JsonSchema SCHEMA = loadSchema();

    /**
     * One reader per loader, used for both the choice-list files and the template files.
     */
    private final YamlReader reader = new YamlReader();
    /**
     * Replaced at the start of each load call and only read by parseField, so it always holds the
     * lists of the most recent load; before any load it is empty, and every named list then counts
     * as unknown.
     */
    private Map<String, List<Choice>> choiceLists = Map.of();

    /**
     * Convenience form with no choice-list files, so any field written as choices: <name> is
     * reported as an unknown choice list.
     */
    public Templates load( List<TemplateSource> sources ) {
        return load( sources, List.of() );
    }

    /** @param choices files of choice lists, referenced by {@code choices: <filename>} */
    public Templates load( List<TemplateSource> sources, List<TemplateSource> choices ) {
        // Every stage below appends to this list instead of throwing, which lets one failed file
        // or check still leave the rest to be reported.
        List<Problem> problems = new ArrayList<>();

        // Must run before the templates are read, because parseField resolves choices: <name>
        // against the map stored here.
        choiceLists = readChoiceLists( choices, problems );
        List<Draft> drafts = new ArrayList<>();
        for( TemplateSource source : sources ) {
            // read returns null when the YAML cannot be read or the schema rejects it; its
            // problems are already recorded, and other templates that refer to it are then told it
            // is not a template.
            Draft draft = read( source, problems );
            if( draft != null ) { drafts.add( draft ); }
        }

        // Keeps the first draft of each case-insensitive name in file order; that order also
        // decides the order of the Templates built further down.
        Map<String, Draft> byName = checkNames( drafts, problems );
        // Maps each sub-document template name to its single parent; the same pass also checks
        // link targets, actions and sources.
        Map<String, Parent> parents = checkReferences( byName, problems );

        for( Draft d : byName.values() ) {
            // The navigation flag is valid only for a template that some other template lists
            // under children, that is, one that has an entry in parents.
            if( d.navigation && !parents.containsKey( d.name ) ) {
                problems.add( new Problem( d.navigationLocation,
                    "navigation is for sub-document templates; " + d.name + " is no sub-document" ) );
            }
            // Layouts are parsed only now and not in parse, because they need byName for
            // references and need to know whether the template is a sub-document.
            if( d.layoutNode != null ) {
                d.layout = parseLayout( d, byName, parents.containsKey( d.name ), problems );
            }
            // Dashboard parsing waits until this point as well, so a template is only ever checked
            // once its own fields are final.
            if( d.dashboardNode != null ) {
                d.dashboard = parseDashboard( d, problems );
            }
        }

        // Sorting by source, then line, then column makes the messages read in file order,
        // whatever order the stages found them in.
        if( !problems.isEmpty() ) {
            problems.sort( Comparator.comparing( (Problem p) -> p.location().source() )
                .thenComparingInt( p -> p.location().line() )
                .thenComparingInt( p -> p.location().column() ) );
            throw new TemplateException( problems );
        }

        // Reached only when no stage found any problem, so every draft here has passed all the
        // checks.
        List<Template> templates = new ArrayList<>();
        for( Draft d : byName.values() ) {
            // A template with no entry in parents is a top-level template, so its parent template
            // and children name stay null.
            Parent parent = parents.get( d.name );
            // History is kept only when the file asks for it (default true) and the template is
            // neither a form nor a source template; for example, history: true together with form:
            // true still gives false.
            templates.add( new Template( d.name, d.source.module(), d.caption, d.config, d.form,
                d.fields, d.children, d.actions, d.list,
                parent == null ? null : parent.template,
                parent == null ? null : parent.children,
                d.history && !d.form && d.sourceDef == null, d.historyDays,
                d.sort, d.sortDescending, d.busy, d.sourceDef, d.icon, d.navigation,
                d.layout, d.search, d.series, d.dashboard, d.group, d.location ) );
        }
        return new Templates( templates );
    }

    /** Dashboard of a template: filter, rows, sorting. */
    private DashboardDef parseDashboard( Draft d, List<Problem> problems ) {
        // The dashboard node is kept raw by parse and turned into a DashboardDef here, so every
        // field of the template is known.
        JsonNode node = d.dashboardNode;
        Location location = location( d.source, node );
        // A config template or a form gets no dashboard; returning null also skips the checks of
        // where and sort.
        if( d.config || d.form ) {
            problems.add( new Problem( location, "A config template or form has no dashboard" ) );
            return null;
        }
        // Builds a map from field name to its filter texts. A scalar becomes a one-element list,
        // and a YAML null is stored as an empty text rather than Jackson's text "null".
        Map<String, List<String>> texts = new LinkedHashMap<>();
        JsonNode where = node.path( "where" );
        Iterator<Map.Entry<String, JsonNode>> it = where.fields();
        while( it.hasNext() ) {
            Map.Entry<String, JsonNode> e = it.next();
            List<String> values = new ArrayList<>();
            if( e.getValue().isArray() ) {
                e.getValue().forEach(
                    v -> values.add( v.isNull() ? "" : v.asText() ) );
            } else {
                values.add( e.getValue().isNull() ? "" : e.getValue().asText() );
            }
            texts.put( e.getKey(), values );
        }
        // When rows is absent, the dashboard shows 10 rows.
        int rows = node.path( "rows" ).asInt( DashboardDef.DEFAULT_ROWS );
        String sort = null;
        boolean descending = false;
        // Follows the same rule as the template's own sort: "-Due" gives descending order on Due,
        // while "Due" gives ascending order; the field must be single and not a link.
        if( node.has( "sort" ) ) {
            String text = node.get( "sort" ).asText().strip();
            descending = text.startsWith( "-" );
            String name = descending ? text.substring( 1 ) : text;
            Optional<FieldDef> field = d.fields.stream()
                .filter( f -> f.name().equals( name ) ).findFirst();
            if( field.isEmpty() || field.get().many() || field.get().isLink() ) {
                problems.add( new Problem( location( d.source, node.get( "sort" ) ),
                    "dashboard sort: " + name + " must be a single field of " + d.name
                    + ", no link" ) );
                return null;
            }
            sort = name;
        }
        // FieldFilter.parse reports a bad filter by throwing IllegalArgumentException, and its
        // message becomes a problem at the dashboard node.
        try {
            return new DashboardDef( FieldFilter.parse( d.name, d.fields, texts ),
                rows, sort, descending );
        } catch( IllegalArgumentException ex ) {
            problems.add( new Problem( location, "dashboard: " + ex.getMessage() ) );
            return null;
        }
    }

    /**
     * Each list is keyed by the base name of its file, which is the name a field uses in choices:
     * <name>.
     */
    private Map<String, List<Choice>> readChoiceLists( List<TemplateSource> sources,
            List<Problem> problems ) {
        Map<String, List<Choice>> lists = new HashMap<>();
        for( TemplateSource source : sources ) {
            JsonNode root;
            try {
                // A file that cannot be read adds the reader's own problems and is skipped, so any
                // field that names it later is told the list is unknown.
                root = reader.read( source.path(), source.content() );
            } catch( SourceException ex ) {
                problems.addAll( ex.problems() );
                continue;
            }
            String name = source.baseName();
            // The root must be a non-empty array; a mapping, a scalar or an empty list is reported
            // and left out of the map.
            if( !root.isArray() || root.isEmpty() ) {
                problems.add( new Problem( location( source, root ),
                    "Choice list " + name + " must be a non-empty list of choices" ) );
                continue;
            }
            // Two files with the same base name: the first one stays in the map and the second is
            // reported.
            if( lists.containsKey( name ) ) {
                problems.add( new Problem( location( source, root ),
                    "Choice list " + name + " is defined twice" ) );
                continue;
            }
            lists.put( name, parseChoices( source, root, problems ) );
        }
        return lists;
    }

    /**
     * Parses an array of choices, either inline under a field or a whole choice-list file. A
     * missing node iterates as empty, so a field without choices gets an empty list.
     */
    private List<Choice> parseChoices( TemplateSource source, JsonNode list, List<Problem> problems ) {
        List<Choice> choices = new ArrayList<>();
        Set<String> values = new HashSet<>();
        for( JsonNode c : list ) {
            // An entry is either a plain text or an object whose value is a text; anything else is
            // reported and skipped.
            if( !c.isTextual() && !( c.isObject() && c.path( "value" ).isTextual() ) ) {
                problems.add( new Problem( location( source, c ),
                    "A choice is a text or { value, caption, color }" ) );
                continue;
            }
            // A text such as "Open" becomes Choice.of("Open"); an object adds its optional caption
            // and color, which are null when absent.
            Choice choice = c.isTextual()
                ? Choice.of( c.asText() )
                : new Choice( c.get( "value" ).asText(), text( c, "caption" ), text( c, "color" ) );
            // A duplicate value is reported but still added, because the problem already stops the
            // load before the list is used.
            if( !values.add( choice.value() ) ) {
                problems.add( new Problem( location( source, c ),
                    "Duplicate choice " + choice.value() ) );
            }
            choices.add( choice );
        }
        return choices;
    }

    // --- single file -------------------------------------------------------------------------

    private Draft read( TemplateSource source, List<Problem> problems ) {
        JsonNode root;
        try {
            // A YAML syntax error ends this file here with the reader's problems; no draft is made
            // from it.
            root = reader.read( source.path(), source.content() );
        } catch( SourceException ex ) {
            problems.addAll( ex.problems() );
            return null;
        }

        // A file with any schema message is never parsed, so parse can dereference keys such as
        // template, type or script without checking for null.
        Set<ValidationMessage> messages = SCHEMA.validate( root );
        if( !messages.isEmpty() ) {
            for( ValidationMessage message : messages ) {
                // Resolves the message's instance location to the node it points at, so each
                // schema problem carries that node's line and column.
                JsonNode node = JsonNodes.get( root, message.getInstanceLocation() );
                problems.add( new Problem( location( source, node ), message.getMessage() ) );
            }
            return null;
        }

        return parse( source, root, problems );
    }

    private Draft parse( TemplateSource source, JsonNode root, List<Problem> problems ) {
        // root.get is used without a null check because this method only runs on roots that have
        // passed the schema.
        JsonNode nameNode = root.get( "template" );
        Draft draft = new Draft( source, nameNode.asText(), location( source, nameNode ) );
        // The template name must match the file's base name: template Order belongs in Order.yaml.
        if( !draft.name.equals( source.baseName() ) ) {
            problems.add( new Problem( draft.location,
                "Template " + draft.name + " must be in a file named " + draft.name + ".yaml" ) );
        }

        draft.caption = text( root, "caption" );
        // Flags that are absent take these defaults: config, form and navigation are false, while
        // history and search are true.
        draft.config = root.path( "config" ).asBoolean( false );
        draft.form = root.path( "form" ).asBoolean( false );
        draft.history = root.path( "history" ).asBoolean( true );
        // Stays null when absent, so an unset number of history days differs from an explicit 0.
        draft.historyDays = root.has( "historyDays" ) ? root.get( "historyDays" ).asInt() : null;
        draft.icon = text( root, "icon" );
        draft.navigation = root.path( "navigation" ).asBoolean( false );
        // Records where navigation was written, so that load can point at that line if the
        // template turns out to be no sub-document.
        draft.navigationLocation = root.has( "navigation" )
            ? location( source, root.get( "navigation" ) ) : null;
        // Layout and dashboard are kept as raw nodes; load parses them once all files and parents
        // are known.
        draft.layoutNode = root.get( "layout" );
        draft.search = root.path( "search" ).asBoolean( true );
        draft.dashboardNode = root.get( "dashboard" );

        // Without a group of its own, a config template falls into the admin group.
        draft.group = root.has( "group" ) ? root.get( "group" ).asText()
            : draft.config ? Template.ADMIN_GROUP : null;
        // The admin default above applies only to config templates, so a form with no group keeps
        // a null group; only an explicit group on a form is a problem.
        if( draft.form && root.has( "group" ) ) {
            problems.add( new Problem( location( source, root.get( "group" ) ),
                "A form is not in the navigation and has no group" ) );
        }

        if( root.has( "source" ) ) {
            // The source is still parsed when it is not allowed, so its own problems are reported
            // too.
            draft.sourceDef = parseSource( source, root.get( "source" ), problems );
            if( draft.config || draft.form ) {
                problems.add( new Problem( location( source, root.get( "source" ) ),
                    "A config template or form has no source" ) );
            }
        }

        if( draft.config && draft.form ) {
            problems.add( new Problem( location( source, root.get( "form" ) ),
                "A template is a config template or a form, not both" ) );
        }
        if( draft.form && ( root.has( "children" ) || root.has( "actions" ) ) ) {
            problems.add( new Problem( location( source, root.get( "form" ) ),
                "A form has no children and no actions" ) );
        }

        // One lower-cased name set is shared by fields, children and series, so "Status" as a
        // field and "status" as children clash.
        Set<String> names = new HashSet<>();
        for( Map.Entry<String, JsonNode> entry : root.path( "fields" ).properties() ) {
            if( !names.add( entry.getKey().toLowerCase( Locale.ROOT ) ) ) {
                problems.add( new Problem( location( source, entry.getValue() ),
                    entry.getKey() + " differs from another field only in case" ) );
            }
            // parseField returns null when the field had any problem of its own; the field is then
            // dropped, and later checks that name it (list, sort, busy, bar) may report it as
            // missing as well.
            FieldDef field = parseField( source, entry.getKey(), entry.getValue(), problems );
            if( field != null ) { draft.fields.add( field ); }
        }

        // Fields named by a bar must be single integer or decimal fields of this template.
        for( FieldDef field : draft.fields ) {
            // Runs after all fields are parsed, so a bar may name a field written later in the
            // file.
            if( field.bar() == null ) { continue; }
            field.bar().fields().forEach( name -> {
                boolean number = draft.fields.stream().anyMatch( f -> f.name().equals( name )
                    && !f.many() && ( f.baseType() == BaseType.INTEGER
                        || f.baseType() == BaseType.DECIMAL ) );
                if( !number ) {
                    problems.add( new Problem( field.location(), "bar of " + field.name()
                        + ": " + name + " is no single integer or decimal field of " + draft.name ) );
                }
            } );
            // A bar color names a single choice field of this template.
            String color = field.bar().color();
            if( color != null && draft.fields.stream().noneMatch( f -> f.name().equals( color )
                    && !f.many() && !f.choices().isEmpty() ) ) {
                problems.add( new Problem( field.location(), "bar of " + field.name()
                    + ": color " + color + " is no single choice field of " + draft.name ) );
            }
        }

        // Added after the user's fields and after the case check, so the reserved-name rule never
        // sees it. It is a many string stored as JSON, read-only, without history, and it is left
        // out of layouts.
        if( draft.config ) {
            // System-managed field of every config template.
            draft.fields.add( new FieldDef( Template.CLEARED_FIELDS, BaseType.STRING, null,
                true, Storage.JSON, false, true, false, null, List.of(), List.of(), null, null,
                null, null, null, false, null, draft.location ) );
        }

        // Only the child template's name is kept here; whether it exists, and its list columns,
        // are checked later in checkReferences.
        for( Map.Entry<String, JsonNode> entry : root.path( "children" ).properties() ) {
            JsonNode node = entry.getValue();
            Location location = location( source, node );
            // Shares the name set with the fields, so a children entry may not differ from a field
            // name only in case.
            if( !names.add( entry.getKey().toLowerCase( Locale.ROOT ) ) ) {
                problems.add( new Problem( location,
                    entry.getKey() + " is already a field or children" ) );
            }
            List<String> columns = new ArrayList<>();
            // The list columns are kept as plain texts and checked later against the child
            // template's fields.
            node.path( "list" ).forEach( c -> columns.add( c.asText() ) );
            draft.children.add( new ChildrenDef( entry.getKey(), node.get( "template" ).asText(),
                text( node, "caption" ), location, columns ) );
        }

        for( Map.Entry<String, JsonNode> entry : root.path( "series" ).properties() ) {
            JsonNode node = entry.getValue();
            Location location = location( source, node );
            if( !names.add( entry.getKey().toLowerCase( Locale.ROOT ) ) ) {
                problems.add( new Problem( location,
                    entry.getKey() + " is already a field, children or series" ) );
            }
            // Tests the presence of the source key rather than draft.sourceDef; both are set
            // together above.
            if( draft.form || root.has( "source" ) || draft.config ) {
                problems.add( new Problem( location,
                    "A form, config or source template has no series" ) );
            }
            // Value names must differ in more than case within one series; kind stays null when it
            // is not written.
            List<SeriesDef.Value> values = new ArrayList<>();
            Set<String> valueNames = new HashSet<>();
            for( Map.Entry<String, JsonNode> v : node.path( "values" ).properties() ) {
                if( !valueNames.add( v.getKey().toLowerCase( Locale.ROOT ) ) ) {
                    problems.add( new Problem( location( source, v.getValue() ),
                        v.getKey() + " differs from another value only in case" ) );
                }
                String kind = text( v.getValue(), "kind" );
                values.add( new SeriesDef.Value( v.getKey(),
                    BaseType.ofTemplateName( v.getValue().get( "type" ).asText() ),
                    kind == null ? null : Kind.ofTemplateName( kind ) ) );
            }
            // Every name under chart must be one of the series' values; unknown names are reported
            // but stay in the list.
            List<String> chart = texts( node.path( "chart" ) );
            for( String c : chart ) {
                if( values.stream().noneMatch( v -> v.name().equals( c ) ) ) {
                    problems.add( new Problem( location, "series " + entry.getKey()
                        + ": chart names " + c + ", which is no value" ) );
                }
            }
            // A default chart is chosen. With values count:integer, amount:decimal and
            // rate:decimal the chart is [amount, rate]; with only count:integer it is [count].
            if( chart.isEmpty() ) {
                // Without a chart, the decimal values are charted; without decimals, every value.
                chart = values.stream().filter( v -> v.type() == BaseType.DECIMAL )
                    .map( SeriesDef.Value::name ).toList();
                if( chart.isEmpty() ) {
                    chart = values.stream().map( SeriesDef.Value::name ).toList();
                }
            }
            draft.series.add( new SeriesDef( entry.getKey(),
                BaseType.ofTemplateName( node.get( "key" ).asText() ), values, chart,
                text( node, "caption" ), location ) );
        }

        // A column that names no field is reported but still added; the problem stops the load
        // before the list is used.
        for( JsonNode column : root.path( "list" ) ) {
            if( draft.fields.stream().noneMatch( f -> f.name().equals( column.asText() ) ) ) {
                problems.add( new Problem( location( source, column ),
                    "list: " + draft.name + " has no field " + column.asText() ) );
            }
            draft.list.add( column.asText() );
        }

        if( root.has( "busy" ) ) {
            JsonNode busy = root.get( "busy" );
            String field = text( busy, "field" );
            String condition = text( busy, "condition" );
            // Exactly one of field or condition must be given; having both or neither is reported
            // with the same message.
            if( ( field == null ) == ( condition == null ) ) {
                problems.add( new Problem( location( source, busy ),
                    "busy names a field (with values) or a condition, not both" ) );
            }
            if( field != null ) {
                Optional<FieldDef> def = draft.fields.stream()
                    .filter( f -> f.name().equals( field ) ).findFirst();
                // A busy field must exist, be single, and come with a non-empty values list that
                // says which values mean busy.
                if( def.isEmpty() || def.get().many() || busy.path( "values" ).isEmpty() ) {
                    problems.add( new Problem( location( source, busy ), "busy.field " + field
                        + " must be a single field of " + draft.name + ", with values" ) );
                }
            }
            // Built even when problems were found above; refresh defaults to 3 when absent.
            draft.busy = new BusyDef( field, texts( busy.path( "values" ) ), condition,
                busy.path( "refresh" ).asInt( 3 ), location( source, busy ) );
        }

        if( root.has( "sort" ) ) {
            // A leading minus means descending order: "-Created" sorts by Created, newest first;
            // the field must be single and not a link.
            String sort = root.get( "sort" ).asText().strip();
            draft.sortDescending = sort.startsWith( "-" );
            draft.sort = draft.sortDescending ? sort.substring( 1 ) : sort;
            Optional<FieldDef> field = draft.fields.stream()
                .filter( f -> f.name().equals( draft.sort ) ).findFirst();
            if( field.isEmpty() || field.get().many() || field.get().isLink() ) {
                problems.add( new Problem( location( source, root.get( "sort" ) ),
                    "sort: " + draft.sort + " must be a single field of " + draft.name + ", no link" ) );
            }
        }

        for( Map.Entry<String, JsonNode> entry : root.path( "actions" ).properties() ) {
            JsonNode node = entry.getValue();
            // Each action is parsed here, but the checks that reach other templates run later in
            // checkAction.
            draft.actions.add( parseAction( source, entry.getKey(), node, draft, problems ) );
        }

        // Returned even with problems, so the cross-file checks still run on this template and
        // report their own findings.
        return draft;
    }

    /**
     * Builds the SourceDef of a source template. The kind is "script" when a script is given, else
     * the type, and "csv" only when both are missing, which is already reported. Absent settings
     * default to separator ",", listSeparator "|" and cacheSeconds 10.
     */
    private static SourceDef parseSource( TemplateSource source, JsonNode node,
            List<Problem> problems ) {
        Location location = location( source, node );
        String script = text( node, "script" );
        String type = text( node, "type" );
        // A source needs exactly one of script or type; writing both or neither is one problem.
        if( ( script == null ) == ( type == null ) ) {
            problems.add( new Problem( location,
                "A source has a type (csv, json, yaml, xml) or a script, not both" ) );
        }
        if( type != null && text( node, "path" ) == null ) {
            problems.add( new Problem( location, "A source of type " + type + " needs a path" ) );
        }
        return new SourceDef( script != null ? "script" : type == null ? "csv" : type,
            text( node, "path" ), node.path( "key" ).asText(),
            node.path( "separator" ).asText( "," ),
            node.path( "listSeparator" ).asText( "|" ), text( node, "element" ),
            node.path( "cacheSeconds" ).asInt( 10 ), script, location );
    }

    /**
     * Captures the text between "${" and the first "}": "/in/${tenant}/${Settings.Dir}.csv" gives
     * "tenant" and "Settings.Dir".
     */
    private static final java.util.regex.Pattern PLACEHOLDER =
        java.util.regex.Pattern.compile( "\\$\\{([^}]*)\\}" );

    /**
     * Checks a source template against all drafts. Its key must be a single field that is not a
     * link, it may have no children, and every placeholder in its path must be ${tenant} or
     * ${Template.Field} naming a single string field of a config template.
     */
    private static void checkSource( Draft draft, Map<String, Draft> byName,
            List<Problem> problems ) {
        SourceDef source = draft.sourceDef;
        Optional<FieldDef> key = draft.fields.stream()
            .filter( f -> f.name().equals( source.key() ) ).findFirst();
        if( key.isEmpty() || key.get().many() || key.get().isLink() ) {
            problems.add( new Problem( source.location(), "source.key " + source.key()
                + " must be a single field of " + draft.name + ", no link" ) );
        }
        if( !draft.children.isEmpty() ) {
            problems.add( new Problem( source.location(), "A source template has no children" ) );
        }
        // A script source has no path, so it has no placeholders to check.
        if( source.path() == null ) { return; }
        // Placeholders: ${tenant} and single string fields of config templates.
        java.util.regex.Matcher m = PLACEHOLDER.matcher( source.path() );
        while( m.find() ) {
            String name = m.group( 1 );
            if( name.equals( "tenant" ) ) { continue; }
            // The limit of 2 splits only at the first dot: "A.B.C" gives template A and field
            // "B.C", which no field name matches.
            String[] parts = name.split( "\\.", 2 );
            Draft settings = byName.get( parts[ 0 ] );
            if( parts.length == 2 && settings != null && settings.config
                && settings.fields.stream().anyMatch( f -> f.name().equals( parts[ 1 ] )
                    && f.baseType() == BaseType.STRING && !f.many() ) ) {
                continue;
            }
            problems.add( new Problem( source.location(), "source.path: ${" + name
                + "} is neither ${tenant} nor a string field of a config template"
                + " (${Template.Field})" ) );
        }
    }

    private static ActionDef parseAction( TemplateSource source, String name, JsonNode node,
            Draft draft, List<Problem> problems ) {
        Location location = location( source, node );
        // Target is DOCUMENT unless written; the text is upper-cased, so "template" and "TEMPLATE"
        // both give the same constant.
        ActionTarget target = node.has( "target" )
            ? ActionTarget.valueOf( node.get( "target" ).asText().toUpperCase(
                Locale.ROOT ) )
            : ActionTarget.DOCUMENT;
        Optional<Effects> effects = Optional.empty();
        JsonNode e = node.get( "effects" );
        // Missing effects is a problem; an empty effects: {} is how an action declares that it
        // changes nothing.
        if( e == null ) {
            problems.add( new Problem( location, "Action " + name
                + " needs effects (ADR-0051); effects: {} if it changes nothing" ) );
        } else {
            // Series names without a template are qualified with this template's name, so "Sales"
            // in template Shop becomes "Shop.Sales", while "Other.Sales" stays as written.
            effects = Optional.of( new Effects( texts( e.path( "changes" ) ),
                texts( e.path( "updates" ) ), texts( e.path( "creates" ) ),
                texts( e.path( "deletes" ) ),
                texts( e.path( "series" ) ).stream()
                    .map( n -> n.contains( "." ) ? n : draft.name + "." + n ).toList() ) );
            // changes names fields of the document the action runs on, so it is allowed only with
            // target DOCUMENT.
            if( !effects.get().changes().isEmpty() && target != ActionTarget.DOCUMENT ) {
                problems.add( new Problem( location( source, e.get( "changes" ) ),
                    "effects.changes names fields of the target document; this action has target "
                        + target.templateName() ) );
            }
        }
        Optional<ActionDef.Timed> timed = Optional.empty();
        JsonNode t = node.get( "timed" );
        if( t != null ) {
            JsonNode every = t.get( "every" );
            // A timed action runs without a user, so it needs a template or app target and no
            // inputs form.
            if( target == ActionTarget.DOCUMENT || node.has( "inputs" ) ) {
                problems.add( new Problem( location( source, t ),
                    "A timed action runs on a template or the app, without inputs" ) );
            }
            // every is either a positive number of minutes, such as 15, or a "Template.Field" text
            // with capitalised parts, such as "Settings.Interval", whose field checkAction
            // verifies later; 0, a negative number and lower-case names are rejected.
            if( every.isInt() && every.asInt() > 0 ) {
                timed = Optional.of( new ActionDef.Timed( every.asInt(), Optional.empty() ) );
            } else if( every.isTextual()
                    && every.asText().matches( "[A-Z][A-Za-z0-9]*\\.[A-Z][A-Za-z0-9]*" ) ) {
                timed = Optional.of( new ActionDef.Timed( 0, Optional.of( every.asText() ) ) );
            } else {
                problems.add( new Problem( location( source, every ),
                    "timed.every is minutes or a config field (Template.Field)" ) );
            }
        }
        // wakes is qualified the same way as series: "Nightly" in template Shop becomes
        // "Shop.Nightly".
        Optional<String> wakes = Optional.ofNullable( text( node, "wakes" ) )
            .map( w -> w.contains( "." ) ? w : draft.name + "." + w );
        // Defaults: headless true, live 0 (not live), toolbar false and hidden false.
        return new ActionDef( name, node.get( "script" ).asText(), text( node, "condition" ),
            text( node, "caption" ), text( node, "description" ), target, text( node, "inputs" ),
            effects, node.path( "headless" ).asBoolean( true ), timed, wakes,
            node.path( "live" ).asInt( 0 ), text( node, "icon" ),
            node.path( "toolbar" ).asBoolean( false ),
            node.path( "hidden" ).asBoolean( false ), location );
    }

    /**
     * Collects the text of each element; a missing node gives an empty list, so optional arrays
     * need no check.
     */
    private static List<String> texts( JsonNode array ) {
        List<String> result = new ArrayList<>();
        array.forEach( n -> result.add( n.asText() ) );
        return result;
    }

    /**
     * Builds one field definition. Every rule adds to the shared problem list, and the size taken
     * at the start shows whether this field added any, in which case null is returned instead of a
     * FieldDef.
     */
    private FieldDef parseField( TemplateSource source, String name, JsonNode node,
            List<Problem> problems ) {
        Location location = location( source, node );
        int before = problems.size();

        // The comparison ignores case, so a field named "id" or "VERSION" is rejected as well.
        if( RESERVED_FIELD_NAMES.stream().anyMatch( r -> r.equalsIgnoreCase( name ) ) ) {
            problems.add( new Problem( location,
                name + " is a reserved name, used by the framework for every document" ) );
        }

        BaseType baseType = BaseType.ofTemplateName( node.get( "type" ).asText() );
        boolean many = node.path( "many" ).asBoolean( false );
        boolean link = baseType == BaseType.LINK;

        JsonNode choicesNode = node.path( "choices" );
        List<Choice> choices;
        // choices is either the name of a choice-list file or an inline array; the names of known
        // lists are sorted by the TreeSet so the message is stable.
        if( choicesNode.isTextual() ) {
            choices = choiceLists.get( choicesNode.asText() );
            if( choices == null ) {
                problems.add( new Problem( location( source, choicesNode ),
                    "Unknown choice list " + choicesNode.asText() + "; known: "
                        + new TreeSet<>( choiceLists.keySet() ) ) );
                choices = List.of();
            }
        } else {
            choices = parseChoices( source, choicesNode, problems );
        }
        Set<String> choiceValues = new HashSet<>();
        choices.forEach( c -> choiceValues.add( c.value() ) );

        Kind kind = node.has( "kind" ) ? Kind.ofTemplateName( node.get( "kind" ).asText() ) : null;
        // Choices without an explicit kind make the field a choice field, so kind: choice may be
        // left out.
        if( kind == null && !choices.isEmpty() ) { kind = Kind.CHOICE; }
        if( kind != null && !kind.appliesTo( baseType ) ) {
            problems.add( new Problem( location, "Kind " + kind.templateName()
                + " does not apply to type " + baseType.templateName() ) );
        }
        // Together with the rule below, kind choice and a non-empty choice list must always come
        // together.
        if( kind == Kind.CHOICE && choices.isEmpty() ) {
            problems.add( new Problem( location, "Kind choice needs choices" ) );
        }
        if( kind != Kind.CHOICE && !choices.isEmpty() ) {
            problems.add( new Problem( location, "Choices need kind choice" ) );
        }

        Storage storage = null;
        if( node.has( "storage" ) ) {
            // storage is reported on a single field, but its value is still parsed before being
            // dropped below.
            if( !many ) {
                problems.add( new Problem( location( source, node.get( "storage" ) ),
                    "storage applies only to many: true" ) );
            }
            storage = Storage.valueOf( node.get( "storage" ).asText().toUpperCase(
                Locale.ROOT ) );
        }
        // A many field without storage gets the default for links or non-links; a single field
        // never keeps a storage.
        if( many && storage == null ) { storage = Storage.defaultFor( link ); }
        if( !many ) { storage = null; }

        List<String> targets = new ArrayList<>();
        // target and targets are merged into one list, so the three checks below all see the same
        // list.
        if( node.has( "target" ) ) { targets.add( node.get( "target" ).asText() ); }
        for( JsonNode t : node.path( "targets" ) ) { targets.add( t.asText() ); }
        if( link && targets.isEmpty() ) {
            problems.add( new Problem( location, "A link needs target or targets" ) );
        }
        if( node.has( "target" ) && node.has( "targets" ) ) {
            problems.add( new Problem( location, "Use either target or targets" ) );
        }
        if( !link && !targets.isEmpty() ) {
            problems.add( new Problem( location, "target and targets apply only to type link" ) );
        }

        Integer maxLength = node.has( "maxLength" ) ? node.get( "maxLength" ).asInt() : null;
        if( maxLength != null && baseType != BaseType.STRING ) {
            problems.add( new Problem( location, "maxLength applies only to type string" ) );
        }
        boolean unique = node.path( "unique" ).asBoolean( false );
        if( unique && many ) {
            problems.add( new Problem( location, "unique does not apply to many: true" ) );
        }

        // A computed field takes no default.
        String computed = text( node, "computed" );

        // The default value is checked here, in this order: many fields, links and computed fields
        // take none.
        ScalarValue defaultValue = null;
        if( node.has( "default" ) ) {
            JsonNode d = node.get( "default" );
            Location dl = location( source, d );
            if( many ) {
                problems.add( new Problem( dl, "A field with many: true has no default" ) );
            } else if( link ) {
                problems.add( new Problem( dl, "A link has no default" ) );
            } else if( computed != null ) {
                problems.add( new Problem( dl, "A computed field has no default" ) );
            } else {
                // Decimal nodes are written out with toPlainString, so 1E+3 reaches
                // Conversions.parse as "1000" and not in exponent form.
                String text = d.isBigDecimal() ? d.decimalValue().toPlainString() : d.asText();
                try {
                    defaultValue = Conversions.parse( baseType, text );
                    // For a choice field the default text must be one of the choice values,
                    // compared exactly as written.
                    if( kind == Kind.CHOICE && !choiceValues.contains( text ) ) {
                        problems.add( new Problem( dl, "Default " + text
                            + " is not one of the choices" ) );
                    }
                } catch( ValueFormatException ex ) {
                    problems.add( new Problem( dl, "Default: " + ex.getMessage() ) );
                }
            }
        }

        // Bar problems count toward this field's problems as well, so an invalid bar also drops
        // the whole field.
        BarDef bar = node.has( "bar" )
            ? parseBar( source, node.get( "bar" ), baseType, many, problems ) : null;

        // Any problem added since the start of this method, including those from parseChoices and
        // parseBar, drops the field.
        if( problems.size() > before ) { return null; }

        return new FieldDef( name, baseType, kind, many, storage,
            node.path( "required" ).asBoolean( false ),
            node.path( "readOnly" ).asBoolean( false ), unique, defaultValue, choices, targets,
            maxLength, text( node, "caption" ), text( node, "hint" ),
            text( node, "onChange" ), computed, node.path( "history" ).asBoolean( true ),
            bar, location );
    }

    /**
     * A bar needs a single integer or decimal field. max is required, min defaults to 0 and mode
     * defaults to limit. Bounds that name fields are compared here by nothing; only number bounds
     * are checked against each other.
     */
    private static BarDef parseBar( TemplateSource source, JsonNode node, BaseType baseType,
            boolean many, List<Problem> problems ) {
        Location location = location( source, node );
        if( ( baseType != BaseType.INTEGER && baseType != BaseType.DECIMAL ) || many ) {
            problems.add( new Problem( location,
                "bar applies only to a single integer or decimal" ) );
            return null;
        }
        BarDef.Bound max = bound( source, node.get( "max" ), problems );
        BarDef.Bound min = node.has( "min" ) ? bound( source, node.get( "min" ), problems )
            : BarDef.Bound.of( java.math.BigDecimal.ZERO );
        BarDef.Bound warn = node.has( "warn" ) ? bound( source, node.get( "warn" ), problems ) : null;
        BarDef.Bound error = node.has( "error" ) ? bound( source, node.get( "error" ), problems ) : null;
        BarDef.Mode mode = BarDef.Mode.valueOf(
            node.path( "mode" ).asText( "limit" ).toUpperCase( Locale.ROOT ) );
        // An invalid max or min was already reported by bound; no BarDef is returned then.
        if( max == null || min == null ) { return null; }
        // Only bounds that are numbers can be compared here; field bounds are left alone.
        if( min.value() != null && max.value() != null
                && min.value().compareTo( max.value() ) >= 0 ) {
            problems.add( new Problem( location, "bar: min must be less than max" ) );
        }
        if( warn != null && error != null && warn.value() != null && error.value() != null ) {
            int order = warn.value().compareTo( error.value() );
            // For a limit, warn must not be above error (warn 80, error 90 passes; warn 95, error
            // 90 fails). For any other mode the order is reversed.
            if( mode == BarDef.Mode.LIMIT ? order > 0 : order < 0 ) {
                problems.add( new Problem( location, mode == BarDef.Mode.LIMIT
                    ? "bar: warn must not be above error for a limit"
                    : "bar: warn must not be below error for a goal" ) );
            }
        }
        return new BarDef( min, max, mode, warn, error, text( node, "color" ) );
    }

    /**
     * A bound is a number, or a capitalised name such as "Capacity" taken as a field; anything
     * else, including an absent node, is a problem and gives null.
     */
    private static BarDef.Bound bound( TemplateSource source, JsonNode node,
            List<Problem> problems ) {
        // A number node becomes a decimal bound, so 100 and 100.0 are both accepted as bounds.
        if( node != null && node.isNumber() ) { return BarDef.Bound.of( node.decimalValue() ); }
        if( node != null && node.isTextual()
                && node.asText().matches( "[A-Z][A-Za-z0-9]*" ) ) {
            return BarDef.Bound.field( node.asText() );
        }
        problems.add( new Problem( node == null ? null : location( source, node ),
            "bar: a bound is a number or a field" ) );
        return null;
    }

    // --- across templates --------------------------------------------------------------------

    /** Template names must differ in more than case. */
    private static Map<String, Draft> checkNames( List<Draft> drafts, List<Problem> problems ) {
        Map<String, Draft> byName = new LinkedHashMap<>();
        Map<String, Draft> byLowerName = new HashMap<>();
        for( Draft draft : drafts ) {
            Draft existing = byLowerName.putIfAbsent( draft.name.toLowerCase( Locale.ROOT ),
                draft );
            if( existing == null ) { byName.put( draft.name, draft ); }
            else {
                problems.add( new Problem( draft.location, "Template " + existing.name
                    + " is already defined in " + existing.location
                    + " (names must differ in more than case)" ) );
            }
        }
        return byName;
    }

    /**
     * Parent template name, the name of its children collection, and where that collection was
     * declared, for messages about a second parent.
     */
    private record Parent( String template, String children, Location location ) {}

    /** Checks an action against its own template and the other templates. */
    private static void checkAction( Draft draft, ActionDef action, Map<String, Draft> byName,
            List<Problem> problems ) {
        String name = "Action " + action.name();
        // A timed interval may name an integer field of a config template.
        action.timed().flatMap( ActionDef.Timed::config ).ifPresent( config -> {
            // Splitting without a limit is enough here, because the pattern in parseAction allows
            // exactly one dot.
            String[] parts = config.split( "\\." );
            Draft settings = byName.get( parts[ 0 ] );
            if( settings == null || !settings.config ) {
                problems.add( new Problem( action.location(), name + ": timed.every " + config
                    + ": " + parts[ 0 ] + " is no config template" ) );
            } else if( settings.fields.stream().noneMatch( f -> f.name().equals( parts[ 1 ] )
                    && f.baseType() == BaseType.INTEGER ) ) {
                problems.add( new Problem( action.location(), name + ": timed.every " + config
                    + " is no integer field" ) );
            }
        } );
        // "wakes" names a timed action of a template.
        action.wakes().ifPresent( wakes -> {
            String[] parts = wakes.split( "\\.", 2 );
            Draft other = byName.get( parts[ 0 ] );
            // The woken action must exist on the named template and be timed itself.
            boolean timed = other != null && other.actions.stream()
                .anyMatch( a -> a.name().equals( parts[ 1 ] ) && a.timed().isPresent() );
            if( !timed ) {
                problems.add( new Problem( action.location(), name + ": wakes " + wakes
                    + ", which is no timed action" ) );
            }
        } );
        // A hidden action runs only by itself (timed). A live action is run over and over, so
        // it changes nothing, has no inputs and is not timed.
        if( action.hidden() && action.timed().isEmpty() ) {
            problems.add( new Problem( action.location(), name + ": a hidden action runs only by"
                + " itself; it needs timed" ) );
        }
        if( action.live() > 0 ) {
            // A missing effects counts as changing something, so a live action without effects is
            // also reported here.
            boolean changesNothing = action.effects().map( Effects::nothing ).orElse( false );
            if( !changesNothing || action.inputs() != null || action.timed().isPresent() ) {
                problems.add( new Problem( action.location(), name + ": a live action is run again"
                    + " and again; it changes nothing (effects: {}), has no inputs and is not"
                    + " timed" ) );
            }
        }
        // A condition is asked about a document, so it needs target document.
        if( action.condition() != null && action.target() != ActionTarget.DOCUMENT ) {
            problems.add( new Problem( action.location(), name + ": a condition is asked about a"
                + " document; this action has target " + action.target().templateName() ) );
        }

        if( action.inputs() != null ) {
            // inputs must name a form, that is, a template with form: true.
            Draft inputs = byName.get( action.inputs() );
            if( inputs == null ) {
                problems.add( new Problem( action.location(), name + ": inputs "
                    + action.inputs() + " is not a template" ) );
            } else if( !inputs.form ) {
                problems.add( new Problem( action.location(), name + ": inputs "
                    + action.inputs() + " must be a form (form: true)" ) );
            }
        }

        action.effects().ifPresent( effects -> {
            // Any non-empty changes on a source template is one problem, on top of the per-field
            // checks below.
            if( draft.sourceDef != null && !effects.changes().isEmpty() ) {
                problems.add( new Problem( action.location(),
                    name + " changes fields of " + draft.name + ", a source template,"
                        + " which is read only" ) );
            }
            for( String field : effects.changes() ) {
                if( draft.fields.stream().noneMatch( f -> f.name().equals( field ) ) ) {
                    problems.add( new Problem( action.location(), name + " changes " + field
                        + ", which " + draft.name + " does not have" ) );
                }
            }
            for( String template : effects.updates() ) {
                checkStored( name + " updates", template, byName, action, problems );
            }
            for( String template : effects.creates() ) {
                checkStored( name + " creates", template, byName, action, problems );
            }
            for( String template : effects.deletes() ) {
                checkStored( name + " deletes", template, byName, action, problems );
            }
            // Series names are already qualified by parseAction, so each has the form
            // Template.Series and is looked up on its owning template.
            for( String series : effects.series() ) {
                String[] parts = series.split( "\\.", 2 );
                Draft owner = byName.get( parts[ 0 ] );
                if( owner == null || parts.length < 2
                        || owner.series.stream().noneMatch( s -> s.name().equals( parts[ 1 ] ) ) ) {
                    problems.add( new Problem( action.location(), name + " writes series "
                        + series + ", which is no series" ) );
                }
            }
        } );
    }

    /**
     * Checks one template named by updates, creates or deletes: it must exist, must not be a form,
     * which is never stored, and must not be a source template, which is read only.
     */
    private static void checkStored( String what, String template, Map<String, Draft> byName,
            ActionDef action, List<Problem> problems ) {
        Draft target = byName.get( template );
        if( target == null ) {
            problems.add( new Problem( action.location(),
                what + " " + template + ", which is not a template" ) );
        } else if( target.form ) {
            problems.add( new Problem( action.location(),
                what + " " + template + ", a form, which is never stored" ) );
        } else if( target.sourceDef != null ) {
            problems.add( new Problem( action.location(),
                what + " " + template + ", a source template, which is read only" ) );
        }
    }

    /**
     * Checks every cross-template reference and collects the parent of each sub-document. Link
     * targets must be templates, child templates must exist, have the listed columns and not be
     * source templates, and each child may have only one parent. The cycle check runs last, once
     * all parents are known.
     */
    private static Map<String, Parent> checkReferences( Map<String, Draft> byName,
            List<Problem> problems ) {
        Map<String, Parent> parents = new HashMap<>();
        for( Draft draft : byName.values() ) {
            for( FieldDef field : draft.fields ) {
                for( String target : field.targets() ) {
                    if( !byName.containsKey( target ) ) {
                        problems.add( new Problem( field.location(),
                            "Link target " + target + " is not a template" ) );
                    }
                }
            }
            for( ActionDef action : draft.actions ) {
                checkAction( draft, action, byName, problems );
            }
            if( draft.sourceDef != null ) { checkSource( draft, byName, problems ); }
            for( ChildrenDef children : draft.children ) {
                if( !byName.containsKey( children.template() ) ) {
                    problems.add( new Problem( children.location(), "Sub-document template "
                        + children.template() + " is not a template" ) );
                    // A missing child template gets no parent entry, so no further check or layout
                    // rule depends on it.
                    continue;
                }
                for( String column : children.list() ) {
                    if( byName.get( children.template() ).fields.stream()
                            .noneMatch( f -> f.name().equals( column ) ) ) {
                        problems.add( new Problem( children.location(), "list of "
                            + children.name() + ": " + children.template()
                            + " has no field " + column ) );
                    }
                }
                if( byName.get( children.template() ).sourceDef != null ) {
                    problems.add( new Problem( children.location(),
                        children.template() + " is a source template; it cannot be"
                            + " a sub-document" ) );
                }
                // The first template to list a child becomes its parent; a second one is reported
                // with the first one's collection and location.
                Parent existing = parents.putIfAbsent( children.template(),
                    new Parent( draft.name, children.name(), children.location() ) );
                if( existing != null ) {
                    problems.add( new Problem( children.location(), children.template()
                        + " is already a sub-document of " + existing.template + "."
                        + existing.children + " (" + existing.location + ")" ) );
                }
            }
        }

        // Cycles: following the parents must never lead back to the start.
        for( String start : parents.keySet() ) {
            Set<String> seen = new HashSet<>();
            String current = start;
            while( current != null && seen.add( current ) ) {
                Parent parent = parents.get( current );
                current = parent == null ? null : parent.template;
            }
            if( current != null && current.equals( start ) ) {
                Parent parent = parents.get( start );
                problems.add( new Problem( parent.location, start
                    + " is its own sub-document (cycle)" ) );
            }
        }
        return parents;
    }

    /**
     * Layout checks. Every field sits in exactly one set, and "parent" counts as a field of a
     * sub-document, and of nothing else. When a sub-document leaves "parent" out, it is put
     * first into the first set of the first tab that has sets.
     */
    private static LayoutDef parseLayout( Draft d, Map<String, Draft> byName, boolean isChild,
            List<Problem> problems ) {
        TemplateSource source = d.source;
        if( d.form ) {
            problems.add( new Problem( location( source, d.layoutNode ), "A form has no layout" ) );
        }
        List<LayoutDef.Tab> tabs = new ArrayList<>();
        Set<String> tabNames = new HashSet<>();
        Set<String> setNames = new HashSet<>();
        Map<String, Location> placed = new HashMap<>();
        for( JsonNode tabNode : d.layoutNode ) {
            Location tabAt = location( source, tabNode );
            String tabName = tabNode.get( "tab" ).asText();
            if( !tabNames.add( tabName ) ) {
                problems.add( new Problem( tabAt, "layout: tab " + tabName + " is there twice" ) );
            }
            List<LayoutDef.FieldSet> sets = new ArrayList<>();
            for( JsonNode setNode : tabNode.path( "sets" ) ) {
                Location setAt = location( source, setNode );
                String setName = setNode.get( "set" ).asText();
                if( !setNames.add( setName ) ) {
                    problems.add( new Problem( setAt, "layout: set " + setName + " is there twice" ) );
                }
                List<String> fields = new ArrayList<>();
                for( JsonNode fieldNode : setNode.path( "fields" ) ) {
                    String field = fieldNode.asText();
                    Location at = location( source, fieldNode );
                    // "parent" is accepted only for a sub-document, and it is neither checked
                    // against the fields nor counted as being in two sets.
                    if( field.equals( LayoutDef.PARENT ) ) {
                        if( !isChild ) {
                            problems.add( new Problem( at, "layout: " + d.name
                                + " is no sub-document and has no parent" ) );
                        }
                    } else if( d.fields.stream().noneMatch( f -> f.name().equals( field ) )
                            || field.equals( Template.CLEARED_FIELDS ) ) {
                        problems.add( new Problem( at, "layout: " + d.name + " has no field " + field ) );
                    } else if( placed.containsKey( field ) ) {
                        problems.add( new Problem( at, "layout: field " + field + " is in two sets" ) );
                    }
                    // Fields are recorded even when they were reported, so one mistake does not
                    // also produce an "in no set" message.
                    placed.putIfAbsent( field, at );
                    fields.add( field );
                }
                sets.add( new LayoutDef.FieldSet( setName, text( setNode, "caption" ),
                    setNode.path( "columns" ).asInt( 2 ), setNode.path( "collapsed" ).asBoolean( false ),
                    fields, setAt ) );
            }
            List<String> children = texts( tabNode.path( "children" ) );
            for( String child : children ) {
                if( d.children.stream().noneMatch( c -> c.name().equals( child ) ) ) {
                    problems.add( new Problem( tabAt, "layout: " + d.name
                        + " has no children " + child ) );
                }
            }
            List<String> references = texts( tabNode.path( "references" ) );
            for( String reference : references ) {
                String[] parts = reference.split( "\\.", 2 );
                Draft other = byName.get( parts[ 0 ] );
                // "Task" passes when Task has any single link field targeting this template;
                // "Task.Owner" passes only when that field is Owner.
                boolean links = other != null && other.fields.stream().anyMatch( f ->
                    f.isLink() && !f.many() && f.targets().contains( d.name )
                        && ( parts.length == 1 || f.name().equals( parts[ 1 ] ) ) );
                if( !links ) {
                    problems.add( new Problem( tabAt, "layout: references " + reference
                        + " is no single link field to " + d.name ) );
                }
            }
            List<String> series = texts( tabNode.path( "series" ) );
            for( String one : series ) {
                if( d.series.stream().noneMatch( x -> x.name().equals( one ) ) ) {
                    problems.add( new Problem( tabAt, "layout: " + d.name
                        + " has no series " + one ) );
                }
            }
            // A tab must show at least one kind of content.
            if( sets.isEmpty() && children.isEmpty() && references.isEmpty() && series.isEmpty() ) {
                problems.add( new Problem( tabAt, "layout: tab " + tabName
                    + " has no sets, children, references or series" ) );
            }
            tabs.add( new LayoutDef.Tab( tabName, text( tabNode, "caption" ), sets, children,
                references, series, tabAt ) );
        }
        // Every field but ClearedFields must be placed.
        for( FieldDef field : d.fields ) {
            if( !field.name().equals( Template.CLEARED_FIELDS ) && !placed.containsKey( field.name() ) ) {
                problems.add( new Problem( location( source, d.layoutNode ), "layout: field "
                    + field.name() + " is in no set" ) );
            }
        }
        // A sub-document that does not place parent gets it first in the first set of the first
        // tab that has sets; if no tab has sets, it is placed nowhere. New set and tab objects
        // with copied lists are built rather than changing the existing ones.
        if( isChild && !placed.containsKey( LayoutDef.PARENT ) ) {
            for( int i = 0; i < tabs.size(); i++ ) {
                LayoutDef.Tab tab = tabs.get( i );
                if( !tab.sets().isEmpty() ) {
                    List<LayoutDef.FieldSet> sets = new ArrayList<>( tab.sets() );
                    LayoutDef.FieldSet first = sets.get( 0 );
                    List<String> fields = new ArrayList<>( first.fields() );
                    fields.add( 0, LayoutDef.PARENT );
                    sets.set( 0, new LayoutDef.FieldSet( first.name(), first.caption(),
                        first.columns(), first.collapsed(), fields, first.location() ) );
                    tabs.set( i, new LayoutDef.Tab( tab.name(), tab.caption(), sets, tab.children(),
                        tab.references(), tab.series(), tab.location() ) );
                    break;
                }
            }
        }
        return new LayoutDef( tabs );
    }

    // --- helpers -----------------------------------------------------------------------------

    /** What was parsed from one template file, before the checks across templates. */
    private static final class Draft {
        final TemplateSource source;
        final String name;
        final Location location;
        String caption;
        boolean config, form;
        /**
         * Same defaults as parse uses when the keys are absent.
         */
        boolean history = true;
        Integer historyDays;
        SourceDef sourceDef;
        String sort;
        boolean sortDescending;
        BusyDef busy;
        String icon;
        boolean navigation;
        Location navigationLocation;
        LayoutDef layout;
        JsonNode layoutNode;
        boolean search = true;
        JsonNode dashboardNode;
        DashboardDef dashboard;
        String group;
        final List<String> list = new ArrayList<>();
        final List<FieldDef> fields = new ArrayList<>();
        final List<ChildrenDef> children = new ArrayList<>();
        final List<ActionDef> actions = new ArrayList<>();
        final List<SeriesDef> series = new ArrayList<>();

        Draft( TemplateSource source, String name, Location location ) {
            this.source = source;
            this.name = name;
            this.location = location;
        }
    }

    /**
     * Returns null for an absent key or a YAML null; any other node gives its text, so a number 5
     * gives "5".
     */
    private static String text( JsonNode node, String property ) {
        JsonNode value = node.get( property );
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * Locations carry the source path, which load later sorts problems by.
     */
    private static Location location( TemplateSource source, JsonNode node ) {
        return YamlReader.location( source.path(), node );
    }

    /**
     * Reads the schema as JSON Schema draft 2020-12 with English messages, so problem texts do not
     * depend on the default locale; an IOException while reading is rethrown unchecked.
     */
    private static JsonSchema loadSchema() {
        try( InputStream in = TemplateLoader.class.getResourceAsStream( SCHEMA_RESOURCE ) ) {
            if( in == null ) { throw new IllegalStateException( "Missing " + SCHEMA_RESOURCE ); }
            SchemaValidatorsConfig config = SchemaValidatorsConfig.builder()
                .locale( Locale.ENGLISH ).build();
            return JsonSchemaFactory.getInstance( SpecVersion.VersionFlag.V202012 )
                .getSchema( in, config );
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }
}
