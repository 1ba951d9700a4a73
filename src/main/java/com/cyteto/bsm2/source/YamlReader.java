/*
 * Turns YAML text into a Jackson tree and reports each failure as a SourceException with one
 * Problem, located either at the failing position or at the bare path. `read` and `readOrEmpty`
 * share the parse, and `read` also rejects content that yields no tree. The static `location`
 * methods map tree nodes or parser locations back to Location values. Nodes carry positions
 * through the location-aware reader built in the constructor.
 */
package com.cyteto.bsm2.source;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.networknt.schema.InputFormat;
import com.networknt.schema.serialization.JsonNodeReader;
import com.networknt.schema.utils.JsonNodes;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/**
 * Reads YAML with Jackson, with strict duplicate detection (duplicate keys are fatal) and BigDecimal-exact floats. The JsonNodeReader is location aware, so tree nodes carry their source positions.
 */
public final class YamlReader {

   /**
    * Built once in the constructor and reused for every read; the instance holds no other state.
    */
   private final JsonNodeReader reader;

   public YamlReader() {
      // Floats read as BigDecimal keep decimal literals exact, so 0.1 is not rounded to a binary
      // double. A repeated key in one mapping raises a parse error instead of the later value
      // winning.
      YAMLMapper yaml = YAMLMapper.builder()
          .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
          .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
          .build();
      this.reader = JsonNodeReader.builder()
          .yamlMapper(yaml)
          .locationAware()
          .build();
   }

   /** Parses YAML content; @throws SourceException with the position (file:line:col) when the content is invalid, or when it is empty */
   public JsonNode read(String path, String content) {
      // The empty-file problem carries only the path, since there is no position to report.
      return readOrEmpty(path, content).orElseThrow(() -> new SourceException(
          path, List.of(new Problem(Location.of(path), "Empty file"))));
   }

   /** As {@link #read}, but empty content results in {@link Optional#empty()}. */
   public Optional<JsonNode> readOrEmpty(String path, String content) {
      JsonNode root;
      try {
         root = reader.readTree(content, InputFormat.YAML);
      } catch (JsonProcessingException ex) {
         throw invalid(path, ex);
      } catch (IOException ex) {
         // I/O failures have no parse position, so the problem is located at the path alone.
         throw new SourceException(path, List.of(new Problem(Location.of(path),
             "Cannot read: " + ex.getMessage())));
      } catch (IllegalArgumentException ex) {
         // Parse errors may arrive wrapped in an IllegalArgumentException.
         if (ex.getCause() instanceof JsonProcessingException jpe) {
            throw invalid(path, jpe);
         }
         // Any other IllegalArgumentException propagates unchanged instead of becoming a
         // SourceException.
         throw ex;
      }
      // A null root, a missing node and a YAML null all count as empty, so `read` reports each of
      // them as "Empty file".
      if (root == null || root.isMissingNode() || root.isNull()) {
         return Optional.empty();
      }
      return Optional.of(root);
   }

   private static SourceException invalid(String path, JsonProcessingException ex) {
      // `getOriginalMessage` leaves out Jackson's own location text, since the position is carried
      // by the Location instead.
      return new SourceException(path, List.of(new Problem(
          location(path, ex.getLocation()), "Invalid YAML: " + ex.getOriginalMessage())));
   }

   /** The source position of a tree node; just the path when the node is null. */
   public static Location location(String path, JsonNode node) {
      if (node == null) {
         return Location.of(path);
      }
      // The node's token location may be null, and the overload below handles that.
      return location(path, JsonNodes.tokenLocationOf(node));
   }

   public static Location location(String path, JsonLocation location) {
      if (location == null) {
         return Location.of(path);
      }
      // A non-positive line from the parser makes `Location.toString` print the bare path.
      return new Location(path, location.getLineNr(), location.getColumnNr());
   }

}
