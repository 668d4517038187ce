/*
 * Answers SVN questions from a status snapshot sent by the IDE instead of running a client. The
 * constructor indexes entries by normalised path, and changes and base both look paths up in that
 * index. changes turns the in-scope rows into client status entries in path order and gives
 * SvnAdapter a batch reader that serves base contents from the same snapshot.
 */
package io.lorlato.engine;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.scm.svn.ScmException;
import io.lorlato.scm.svn.SvnAdapter;
import io.lorlato.scm.svn.SvnClient;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class IdeSvnStatus {
    private final ReviewRequest.SvnStatus status;
    private final Map<String, ReviewRequest.SvnStatusEntry> byPath = new HashMap<>();

    IdeSvnStatus(ReviewRequest.SvnStatus status) {
        this.status = status;
        for (ReviewRequest.SvnStatusEntry entry : status.entries) {
            if (entry == null || entry.path == null) {
                continue;
            }
            // Entries whose paths normalise to the same key collapse into one, and the later entry
            // wins.
            byPath.put(path(entry), entry);
        }
    }

    String client() {
        return status.client == null || status.client.isBlank() ? "the IDE" : status.client;
    }

    List<String> externals() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ReviewRequest.SvnStatusEntry> row : byPath.entrySet()) {
            if ("external".equals(row.getValue().item)) {
                out.add(row.getKey());
            }
        }
        out.sort(null);
        return out;
    }

    SvnAdapter.ChangeSet changes(Path root, List<String> targets, Predicate<String> valid,
                                 Predicate<String> wanted, CancelToken cancel) throws ScmException {
        List<SvnClient.StatusEntry> entries = new ArrayList<>();
        for (Map.Entry<String, ReviewRequest.SvnStatusEntry> row : byPath.entrySet()) {
            ReviewRequest.SvnStatusEntry entry = row.getValue();
            // Rows without an item kind are left out, as are rows outside the targets and rows
            // rejected by valid.
            if (entry.item != null && under(targets, row.getKey()) && valid.test(row.getKey())) {
                entries.add(new SvnClient.StatusEntry(row.getKey(), entry.item, entry.props, entry.revision,
                        entry.switched, entry.treeConflicted, entry.copied, null));
            }
        }
        entries.sort((a, b) -> comparePaths(a.path(), b.path()));
        return SvnAdapter.fromStatus(root, status.depth, entries, wanted, requests -> {
            // Each request gets its own slot: a path without base content stores its ScmException
            // there instead of throwing, so one failure does not abort the whole batch.
            Object[] out = new Object[requests.size()];
            for (int i = 0; i < out.length; i++) {
                try {
                    out[i] = base(requests.get(i).path());
                } catch (ScmException e) {
                    out[i] = e;
                }
            }
            return out;
        }, cancel);
    }

    byte[] base(String file) throws ScmException {
        ReviewRequest.SvnStatusEntry entry = byPath.get(normalize(file));
        if (entry != null && entry.base != null) {
            return entry.base;
        }
        // The message picks, in order, the error the IDE recorded for that file, a note that the
        // IDE did not read it, or a note that the path has no entry at all.
        throw new ScmException(ErrorCode.NOT_FOUND,
                entry != null && entry.baseError != null ? entry.baseError
                        : entry != null ? "not read by " + client()
                        : file + " is not under version control or unchanged");
    }

    static int comparePaths(String a, String b) {
        for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
            char left = a.charAt(i);
            char right = b.charAt(i);
            if (left != right) {
                // At the first differing character a slash sorts first, so "a/b" precedes "a-b"
                // even though '-' is lower than '/'. With no difference the shorter path wins, so
                // a directory comes right before its children.
                return left == '/' ? -1 : right == '/' ? 1 : Character.compare(left, right);
            }
        }
        return Integer.compare(a.length(), b.length());
    }

    private static boolean under(List<String> targets, String path) {
        if (targets.isEmpty()) {
            return true;
        }
        for (String target : targets) {
            // The added slash keeps "src" from matching "srcx"; a "." target selects everything,
            // like an empty target list.
            if (target.equals(".") || path.equals(target) || path.startsWith(target + "/")) {
                return true;
            }
        }
        return false;
    }

    private static String path(ReviewRequest.SvnStatusEntry entry) {
        String path = normalize(entry.path);
        return path.isEmpty() ? "." : path;
    }

    private static String normalize(String path) {
        String out = path.replace('\\', '/');
        while (out.startsWith("./")) {
            out = out.substring(2);
        }
        // NFC maps decomposed and precomposed forms of the same accented name to one key.
        return Normalizer.normalize(out, Normalizer.Form.NFC);
    }
}
