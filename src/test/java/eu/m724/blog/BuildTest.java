/*
 * Runs the generator end to end through Main.main on a git working tree made from the example blog
 * plus one nested post and a non-post text file, then checks the files it writes. Each test starts
 * from a fresh temporary copy prepared by createBlog, and out points at generated_out inside that
 * copy, which the tests expect to be the output directory when no -o option is given. The tests
 * cover a default build, rebuilding with -f and -d, the -t and -o options, and command-line errors
 * run in a separate JVM.
 */
package eu.m724.blog;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.file.PathUtils;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildTest {
    @TempDir
    Path blog;
    Path out;

    @BeforeEach
    void createBlog() throws Exception {
        // TestBlog.create copies example/ and commits it as Alice at epoch second 1,000,000, so
        // the commit below by Bob at 2,000,000 makes Trip the newest post.
        Git git = TestBlog.create(blog);
        Files.createDirectories(blog.resolve("posts/2024/06"));
        Files.writeString(blog.resolve("posts/2024/06/trip.html"), "title Trip\nsummary Two folders deep\nlive\n\n<p>On the road</p>\n");
        // A .txt file under posts checks that only .html files become pages (see the assertion on
        // post/notes.txt).
        Files.writeString(blog.resolve("posts/notes.txt"), "not a post\n");
        TestBlog.commit(git, "Bob", 2_000_000);
        out = blog.resolve("generated_out");
    }

    @Test
    void buildsLivePostsIndexFeedAndStaticFiles() throws Exception {
        Main.main(new String[]{blog.toString()});

        String index = Files.readString(out.resolve("index.html"));
        assertTrue(index.contains("Example blog") && index.contains("A blog to try the generator on"), index);
        // The contains check is needed because a missing Trip gives indexOf -1, which would pass
        // the ordering test.
        assertTrue(index.indexOf("Trip") < index.indexOf("Hello, world") && index.contains("Trip"), "newest first: " + index);
        // Upcoming is expected to be a draft, so it is neither listed nor rendered without -d.
        assertFalse(index.contains("Upcoming"), "draft listed");

        String post = Files.readString(out.resolve("post/hello.html"));
        assertTrue(post.contains("<p>This is the first post.</p>") && post.contains("By Alice"), post);
        assertTrue(post.contains("href=\"/static/style.css\"") && post.contains("href=\"/assets/logo.svg\""), post);
        // Posts in subfolders keep their relative path under post/.
        assertTrue(Files.isRegularFile(out.resolve("post/2024/06/trip.html")));
        assertFalse(Files.exists(out.resolve("post/upcoming.html")));
        assertFalse(Files.exists(out.resolve("post/notes.txt")));

        assertTrue(Files.readString(out.resolve("posts.rss")).contains("<link>https://blog.example.com/post/hello.html</link>"));
        assertTrue(Files.isRegularFile(out.resolve("assets/logo.svg")));
        assertTrue(Files.isRegularFile(out.resolve("static/style.css")));
    }

    @Test
    void existingOutputNeedsForce() throws Exception {
        Main.main(new String[]{blog.toString()});
        // A leftover file shows whether a forced rebuild clears the output rather than overwriting
        // it file by file.
        Files.writeString(out.resolve("stale.html"), "old");

        assertThrows(FileAlreadyExistsException.class, () -> Main.main(new String[]{blog.toString()}));

        // -f allows replacing the existing output and -d renders drafts too, which the last
        // assertion checks through the draft notice.
        Main.main(new String[]{"-f", "-d", blog.toString()});
        assertFalse(Files.exists(out.resolve("stale.html")));
        assertTrue(Files.readString(out.resolve("post/upcoming.html")).contains("This post is a draft"));
    }

    @Test
    void templateAndOutputDirectoriesFromOptions() throws Exception {
        Path templates = blog.resolve("other-template");
        PathUtils.copyDirectory(blog.resolve("template"), templates);
        // A template that prints only titles makes the exact output show both the newest-first
        // order and that only the two live posts are included.
        Files.writeString(templates.resolve("index_template.html"), "{% for article in articles %}{{ article.title }};{% endfor %}");
        Path other = blog.resolve("other-out");

        Main.main(new String[]{"-t", templates.toString(), "-o", other.toString(), blog.toString()});

        assertEquals("Trip;Hello, world;", Files.readString(other.resolve("index.html")));
        // With -o given, the default output directory must not be created.
        assertFalse(Files.exists(out));
    }

    @Test
    void badCommandLinePrintsUsageAndExitsWith2() throws Exception {
        // An exit code can only be seen from outside the process, so each case launches a new JVM
        // with this test's class path.
        final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Three bad cases: the help flag, no arguments at all, and an unknown option before the
        // blog path.
        for (List<String> args : List.of(List.of("-h"), List.<String>of(), List.of("-x", blog.toString()))) {
            List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), "eu.m724.blog.Main"));
            command.addAll(args);
            // Merging stderr into stdout lets the usage text be found whichever stream it goes to,
            // and reading everything before waitFor keeps a full pipe from blocking.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(2, process.waitFor(), output);
            assertTrue(output.contains("usage: blog-software-java"), output);
        }
    }
}
