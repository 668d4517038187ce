package io.lorlato.rules.io;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.yaml.snakeyaml.LoaderOptions;

/**
 * Reads a JSON or YAML (.yaml/.yml) document into a tree within {@link DocumentLimits}. Scalars stay
 * as Jackson gives them (a YAML date is text), duplicate keys are rejected, and any failure is a
 * {@link DocumentException}. Stateless and thread-safe.
 */
public final class SafeDocumentLoader {

    private final DocumentLimits limits;
    private final ObjectMapper json;
    private final ObjectMapper yaml;

    public SafeDocumentLoader() {
        this(DocumentLimits.defaults());
    }

    public SafeDocumentLoader(DocumentLimits limits) {
        this.limits = limits;
        StreamReadConstraints constraints =
                StreamReadConstraints.builder().maxNestingDepth(limits.maxDepth()).build();
        this.json = mapper(JsonFactory.builder()
                .streamReadConstraints(constraints)
                .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                .build());
        LoaderOptions options = new LoaderOptions();
        options.setMaxAliasesForCollections(limits.maxAliases());
        options.setNestingDepthLimit(limits.maxDepth());
        options.setCodePointLimit((int) Math.min(Integer.MAX_VALUE, limits.maxBytes()));
        options.setAllowDuplicateKeys(false);
        this.yaml = mapper(YAMLFactory.builder()
                .loaderOptions(options)
                .streamReadConstraints(constraints)
                .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                .build());
    }

    private static ObjectMapper mapper(JsonFactory factory) {
        return new ObjectMapper(factory).enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    }

    /** The document's tree; an empty document gives a missing node, never null. */
    public JsonNode load(Path file) {
        byte[] bytes;
        try {
            long size = Files.size(file);
            if (size > limits.maxBytes())
                throw new DocumentException(file + ": " + size + " bytes exceed the limit of " + limits.maxBytes(), null);
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new DocumentException(file + ": cannot read: " + e, e);
        }
        if (bytes.length > limits.maxBytes())
            throw new DocumentException(file + ": " + bytes.length + " bytes exceed the limit of " + limits.maxBytes(), null);
        String name = String.valueOf(file.getFileName()).toLowerCase(java.util.Locale.ROOT);
        boolean isYaml = name.endsWith(".yaml") || name.endsWith(".yml");
        try {
            if (isYaml) checkAliases(file, bytes);
            JsonNode node = (isYaml ? yaml : json).readTree(bytes);
            return node == null ? com.fasterxml.jackson.databind.node.MissingNode.getInstance() : node;
        } catch (IOException | RuntimeException e) {
            if (e instanceof DocumentException d) throw d;
            String problem = e instanceof com.fasterxml.jackson.core.JsonProcessingException p
                    ? p.getOriginalMessage() + locationOf(p) : e.toString();
            throw new DocumentException(file + ": " + problem, e);
        }
    }

    // Jackson does not expand YAML aliases (an alias reads as its anchor's name), so they are counted here.
    private void checkAliases(Path file, byte[] bytes) throws IOException {
        int aliases = 0;
        try (YAMLParser p = (YAMLParser) yaml.getFactory().createParser(bytes)) {
            while (p.nextToken() != null)
                if (p.isCurrentAlias() && ++aliases > limits.maxAliases())
                    throw new DocumentException(file + ": more than " + limits.maxAliases() + " YAML aliases", null);
        }
    }

    private static String locationOf(com.fasterxml.jackson.core.JsonProcessingException e) {
        var at = e.getLocation();
        return at == null || at.getLineNr() < 0 ? "" : " (line " + at.getLineNr() + ", column " + at.getColumnNr() + ")";
    }
}
