package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

/** The changed files of a working copy or of a revision range, with the content of both sides. */
public final class SvnAdapter {
    /** Only this many leading bytes are searched for a NUL by {@link #looksBinary}. */
    private static final int BINARY_PROBE = 8192;

    private final SvnClient client;

    public SvnAdapter(SvnClient client) {
        this.client = client;
    }

    public SvnClient client() {
        return client;
    }

    /**
     * The changes between two sides. repositoryRoot, url and target are known for revision ranges
     * only (null otherwise); the labels name the sides ("BASE"/"WORKING" or the revisions).
     */
    public record ChangeSet(String repositoryRoot, String url, String target, String oldLabel, String newLabel,
                            List<FileChange> files, List<String> notes) {
    }

    /**
     * One changed file, by project-relative path. baseContent is null when there is no old side or it
     * could not be read (then note says why); newContent is set for revision ranges only and is null
     * for a deleted file.
     */
    public record FileChange(String path, ChangeKind kind, String baseRevision, String newRevision,
                             byte[] baseContent, byte[] newContent, String note, boolean treeConflict) {
    }

    /** The kind of change; the names are shown lower-cased, so each is a single word. */
    public enum ChangeKind {
        ADDED, MODIFIED, REPLACED, DELETED, MISSING, CONFLICTED, OBSTRUCTED, INCOMPLETE
    }

    /** A file whose BASE content is wanted. */
    public record BaseRequest(String path, String revision) {
    }

    /** Reads BASE contents: element i of the result is the byte[] or the ScmException of request i. */
    @FunctionalInterface
    public interface BaseFetcher {
        Object[] fetch(List<BaseRequest> requests);
    }

    /**
     * The changed files of a status reading. Entries that are not content changes (normal,
     * unversioned, external ...), directories and paths {@code wanted} rejects are left out; the BASE
     * of modified, replaced and copied files comes from {@code fetcher}. A null depth counts as
     * "infinity"; any other depth adds a note.
     */
    public static ChangeSet fromStatus(Path root, String depth, List<SvnClient.StatusEntry> entries,
                                       Predicate<String> wanted, BaseFetcher fetcher, CancelToken cancel) {
        List<String> notes = new ArrayList<>();
        if (depth != null && !depth.equals("infinity")) {
            notes.add("the working-copy status was read with depth " + depth
                    + ", so changes below that depth are not reviewed");
        }
        // A path listed twice (overlapping targets) keeps its last entry.
        Map<String, SvnClient.StatusEntry> picked = new LinkedHashMap<>();
        for (SvnClient.StatusEntry entry : entries) {
            // kind(entry) is tested first, so non-changes never reach wanted or the file system.
            if (kind(entry) != null && wanted.test(entry.path()) && !Files.isDirectory(root.resolve(entry.path()))) {
                picked.put(entry.path(), entry);
            }
        }
        List<BaseRequest> requests = new ArrayList<>();
        for (SvnClient.StatusEntry entry : picked.values()) {
            // Requests are built in the iteration order of picked, which the second loop repeats,
            // so bases line up with the entries that need a base.
            if (needsBase(entry)) {
                requests.add(new BaseRequest(entry.path(), "BASE"));
            }
        }
        // Checked on both sides of the fetch, which may run one svn process per file.
        stop(cancel);
        // The fetcher is never called with an empty list.
        Object[] bases = requests.isEmpty() ? new Object[0] : fetcher.fetch(requests);
        stop(cancel);
        List<FileChange> files = new ArrayList<>();
        int next = 0;
        for (SvnClient.StatusEntry entry : picked.values()) {
            byte[] base = null;
            String note = null;
            if (needsBase(entry)) {
                // next advances only for entries that needed a base; a fetcher returning fewer
                // elements than requests throws ArrayIndexOutOfBoundsException.
                Object got = bases[next++];
                if (got instanceof byte[] bytes) {
                    base = bytes;
                } else {
                    // Anything other than bytes or an ScmException, null included, gets the
                    // generic note.
                    note = got instanceof ScmException e ? e.getMessage() : "BASE content was not read";
                }
            }
            // An absent revision and "-1" both mean there is no BASE revision.
            String revision = entry.revision() == null || entry.revision().equals("-1") ? null : entry.revision();
            files.add(new FileChange(entry.path(), kind(entry), revision, null, base, null, note,
                    entry.treeConflicted()));
        }
        return new ChangeSet(null, null, null, "BASE", "WORKING", files, notes);
    }

