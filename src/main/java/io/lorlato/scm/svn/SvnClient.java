package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The svn command-line client, run as a separate process for each operation. */
public final class SvnClient {
    /** How long {@code svn --version} may take before a candidate counts as not working. */
    private static final long PROBE_SECONDS = 15;

    private final String executable;
    private final String version;

    private SvnClient(String executable, String version) {
        this.executable = executable;
        this.version = version;
    }

    /**
     * One entry of a working-copy status, as {@code svn status --xml} reports it. {@code path} is
     * project-relative with '/', the project root itself is {@code "."}; {@code item} and {@code props}
     * are svn's words ({@code modified}, {@code added}, ...); {@code revision} is the BASE revision or null.
     */
    public record StatusEntry(String path, String item, String props, String revision, boolean switched,
                              boolean treeConflicted, boolean copied, String movedFrom) {
    }

    /**
     * The first svn that runs: the configured executable (may be null), then the LORLATO_SVN
     * environment variable, then {@code svn} on the PATH.
     */
    public static Optional<SvnClient> detect(Path configured) {
        List<String> candidates = new ArrayList<>();
        if (configured != null) {
            candidates.add(configured.toString());
        }
        // A blank value is skipped and surrounding whitespace stripped.
        String env = System.getenv("LORLATO_SVN");
        if (env != null && !env.isBlank()) {
            candidates.add(env.strip());
        }
        // ProcessBuilder searches the PATH for a bare name (and adds .exe on Windows).
        candidates.add("svn");
        for (String candidate : candidates) {
            // Candidates are probed in order; the first that works is used and later ones are not
            // run.
            String version = probe(candidate);
            if (version != null) {
                return Optional.of(new SvnClient(candidate, version));
            }
        }
        return Optional.empty();
    }

    /** The client's version, e.g. {@code 1.14.2}. */
    public String version() {
        return version;
    }

    /**
     * The raw bytes of {@code path} (relative to {@code workingDir}, or a URL) at {@code revision}
     * (null: svn's default), looked up at {@code pegRevision} (null: svn's default).
     */
    public byte[] cat(String path, String revision, String pegRevision, Path workingDir, CancelToken cancel)
            throws ScmException {
        List<String> args = new ArrayList<>(List.of("cat"));
        if (revision != null) {
            args.add("-r");
            args.add(revision);
        }
        // A peg is always appended; a null pegRevision gives "path@", svn's default peg.
        args.add(peg(path, pegRevision));
        return run(workingDir, cancel, args);
    }

