/*
 * Exercises Post.fromFile against a git repository made by TestBlog: header parsing for a file
 * that was never committed, and author and time data read from commit history. Paths are given
 * relative to the posts folder.
 */
package eu.m724.blog;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import eu.m724.blog.data.Post;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostTest {
    @TempDir
    Path blog;

    @Test
    void headerUntilFirstBlankLineThenBody() throws Exception {
        Git git = TestBlog.create(blog);
        // Header keys match in any case, and the first title wins; the bare Live line marks the
        // post as not a draft; an unknown key such as mood keeps the rest of its line as its
        // value; the header ends at the first blank line, later blank lines stay in the body, and
        // the trailing newline is dropped.
        Files.writeString(blog.resolve("posts/new.html"), "Title First\nTITLE Second\nSummary Short one\nLive\nmood calm and happy\n\n<p>a</p>\n\n<p>b</p>\n");

        Post post = Post.fromFile(git, Path.of("new.html"));

        assertEquals("new", post.slug());
        assertEquals("First", post.title());
        assertEquals("Short one", post.summary());
        assertFalse(post.draft());
        assertEquals(Map.of("mood", "calm and happy"), post.custom());
        assertEquals("<p>a</p>\n\n<p>b</p>", post.htmlContent());
        // never committed
        assertEquals(0, post.revisions());
        // With no commits for the file, both times fall back to the epoch.
        assertEquals(Instant.EPOCH, post.createdAt().toInstant());
        assertEquals(Instant.EPOCH, post.modifiedAt().toInstant());
    }

    @Test
    void historyFromGit() throws Exception {
        Git git = TestBlog.create(blog);
        // The rewritten header has no live line, so the post becomes a draft.
        Files.writeString(blog.resolve("posts/hello.html"), "title Hello again\n\n<p>edited</p>\n");
        TestBlog.commit(git, "Bob", 2_000_000);

        Post post = Post.fromFile(git, Path.of("hello.html"));

        assertTrue(post.draft());
        // Two commits touch the file: Alice's first commit sets the creator and creation time, and
        // Bob's later edit sets the modifier and modification time.
        assertEquals(2, post.revisions());
        assertEquals("Alice", post.createdBy());
        assertEquals(Instant.ofEpochSecond(1_000_000), post.createdAt().toInstant());
        assertEquals("Bob", post.modifiedBy());
        assertEquals(Instant.ofEpochSecond(2_000_000), post.modifiedAt().toInstant());
    }
}
