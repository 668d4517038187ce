package io.lorlato.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.lorlato.analysis.diff.ChangedLines;
import io.lorlato.analysis.java.SourceSnapshots;
import io.lorlato.analysis.java.SourceText;
import io.lorlato.api.Coverage;
import io.lorlato.api.ReviewError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Source snapshots admitted to one arrangement, plus its scope-level outcome. */
final class SnapshotPlan implements AutoCloseable {
    /** Backing storage for the snapshots; released with the plan. */
    final SourceSnapshots storage = new SourceSnapshots();
    /**
     * Releases the snapshot storage; the source texts it backs should not be used afterwards.
     */
    @Override public void close() { storage.close(); }

    final List<SourceText> current = new ArrayList<>();
    final Map<String, SourceText> base = new LinkedHashMap<>();
    final Map<String, ChangedLines> changed = new LinkedHashMap<>();
    /** Coverage per path; one map so later phases always fold into the same entry. */
    final Map<String, Coverage.FileCoverage> meta = new LinkedHashMap<>();
    final List<Coverage.FileCoverage> notScanned = new ArrayList<>();
    final List<ReviewError> errors = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    final List<String> conflicted = new ArrayList<>();
    boolean incremental;
    boolean fatal;
    String svnClient;

    /** Independent copy whose coverage entries can be changed without affecting this plan. */
    SnapshotPlan fork() {
        SnapshotPlan copy = new SnapshotPlan();
        // Source texts and changed lines are shared with the copy, not duplicated; only coverage
        // entries are independent.
        copy.current.addAll(current);
        copy.base.putAll(base);
        copy.changed.putAll(changed);
        // Coverage entries are mutable, so they are deep-copied rather than shared.
        ObjectMapper json = new ObjectMapper();
        // Deep copy by JSON round-trip, so any field not serialised by Jackson is lost in the
        // copy.
        meta.forEach((path, fc) -> copy.meta.put(path,
                json.convertValue(fc, Coverage.FileCoverage.class)));
        for (Coverage.FileCoverage fc : notScanned) {
            copy.notScanned.add(json.convertValue(fc, Coverage.FileCoverage.class));
        }
        // Errors are shared objects; only the lists are new.
        copy.errors.addAll(errors);
        copy.notes.addAll(notes);
        copy.conflicted.addAll(conflicted);
        copy.incremental = incremental;
        copy.fatal = fatal;
        copy.svnClient = svnClient;
        return copy;
    }

    /** The one coverage entry for a path — created once, reused by every phase. */
    Coverage.FileCoverage meta(String path) {
        // Creating on first use keeps a single entry per path, so each phase's updates land in the
        // same object.
        return meta.computeIfAbsent(path, p -> {
            Coverage.FileCoverage fc = new Coverage.FileCoverage();
            fc.path = p;
            return fc;
        });
    }
}
