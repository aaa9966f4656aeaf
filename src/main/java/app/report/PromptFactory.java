/*
 * Single shared factory whose methods each build a new object, load it from the given JSON and
 * return it under an interface type: a ReportDocument, a PromptSet or a SearchSuggestion.
 */
package app.report;

import app.core.NodeProperties;
import app.prompt.ItemGroup;

import org.json.JSONObject;

public class PromptFactory {
    private PromptFactory() {
    }

    public NodeProperties createPrompt(JSONObject json) {
        ReportDocument p = new ReportDocument();
        p.loadFromJson(json);
        return p;
    }

    public ItemGroup createFilter(JSONObject json) {
        PromptSet set=new PromptSet();
        set.loadFromJson(json);
        return set;
    }

    public CellData createItem(JSONObject json) {
        SearchSuggestion result = new SearchSuggestion();
        result.parseJson(json);
        return result;
    }

    /**
     * Created when the class loads, so getInstance always returns this one object.
     */
    private static PromptFactory instance = new PromptFactory();

    public synchronized static PromptFactory getInstance() {
        return instance;
    }


}
