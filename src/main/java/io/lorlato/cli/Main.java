/*
 * Parses the command line and runs one of two commands. review resolves a project, runs the engine
 * over it and writes a text, SARIF or HTML report; report verify checks a saved HTML report
 * against a project root. run turns every outcome into an exit status: 64 for usage errors
 * (printed with USAGE), 2 for I/O and configuration failures, and otherwise whatever the command
 * returns. Options are all parsed and checked before any engine work starts.
 */
package io.lorlato.cli;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.engine.EngineInfo;
import io.lorlato.engine.ReviewEngine;
import io.lorlato.engine.baseline.Baseline;
import io.lorlato.engine.project.ProjectConfigLoader;
import io.lorlato.engine.project.ResolvedProject;
import io.lorlato.engine.report.ProjectFiles;
import io.lorlato.engine.report.ReviewReport;
import io.lorlato.engine.report.SarifWriter;
import io.lorlato.engine.report.TextReport;
import io.lorlato.engine.rules.LocalRuleSource;
import io.lorlato.rules.catalog.DetectorRegistry;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The {@code lorlato} command line. */
public final class Main {
    /**
     * Printed after every usage error caught in run, so it should list the options that review and
     * verify actually accept.
     */
    static final String USAGE = "usage: lorlato review [-p DIR] [--svn-local | --svn-revisions OLD:NEW [--target T]]"
            + " [--changed-only] [--only ID,...] [--trust-project] [--impact] [--trace-rules] [--update-baseline]"
            + " [--locale TAG] [--format text|sarif|html] [-o FILE] [--verbose] [PATH...]\n"
            + "       lorlato report verify REPORT.html [-p DIR]";

