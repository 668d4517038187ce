/*
 * Collects the issues found while loading rule packages. Each issue has a severity, an error code,
 * a message, and a file plus JSON pointer locating it. The report also holds a list of development
 * request strings and an ok flag that is kept apart from the issue list.
 */
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Problems found while loading rule packages. */
public class ValidationReport {
    public List<Issue> issues = new ArrayList<>();
    public List<String> developmentRequests = new ArrayList<>();
    public boolean ok;

    /**
     * False for an empty list; WARNING and INFO issues alone never count.
     */
    public boolean hasErrors() {
        return issues.stream().anyMatch(i -> i.severity == Severity.ERROR);
    }

    /** One problem; {@code pointer} is a JSON pointer into {@code file}. */
    public static class Issue {
        public Severity severity;
        public ErrorCode code;
        public String message;
        public String file;
        public String pointer;

        public Issue() {
        }

        public Issue(Severity severity, ErrorCode code, String message, String file, String pointer) {
            this.severity = severity;
            this.code = code;
            this.message = message;
            this.file = file;
            this.pointer = pointer;
        }
    }
}
