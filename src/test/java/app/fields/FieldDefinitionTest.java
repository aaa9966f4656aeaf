/*
 * FieldDefinition.createFromJson picks a class from the JSON's "t" value and reads the shared keys
 * and the slider keys into it, while a type it does not recognise falls back to the base class.
 */
package app.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldDefinitionTest {
    @Test
    public void sliderDefinitionIsReadFromJson() throws Exception {
        FieldDefinition definition = FieldDefinition.createFromJson(new JSONObject(
                "{\"t\":4,\"k\":\"qty\",\"req\":1,\"min\":1,\"max\":9,\"itv\":2,"
                        + "\"vls\":[{\"v\":\"low\"},{\"v\":\"high\"}]}"));

        // Type 4 yields a SliderDefinition, and the cast further down depends on this assertion
        // passing first.
        assertTrue(definition instanceof SliderDefinition);
        assertEquals(4, definition.getType());
        assertEquals("qty", definition.getKey());
        assertTrue(definition.isRequired());
        SliderDefinition slider = (SliderDefinition) definition;
        assertEquals(9.0, slider.getMax(), 0);
        assertEquals(2.0, slider.getInterval(), 0);
        // Index 1 is the second entry of "vls", so the values list keeps the order the JSON gives.
        assertEquals("high", slider.getValues().get(1));
    }

    @Test
    public void unknownTypeGivesPlainDefinition() throws Exception {
        FieldDefinition definition = FieldDefinition.createFromJson(new JSONObject("{\"t\":11}"));

        assertEquals(FieldDefinition.class, definition.getClass());
        // The unknown type 11 is not kept: the plain definition reports type 0 instead.
        assertEquals(0, definition.getType());
    }
}
