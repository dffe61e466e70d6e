package eu.m724.blog;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;

import org.apache.commons.io.file.PathUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Test helper: a git working tree made from example/, committed with JGit.
 */
final class TestBlog {
    static Git create(Path directory) throws Exception {
        // Copies from example/ relative to the working directory, so tests must run from the
        // project root.
        PathUtils.copyDirectory(Path.of("example"), directory);
        Git git = Git.init().setDirectory(directory.toFile()).call();
        commit(git, "Alice", 1_000_000);
        return git;
    }

    /** Commits every change in the working tree as author at the given epoch second. */
    static void commit(Git git, String author, long epochSecond) throws Exception {
        git.add().addFilepattern(".").call();
        // A fixed identity and time for author and committer keeps post dates independent of the
        // clock.
        PersonIdent ident = new PersonIdent(author, author + "@example.com", Instant.ofEpochSecond(epochSecond), ZoneOffset.UTC);
        git.commit().setAuthor(ident).setCommitter(ident).setMessage("edit by " + author).call();
    }
}
