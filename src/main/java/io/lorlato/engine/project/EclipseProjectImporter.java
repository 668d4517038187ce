/*
 * Turns Eclipse project metadata into an Imported record. .project is parsed first and must exist;
 * then .classpath entries are sorted into source, test and library lists. The JDT and resources
 * preference files give the source level and encodings, and the WST component file gives web
 * roots. Whatever cannot be carried over becomes a readable gap message instead of a failure,
 * while missing preference or component files just leave a null level or encoding and empty lists.
 */
package io.lorlato.engine.project;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads Eclipse project metadata: {@code .classpath} source and library entries,
 * {@code .settings/org.eclipse.jdt.core.prefs} (source level),
 * {@code .settings/org.eclipse.core.resources.prefs} (encodings) and
 * {@code .settings/org.eclipse.wst.common.component} (web root). What cannot be imported
 * (containers, variables, workspace paths, linked resources) is reported as a gap.
 */
public final class EclipseProjectImporter {

    /** What the metadata gave; paths are project-relative without a leading slash. */
    public record Imported(List<String> sourceRoots, List<String> testSourceRoots, List<String> classpath,
                    String sourceLevel, String encoding, Map<String, String> encodings,
                    List<String> gaps, List<String> webRoots) {
    }

    /**
     * Matched by prefix, so versioned forms of this container path, with a specific JRE appended
     * after a slash, are also not reported.
     */
    private static final String JRE_CONTAINER = "org.eclipse.jdt.launching.JRE_CONTAINER";

    private EclipseProjectImporter() {
    }

    /** A {@code .project} file marks an Eclipse project. */
    public static boolean isEclipseProject(Path root) {
        return Files.isRegularFile(root.resolve(".project"));
    }

    /**
     * Throws IOException when .project is missing or any XML file fails to parse; isEclipseProject
     * tests the same .project file.
     */
    public static Imported read(Path root) throws IOException {
        List<String> sources = new ArrayList<>();
        List<String> tests = new ArrayList<>();
        List<String> classpath = new ArrayList<>();
        List<String> gaps = new ArrayList<>();
        List<String> webRoots = new ArrayList<>();

        Document project = parse(root.resolve(".project"));
        // getElementsByTagName searches at any depth, so one or more link elements anywhere in
        // .project add a single gap.
        if (project.getElementsByTagName("link").getLength() > 0) {
            gaps.add("Eclipse linked resources in .project are not imported");
        }

        Path cp = root.resolve(".classpath");
        if (Files.isRegularFile(cp)) {
            NodeList entries = parse(cp).getElementsByTagName("classpathentry");
            for (int i = 0; i < entries.getLength(); i++) {
                Element e = (Element) entries.item(i);
                String kind = e.getAttribute("kind");
                String path = e.getAttribute("path");
                switch (kind) {
                    case "src" -> {
                        // A leading slash in a src entry names another workspace project, not a
                        // folder; otherwise the path is normalised by relative, so an empty path
                        // becomes '.'.
                        if (path.startsWith("/")) {
                            gaps.add("project reference " + path + " in .classpath is not imported");
                        } else {
                            (isTest(e) ? tests : sources).add(relative(path));
                        }
                    }
                    case "lib" -> {
                        // Library paths are kept as written. Relative ones are always kept;
                        // slash-leading ones are kept only when they are absolute on this file
                        // system and exist. So a workspace path like /OtherProject/lib/x.jar
                        // becomes a gap.
                        if (!path.startsWith("/") || exists(path)) {
                            classpath.add(path);
                        } else {
                            gaps.add("workspace library " + path + " in .classpath is not imported;"
                                    + " add it to classpath in .lorlato/local.yaml");
                        }
                    }
                    case "con" -> {
                        // The JDK comes from jdkHome or the running JVM, so the JRE container is no gap.
                        if (!path.startsWith(JRE_CONTAINER)) {
                            gaps.add("classpath container " + path + " is not imported;"
                                    + " add its jars to classpath in .lorlato/local.yaml");
                        }
                    }
                    case "var" -> gaps.add("classpath variable entry " + path + " is not imported;"
                            + " add it to classpath in .lorlato/local.yaml");
                    default -> {
                        // output and unknown kinds carry nothing to review
                    }
                }
            }
        } else {
            gaps.add("Eclipse project without .classpath: no source roots imported");
        }

        // prefs returns an empty Properties for a missing file, so level is null when either the
        // file or the key is absent.
        Properties jdt = prefs(root.resolve(".settings/org.eclipse.jdt.core.prefs"));
        String level = jdt.getProperty("org.eclipse.jdt.core.compiler.source");

        String encoding = null;
        Map<String, String> byPath = new LinkedHashMap<>();
        Properties res = prefs(root.resolve(".settings/org.eclipse.core.resources.prefs"));
        // Counting '/'-separated pieces, encoding//src/Foo.java has 4 and encoding//src has 3, so
        // the file is put into the insertion-ordered byPath ahead of its folder.
        List<String> keys = new ArrayList<>(res.stringPropertyNames());
        // Most specific first: deeper paths before their folders, then by name for a stable order.
        keys.sort(Comparator.comparingInt((String k) -> -k.split("/").length).thenComparing(k -> k));
        for (String k : keys) {
            if (!k.startsWith("encoding/")) {
                continue;
            }
            String rest = k.substring("encoding/".length());
            String value = res.getProperty(k).strip();
            // <project> gives the project default; a key with a leading slash is a resource path,
            // and anything else is ignored.
            if (rest.equals("<project>")) {
                encoding = value;
            } else if (rest.startsWith("/")) {
                String p = relative(rest);
                byPath.put(Files.isDirectory(root.resolve(p)) ? p + "/**" : p, value);
            }
        }

        Path component = root.resolve(".settings/org.eclipse.wst.common.component");
        if (Files.isRegularFile(component)) {
            NodeList rs = parse(component).getElementsByTagName("wb-resource");
            for (int i = 0; i < rs.getLength(); i++) {
                Element r = (Element) rs.item(i);
                String web = relative(r.getAttribute("source-path"));
                // Only resources deployed at '/' count as web roots, and each source path is kept
                // once, in document order.
                if ("/".equals(r.getAttribute("deploy-path")) && !webRoots.contains(web)) {
                    webRoots.add(web);
                }
            }
        }
        return new Imported(sources, tests, classpath, level, encoding, byPath, gaps, webRoots);
    }

