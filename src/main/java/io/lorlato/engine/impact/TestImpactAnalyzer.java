/*
 * Suggests tests related to the Java files that carry effective, unmerged findings. For each such
 * file, tests from the project's mapping file come first with high confidence. Next come test
 * files under the test roots that follow the class's test naming or mention the class name as an
 * identifier. If none turn up, a single NONE_FOUND hint says so. Test files are indexed per
 * project root in a static cache; identifiers are collected after comments and literals are
 * stripped, and a file is re-read only when its size or modification time changed.
 */
package io.lorlato.engine.impact;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Finding;
import io.lorlato.api.TestHint;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.compile.GlobMatcher;
import io.lorlato.rules.io.DocumentException;
import io.lorlato.rules.io.SafeDocumentLoader;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Heuristic related-test hints. Finding no test is a valid, explicitly reported answer. */
public final class TestImpactAnalyzer {
  /**
   * Run over text already stripped of comments and literals, so only code tokens reach a test's
   * identifier set.
   */
  private static final Pattern IDENT = Pattern.compile("\\b([A-Za-z_$][A-Za-z0-9_$]*)\\b");

  /** Each comment, string or char literal and text block is replaced by a single space, so identifiers
   *  inside them are not counted as references. */
  static String withoutCommentsAndLiterals(String t) {
    StringBuilder out = new StringBuilder(t.length());
    for (int i = 0, n = t.length(); i < n; ) {
      char c = t.charAt(i);
      // The scan stops at the newline without consuming it, so the newline is copied on the next
      // pass.
      if (c == '/' && i + 1 < n && t.charAt(i + 1) == '/') {
        while (i < n && t.charAt(i) != '\n') i++;
        out.append(' ');
      } else if (c == '/' && i + 1 < n && t.charAt(i + 1) == '*') {
        int end = t.indexOf("*/", i + 2);
        // An unterminated block comment swallows the rest of the text.
        i = end < 0 ? n : end + 2;
        out.append(' ');
      } else if (c == '"' && t.startsWith("\"\"\"", i)) {
        int end = t.indexOf("\"\"\"", i + 3);
        while (end > 0 && t.charAt(end - 1) == '\\') end = t.indexOf("\"\"\"", end + 1);
        i = end < 0 ? n : end + 3;
        out.append(' ');
      } else if (c == '"' || c == '\'') {
        i++;
        while (i < n && t.charAt(i) != c && t.charAt(i) != '\n') i += t.charAt(i) == '\\' ? 2 : 1;
        i++;
        out.append(' ');
      } else {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }

  public List<TestHint> hints(ResolvedProject project, List<Finding> findings) {
    List<TestHint> out = new ArrayList<>();
    Map<String, Set<String>> targets = new LinkedHashMap<>();
    // A finding without a container signature adds an empty name to its file's set.
    for (Finding f : findings)
      if (f.effective && f.mergedInto == null && f.path != null && f.path.endsWith(".java"))
        targets.computeIfAbsent(f.path, k -> new LinkedHashSet<>()).add(memberName(f.containerSignature));
    if (targets.isEmpty()) return out;

    List<Path> roots = testRoots(project);
    List<TestFile> tests = index(project, roots);
    List<Mapping> mappings = mappings(project);
    // The project-relative roots, rendered as a list string, are quoted in the NONE_FOUND note.
    String indexed = roots.stream().map(r -> project.root().relativize(r).toString()).toList().toString();

    for (Map.Entry<String, Set<String>> t : targets.entrySet()) {
      String path = t.getKey();
      // The file name without `.java`, so src/main/java/a/Foo.java gives Foo.
      String className = Path.of(path).getFileName().toString().replaceAll("\\.java$", "");
      Set<String> seen = new HashSet<>();
      // Mapped tests are added first and recorded in `seen`, so a test also found by naming or
      // reference below is not reported again.
      for (Mapping m : mappings)
        if (m.component.matches(path))
          for (String test : m.tests)
            if (seen.add(test))
              out.add(hint(path, String.join(",", t.getValue()), test, TestHint.Basis.MAPPING,
                  ConfidenceBand.HIGH, m.note == null ? "listed in the project's test mapping" : m.note));

      for (TestFile tf : tests) {
        if (seen.contains(tf.path)) continue;
        // For class Foo this matches exactly FooTest, FooTests, FooIT or TestFoo.
        boolean naming = tf.name.equals(className + "Test") || tf.name.equals(className + "Tests")
            || tf.name.equals(className + "IT") || tf.name.equals("Test" + className);
        boolean references = tf.identifiers.contains(className);
        if (!naming && !references) continue;
        seen.add(tf.path);
        // Keeps the target member names that also appear as identifiers in the test.
        List<String> members = t.getValue().stream().filter(tf.identifiers::contains).toList();
        String note = members.isEmpty()
            ? "references " + className + " but none of " + t.getValue()
            : "mentions " + members + "; check that each input has a distinct value so swapped inputs fail";
        // HIGH for a naming match that mentions a target member, LOW for a reference that mentions
        // none, and MEDIUM otherwise, such as FooTest without member names or a reference-only
        // test that mentions one.
        out.add(hint(path, String.join(",", t.getValue()), tf.path,
            naming ? TestHint.Basis.NAMING : TestHint.Basis.REFERENCE,
            naming && !members.isEmpty() ? ConfidenceBand.HIGH
                : (!naming && members.isEmpty() ? ConfidenceBand.LOW : ConfidenceBand.MEDIUM), note));
      }
      // Reached with an empty set only when no mapping, naming or reference produced a test; this
      // hint has a null test path.
      if (seen.isEmpty())
        out.add(hint(path, String.join(",", t.getValue()), null, TestHint.Basis.NONE_FOUND,
            ConfidenceBand.LOW, "no test referencing " + className + " was found in the indexed test roots "
                + indexed + "; this does not mean no test exists. Consider a test with distinct sentinel "
                + "values per input."));
    }
    return out;
  }

  private static TestHint hint(String forPath, String member, String test, TestHint.Basis basis,
                               ConfidenceBand c, String note) {
    TestHint h = new TestHint();
    h.forPath = forPath;
    h.forMember = member;
    h.testPath = test;
    // Stays null for a NONE_FOUND hint.
    h.testName = test == null ? null : Path.of(test).getFileName().toString().replaceAll("\\.java$", "");
    h.basis = basis;
    h.confidence = c;
    h.note = note;
    return h;
  }

  /**
   * Takes the text after the first `#`, up to the first `(`: `a.Foo#bar(int)` gives `bar`, and
   * null gives an empty string.
   */
  static String memberName(String signature) {
    if (signature == null) return "";
    String s = signature.contains("#") ? signature.substring(signature.indexOf('#') + 1) : signature;
    int p = s.indexOf('(');
    return p >= 0 ? s.substring(0, p) : s;
  }

  private static List<Path> testRoots(ResolvedProject project) {
    List<Path> out = new ArrayList<>();
    for (Path r : project.java().sourceRoots()) {
      // Any source root whose relative path contains `test` anywhere counts. The conventional
      // directories are tried only when none does, and the plain `test` directory only when
      // `src/test/java` is also absent.
      String rel = project.root().relativize(r).toString().replace('\\', '/');
      if (rel.contains("test")) out.add(r);
    }
    Path conventional = project.root().resolve("src/test/java");
    if (out.isEmpty() && Files.isDirectory(conventional)) out.add(conventional);
    Path plain = project.root().resolve("test");
    if (out.isEmpty() && Files.isDirectory(plain)) out.add(plain);
    return out;
  }

  /** Per-project index of test files. A file is re-read only when its size or modification time
   *  changed, and an index is reused only under the same roots. */
  private record Cached(long size, long modified, TestFile file) {}
  private record Index(List<Path> roots, long listedAtNanos, Map<String, Cached> files, List<TestFile> list) {}
  /**
   * Keyed by project root and shared by every analyzer instance and thread.
   */
  private static final Map<Path, Index> CACHE = new ConcurrentHashMap<>();
  /** Within this interval after a listing, the previous listing is returned as is. */
  static final long RELIST_NANOS = TimeUnit.MILLISECONDS.toNanos(
      Long.getLong("lorlato.testIndexRelistMs", 60_000L));

  private static List<TestFile> index(ResolvedProject project, List<Path> roots) {
    Index cached = CACHE.get(project.root());
    long now = System.nanoTime();
    // With equal roots and a listing younger than RELIST_NANOS (60 seconds by default), the cached
    // list is returned without touching the file system. New or edited tests then show up only
    // after the interval.
    if (cached != null && cached.roots().equals(roots) && now - cached.listedAtNanos() < RELIST_NANOS)
      return cached.list();
    List<TestFile> out = new ArrayList<>();
    // Only entries from the last listing can be reused; files no longer found disappear because
    // `next` is built fresh.
    Map<String, Cached> previous = cached == null ? Map.of() : cached.files();
    Map<String, Cached> next = new HashMap<>();
    for (Path root : roots) {
      // The walk goes at most 32 levels deep. An IOException drops the rest of that root, but
      // files already added stay in the list.
      try (Stream<Path> s = Files.walk(root, 32)) {
        for (Path f : s.filter(p -> p.toString().endsWith(".java") && Files.isRegularFile(p)).toList()) {
          // Once more than 20,000 files are listed this root stops, and every later root stops at
          // its first file too, so at most 20,001 files are indexed.
          if (out.size() > 20_000) break;
          String rel = project.root().relativize(f).toString().replace('\\', '/');
          BasicFileAttributes a = Files.readAttributes(f, BasicFileAttributes.class);
          long modified = a.lastModifiedTime().toMillis();
          Cached c = previous.get(rel);
          // Re-read when the file is new to the index or its size or millisecond modification time
          // differs.
          if (c == null || c.size() != a.size() || c.modified() != modified) {
            // Decoded with the charset the project assigns to this relative path.
            Charset cs = project.encodingOf(rel);
            String text = withoutCommentsAndLiterals(new String(Files.readAllBytes(f), cs));
            Set<String> ids = new HashSet<>();
            Matcher m = IDENT.matcher(text);
            while (m.find()) ids.add(m.group(1));
            c = new Cached(a.size(), modified, new TestFile(rel,
                f.getFileName().toString().replaceAll("\\.java$", ""), ids));
          }
          next.put(rel, c);
          out.add(c.file());
        }
      } catch (IOException ignored) { /* the rest of an unreadable test root is skipped */ }
    }
    // The new index carries this call's start time, so the relist interval is measured from when
    // the walk began.
    CACHE.put(project.root(), new Index(List.copyOf(roots), now, next, List.copyOf(out)));
    return out;
  }
  private record TestFile(String path, String name, Set<String> identifiers) {}

  private record Mapping(GlobMatcher component, List<String> tests, String note) {}

  private static List<Mapping> mappings(ResolvedProject project) {
    List<Mapping> out = new ArrayList<>();
    // Without a mapping file, no mapping hints are produced.
    if (project.testMappingFile() == null || !Files.isRegularFile(project.testMappingFile()))
      return out;
    // A malformed document or a bad glob ends the loading, but mappings parsed before the failure
    // are still returned.
    try {
      JsonNode root = new SafeDocumentLoader().load(project.testMappingFile());
      for (JsonNode m : root.path("mappings")) {
        List<String> tests = new ArrayList<>();
        // A missing `tests` field yields an empty test list.
        m.path("tests").forEach(t -> tests.add(t.asText()));
        out.add(new Mapping(
            GlobMatcher.compile(m.path("component").asText()),
            tests, m.path("note").asText(null)));
      }
    } catch (DocumentException | IllegalArgumentException ignored) {
      /* an invalid mapping never aborts the review */
    }
    return out;
  }
}