    /**
     * The local changes below the targets (empty: the whole working copy) against BASE, read with
     * {@code svn status} and {@code svn cat -r BASE}.
     */
    public ChangeSet localChanges(Path root, List<String> targets, Predicate<String> wanted, boolean followExternals,
                                  CancelToken cancel) throws ScmException {
        List<SvnClient.StatusEntry> entries = client.status(root, targets, followExternals, cancel);
        // A read failure for one file becomes that element, and later that file's note, instead of
        // ending the whole reading.
        return fromStatus(root, "infinity", entries, wanted, requests -> {
            Object[] out = new Object[requests.size()];
            for (int i = 0; i < out.length; i++) {
                try {
                    out[i] = client.cat(requests.get(i).path(), "BASE", null, root, cancel);
                } catch (ScmException e) {
                    out[i] = e;
                }
            }
            return out;
        }, cancel);
    }

    /**
     * The files changed between two revisions of {@code target} ("." or a project-relative path, or
     * a URL), with both sides read from the repository. Paths are relative to the project root's
     * URL; changed files outside it are left out with a note. A base that cannot be read gives a note.
     */
    public ChangeSet revisionChanges(Path root, String target, String oldRevision, String newRevision,
                                     String pegRevision, Predicate<String> wanted, CancelToken cancel)
            throws ScmException {
        // The explicit empty peg keeps an '@' in the directory name from being read as a peg; an
        // output without an entry gives NOT_FOUND.
        Element info = (Element) SvnClient.xml(client.run(root, cancel, List.of("info", "--xml", ".@")), "info")
                .getElementsByTagName("entry").item(0);
        if (info == null) {
            throw new ScmException(ErrorCode.NOT_FOUND, "svn info found no working copy at " + root);
        }
        String projectUrl = text(info, "url");
        String repositoryRoot = text(info, "root");
        NodeList paths = SvnClient.xml(client.run(root, cancel, List.of("diff", "--summarize", "--xml",
                "-r", oldRevision + ":" + newRevision, SvnClient.peg(target, pegRevision))), "diff")
                .getElementsByTagName("path");
        List<FileChange> files = new ArrayList<>();
        int outside = 0;
        for (int i = 0; i < paths.getLength(); i++) {
            Element item = (Element) paths.item(i);
            ChangeKind kind = switch (item.getAttribute("item")) {
                case "added" -> ChangeKind.ADDED;
                case "modified" -> ChangeKind.MODIFIED;
                case "deleted" -> ChangeKind.DELETED;
                default -> null; // "none": only properties changed
            };
            // Directories and property-only changes are skipped.
            if (kind == null || !"file".equals(item.getAttribute("kind"))) {
                continue;
            }
            String printed = item.getTextContent();
            String path;
            String url;
            if (isUrl(printed)) {
                url = printed;
                // The trailing '/' keeps a sibling such as ".../proj2" from matching ".../proj";
                // the project URL itself is also excluded.
                if (!url.startsWith(projectUrl + "/")) {
                    outside++;
                    continue;
                }
                path = SvnClient.relative(decode(url.substring(projectUrl.length() + 1)));
            } else {
                // A working-copy target prints paths relative to the project root, where svn ran.
                path = SvnClient.relative(printed);
                url = projectUrl + "/" + encode(path);
            }
            if (!wanted.test(path)) {
                continue;
            }
            byte[] base = null;
            String note = null;
            // An added file has no old side.
            if (kind != ChangeKind.ADDED) {
                try {
                    // Pegged at oldRevision, so a file later moved or deleted is still found; a
                    // failed base read only becomes a note.
                    base = client.cat(url, oldRevision, oldRevision, root, cancel);
                } catch (ScmException e) {
                    note = e.getMessage();
                }
            }
            // A failed read of the new side is not caught and ends the whole reading with an
            // ScmException.
            byte[] content = kind == ChangeKind.DELETED ? null : client.cat(url, newRevision, newRevision, root, cancel);
            files.add(new FileChange(path, kind, oldRevision, newRevision, base, content, note, false));
        }
        // Sorted so the order does not depend on svn's output.
        files.sort(Comparator.comparing(FileChange::path));
        List<String> notes = outside == 0 ? List.of() : List.of(outside + " changed file(s) of " + target
                + " lie outside the project (" + decode(projectUrl) + ") and are not reviewed");
        // e.g. "." gives projectUrl, "src/x y" gives projectUrl + "/src/x%20y", and a URL target
        // is kept as is.
        String targetUrl = isUrl(target) ? target : target.equals(".") ? projectUrl : projectUrl + "/" + encode(target);
        return new ChangeSet(repositoryRoot, targetUrl, target, oldRevision, newRevision, files, notes);
    }

