/*
 * Wraps a Pebble engine that loads two templates from a directory and renders the blog's index
 * page and single posts into strings. The engine also gets two template functions, static and
 * asset, that build URLs under /static/ and /assets/. Those are the folders into which BlogBuilder
 * copies the template's static directory and the site's assets directory.
 */
package eu.m724.blog;

import eu.m724.blog.data.Post;
import eu.m724.blog.data.Site;

import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.extension.AbstractExtension;
import io.pebbletemplates.pebble.extension.Function;
import io.pebbletemplates.pebble.loader.FileLoader;
import io.pebbletemplates.pebble.template.EvaluationContext;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateRenderer {

    private final PebbleTemplate indexTemplate;
    private final PebbleTemplate articleTemplate;

    public TemplateRenderer(Path templateDirectory) {

        FileLoader loader = new FileLoader();
        // With this prefix and suffix, a template name such as index_template is read from the
        // template directory as index_template.html.
        loader.setPrefix(templateDirectory.toString());
        loader.setSuffix(".html");

        PebbleEngine pebbleEngine = new PebbleEngine.Builder()
                .loader(loader)
                .extension(new AbstractExtension() {
                    @Override
                    public Map<String, Function> getFunctions() {
                        return Map.of("static", new Function() {
                            @Override
                            public List<String> getArgumentNames() {
                                return List.of("path");
                            }

                            @Override
                            public Object execute(Map<String, Object> args, PebbleTemplate self, EvaluationContext context, int lineNumber) {
                                // For example, static("css/main.css") yields
                                // "/static/css/main.css"; the argument is joined as given, without
                                // escaping.
                                return "/static/" + args.get("path");
                            }
                        }, "asset", new Function() {
                            @Override
                            public List<String> getArgumentNames() {
                                return List.of("path");
                            }

                            @Override
                            public Object execute(Map<String, Object> args, PebbleTemplate self, EvaluationContext context, int lineNumber) {
                                return "/assets/" + args.get("path");
                            }
                        });
                    }
                })
                .build();

        // Both templates are fetched once here and reused by every render call, so a missing
        // template file fails when the renderer is constructed.
        indexTemplate = pebbleEngine.getTemplate("index_template");
        articleTemplate = pebbleEngine.getTemplate("article_template");
    }

    public String renderIndex(Site site, ArrayList<Post> posts) throws IOException {
        // Templates see the site as "site" and the sorted post list as "articles". Map.of rejects
        // null values, so both arguments must be non-null.
        Map<String, Object> context = Map.of(
            "site", site,
            "articles", posts
        );
        StringWriter writer = new StringWriter();
        indexTemplate.evaluate(writer, context);
        return writer.toString();
    }

    public String renderPost(Site site, Post post) throws IOException {
        // A single post is exposed as "article"; as above, Map.of throws on a null site or post.
        Map<String, Object> context = Map.of(
            "site", site,
            "article", post
        );
        StringWriter writer = new StringWriter();
        articleTemplate.evaluate(writer, context);
        return writer.toString();
    }
}
