/*
 * Runs SvnAdapter against a real Subversion repository that is built fresh for each test in a
 * temporary directory, and unit-checks fromStatus and looksBinary with hand-made inputs. The setup
 * creates the repository, makes trunk in r1, checks it out and commits five files as r2. Later
 * tests build on that by committing r3 and r4 and then compare revision labels against these
 * numbers. Every test is skipped when no svn client is detected. Each command goes through run,
 * which fails the test with the command's output on a nonzero exit.
 */
package io.lorlato.scm.svn;

import io.lorlato.api.CancelToken;
import io.lorlato.api.ErrorCode;
import io.lorlato.scm.svn.SvnAdapter.ChangeKind;
import io.lorlato.scm.svn.SvnAdapter.ChangeSet;
import io.lorlato.scm.svn.SvnAdapter.FileChange;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class SvnAdapterTest {
    @TempDir
    Path tmp;
    /**
     * The working-copy checkout, the file URL of trunk and the adapter all come from the setup and
     * are rebuilt for each test.
     */
    Path wc;
    String trunk;
    SvnAdapter adapter;

    @BeforeEach
    void repository() throws Exception {
        var client = SvnClient.detect(null);
        // An absent client skips the test rather than failing it.
        assumeTrue(client.isPresent(), "svn is not installed");
        adapter = new SvnAdapter(client.get());
        // svnadmin is not covered by the assumption above; if it is missing or fails, run fails
        // the test.
        run(tmp, "svnadmin", "create", "repo");
        trunk = "file://" + tmp.resolve("repo").toAbsolutePath() + "/trunk";
        // r1 holds only the empty trunk, so the first commit with files is r2.
        svn(tmp, "mkdir", "-m", "r1", trunk);
        svn(tmp, "checkout", trunk, "wc");
        wc = tmp.resolve("wc");
        write("src/A.java", "class A {}\n");
        write("src/B.java", "class B {}\n");
        write("src/C.java", "class C {}\n");
        // D spans two lines so that later edits to its middle line clash with each other.
        write("src/D.java", "class D {\n}\n");
        // The space in the directory name checks that paths are handled correctly.
        write("sub dir/E.java", "class E {}\n");
        svn(wc, "add", "src", "sub dir");
        svn(wc, "commit", "-m", "r2");
    }

    @Test
    void localChangesCompareWithBase() throws Exception {
        // D.java: committed in r3, working copy back at r2 with a clashing edit, then updated.
        write("src/D.java", "class D {\n int theirs;\n}\n");
        // Commit "theirs" as r3, go back to r2, edit the same line, then update to HEAD with
        // postpone so that D is left conflicted.
        svn(wc, "commit", "-m", "r3");
        svn(wc, "update", "-r", "2");
        write("src/D.java", "class D {\n int mine;\n}\n");
        svn(wc, "update", "--accept", "postpone");

        write("src/A.java", "class A { int x; }\n");
        write("src/New.java", "class New {}\n");
        svn(wc, "add", "src/New.java");
        svn(wc, "rm", "src/B.java");
        Files.delete(wc.resolve("src/C.java"));
        write("src/Unversioned.java", "class U {}\n");
        write("notes.txt", "not wanted\n");
        svn(wc, "add", "notes.txt");

        // notes.txt is added but dropped by the .java filter. The test also expects no entry for
        // Unversioned.java, so unversioned files are not reported.
        ChangeSet cs = adapter.localChanges(wc, List.of(), p -> p.endsWith(".java"), false, CancelToken.none());
        Map<String, FileChange> files = byPath(cs.files());
        assertEquals(List.of("src/A.java", "src/B.java", "src/C.java", "src/D.java", "src/New.java"),
                files.keySet().stream().sorted().toList());
        FileChange a = files.get("src/A.java");
        assertEquals(ChangeKind.MODIFIED, a.kind());
        // The base is r3 because the conflicting update moved the working copy to HEAD.
        assertEquals("3", a.baseRevision());
        assertArrayEquals(bytes("class A {}\n"), a.baseContent());
        assertNull(a.note());
        FileChange added = files.get("src/New.java");
        assertEquals(ChangeKind.ADDED, added.kind());
        assertNull(added.baseContent());
        assertNull(added.baseRevision());
        assertEquals(ChangeKind.DELETED, files.get("src/B.java").kind());
        assertEquals(ChangeKind.MISSING, files.get("src/C.java").kind());
        assertEquals(ChangeKind.CONFLICTED, files.get("src/D.java").kind());
        assertEquals(List.of(), cs.notes());

        // Targets narrow the reading to the paths below them.
        ChangeSet one = adapter.localChanges(wc, List.of("src/A.java"), p -> true, false, CancelToken.none());
        // Only the named target is read, so the other changes under src are left out.
        assertEquals(List.of("src/A.java"), one.files().stream().map(FileChange::path).toList());
    }

    @Test
    void cancelledReadingStops() {
        CancelToken cancel = CancelToken.none();
        // The token is cancelled before the call, so the reading must stop at once.
        cancel.cancel();
        assertThrows(CancellationException.class,
                () -> adapter.localChanges(wc, List.of(), p -> true, false, cancel));
    }

    @Test
    void directoryOutsideWorkingCopyFails() {
        // svn status only warns about it; the reading must still fail rather than find no changes.
        ScmException e = assertThrows(ScmException.class,
                () -> adapter.localChanges(tmp, List.of(), p -> true, false, CancelToken.none()));
        // tmp is the parent of the checkout, not a working copy.
        assertEquals(ErrorCode.NOT_FOUND, e.code());
    }

    @Test
    void revisionChangesCarryBothSides() throws Exception {
        write("src/A.java", "class A { int x; }\n");
        write("src/New.java", "class New {}\n");
        write("sub dir/E.java", "class E { int e; }\n");
        svn(wc, "add", "src/New.java");
        svn(wc, "commit", "-m", "r3");

        // The range r2 to r3 uses the working-copy root as target, and the filter drops New.java.
        // The test expects the remaining files in the asserted order.
        ChangeSet cs = adapter.revisionChanges(wc, ".", "2", "3", null, p -> !p.endsWith("New.java"),
                CancelToken.none());
        assertEquals("2", cs.oldLabel());
        assertEquals("3", cs.newLabel());
        assertEquals(trunk, cs.url());
        assertEquals(List.of("src/A.java", "sub dir/E.java"), cs.files().stream().map(FileChange::path).toList());
        FileChange a = cs.files().get(0);
        assertEquals(ChangeKind.MODIFIED, a.kind());
        assertEquals("2", a.baseRevision());
        assertEquals("3", a.newRevision());
        assertArrayEquals(bytes("class A {}\n"), a.baseContent());
        assertArrayEquals(bytes("class A { int x; }\n"), a.newContent());
        assertArrayEquals(bytes("class E { int e; }\n"), cs.files().get(1).newContent());

        // An added file has no old side; a URL target maps back to project-relative paths.
        ChangeSet byUrl = adapter.revisionChanges(wc, trunk + "/src", "2", "3", null, p -> true,
                CancelToken.none());
        // The target URL points below trunk, yet the paths still begin with src/, so they are
        // mapped back relative to the project.
        Map<String, FileChange> files = byPath(byUrl.files());
        assertEquals(List.of("src/A.java", "src/New.java"), files.keySet().stream().sorted().toList());
        assertEquals(ChangeKind.ADDED, files.get("src/New.java").kind());
        assertNull(files.get("src/New.java").baseContent());
        assertArrayEquals(bytes("class New {}\n"), files.get("src/New.java").newContent());
    }

    @Test
    void fileDeletedInRangeHasNoNewSide() throws Exception {
        svn(wc, "rm", "src/B.java");
        svn(wc, "commit", "-m", "r3");
        write("src/A.java", "class A { int x; }\n");
        svn(wc, "commit", "-m", "r4");
        svn(wc, "update");

        // The range r2 to r4 spans the deletion in r3 and the edit in r4.
        ChangeSet cs = adapter.revisionChanges(wc, "src", "2", "4", null, p -> true, CancelToken.none());
        Map<String, FileChange> files = byPath(cs.files());
        FileChange deleted = files.get("src/B.java");
        assertEquals(ChangeKind.DELETED, deleted.kind());
        assertNull(deleted.newContent());
        assertArrayEquals(bytes("class B {}\n"), deleted.baseContent());
        assertEquals(ChangeKind.MODIFIED, files.get("src/A.java").kind());
    }

    @Test
    void failedBaseFetchBecomesNote() {
        // X and Y are modified at revision 5, Z is an added copy with no revision, W is a plain
        // add and P is unchanged.
        List<SvnClient.StatusEntry> entries = List.of(
                entry("a/X.java", "modified", false),
                entry("a/Y.java", "modified", false),
                entry("a/Z.java", "added", true),
                entry("a/W.java", "added", false),
                entry("a/P.java", "normal", false));
        List<String> asked = new ArrayList<>();
        // The fake fetcher records the paths it is asked for and returns one result per request in
        // the same order. The second result is an exception standing for a failed fetch.
        ChangeSet cs = SvnAdapter.fromStatus(tmp, "immediates", entries, p -> true, requests -> {
            requests.forEach(r -> asked.add(r.path()));
            return new Object[] {bytes("x"), new ScmException(ErrorCode.NOT_FOUND, "no pristine copy"), bytes("z")};
        }, CancelToken.none());

        // Only entries that have a base are fetched: modified files and copied adds. W and P are
        // not fetched.
        assertEquals(List.of("a/X.java", "a/Y.java", "a/Z.java"), asked);
        Map<String, FileChange> files = byPath(cs.files());
        // P is unchanged, so it is not reported, which leaves four files.
        assertEquals(4, files.size());
        assertArrayEquals(bytes("x"), files.get("a/X.java").baseContent());
        assertNull(files.get("a/Y.java").baseContent());
        // The failed fetch does not abort the reading; its message becomes the file's note and the
        // base content stays null.
        assertEquals("no pristine copy", files.get("a/Y.java").note());
        assertArrayEquals(bytes("z"), files.get("a/Z.java").baseContent());
        assertNull(files.get("a/W.java").baseContent());
        assertEquals(1, cs.notes().size());
        // A single set-level note mentions the depth passed in.
        assertTrue(cs.notes().get(0).contains("immediates"));
    }

    @Test
    void nulByteMeansBinary() {
        assertTrue(SvnAdapter.looksBinary(new byte[] {'a', 0, 'b'}));
        assertEquals(false, SvnAdapter.looksBinary(bytes("class A {}")));
    }

    @Test
    void detectFallsBackFromBrokenExecutable() throws Exception {
        Path broken = tmp.resolve("broken-svn");
        // The script prints a version but exits with 3, so detect must reject it and fall back to
        // the svn on the PATH.
        Files.writeString(broken, "#!/bin/sh\necho 9.9.9\nexit 3\n");
        broken.toFile().setExecutable(true);
        String real = new String(run(tmp, "svn", "--version", "--quiet"), StandardCharsets.UTF_8).strip();

        assertEquals(real, SvnClient.detect(broken).orElseThrow().version());
        // A path that does not exist falls back to that same client.
        assertEquals(real, SvnClient.detect(tmp.resolve("missing")).orElseThrow().version());
    }

    private static SvnClient.StatusEntry entry(String path, String item, boolean copied) {
        // Builds a status entry with the given path and item status. A copied entry gets a null
        // revision and all others get "5"; the remaining arguments are fixed.
        return new SvnClient.StatusEntry(path, item, "none", copied ? null : "5", false, false, copied, null);
    }

    private static Map<String, FileChange> byPath(List<FileChange> files) {
        // toMap throws on a duplicate key, so a path reported twice fails the test.
        return files.stream().collect(Collectors.toMap(FileChange::path, Function.identity()));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void write(String path, String text) throws IOException {
        Path file = wc.resolve(path);
        // Parent directories such as "sub dir" may not exist yet.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static void svn(Path dir, String... args) throws Exception {
        // --non-interactive stops svn from waiting on a prompt, and -q keeps the output short.
        List<String> command = new ArrayList<>(List.of("svn", "--non-interactive", "-q"));
        command.addAll(Arrays.asList(args));
        run(dir, command.toArray(String[]::new));
    }

    private static byte[] run(Path dir, String... command) throws Exception {
        // stderr is merged into stdout so that a failure message shows svn's errors. The output is
        // read fully before waitFor, so a full pipe cannot block the child.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        // The message lambda only builds the text when the exit code is not zero.
        assertEquals(0, process.waitFor(), () -> String.join(" ", command) + ": " + new String(out));
        return out;
    }
}
