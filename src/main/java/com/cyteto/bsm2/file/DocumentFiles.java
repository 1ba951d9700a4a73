/*
 * Turns one YAML file into a root document plus its nested children, and turns documents back into
 * that YAML. read parses with YamlReader, then a Reading walks the tree and records every problem
 * with its location instead of stopping at the first; at the end it throws a SourceException
 * holding all of them, so a file yields either all its documents or none. Each value is applied by
 * replacing the document with the one with() or without() returns, and every document joins the
 * result before its children. write builds a Jackson node tree through fill and toNode and renders
 * it with the configured YAML mapper.
 */
package com.cyteto.bsm2.file;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.cyteto.bsm2.config.ConfigIds;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.source.Problem;
import com.cyteto.bsm2.source.SourceException;
import com.cyteto.bsm2.source.YamlReader;
import com.cyteto.bsm2.template.ChildrenDef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.BaseType;
import com.cyteto.bsm2.value.BooleanValue;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.DecimalValue;
import com.cyteto.bsm2.value.IntegerValue;
import com.cyteto.bsm2.value.LinkValue;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;
import com.cyteto.bsm2.value.ValueFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Document files in YAML: template, id, values and children,
 * without version or change information.
 *
 * <pre>
 * template: Asset
 * id: nb-16-0042
 * values:
 *   serialNumber: AX1-88012
 *   kilometers: 184000
 *   inService: true
 * children:
 *   Maintenance:
 *     -
 *       id: nb-16-0042-checkup-2023
 *       values: ...
 * </pre>
 *
 * Integers, decimals and booleans are written as YAML scalars of
 * their kind, other values in their canonical form. Links are
 * written as bare ids where the target is one kind of object,
 * {@code Template:id} where it is a wildcard link.
 */
public final class DocumentFiles {

    /**
     * Keys allowed at the top; a child has no template key because its children slot already fixes
     * the template.
     */
    private static final Set<String> ROOT_KEYS =
            Set.of("template", "id", "values", "children");
    private static final Set<String> CHILD_KEYS = Set.of("id", "values", "children");

