package io.lorlato.analysis.xhtml;

import io.lorlato.analysis.java.SourceText;
import io.lorlato.analysis.java.facts.CommentFact;
import io.lorlato.analysis.java.facts.JavaFileFacts;
import io.lorlato.api.AnalysisQuality;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The generic facts view of a page, and the project's faces configuration files. */
public final class XhtmlSupport {

    /**
     * Matches only a declaration at the very start of the file, after optional whitespace; the
     * charset name may hold only word characters, dots, colons and hyphens.
     */
    private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([\\w.:-]+)[\"']");

    private XhtmlSupport() {
    }

    /**
     * The page as file facts: no members or calls, its XML comments as BLOCK comments written
     * {@code /* ... *\/} so inline suppressions work as in Java.
     */
    public static JavaFileFacts resourceFacts(XhtmlFacts facts) {
        List<CommentFact> comments = new ArrayList<>();
        for (XhtmlFacts.Comment c : facts.comments()) {
            comments.add(new CommentFact(CommentFact.Kind.BLOCK, "/*" + c.text() + "*/", c.range()));
        }
        return new JavaFileFacts(facts.path(), facts.source(), AnalysisQuality.RESOLVED, List.of(), List.of(),
                List.copyOf(comments));
    }

    /**
     * {@code WEB-INF/faces-config.xml} under each web root and {@code META-INF/faces-config.xml}
     * under each source root and its resource root ({@code src/main/resources} beside
     * {@code src/main/java}), read from disk; paths are project-relative when inside the project.
     */
    public static List<SourceText> facesConfigs(Path projectRoot, List<Path> webRoots, List<Path> sourceRoots)
            throws IOException {
        // Normalized paths in a LinkedHashSet mean a file reached from two roots is read once.
        // Files keep discovery order, web roots first.
        Set<Path> files = new LinkedHashSet<>();
        for (Path web : webRoots) {
            files.add(web.resolve("WEB-INF/faces-config.xml").normalize());
        }
        for (Path src : sourceRoots) {
            files.add(src.resolve("META-INF/faces-config.xml").normalize());
            // Only a root whose last name is "java" gets the sibling resources root. The parent
            // check keeps resolveSibling from yielding a bare "resources" path.
            if (src.getFileName() != null && src.getFileName().toString().equals("java") && src.getParent() != null) {
                files.add(src.resolveSibling("resources").resolve("META-INF/faces-config.xml").normalize());
            }
        }
        List<SourceText> out = new ArrayList<>();
        for (Path f : files) {
            if (!Files.isRegularFile(f)) {
                continue;
            }
            byte[] bytes = Files.readAllBytes(f);
            // Backslashes become slashes so paths compare the same on every platform. Files
            // outside the project keep their full path.
            String path = (f.startsWith(projectRoot) ? projectRoot.relativize(f) : f).toString().replace('\\', '/');
            out.add(SourceText.decode(path, bytes, xmlCharset(bytes), SourceText.Origin.DISK, null));
        }
        return out;
    }

    /** The charset the XML declaration names, else UTF-8. */
    private static Charset xmlCharset(byte[] bytes) {
        // ISO-8859-1 maps every byte to one char, so the first 200 bytes can be read before the
        // real charset is known, and nothing fails to decode.
        String head = new String(bytes, 0, Math.min(bytes.length, 200), StandardCharsets.ISO_8859_1);
        // A UTF-8 byte order mark read as Latin-1 is these three chars; dropping it lets the
        // pattern's ^ anchor at the declaration.
        Matcher m = XML_ENCODING.matcher(head.startsWith("\u00ef\u00bb\u00bf") ? head.substring(3) : head);
        try {
            return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }
}
