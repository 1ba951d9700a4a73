/*
 * Turns a whole document, including version, meta and parent reference, into compact JSON and
 * back; edit sessions store their base and working copies this way. Every value, whatever its
 * type, is written as its canonical string, and read parses each one with the base type of the
 * matching field in the template named in the snapshot. A version of 0 marks a document not yet
 * stored, which read restores without meta; any other version needs meta to be present.
 */
package com.cyteto.bsm2.file;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyteto.bsm2.document.Document;
import com.cyteto.bsm2.document.Meta;
import com.cyteto.bsm2.document.ParentRef;
import com.cyteto.bsm2.template.FieldDef;
import com.cyteto.bsm2.template.Template;
import com.cyteto.bsm2.template.Templates;
import com.cyteto.bsm2.value.Conversions;
import com.cyteto.bsm2.value.ListValue;
import com.cyteto.bsm2.value.ScalarValue;
import com.cyteto.bsm2.value.Value;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The JSON snapshot of a document.
 */
public final class DocumentJson {

    private static final ObjectMapper JSON = new ObjectMapper();

    private DocumentJson() {
    }

    /**
     * Writes template name, id, tenant, version, {@code meta},
     * {@code parent} and the values in canonical form. {@code meta}
     * and {@code parent} are absent where the document has none.
     */
    public static String write(Document document) {
        ObjectNode root = JSON.createObjectNode();
        root.put("template", document.template().name());
        root.put("id", document.id());
        root.put("tenant", document.tenant());
        root.put("version", document.version());
        // meta and parent appear only when the document has them, and read relies on their absence
        // in the same cases.
        if (document.meta() != null) {
            ObjectNode meta = root.putObject("meta");
            meta.put("changedBy", document.meta().changedBy());
            // Instant.toString gives the ISO-8601 form that Instant.parse reads back in read.
            meta.put("changedAt", document.meta().changedAt().toString());
            meta.put("changeSet", document.meta().changeSet());
        }
        if (document.parent() != null) {
            ObjectNode parent = root.putObject("parent");
            parent.put("template", document.parent().template());
            parent.put("id", document.parent().id());
            parent.put("children", document.parent().children());
        }
        // values is always written, even when empty, because read walks it without checking.
        ObjectNode values = root.putObject("values");
        for (Map.Entry<String, Value> entry : document.values().entrySet()) {
            if (entry.getValue() instanceof ListValue list) {
                ArrayNode array = values.putArray(entry.getKey());
                // List elements are stored as strings too, so read parses every entry from text.
                list.elements().forEach(e -> array.add(e.canonical()));
            } else {
                values.put(entry.getKey(), ((ScalarValue) entry.getValue()).canonical());
            }
        }
        return root.toString();
    }

    /**
     * Reads a snapshot; fields the template does not know are
     * skipped.
     */
    public static Document read(String json, Templates templates) {
        JsonNode root;
        try {
            // Malformed JSON becomes an IllegalArgumentException that carries the parser's
            // message.
            root = JSON.readTree(json);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Not a document: " + ex.getOriginalMessage(), ex);
        }
        Template template = templates.require(root.get("template").asText());
        Map<String, Value> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> entry : root.get("values").properties()) {
            Optional<FieldDef> def = template.field(entry.getKey());
            // Fields the template does not define are dropped without a problem.
            if (def.isEmpty()) {
                continue;
            }
            FieldDef field = def.get();
            if (field.many()) {
                List<ScalarValue> elements = new ArrayList<>();
                entry.getValue().forEach(e ->
                        elements.add(Conversions.parse(field.baseType(), e.asText())));
                values.put(field.name(), new ListValue(field.baseType(), elements));
            } else if (entry.getValue().isTextual()) {
                values.put(field.name(),
                        Conversions.parse(field.baseType(), entry.getValue().asText()));
            }
        }
        String id = root.get("id").asText();
        String tenant = root.get("tenant").asText();
        long version = root.get("version").asLong();
        JsonNode parentNode = root.get("parent");
        // No parent key means a root document.
        ParentRef parent = parentNode == null ? null : new ParentRef(
                parentNode.get("template").asText(), parentNode.get("id").asText(),
                parentNode.get("children").asText());
        // Version 0 is a document not yet stored, so no meta is read for it.
        if (version == 0) {
            return Document.restoreNew(template, id, tenant, parent, values);
        }
        JsonNode metaNode = root.get("meta");
        Meta meta = new Meta(metaNode.get("changedBy").asText(),
                Instant.parse(metaNode.get("changedAt").asText()),
                metaNode.get("changeSet").asText());
        return Document.restore(template, id, tenant, version, meta, parent, values);
    }
}
