package eu.m724.blog.data;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.XML;

public class Feed {
    /**
     * Builds an RSS 2.0 document by plain string formatting. Titles, summaries and URLs are
     * escaped for XML.
     */
    public static String generateRss(Site site, List<Post> posts) {
        StringBuilder content = new StringBuilder("""
                <?xml version="1.0" encoding="UTF-8" ?><rss version="2.0">""");

        content.append("""
            <channel><title>%s</title><link>%s</link>""".formatted(XML.escape(String.valueOf(site.name())), XML.escape(String.valueOf(site.baseUrl()))));

        // Gives, for example, "Thu, 01 Jan 1970 00:00:00 Z" with English names whatever the
        // default locale. The "zzz" pattern needs a zoned time, which Post provides.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        for (Post post : posts) {
            content.append("""
                <item><title>%s</title><link>%s/post/%s.html</link><description>%s</description><pubDate>%s</pubDate></item>"""
                .formatted(XML.escape(post.title()), XML.escape(String.valueOf(site.baseUrl())), XML.escape(post.slug()), XML.escape(post.summary()), post.createdAt().format(formatter))
            );
        }

        content.append("</channel></rss>");

        return content.toString();
    }
}