    private final YamlReader reader = new YamlReader();
    /**
     * String values that look like numbers get quoted so they read back as strings, which the
     * string check in scalar requires. Decimals are written in plain notation rather than exponent
     * form, and no document start marker is written.
     */
    private final YAMLMapper writer = YAMLMapper.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .enable(YAMLGenerator.Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
            .enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
            .build();

    /**
     * Reads the root document of a file plus all children, nested
     * down. A root document of a config template without an id gets
     * the deterministic config id.
     */
    public List<Document> read(String path, String content, Templates templates,
                               String tenant) {
        JsonNode root = reader.read(path, content);
        Reading reading = new Reading(path, templates);
        // A file whose top level is not a mapping records one problem and yields no document.
        if (!root.isObject()) {
            reading.problem(root, "Expected a document: template, id, values, children");
        } else {
            reading.checkKeys(root, ROOT_KEYS);
            JsonNode name = root.get("template");
            if (name == null || !name.isTextual()) {
                reading.problem(root, "Missing template");
            } else if (templates.get(name.asText()).isEmpty()) {
                reading.problem(name, "Unknown template " + name.asText());
            } else {
                Template template = templates.require(name.asText());
                // A sub-document template is refused at the top, since a child is created from its
                // parent document.
                if (template.isChild()) {
                    reading.problem(name, template.name() + " documents are sub-documents of "
                            + template.parent() + "; put them under children of their parent");
                } else {
                    String id = reading.id(root);
                    // With no usable id, a config template gets the id ConfigIds derives from
                    // tenant and template name; any other template takes the id of a freshly
                    // created document.
                    if (id == null) {
                        id = template.config()
                                ? ConfigIds.of(tenant, template.name())
                                : Document.create(template, tenant).id();
                    }
                    reading.document(Document.create(template, tenant, id), root);
                }
            }
        }
        // Any problem, even one deep inside a child, discards every document read so far.
        if (!reading.problems.isEmpty()) {
            throw new SourceException(path, reading.problems);
        }
        // The root comes first, then each child right after its parent, depth first.
        return List.copyOf(reading.documents);
    }

    /** One file's worth of reading — collects everything that is wrong. */
    private static final class Reading {

        final String path;
        final Templates templates;
        /**
         * Filled in depth-first order by document().
         */
        final List<Document> documents = new ArrayList<>();
        /**
         * Appended by problem(); read looks at it only after the whole tree has been walked.
         */
        final List<Problem> problems = new ArrayList<>();

        Reading(String path, Templates templates) {
            this.path = path;
            this.templates = templates;
        }

        /**
         * Applies the values to start one by one and records the result. It then reads each
         * children slot and recurses for every child, building each child from the parent after
         * its values were applied.
         */
        void document(Document start, JsonNode node) {
            Document document = start;
            JsonNode values = node.get("values");
            // Absent or null values leave the document with only what start already carries.
            if (values != null && !values.isNull()) {
                if (!values.isObject()) {
                    problem(values, "Expected field: value pairs");
                } else {
                    for (Map.Entry<String, JsonNode> entry : values.properties()) {
                        document = value(document, entry.getKey(), entry.getValue());
                    }
                }
            }
            // Added before its children, which keeps parents ahead of their children in the
            // result.
            documents.add(document);
            JsonNode children = node.get("children");
            if (children == null || children.isNull()) {
                return;
            }
            if (!children.isObject()) {
                problem(children, "Expected children name: list of documents");
                return;
            }
            for (Map.Entry<String, JsonNode> entry : children.properties()) {
                // The slot name must exist on the parent's template. An unknown slot is reported
                // and its contents are not read, so problems inside it are not reported.
                Optional<ChildrenDef> def = document.template()
                        .childrenDef(entry.getKey());
                if (def.isEmpty()) {
                    problem(entry.getValue(), document.template().name()
                            + " has no children " + entry.getKey());
                    continue;
                }
                if (!entry.getValue().isArray()) {
                    problem(entry.getValue(), "Expected a list of documents");
                    continue;
                }
                Template childTemplate = templates.require(def.get().template());
                for (JsonNode child : entry.getValue()) {
                    if (!child.isObject()) {
                        problem(child, "Expected a document: id, values, children");
                        continue;
                    }
                    checkKeys(child, CHILD_KEYS);
                    String id = id(child);
                    // A child without an id lets createChild choose one; either way the child is
                    // tied to this document and this slot name.
                    Document created = id == null
                            ? Document.createChild(childTemplate, document, entry.getKey())
                            : Document.createChild(childTemplate, document, entry.getKey(), id);
                    document(created, child);
                }
            }
        }

        /**
         * Returns the document with one field set, cleared or left alone. On any problem the
         * document comes back as it was, so one bad field never stops the rest of the file from
         * being checked.
         */
        Document value(Document document, String name, JsonNode node) {
            Template template = document.template();
            Optional<FieldDef> def = template.field(name);
            if (def.isEmpty()) {
                problem(node, template.name() + " has no field " + name);
                return document;
            }
            FieldDef field = def.get();
            try {
                if (field.many()) {
                    // For a many field, null stands for an empty list, not for removing the field.
                    if (node.isNull()) {
                        return document.with(name, ListValue.empty(field.baseType()));
                    }
                    if (!node.isArray()) {
                        problem(node, name + " is many: true and needs a list");
                        return document;
                    }
                    List<ScalarValue> elements = new ArrayList<>();
                    for (JsonNode element : node) {
                        // One bad element drops the whole list field; scalar has already recorded
                        // the problem.
                        ScalarValue value = scalar(field, element);
                        if (value == null) {
                            return document;
                        }
                        // Elements whose parsed value reports isNull are left out of the list.
                        if (!value.isNull()) {
                            elements.add(value);
                        }
                    }
                    return document.with(name, new ListValue(field.baseType(), elements));
                }
                if (node.isNull()) {
                    // For a single-valued field, null removes the value.
                    return document.without(name);
                }
                ScalarValue value = scalar(field, node);
                return value == null ? document : document.with(name, value);
            } catch (IllegalArgumentException ex) {
                problem(node, ex.getMessage());
                return document;
            }
        }

        /**
         * Returns the parsed value, or null after recording a problem; callers take null to mean
         * the document stays unchanged.
         */
        ScalarValue scalar(FieldDef field, JsonNode node) {
            if (!node.isValueNode() || node.isNull()) {
                problem(node, field.name() + " needs a single value");
                return null;
            }
            // The YAML core schema would turn an unquoted string
            // like `yes` into a boolean — for strings the value has
            // to be in quotes.
            if (field.baseType() == BaseType.STRING && !node.isTextual()) {
                problem(node, field.name() + " is a string: put the value in quotes");
                return null;
            }
            // A BigDecimal node is turned into plain notation before parsing, for example 1.5E+3
            // as 1500.
            String text = node.isBigDecimal()
                    ? node.decimalValue().toPlainString() : node.asText();
            // A bare link id gets the first target template put in front: with target Asset,
            // nb-16-0042 becomes Asset:nb-16-0042. Text that already holds a colon, and empty
            // text, go to the parser unchanged.
            if (field.isLink() && !text.isEmpty() && text.indexOf(':') < 0) {
                // A bare id cannot say which of several targets it means, so it is refused.
                if (field.isPolymorphicLink()) {
                    problem(node, field.name()
                            + " links to several templates; write Template:id");
                    return null;
                }
                text = field.targets().get(0) + ":" + text;
            }
            try {
                return Conversions.parse(field.baseType(), text);
            } catch (ValueFormatException ex) {
                problem(node, ex.getMessage());
                return null;
            }
        }

        /** The id given in the node, or null if it is absent or not a string. */
        String id(JsonNode node) {
            JsonNode id = node.get("id");
            if (id == null || id.isNull()) {
                return null;
            }
            // A blank or non-string id is reported and then treated as absent, so the caller still
            // generates an id and reading goes on.
            if (!id.isTextual() || id.asText().isBlank()) {
                problem(id, "An id is a string");
                return null;
            }
            return id.asText();
        }

        /**
         * Reports every unexpected key. The allowed keys are sorted for the message because Set.of
         * has no fixed iteration order.
         */
        void checkKeys(JsonNode node, Set<String> allowed) {
            for (Map.Entry<String, JsonNode> entry : node.properties()) {
                if (!allowed.contains(entry.getKey())) {
                    problem(entry.getValue(), "Unknown key " + entry.getKey()
                            + "; expected " + String.join(", ",
                            allowed.stream().sorted().toList()));
                }
            }
        }

        /**
         * The location comes from the node, so each problem points at the spot in the file where
         * it arose.
         */
        void problem(JsonNode node, String message) {
            problems.add(new Problem(YamlReader.location(path, node), message));
        }
    }

    public String write(Document document) {
        // The function returns an empty list for every slot, so no children key is written.
        return write(document, (d, name) -> List.<Document>of());
    }

    /**
     * Writes a document together with the children the function gives
     * for each of its {@code children} slots.
     */
    public String write(Document document,
                        BiFunction<Document, String, List<Document>> children) {
        // Only the root carries template; children are written without it, matching CHILD_KEYS on
        // the reading side.
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("template", document.template().name());
        fill(root, document, children);
        try {
            return writer.writeValueAsString(root);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Cannot write " + document, ex);
        }
    }

    private static void fill(ObjectNode node, Document document,
                             BiFunction<Document, String, List<Document>> children) {
        // id is always written, so a written file reads back to the same ids; version and meta are
        // never written.
        node.put("id", document.id());
        // values is left out for a document without values, which read accepts.
        if (!document.values().isEmpty()) {
            ObjectNode values = node.putObject("values");
            for (Map.Entry<String, Value> entry : document.values().entrySet()) {
                // requireField expects every stored value to belong to a field of the template.
                FieldDef field = document.template().requireField(entry.getKey());
                if (entry.getValue() instanceof ListValue list) {
                    ArrayNode array = values.putArray(entry.getKey());
                    for (ScalarValue element : list.elements()) {
                        array.add(toNode(field, element));
                    }
                } else {
                    values.set(entry.getKey(), toNode(field, (ScalarValue) entry.getValue()));
                }
            }
        }
        ObjectNode childrenNode = null;
        // Slots are written in the template's order, and the children key is created only once
        // some slot has documents, so a document without children writes none.
        for (ChildrenDef def : document.template().children()) {
            List<Document> list = children.apply(document, def.name());
            if (list.isEmpty()) {
                continue;
            }
            if (childrenNode == null) {
                childrenNode = node.putObject("children");
            }
            ArrayNode array = childrenNode.putArray(def.name());
            for (Document child : list) {
                // Each child gets a fresh mapping in the slot's list and is filled by the same
                // rules, recursively.
                fill(array.addObject(), child, children);
            }
        }
    }

    private static JsonNode toNode(FieldDef field, ScalarValue value) {
        JsonNodeFactory nodes = JsonNodeFactory.instance;
        // Numbers and booleans become typed YAML scalars so they read back as the same kind;
        // everything else, strings included, becomes text.
        return switch (value) {
            case IntegerValue v -> nodes.numberNode(v.value());
            case DecimalValue v -> nodes.numberNode(v.value());
            case BooleanValue v -> nodes.booleanNode(v.value());
            // A wildcard link has to say which kind of object it
            // points at, every other link is implicitly one kind.
            case LinkValue v -> nodes.textNode(
                    field.isPolymorphicLink() ? v.canonical() : v.id());
            default -> nodes.textNode(value.canonical());
        };
    }
}
