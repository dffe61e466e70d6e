/*
 * Checks that Feed.generateRss writes XML that a standard DOM parser accepts, that titles
 * containing & and < come back unchanged after parsing, that item links are built from the site
 * URL and the slug, and that pubDate uses English names. The default locale is switched to German
 * for the test and restored in finally so other tests keep their own.
 */
package eu.m724.blog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import eu.m724.blog.data.Feed;
import eu.m724.blog.data.Post;
import eu.m724.blog.data.Site;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class FeedTest {
    @Test
    void validRssWithEnglishDatesWhateverTheLocale() throws Exception {
        final Locale locale = Locale.getDefault();
        // Under a German default, a locale-sensitive date formatter would give German day and
        // month names.
        Locale.setDefault(Locale.GERMANY);
        try {
            Site site = new Site("Q & A", "https://blog.example.com", Map.of());
            List<Post> posts = List.of(post("tips", "Tips & <tricks>", 0), post("later", "Later", 1_000_000));

            Document rss = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(Feed.generateRss(site, posts))));

            // The first title element is the channel's and the second belongs to the first item;
            // links follow the same order.
            assertEquals("Q & A", rss.getElementsByTagName("title").item(0).getTextContent());
            assertEquals(2, rss.getElementsByTagName("item").getLength());
            assertEquals("Tips & <tricks>", rss.getElementsByTagName("title").item(1).getTextContent());
            assertEquals("https://blog.example.com/post/tips.html", rss.getElementsByTagName("link").item(1).getTextContent());
            // Epoch second 0 in UTC is Thursday 1 January 1970, written here with Z as the zone.
            assertEquals("Thu, 01 Jan 1970 00:00:00 Z", rss.getElementsByTagName("pubDate").item(0).getTextContent());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Builds a live post with one revision by Alice, using the same time for creation and
     * modification.
     */
    private static Post post(String slug, String title, long epochSecond) {
        var time = Instant.ofEpochSecond(epochSecond).atZone(ZoneOffset.UTC);
        return new Post(slug, title, "summary of " + slug, false, 1, "Alice", time, "Alice", time, Map.of(), "<p></p>");
    }
}
