/*
 * Keeps a JSON-backed map from source path to its bean summary, so an indexer can reuse summaries
 * for files whose content hash and encoding are unchanged. load reads the file all or nothing.
 * startBuild returns a Build that serves get and put against the shared map and records every path
 * it touches. Build.complete then drops all other paths and, if asked, rewrites the file. The map
 * is concurrent, while the changed flag is only read or set under this cache's monitor.
 */
package io.lorlato.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.xhtml.BeanIndexer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-file bean summaries, reused while the source's content hash and encoding
 * still match; entries not touched by a build are dropped when it completes.
 */
final class BeanSummaryCache {
    static final int FORMAT = 1;
    private record Entry(String hash, String encoding, BeanIndexer.FileSummary summary) {}
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Path file; private final String sourceLevel;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private boolean changed;
    private BeanSummaryCache(Path file, String sourceLevel) { this.file = file; this.sourceLevel = sourceLevel; }
    static BeanSummaryCache load(Path file, String sourceLevel) {
        BeanSummaryCache cache = new BeanSummaryCache(file, sourceLevel);
        if (file == null || !Files.isRegularFile(file)) return cache;
        // Any read or mapping failure clears the entries already added, so a half-read file never
        // yields a partial cache.
        try {
            JsonNode root = JSON.readTree(file.toFile());
            // A format, summaryVersion or sourceLevel mismatch discards the whole file and returns
            // an empty cache; a missing sourceLevel reads as null and matches only a null level.
            if (root.path("format").asInt() != FORMAT || root.path("summaryVersion").asInt() != 2
                    || !Objects.equals(root.path("sourceLevel").asText(null), sourceLevel)) return cache;
            for (var e : root.path("files").properties()) {
                JsonNode v = e.getValue();
                cache.entries.put(e.getKey(), new Entry(v.path("hash").asText(), v.path("encoding").asText(),
                        JSON.treeToValue(v.path("summary"), BeanIndexer.FileSummary.class)));
            }
        } catch (IOException | RuntimeException ignored) { cache.entries.clear(); }
        return cache;
    }
    Path file() { return file; } String sourceLevel() { return sourceLevel; } int size() { return entries.size(); }
    Build startBuild() { return new Build(); }
    final class Build implements BeanIndexer.SummaryCache {
        private final Set<String> used = ConcurrentHashMap.newKeySet();
        @Override public BeanIndexer.FileSummary get(SourceText source) {
            Entry e = entries.get(source.path());
            // A miss does not mark the path used, so its stale entry is dropped at complete unless
            // the indexer then calls put.
            if (e == null || !e.hash().equals(source.contentHash()) || !e.encoding().equals(source.encoding())) return null;
            used.add(source.path()); return e.summary();
        }
        @Override public void put(SourceText source, BeanIndexer.FileSummary summary) {
            entries.put(source.path(), new Entry(source.contentHash(), source.encoding(), summary));
            used.add(source.path()); synchronized (BeanSummaryCache.this) { changed = true; }
        }
        void complete(boolean persist) {
            synchronized (BeanSummaryCache.this) {
                // retainAll reports whether it removed anything; for example, 10 stored paths of
                // which 8 were touched leaves 8 and forces a rewrite even without any put.
                if (entries.keySet().retainAll(used)) changed = true;
                if (!persist || !changed || file == null) return; // unchanged builds do not rewrite
                try {
                    write();
                    // changed is reset only after a successful write, so a failed write is retried
                    // by the next persisting completion.
                    changed = false;
                } catch (IOException | RuntimeException ignored) { /* cache is optional */ }
            }
        }
    }
    private void write() throws IOException {
        Files.createDirectories(file.getParent());
        ObjectNode root = JSON.createObjectNode(); root.put("format", FORMAT);
        root.put("summaryVersion", 2); root.put("sourceLevel", sourceLevel);
        ObjectNode files = root.putObject("files");
        // Copying into a TreeMap writes paths in sorted order, so equal contents give the same
        // file.
        new TreeMap<>(entries).forEach((path, e) -> {
            ObjectNode v = files.putObject(path); v.put("hash", e.hash()); v.put("encoding", e.encoding());
            v.set("summary", JSON.valueToTree(e.summary()));
        });
        // The temp file sits beside the target so the atomic move stays within one directory; the
        // finally deletes it only if writing or moving failed, because after a move it no longer
        // exists.
        Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try { JSON.writeValue(tmp.toFile(), root); Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        finally { Files.deleteIfExists(tmp); }
    }
}
