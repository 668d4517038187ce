package io.lorlato.engine.rules;

import io.lorlato.api.ValidationReport;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.rules.runtime.RuleSnapshot;

/** Supplies effective rule snapshots. */
public interface RuleSnapshotSource {
    RuleSnapshot snapshot(ResolvedProject project);

    /** Validation report from the last compilation, or null if none is kept. */
    default ValidationReport lastReport(String projectId) {
        // This default keeps no history, so it always returns null.
        return null;
    }
}