    private Main() {
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /** Runs one command; returns the exit status. */
    static int run(String[] args, PrintStream out, PrintStream err) {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        try {
            if (!a.isEmpty() && a.get(0).equals("review")) {
                return review(a.subList(1, a.size()), out, err);
            }
            // Needs both words; report alone, or report followed by anything other than verify,
            // falls through to unknown command.
            if (a.size() > 1 && a.get(0).equals("report") && a.get(1).equals("verify")) {
                return verify(a.subList(2, a.size()), out, err);
            }
            throw new IllegalArgumentException("unknown command");
        } catch (IllegalArgumentException e) {
            err.println("lorlato: " + e.getMessage());
            err.println(USAGE);
            return 64;
        } catch (IOException | ProjectConfigLoader.ConfigException e) {
            err.println("lorlato: " + e.getMessage());
            return 2;
        }
    }

    private static int review(List<String> args, PrintStream out, PrintStream err)
            throws IOException, ProjectConfigLoader.ConfigException {
        Path root = Path.of(".");
        Path output = null;
        String format = "text";
        boolean trusted = false, verbose = false, updateBaseline = false;
        ReviewRequest request = new ReviewRequest();
        for (int i = 0; i < args.size(); i++) {
            String o = args.get(i);
            switch (o) {
                // value is called with ++i, so the option's argument is consumed and the loop
                // resumes after it; a trailing option without an argument fails with 'needs a
                // value'.
                case "-p" -> root = Path.of(value(args, ++i, o));
                case "-o" -> output = Path.of(value(args, ++i, o));
                case "--format" -> format = value(args, ++i, o);
                case "--locale" -> request.locale = value(args, ++i, o);
                // split drops trailing empty strings: --only A,B, gives [A, B], while A,,B keeps
                // an empty middle entry.
                case "--only" -> request.onlyRules = List.of(value(args, ++i, o).split(","));
                case "--svn-local" -> request.mode = ReviewMode.SVN_BASE_TO_SNAPSHOT;
                case "--svn-revisions" -> {
                    // For 100:105 this gives old 100 and new 105; 1:2:3 splits into three parts
                    // and is refused.
                    String[] r = value(args, ++i, o).split(":");
                    if (r.length != 2) throw new IllegalArgumentException("--svn-revisions takes OLD:NEW");
                    request.mode = ReviewMode.SVN_REVISIONS;
                    // Created lazily here and for --target, so the two options may come in either
                    // order.
                    if (request.svn == null) request.svn = new ReviewRequest.SvnSelection();
                    request.svn.oldRevision = r[0];
                    request.svn.newRevision = r[1];
                }
                case "--target" -> {
                    if (request.svn == null) request.svn = new ReviewRequest.SvnSelection();
                    request.svn.target = value(args, ++i, o);
                }
                case "--changed-only" -> request.changedFilesOnly = true;
                case "--trust-project" -> trusted = true;
                case "--impact" -> request.includeImpact = true;
                case "--trace-rules" -> request.traceRules = true;
                case "--update-baseline" -> updateBaseline = true;
                case "--verbose" -> verbose = true;
                default -> {
                    // Every other dash-prefixed word, including a lone '-', is an error; bare
                    // words become review paths.
                    if (o.startsWith("-")) throw new IllegalArgumentException("unknown option " + o);
                    request.paths.add(o);
                }
            }
        }
        // svn is non-null only after --target or --svn-revisions; since the last mode option wins,
        // --svn-revisions followed by --svn-local also lands here.
        if (request.svn != null && request.mode != ReviewMode.SVN_REVISIONS) {
            throw new IllegalArgumentException("--target goes with --svn-revisions");
        }
        if (!List.of("text", "sarif", "html").contains(format)) {
            throw new IllegalArgumentException("unknown format " + format);
        }

        DetectorRegistry registry = DetectorRegistry.builtin();
        // try-with-resources closes the engine on every exit from this block, including the
        // exit-status return below.
        try (ReviewEngine engine = new ReviewEngine(registry, new LocalRuleSource(registry, List.of()))) {
            ResolvedProject project = engine.resolveProject(root, null, null, trusted);
            // The cache lives under the config directory of the resolved project root, not
            // directly under the -p argument.
            engine.useCacheDirectory(project.root().resolve(ProjectConfigLoader.CONFIG_DIR).resolve("cache"));
            ReviewResult result = engine.review(project, request, CancelToken.none());
            if (updateBaseline) {
                // Runs before the report is rendered. A refused update is only reported on err:
                // the report is still written and the exit status is unchanged. It is also kept
                // from reaching run, where it would print usage and give 64.
                try {
                    Baseline.update(project.baselineFile(), result, request);
                } catch (IllegalArgumentException e) {
                    err.println("lorlato: baseline not updated: " + e.getMessage());
                }
            }
            String report = switch (format) {
                case "sarif" -> SarifWriter.write(result, project.root());
                case "html" -> ReviewReport.render(result, new ReviewReport.Context(
                        project.projectId(), project.root().toString(), System.getProperty("user.name"),
                        "lorlato " + EngineInfo.version(), Instant.now(), ZoneId.systemDefault(), request.locale,
                        request, engine.localizer(project), ProjectFiles.of(project.root()))).html();
                default -> TextReport.write(result, request.locale, verbose);
            };
            // Without -o the report goes to out; with it the file is written as UTF-8, replacing
            // any existing content.
            if (output == null) {
                out.print(report);
                out.flush();
            } else {
                Files.writeString(output, report, StandardCharsets.UTF_8);
            }
            // An incomplete review gives 2, the same status run uses for I/O and configuration
            // errors.
            return switch (ReviewReport.verdict(result)) {
                case PASSED -> 0;
                case FINDINGS -> 1;
                case INCOMPLETE -> 2;
            };
        }
    }

    private static int verify(List<String> args, PrintStream out, PrintStream err) throws IOException {
        Path page = null, root = null;
        // Accepts one report path and an optional -p; a second bare word or any other option is
        // 'unexpected'.
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).equals("-p")) {
                root = Path.of(value(args, ++i, "-p")).toAbsolutePath();
            } else if (page == null && !args.get(i).startsWith("-")) {
                page = Path.of(args.get(i));
            } else {
                throw new IllegalArgumentException("unexpected " + args.get(i));
            }
        }
        if (page == null) throw new IllegalArgumentException("report verify needs REPORT.html");
        String html = Files.readString(page, StandardCharsets.UTF_8);
        // An explicit -p wins; otherwise the root recorded in the page is used, and if none is
        // recorded root stays null and verify receives null.
        String recorded = root == null ? ReviewReport.recordedProjectRoot(html) : null;
        if (recorded != null) root = Path.of(recorded).toAbsolutePath();
        var v = ReviewReport.verify(html, root);
        out.println(v);
        return v.ok() ? 0 : 1;
    }

    /**
     * i is the already advanced index of the option's argument.
     */
    private static String value(List<String> args, int i, String option) {
        if (i >= args.size()) throw new IllegalArgumentException(option + " needs a value");
        return args.get(i);
    }
}
