/*
 * Exercises the text package with real input. It covers the HTML-to-text extractors, the manager
 * that picks an extractor by file extension, the helpers that turn plain text into HTML, image
 * replacement and the ranking of frequent non-stop words. Most checks collapse whitespace and trim
 * before comparing, so the line breaks an extractor emits do not matter.
 */
package com.fenmeto.text.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenmeto.text.StopWordList;
import com.fenmeto.text.html.StringToHTMLUtil;
import com.fenmeto.util.HTMLUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class TextTest {

    /**
     * The head holds a title, a style rule and a script, and only the title and the body words
     * should survive as text, so one page shows what each extractor keeps and drops.
     */
    static final String PAGE = "<html><head><title>Title</title><style>p {color: red}</style>"
            + "<script>var hidden = 1;</script></head><body><p>Visible <b>words</b></p></body></html>";

    @Test
    public void htmlBecomesTextWithoutScriptOrStyle() throws Exception {
        String text = new ExtendedHTMLExtractor().extractText(PAGE);
        assertEquals("Title Visible words", text.replaceAll("\\s+", " ").trim());
        assertFalse(text, text.contains("hidden"));
        assertFalse(text, text.contains("color"));
        // The body extractor drops the head entirely, title included, while the extended extractor
        // keeps the title.
        assertEquals("Visible words", new HTMLBodyExtractor().extractText(PAGE).replaceAll("\\s+", " ").trim());
        // HTML2Text must return exactly the same string as ExtendedHTMLExtractor, raw whitespace
        // included, since this comparison is not normalised.
        assertEquals(text, HTMLUtility.HTML2Text(PAGE));
    }

    @Test
    public void aReusedExtractorStartsEachDocumentAfresh() throws Exception {
        HTMLExtractor body = new HTMLBodyExtractor();
        // This first result is discarded; the second call must match a fresh run, so nothing from
        // one document may carry into the next.
        body.extractText(PAGE);
        assertEquals("Visible words", body.extractText(PAGE).replaceAll("\\s+", " ").trim());
        // after the string form, the stream form still writes to its output stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.extractText(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8)), out);
        assertEquals("Visible words", out.toString("UTF-8").replaceAll("\\s+", " ").trim());
        // the input is decoded with the extractor's encoding
        HTMLExtractor latin = new HTMLExtractor();
        latin.setEncoding("ISO-8859-1");
        // In Latin-1 the accented letter is a single byte, and decoding with the encoding set
        // above must give back the same word.
        assertEquals("caf\u00e9", latin.extractText(new ByteArrayInputStream("<p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1))).trim());
    }

    @Test
    public void extractorIsChosenByExtension() throws Exception {
        assertTrue(TextExtractorManager.getInstance().getExtractor("page.html") instanceof HTMLExtractor);
        assertTrue(TextExtractorManager.getInstance().getExtractor("notes.txt") instanceof SimpleTextExtractor);
        // An unrecognised extension falls back to the plain text extractor instead of failing.
        assertTrue(TextExtractorManager.getInstance().getExtractor("unknown.xyz") instanceof SimpleTextExtractor);
    }

    @Test
    public void textBecomesHtml() {
        String html = StringToHTMLUtil.string2HTML("see http://example.test now\nnext\tline");
        assertTrue(html, html.contains("<a href=\"http://example.test\">http://example.test</a>"));
        assertTrue(html, html.contains("now<br/>next"));
        // A tab comes out as six non-breaking space entities here.
        assertTrue(html, html.contains("&#160;&#160;&#160;&#160;&#160;&#160;line"));
        // A dollar sign in a link must come through unchanged, in both the href and the link text.
        assertEquals("<a href=\"http://a.test/$1\">http://a.test/$1</a>", HTMLUtility.replaceHTTP("http://a.test/$1"));
        // markup in the text and in a link shows as text
        assertEquals("1 &lt; 2 &amp; <a href=\"http://a.test/&lt;b&gt;\">http://a.test/&lt;b&gt;</a>",
                HTMLUtility.text2HTML("1 < 2 & http://a.test/<b>"));
        assertEquals("&lt;i&gt;<a href=\"http://a.test/&gt;\">http://a.test/&gt;</a>", StringToHTMLUtil.string2HTML("<i>http://a.test/>"));
    }

    @Test
    public void imagesAreReplacedWithoutSwallowingOtherTags() {
        String html = HTMLUtility.replaceImages("<p><a href=\"x\"><IMG src=\"y.png\"></a></p>", "blank.gif", "back.gif", 1, 2);
        // Only the img tag is rewritten, in lower case, with the blank image and the given width
        // and height; the surrounding a and p tags stay intact.
        assertEquals("<p><a href=\"x\"><img src=\"blank.gif\" width=1 height=2/></a></p>", html);
    }

    @Test
    public void mostFrequentNonStopWords() {
        List<ContextualAnalyzer.ContextToken> tokens = ContextualAnalyzer.tokenize(
                "The engine and the engine and the wheel. Their wheel, their engine; about about about.", 2);
        // With a limit of two: engine occurs three times and wheel twice. The, and, their and
        // about are stop words and drop out, even though about occurs three times, which leaves
        // engine then wheel, ordered by count.
        assertEquals(2, tokens.size());
        assertEquals("engine", tokens.get(0).token);
        assertEquals(3, tokens.get(0).count);
        assertEquals("wheel", tokens.get(1).token);
        // The capitalised About still matches, so stop-word lookup ignores case.
        assertTrue(StopWordList.isStopWord("About", "en"));
        assertFalse(StopWordList.isStopWord("engine", "en"));
    }
}
