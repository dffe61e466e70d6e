/*
 * Builds a post record from an HTML file. The file starts with a block of "key value" header lines
 * up to the first empty line, followed by the body. Authorship and dates come from the git history
 * of that file.
 */
package eu.m724.blog.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.revwalk.RevCommit;

public record Post(
    String slug,
    String title,
    String summary,
    boolean draft,
    int revisions,
    String createdBy,
    ZonedDateTime createdAt,
    String modifiedBy,
    ZonedDateTime modifiedAt,
    Map<String, String> custom,
    String rawContent
) {
    public String htmlContent() {
        return rawContent;
    }

    public static Post fromFile(Git git, Path path) throws IOException {
        // slug
        String slug = path.getFileName().toString().split("\\.")[0];

        // properties, until the first empty line
        path = Path.of("posts").resolve(path);
        List<String> lines = Files.readAllLines(git.getRepository().getDirectory().toPath().getParent().resolve(path));
        HashMap<String, String> properties = new HashMap<>();
        String line;
        // Header lines are removed from the list as they are read, so whatever remains after the
        // loop is the body. If the file has no empty line, every line is treated as a header and
        // the body is empty.
        while (!lines.isEmpty() && (line = lines.removeFirst()) != null) {
            String[] parts = line.split(" ");
            String key = parts[0].toLowerCase();
            String data = line.substring(key.length()).strip();
            // An empty line, or one starting with a space, yields an empty key and ends the
            // header.
            if (key.isEmpty()) break;
            if (properties.putIfAbsent(key, data) != null) {
                System.out.printf("Post %s: Duplicate property \"%s\". Only the first one will be used.\n", slug, key);
            }
        }

        String content = String.join("\n", lines).strip();

        String title = "NO TITLE SET";
        String summary = "NO SUMMARY SET";
        // A post stays a draft unless it has a "live" header, whose value is ignored.
        boolean draft = true;
        HashMap<String, String> custom = new HashMap<>();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            String value = property.getValue();
            switch (property.getKey()) {
                case "title"    -> title = value;
                case "summary"  -> summary = value;
                case "live"     -> draft = false;
                default         -> custom.put(property.getKey(), value);
            }
        }

        // git date
        int revisions = 0;
        String createdBy = "UNKNOWN AUTHOR";
        ZonedDateTime createdAt = Instant.EPOCH.atZone(ZoneOffset.UTC);
        String modifiedBy = "UNKNOWN AUTHOR";
        ZonedDateTime modifiedAt = Instant.EPOCH.atZone(ZoneOffset.UTC);
        try {
            // The log lists the newest commit first, so the first iteration sets the modification
            // fields and the last one leaves createdBy and createdAt at the oldest commit. With no
            // commits, every field keeps its placeholder and revisions stays 0.
            for (RevCommit commit : git.log().addPath(path.toString()).call()) {
                createdBy = commit.getAuthorIdent().getName();
                createdAt = Instant.ofEpochSecond(commit.getCommitTime()).atZone(ZoneOffset.UTC);
                if (revisions++ == 0) { // the newest commit comes first
                    modifiedBy = createdBy;
                    modifiedAt = createdAt;
                }
            }
        } catch (GitAPIException e) {
            draft = true;
            System.out.printf("%s: Git exception, making draft: %s\n", slug, e.getMessage());
        }

        return new Post(slug, title, summary, draft, revisions, createdBy, createdAt, modifiedBy, modifiedAt, custom, content);
    }
}
