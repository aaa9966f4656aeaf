/*
 * Feeds prompt definitions in JSON to PromptFactory.createFilter and checks the groups it returns.
 * It covers which definitions become items, how text and element prompts validate input and answer
 * counts, the error messages built from string resources, and the XML written for the answers. It
 * also checks that a calendar prompt reports through the canSubmit callback, that answered prompts
 * are hidden when a link is set, and the hyperlink answer XML and request entries a ReportLink
 * produces.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.prompt.DataItem;
import app.prompt.ItemGroup;

import com.ralrerix.android.R;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromptAnsweringTest {
    /**
     * One required integer text prompt, P1, bounded from 1 to 10, and a second definition with ptp
     * 7.
     */
    private static final String PROMPTS = "{\"lcl\":1033,\"prompts\":["
            + "{\"ptp\":1,\"dptp\":3,\"ttl\":\"Quantity\",\"reqd\":true,\"datatp\":1,\"min\":\"1\",\"max\":\"10\","
            + "\"loc\":{\"did\":\"P1\",\"t\":10,\"pin\":0}},"
            + "{\"ptp\":7,\"ttl\":\"unsupported\"}]}";

    private ItemGroup load() throws Exception {
        return PromptFactory.getInstance().createFilter(new JSONObject(PROMPTS));
    }

    @Test
    public void textPromptIsAnsweredAndWrittenToTheAnswerXml() throws Exception {
        ItemGroup group = load();
        // Both definitions count as prompts, but only P1 becomes an item.
        assertEquals(1, group.getCount());
        assertEquals(2, group.getPromptCount());
        assertFalse(group.hasAnswers());

        TextPrompt prompt = (TextPrompt) group.findPrompt("P1");
        assertSame(group.getItems().get(0), prompt);
        prompt.setText("7");

        assertTrue(prompt.isSatisfied());
        assertTrue(group.hasAnswers());
        String xml = group.getAnswerXML();
        // Only a prefix is checked. In it, pt matches dptp 3; did, tp and pin come from loc; and
        // the element text is the answer 7.
        assertTrue(xml, xml.startsWith("<rsl lcl=\"1033\"><pa pt=\"3\" did=\"P1\" tp=\"10\" pin=\"0\">7</pa>"));
    }

    @Test
    public void valueOutsideTheBoundsOrTypeIsRejected() throws Exception {
        TextPrompt prompt = (TextPrompt) load().findPrompt("P1");

        // Each input breaks one rule: 11 is above max 10, 0 is below min 1, 2.5 is a decimal for
        // an integer type, 2x is not a number, and the empty string is no answer to a required
        // prompt. The value 10 passes, so the maximum is inclusive.
        assertEquals(DataItem.ValidationError.EnumGreaterThanDefinedMaxValue, prompt.validateInput("11").error);
        assertEquals(DataItem.ValidationError.EnumLessThanDefinedMinValue, prompt.validateInput("0").error);
        assertEquals(DataItem.ValidationError.EnumDecimalInInteger, prompt.validateInput("2.5").error);
        assertEquals(DataItem.ValidationError.EnumInvalidNumber, prompt.validateInput("2x").error);
        assertEquals(DataItem.ValidationError.EnumNoAnswerInRequired, prompt.validateInput("").error);
        assertNull(prompt.validateInput("10").error);
    }

    @Test
    public void answeredPromptFromALinkIsHidden() throws Exception {
        PromptSet group = (PromptSet) load();
        ((TextPrompt) group.findPrompt("P1")).setText("3");
        ReportLink link = new ReportLink();
        // The link takes its request from a document that holds this same group.
        link.setRequestFromContext(documentWith(group));

        group.setShowAll(false);
        group.setLink(link);

        // With showAll off and the link set, the answered P1 is not shown, which leaves the group
        // with size 0.
        assertEquals(0, group.getSize());
    }

    @Test
    public void elementPromptCountsItsAnswersAndWritesThem() throws Exception {
        // An element prompt with two preset answers, 27 then 12, a minimum of 1, a maximum of 2
        // and an origin attribute A1.
        ItemGroup group = PromptFactory.getInstance().createFilter(new JSONObject("{\"lcl\":1033,\"prompts\":[{\"ptp\":2,"
                + "\"dptp\":2,\"ttl\":\"Store\",\"reqd\":true,\"min\":1,\"max\":2,\"loc\":{\"did\":\"P2\",\"t\":10,\"pin\":1},"
                + "\"orgn\":{\"did\":\"A1\",\"t\":12,\"st\":3072,\"n\":\"Store\"},"
                + "\"ans\":{\"elms\":[{\"v\":\"27\",\"n\":\"Store 27\"},{\"v\":\"12\",\"n\":\"Store 12\"}]}}]}"));
        SuggestPrompt prompt = (SuggestPrompt) group.getItems().get(0);
        Context context = RuntimeEnvironment.getApplication();

        // The two preset answers already meet the minimum of 1.
        assertTrue(prompt.isSatisfied());
        // Three answers exceed the maximum of 2, and the message is formatted with the maximum and
        // then the count given: 2, then 3.
        assertEquals(DataItem.ValidationError.EnumAnswerTooMany, prompt.validateAnswers(Arrays.asList(1, 2, 3)).error);
        assertEquals(String.format(context.getString(R.string.tooManyAnswers), 2, 3),
                prompt.buildErrorMessage(context, Arrays.asList(1, 2, 3)));
        assertEquals(DataItem.ValidationError.EnumNoAnswerInRequired, prompt.validateAnswers(Arrays.asList()).error);
        assertEquals(context.getString(R.string.answerRequired), prompt.buildErrorMessage(context, Arrays.asList()));
        // The origin is written as an at element before the answers, and the answers come out as
        // 12 then 27, although the JSON lists 27 first.
        assertEquals("<rsl lcl=\"1033\"><pa pt=\"2\" did=\"P2\" tp=\"10\" pin=\"1\"><mi><es>"
                + "<at did=\"A1\" tp=\"12\" stp=\"3072\" n=\"Store\" /><e ei=\"12\" emt=\"1\" art=\"0\" disp_n=\"Store 12\" />"
                + "<e ei=\"27\" emt=\"1\" art=\"0\" disp_n=\"Store 27\" /></es></mi></pa></rsl>", group.getAnswerXML());
    }

    @Test
    public void calendarPromptWhoseSuggestionLoadFailsStillCompletes() throws Exception {
        // prs holds a JSON array encoded as a string that sets DisplayStyle to Calendar; the
        // origin names a date form.
        ItemGroup group = PromptFactory.getInstance().createFilter(new JSONObject("{\"lcl\":1033,\"prompts\":[{\"ptp\":2,"
                + "\"dptp\":2,\"ttl\":\"Day\",\"prs\":\"[{\\\"n\\\":\\\"DisplayStyle\\\",\\\"v\\\":\\\"Calendar\\\"}]\","
                + "\"loc\":{\"did\":\"P3\",\"t\":10,\"pin\":0},\"orgn\":{\"did\":\"A2\",\"t\":12,\"n\":\"Day\",\"dateFormID\":\"F2\"},"
                + "\"ans\":{\"elms\":[{\"v\":\"20240102\",\"n\":\"1/2/2024\"}]}}]}"));
        SuggestPrompt prompt = (SuggestPrompt) group.getItems().get(0);
        boolean[] completed = {false};

        // canSubmit returns false at once and reports later through its callback; idling the main
        // looper runs the callback, and afterwards the prompt is not valid.
        assertFalse(prompt.canSubmit(() -> completed[0] = true));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(completed[0]);
        assertFalse(prompt.isValid());
    }

    @Test
    public void elementPromptWithoutAnOrganizationWritesItsAnswers() throws Exception {
        // The same element prompt without an origin: its XML has no at element and otherwise has
        // the same shape.
        ItemGroup group = PromptFactory.getInstance().createFilter(new JSONObject("{\"lcl\":1033,\"prompts\":[{\"ptp\":2,"
                + "\"dptp\":2,\"ttl\":\"Store\",\"reqd\":true,\"min\":1,\"max\":2,\"loc\":{\"did\":\"P2\",\"t\":10,\"pin\":1},"
                + "\"ans\":{\"elms\":[{\"v\":\"27\",\"n\":\"Store 27\"}]}}]}"));

        assertEquals("<rsl lcl=\"1033\"><pa pt=\"2\" did=\"P2\" tp=\"10\" pin=\"1\"><mi><es>"
                + "<e ei=\"27\" emt=\"1\" art=\"0\" disp_n=\"Store 27\" /></es></mi></pa></rsl>", group.getAnswerXML());
    }

    @Test
    public void linkAnswersAreWrittenForTheLinkedDocument() throws Exception {
        ReportLink link = new ReportLink();
        // The link targets D9 and has two answers: an element prompt, P9, with one element whose
        // name contains an ampersand, and P8 with no elements.
        link.loadFromJson(new JSONObject("{\"daMode\":1,\"n\":\"Details\",\"t\":1,"
                + "\"target\":{\"n\":\"Details\",\"did\":\"D9\",\"st\":14081,\"t\":55},"
                + "\"ans\":[{\"pt\":2,\"pid\":\"P9\",\"m\":\"5\",\"es\":[{\"id\":\"E1\",\"n\":\"East & West\"}]},"
                + "{\"pt\":1,\"pid\":\"P8\",\"m\":\"2\"}]}"));
        // buildLinkAnswers has to run before fillRequestMap, which then puts the XML under
        // linkAnswers; M1 becomes the mid attribute.
        ReportLink.buildLinkAnswers(link, new HashMap<String, String>(), "M1");
        HashMap<String, Object> request = new HashMap<>();
        link.fillRequestMap(request, false);

        assertEquals("D9", link.getObjectId());
        // The ampersand is escaped as &amp;, and P8, which has no elements, is written as an empty
        // prm element.
        assertEquals("<hl mid=\"M1\" srct=\"2\" aopam=\"1\"><prms><prm id=\"P9\" am=\"5\" pt=\"2\"><pa ia=\"1\">"
                + "<es dispForms=\"\"><e ei=\"E1\" disp_n=\"East &amp; West\" emt=\"1\"/></es></pa></prm>"
                + "<prm id=\"P8\" am=\"2\" pt=\"1\"/></prms></hl>", request.get("linkAnswers"));
        assertEquals(true, request.get("promptsRequireServerApplication"));
    }

    /**
     * Wraps the group in a ReportDocument so that a link can take its request from it.
     */
    private static app.core.NodeProperties documentWith(ItemGroup prompts) {
        app.core.NodeProperties document = new ReportDocument();
        document.setPrompts(prompts);
        return document;
    }
}
