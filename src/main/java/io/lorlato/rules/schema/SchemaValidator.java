/*
 * Validates JSON documents against one schema per Kind. All schemas are loaded once from resources
 * beside this class, when the single shared instance is created. validate() takes the kind's
 * schema, turns each library message into a pointer-and-message Violation, and returns them in a
 * fixed order. If a schema resource is missing or unreadable, creating the instance fails, and so
 * does the first use of the class.
 */
package io.lorlato.rules.schema;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.PathType;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Validates configuration documents against the JSON schemas beside this class. */
public final class SchemaValidator {

    /** The documents with a schema. */
    public enum Kind {
        /**
         * The name has no leading slash, so getResourceAsStream resolves it in this class's
         * package.
         */
        PROJECT("project.schema.json");

        private final String resource;

        Kind(String resource) {
            this.resource = resource;
        }
    }

    /** One problem: a JSON pointer into the document ("" for the root) and a message. */
    public record Violation(String pointer, String message) {
    }

    private static final SchemaValidator INSTANCE = new SchemaValidator();

    /**
     * The constructor fills this for every Kind, so a lookup with any non-null kind finds a
     * schema.
     */
    private final Map<Kind, JsonSchema> schemas = new EnumMap<>(Kind.class);

    private SchemaValidator() {
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V202012);
        // Draft 2020-12 rules, JSON pointer locations such as /rules/0, and root-locale messages
        // that do not vary with the JVM's default locale.
        SchemaValidatorsConfig config = SchemaValidatorsConfig.builder()
                .pathType(PathType.JSON_POINTER)
                .locale(Locale.ROOT)
                .build();
        for (Kind k : Kind.values()) {
            try (InputStream in = SchemaValidator.class.getResourceAsStream(k.resource)) {
                // getResourceAsStream gives null, not an exception, when the resource is absent.
                if (in == null) {
                    throw new IllegalStateException("schema resource missing: " + k.resource);
                }
                schemas.put(k, factory.getSchema(in, config));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static SchemaValidator instance() {
        return INSTANCE;
    }

    /** The document's violations, sorted by pointer; empty when it is valid. */
    public List<Violation> validate(Kind kind, JsonNode document) {
        List<Violation> out = new ArrayList<>();
        for (ValidationMessage m : schemas.get(kind).validate(document)) {
            // A missing instance location is reported as the root pointer "".
            String pointer = m.getInstanceLocation() == null ? "" : m.getInstanceLocation().toString();
            out.add(new Violation(pointer, m.getError()));
        }
        // Sorting by plain string order gives the same output whatever order the library reports
        // in. Note that "/a/10" sorts before "/a/2".
        out.sort(Comparator.comparing(Violation::pointer).thenComparing(Violation::message));
        return out;
    }
}