    /**
     * {@code svn status --xml} of the targets (empty: the whole working copy) run from {@code root};
     * externals are read only when {@code includeExternals}.
     */
    public List<StatusEntry> status(Path root, List<String> targets, boolean includeExternals, CancelToken cancel)
            throws ScmException {
        List<String> args = new ArrayList<>(List.of("status", "--xml"));
        if (!includeExternals) {
            args.add("--ignore-externals");
        }
        if (targets.isEmpty()) {
            // No targets means the project root, where svn runs.
            args.add(".");
        } else {
            for (String target : targets) {
                args.add(peg(target, null));
            }
        }
        // svn status only warns, and exits 0, when a target is not a working copy.
        Document doc = xml(run(root, cancel, args, true), "status");
        List<StatusEntry> out = new ArrayList<>();
        NodeList entries = doc.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            // Entries without a wc-status element are skipped.
            NodeList states = entry.getElementsByTagName("wc-status");
            if (states.getLength() == 0) {
                continue;
            }
            Element state = (Element) states.item(0);
            out.add(new StatusEntry(relative(entry.getAttribute("path")), attribute(state, "item"),
                    attribute(state, "props"), attribute(state, "revision"),
                    "true".equals(state.getAttribute("switched")),
                    "true".equals(state.getAttribute("tree-conflicted")),
                    "true".equals(state.getAttribute("copied")),
                    state.hasAttribute("moved-from") ? relative(state.getAttribute("moved-from")) : null));
        }
        return out;
    }

    /** Runs {@code svn --non-interactive ARGS} in {@code workingDir} and returns its standard output. */
    byte[] run(Path workingDir, CancelToken cancel, List<String> args) throws ScmException {
        return run(workingDir, cancel, args, false);
    }

    /** As {@link #run(Path, CancelToken, List)}; with {@code warningsFail} a warning counts as a failure. */
    private byte[] run(Path workingDir, CancelToken cancel, List<String> args, boolean warningsFail)
            throws ScmException {
        List<String> command = new ArrayList<>();
        command.add(executable);
        // With --non-interactive svn fails instead of waiting for a prompt no one can answer.
        command.add("--non-interactive");
        command.addAll(args);
        Process process;
        try {
            process = new ProcessBuilder(command).directory(workingDir == null ? null : workingDir.toFile()).start();
        } catch (IOException e) {
            throw new ScmException(ErrorCode.SVN_UNAVAILABLE, "cannot run " + executable + ": " + e.getMessage());
        }
        try {
            // Closing stdin makes any read by svn see end of input instead of blocking.
            process.getOutputStream().close();
            // Both streams are drained before waiting; otherwise svn could block on a full pipe
            // and never exit.
            FutureTask<byte[]> out = drain(process.getInputStream());
            FutureTask<byte[]> err = drain(process.getErrorStream());
            // Polling every 50 ms lets a cancel take effect within about that time.
            while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
                if (cancel.shouldStop()) {
                    process.destroyForcibly();
                    throw new CancellationException("svn " + args.get(0) + " stopped");
                }
            }
            // get() waits until the drain thread has read to end of stream, so no output is lost
            // after exit.
            byte[] stdout = out.get();
            String stderr = new String(err.get(), Charset.defaultCharset()).strip();
            // && binds tighter than ||: the warning check applies only when warningsFail is set.
            if (process.exitValue() != 0 || warningsFail && stderr.contains("svn: warning:")) {
                // E205000 is svn's "bad argument", e.g. a malformed revision; anything else means
                // the item or revision asked for is not there (or not readable).
                throw new ScmException(stderr.contains("E205000") ? ErrorCode.INVALID_REQUEST : ErrorCode.NOT_FOUND,
                        "svn " + args.get(0) + " failed: "
                                + (stderr.isEmpty() ? "exit code " + process.exitValue()
                                : String.join("; ", stderr.lines().toList())));
            }
            return stdout;
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new CancellationException("svn " + args.get(0) + " interrupted");
        } catch (IOException | ExecutionException e) {
            process.destroyForcibly();
            throw new ScmException(ErrorCode.SVN_UNAVAILABLE, "reading the output of svn " + args.get(0)
                    + " failed: " + e.getMessage());
        }
    }

    /** Parses svn's {@code --xml} output; no DTDs or external entities are read. */
    static Document xml(byte[] output, String command) throws ScmException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document with a DOCTYPE is rejected outright.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(output));
        } catch (Exception e) {
            throw new ScmException(ErrorCode.INTERNAL_ERROR, "unreadable output of svn " + command + ": " + e.getMessage());
        }
    }

    /** A path as printed by svn, with '/' and NFC, without a leading "./"; "" becomes ".". */
    static String relative(String path) {
        String out = path.replace('\\', '/');
        // A loop, so "././a" becomes "a".
        while (out.startsWith("./")) {
            out = out.substring(2);
        }
        // NFC makes a name written in composed or decomposed form give one string.
        out = Normalizer.normalize(out, Normalizer.Form.NFC);
        return out.isEmpty() ? "." : out;
    }

    /** The target with an explicit peg, so an '@' inside the name is not read as one. */
    static String peg(String target, String pegRevision) {
        return target + "@" + (pegRevision == null ? "" : pegRevision);
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** Runs {@code candidate --version --quiet}; its version when it works, otherwise null. */
    private static String probe(String candidate) {
        Process process;
        try {
            // stderr is merged, so only one pipe has to be drained and the first line of either
            // stream is checked.
            process = new ProcessBuilder(candidate, "--version", "--quiet").redirectErrorStream(true).start();
        } catch (IOException | RuntimeException e) {
            return null;
        }
        try {
            process.getOutputStream().close();
            FutureTask<byte[]> out = drain(process.getInputStream());
            // exitValue is only read after waitFor returned true; a process still running would
            // make it throw.
            if (!process.waitFor(PROBE_SECONDS, TimeUnit.SECONDS) || process.exitValue() != 0) {
                return null;
            }
            String first = new String(out.get(), Charset.defaultCharset()).strip().lines().findFirst().orElse("");
            // A real svn prints only its version, e.g. "1.14.2".
            return first.matches("\\d+\\.\\d+.*") ? first : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (IOException | ExecutionException e) {
            return null;
        } finally {
            // Always destroyed, also after a timeout; for a process that has already exited this
            // has no effect.
            process.destroyForcibly();
        }
    }

    /** Reads a stream to its end on a daemon thread, so a full pipe never blocks the process. */
    private static FutureTask<byte[]> drain(InputStream in) {
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            // The stream is closed once read.
            try (in) {
                return in.readAllBytes();
            }
        });
        Thread thread = new Thread(task, "svn-output");
        // A daemon thread, so a drain stuck on an open pipe cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return task;
    }
}