    /** True when a NUL byte occurs in the first 8 KB. */
    public static boolean looksBinary(byte[] content) {
        if (content == null) {
            return false;
        }
        // A NUL after the first 8192 bytes is not seen; null content counts as text.
        for (int i = 0; i < Math.min(content.length, BINARY_PROBE); i++) {
            if (content[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /** The change kind of a status entry, or null when it is no content change. */
    private static ChangeKind kind(SvnClient.StatusEntry entry) {
        // A null item is never a change, even when tree-conflicted.
        if (entry.item() == null) {
            return null;
        }
        return switch (entry.item()) {
            case "added" -> ChangeKind.ADDED;
            case "modified" -> ChangeKind.MODIFIED;
            case "replaced" -> ChangeKind.REPLACED;
            case "deleted" -> ChangeKind.DELETED;
            case "missing" -> ChangeKind.MISSING;
            case "conflicted" -> ChangeKind.CONFLICTED;
            case "obstructed" -> ChangeKind.OBSTRUCTED;
            case "incomplete" -> ChangeKind.INCOMPLETE;
            // e.g. "normal": only a tree conflict makes it a change
            default -> entry.treeConflicted() ? ChangeKind.CONFLICTED : null;
        };
    }

    /** Modified, replaced and copied files are compared with BASE; conflicts are reviewed whole. */
    private static boolean needsBase(SvnClient.StatusEntry entry) {
        ChangeKind kind = kind(entry);
        // && binds tighter than ||, so "copied" matters only for ADDED; a tree conflict never gets
        // a base.
        return !entry.treeConflicted() && (kind == ChangeKind.MODIFIED || kind == ChangeKind.REPLACED
                || kind == ChangeKind.ADDED && entry.copied());
    }

    private static void stop(CancelToken cancel) {
        if (cancel.shouldStop()) {
            throw new CancellationException("reading svn changes stopped");
        }
    }

    private static boolean isUrl(String target) {
        return target.matches("(?i)^[a-z][a-z0-9+.-]*://.*");
    }

    private static String text(Element parent, String tag) throws ScmException {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            throw new ScmException(ErrorCode.INTERNAL_ERROR, "svn info gave no " + tag);
        }
        return nodes.item(0).getTextContent().strip();
    }

    /** Percent-encodes a relative path for appending to a URL; '/' is kept. */
    private static String encode(String path) {
        StringBuilder out = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            // Works per UTF-8 byte, so every non-ASCII character is escaped; e.g. "é" becomes
            // "%C3%A9" and a space becomes "%20".
            char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~!$&'()*+,;=:/".indexOf(c) >= 0)) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    /** Undoes the percent-encoding of a URL part (UTF-8). */
    private static String decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '%' with fewer than two characters after it is kept literally.
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Literal characters go in as UTF-8 bytes, so they decode together with escaped
                // bytes.
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
