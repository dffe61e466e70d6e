/*
 * Turns a git working tree into a static site. The constructor derives the working directory from
 * the repository, and the fluent setters override the template and output locations and the draft
 * switch. mkdirs prepares an empty output directory, and build then fills it. build must run after
 * mkdirs, because it creates the post folder directly inside the output directory and writes
 * index.html and posts.rss beside it. Each post is read through Post.fromFile, which also consults
 * the git history, then rendered with TemplateRenderer and collected for the index and the RSS
 * feed.
 */
package eu.m724.blog;

import eu.m724.blog.data.Feed;
import eu.m724.blog.data.Post;
import eu.m724.blog.data.Site;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.file.PathUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;

public class BlogBuilder {

    private final Git git;
    private final Path workingDirectory;

    /**
     * Loaded by the first build call, from site-config.json and the template directory, and reused
     * by later calls on the same builder.
     */
    private Site site;
    private TemplateRenderer template;

    // configurable options
    private Path templateDirectory;
    private Path outputDirectory;
    private boolean renderDrafts = false;

    public BlogBuilder(Git git) {
        this.git = git;
        // The repository directory is the .git folder, so its parent is the checked-out tree that
        // holds posts, assets and site-config.json.
        workingDirectory = git.getRepository().getDirectory().toPath().getParent();

        // set default paths
        templateDirectory = workingDirectory.resolve("template");
        outputDirectory = workingDirectory.resolve("generated_out");
    }

    /**
     * Opens the repository whose .git folder sits directly inside workingDirectory, so the
     * builder's working directory ends up being that same folder.
     */
    public static BlogBuilder fromPath(Path workingDirectory) throws IOException {
        Repository repository = new RepositoryBuilder()
                .setGitDir(workingDirectory.resolve(".git").toFile())
                .build();
        Git git = new Git(repository);

        return new BlogBuilder(git);
    }

    public BlogBuilder templateDirectory(Path templateDirectory) {
        this.templateDirectory = templateDirectory;
        return this;
    }

    public BlogBuilder outputDirectory(Path outputDirectory) {
        this.outputDirectory = outputDirectory;
        return this;
    }

    public BlogBuilder renderDrafts(boolean renderDrafts) {
        this.renderDrafts = renderDrafts;
        return this;
    }

    /**
     * With force, an existing output tree is deleted first so the build starts from nothing;
     * without force, an existing directory aborts with FileAlreadyExistsException. createDirectory
     * creates only the last path element, so the parent must already exist.
     */
    public void mkdirs(boolean force) throws IOException {
        if (outputDirectory.toFile().exists()) {
            if (!force) throw new FileAlreadyExistsException(outputDirectory.toString(), null, "Output directory already exists. --force?");
            PathUtils.deleteDirectory(outputDirectory);
        }
        Files.createDirectory(outputDirectory);
    }

    public void build() throws IOException {

        // set site and template if they aren't
        if (site == null) {
            site = Site.fromConfig(workingDirectory.resolve("site-config.json"));
        }
        if (template == null) {
            template = new TemplateRenderer(templateDirectory);
        }

        // copy static file directories if they exist
        copyIfExists(workingDirectory.resolve("assets"), outputDirectory.resolve("assets"));
        copyIfExists(templateDirectory.resolve("static"), outputDirectory.resolve("static"));

        // Throws if a post directory already exists, which happens when build runs twice into the
        // same output; assets and static are copied into their own folders.
        Files.createDirectory(outputDirectory.resolve("post"));

        // build posts in workingDir/posts into outputDir/post
        final Path postDirectory = workingDirectory.resolve("posts");
        ArrayList<Post> posts = new ArrayList<>();
        // The walk visits the posts folder itself and every nested entry. Collecting into a set
        // means posts are handled in no fixed order, which is why the list is sorted afterwards.
        try (var stream = Files.walk(postDirectory)) {
            Set<Path> postPaths = stream.collect(Collectors.toSet());
            for (Path postFile : postPaths) {
                if (!Files.isRegularFile(postFile)) {
                    // this is a directory
                    continue;
                }
                if (!postFile.toString().endsWith(".html")) {
                    System.out.println("Post " + postFile.getFileName() + ": unsupported file type");
                    continue;
                }
                // Keeps the path relative to the posts folder, so posts/notes/a.html becomes
                // notes/a.html and is written to post/notes/a.html in the output.
                postFile = postDirectory.relativize(postFile);
                Post post = Post.fromFile(git, postFile);
                if (post.draft() && !renderDrafts) {
                    System.out.println("Post " + postFile.getFileName() + ": draft, ignoring");
                    continue;
                }
                String render = template.renderPost(site, post);
                final Path outFile = outputDirectory.resolve("post").resolve(postFile);
                Files.createDirectories(outFile.getParent());
                Files.writeString(outFile, render);
                posts.add(post);
            }
        }
        // Posts with no commits keep the epoch creation time and so end up last.
        posts.sort(Comparator.comparing(Post::createdAt).reversed()); // reversed order: newest first

        // generate index and rss from posts
        Files.writeString(outputDirectory.resolve("index.html"), template.renderIndex(site, posts));
        Files.writeString(outputDirectory.resolve("posts.rss"), Feed.generateRss(site, posts));
    }

    /**
     * Copies all files recursively from srcDir to destDir.
     *
     * @param srcDir
     * The folder to copy from
     * @param destDir
     * The place to copy to
     *
     * @return true if srcDir is a directory
     */
    private boolean copyTree(Path srcDir, Path destDir) throws IOException {
        if (!Files.isDirectory(srcDir)) return false;
        try (var walk = Files.walk(srcDir)) {
            // The walk includes srcDir itself, which relativizes to an empty path and is skipped
            // like every other directory. Destination directories are instead created on demand as
            // parents of copied files. Files.copy without options throws if the destination file
            // already exists.
            for (Path src : walk.collect(Collectors.toSet())) {
                Path rel = srcDir.relativize(src);
                Path dest = destDir.resolve(rel);
                if (Files.isRegularFile(src)) {
                    Path parent = dest.getParent();
                    if (!Files.isDirectory(parent)) {
                        Files.createDirectories(parent);
                    }
                    Files.copy(src, dest);
                }
            }
        }
        return true;
    }

    private void copyIfExists(Path srcDir, Path destDir) throws IOException {
        // Prints the source path without a newline, and the branch below finishes the line with
        // the outcome.
        System.out.print(srcDir);
        if (copyTree(srcDir, destDir)) {
            System.out.println(" copied");
        } else {
            System.out.println(" doesn't exist, not copying");
        }
    }
}
