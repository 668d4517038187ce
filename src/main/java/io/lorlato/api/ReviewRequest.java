package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What to review. A new request means the whole project, no buffers. */
public class ReviewRequest {
    public String requestId;
    /**
     * Long so that an absent version is null.
     */
    public Long documentVersion;
    /** null means SINGLE. */
    public ReviewMode mode;
    /** null means the default budget. */
    public Long budgetMs;
    /** BCP-47 tag. */
    public String locale;
    /** null means all rules. */
    public List<String> onlyRules;
    /**
     * Paths and buffers start empty, which together mean the whole project from disk.
     */
    public List<String> paths = new ArrayList<>();
    public boolean includeUnsavedBuffers;
    public List<BufferSnapshot> buffers = new ArrayList<>();
    public boolean changedFilesOnly;
    public boolean traceRules;
    public boolean includeImpact;
    public SvnSelection svn;
    public SvnStatus svnStatus;

    /** Two revisions to compare; a blank target means ".". */
    public static class SvnSelection {
        public String oldRevision;
        public String newRevision;
        public String pegRevision;
        /**
         * Null or blank both mean ".".
         */
        public String target;
    }

    /** Unsaved editor content of a file. */
    public static class BufferSnapshot {
        public String path;
        public String content;
    }

    /** Working-copy status as the IDE sees it. */
    public static class SvnStatus {
        public List<SvnStatusEntry> entries = new ArrayList<>();
        public String client;
        public String depth;
    }

    /** One entry of {@code svn status}, with the BASE content when the IDE has it. */
    public static class SvnStatusEntry {
        public String path;
        public String item;
        public String props;
        public String revision;
        public boolean switched;
        public boolean treeConflicted;
        public boolean copied;
        /**
         * Raw bytes of the BASE content; null when the IDE does not supply them.
         */
        public byte[] base;
        public String baseError;
    }

    /** Project settings the IDE supplies instead of (or on top of) the project files. */
    public static class ProjectDescriptor {
        public List<String> sourceRoots = new ArrayList<>();
        public List<String> testSourceRoots = new ArrayList<>();
        public List<String> classpath = new ArrayList<>();
        public String sourceLevel;
        public String encoding;
        /** glob -> charset name. */
        public Map<String, String> encodingsByPath;
        public String jdkHome;
        /**
         * Boolean so that unset (null) differs from false.
         */
        public Boolean resolveBindings;
        public String origin;
        public List<String> exclude;
        public String profile;
        /**
         * Setting names map to per-rule overrides whose null fields leave that part unchanged.
         */
        public Map<String, RuleSetting> ruleSettings;
        public List<String> disabledRuleGroups;
    }

    /** An IDE setting of one rule; null means unchanged. */
    public static class RuleSetting {
        public Boolean enabled;
        public Severity severity;
        public Map<String, Object> parameters;
    }
}