    private static boolean isTest(Element entry) {
        // Looks for a nested attribute element named test with value true; getElementsByTagName
        // searches at any depth below the entry.
        NodeList attrs = entry.getElementsByTagName("attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element a = (Element) attrs.item(i);
            if ("test".equals(a.getAttribute("name")) && "true".equals(a.getAttribute("value"))) {
                return true;
            }
        }
        return false;
    }

    /** "/src/main/java/" gives "src/main/java"; an empty path is the project root ".". */
    private static String relative(String path) {
        // Only leading and trailing slashes are stripped; inner repeated slashes and backslashes
        // stay as they are, and '/' alone gives '.'.
        String p = path.replaceAll("^/+", "").replaceAll("/+$", "");
        return p.isEmpty() ? "." : p;
    }

    private static boolean exists(String path) {
        try {
            // A string the platform cannot parse as a path counts as not existing, so the entry
            // becomes a gap instead of an exception.
            return Path.of(path).isAbsolute() && Files.exists(Path.of(path));
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private static Properties prefs(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            // ISO-8859-1 is the charset .properties files are traditionally written in; load still
            // decodes Unicode escapes in the text.
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                p.load(r);
            }
        }
        return p;
    }

    /** Parses Eclipse XML with DTDs and external entities refused. */
    private static Document parse(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A file that carries any DOCTYPE therefore fails and reaches the caller as
            // IOException.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
            // only fatal problems abort the parse and nothing is printed to stderr.
            b.setErrorHandler(new DefaultHandler());
            return b.parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            // Configuration and parse failures are both rethrown as IOException prefixed with the
            // file name, so read has one failure type.
            throw new IOException(file.getFileName() + ": " + e.getMessage(), e);
        }
    }
}
