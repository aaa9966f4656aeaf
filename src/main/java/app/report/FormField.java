/*
 * Represents a report field, filled from a JSONObject or streamed with a JsonReader, and written
 * back through a JsonWriter. attachListener chooses the wrapping key from the type, and
 * writeFields writes the attributes inside it. getKeyName builds that output and returns it as
 * text, so two fields with equal attributes give equal keys.
 */
package app.report;

import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONObject;

import app.json.JsonWriter;
import app.json.JsonWriteException;
import app.logging.AppLog;

class FormField implements ReportBinding
{
  private String id, dateFormId, name, displayName, owner;
  private int type, subType;
  /**
   * In the shown code these two keep their defaults and are written as "acg" and "dvm".
   */
  private int accessLevel = 255;
  private int viewMode = -1;

  FormField()
  {
  }

  FormField(int type)
  {
    // Derives the subtype from the type; for example, type 12 gives 0xc00.
    this(type, mapTypeToFlags(type));
  }

  FormField(int type, int subType)
  {
    this.type = type;
    this.subType = subType;
  }

  // Default subtype for a field type
  static int mapTypeToFlags(int type)
  {
    // Each listed type maps to itself shifted left eight bits, so 21 (0x15) becomes 0x1500; any
    // other type gets 0.
    switch (type) {
      case 1:
        return 0x100;
      case 4:
        return 0x400;
      case 8:
        return 0x800;
      case 12:
        return 0xc00;
      case 21:
        return 0x1500;
    }

    return 0;
  }

  void parseJson(JSONObject json)
  {
    // Absent keys overwrite fields with empty text or 0, whereas readJson leaves a field unchanged
    // when its key is missing.
    id = json.optString("did");
    dateFormId = json.optString("dateFormID");
    type = json.optInt("t");
    subType = json.optInt("st");
    name = json.optString("n");
    displayName = json.optString("disp_n");
  }

  void readJson(JsonReader reader) throws IOException
  {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();

      if ("did".equals(name)) {
        id = reader.nextString();
        continue;
      }

      if ("dateFormID".equals(name)) {
        dateFormId = reader.nextString();
        continue;
      }

      if ("n".equals(name)) {
        this.name = reader.nextString();
        continue;
      }

      if ("t".equals(name)) {
        type = reader.nextInt();
        continue;
      }

      if ("st".equals(name)) {
        subType = reader.nextInt();
        continue;
      }

      if ("disp_n".equals(name)) {
        displayName = reader.nextString();
        continue;
      }
      // Skipping unknown values keeps the reader positioned at the next name.
      reader.skipValue();
    }
    reader.endObject();
  }

  @Override
  public String getKeyName()
  {
    String keyName;
    JsonWriter writer = new JsonWriter();
    attachListener(writer);

    try {
      // Only a failure in build reaches this catch, because writeFields catches its own write
      // errors; the key is then null.
      keyName = writer.build().toString();
    } catch (JsonWriteException ex) {
      AppLog.ignore(ex);
      keyName = null;
    }

    return keyName;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String getSubtitle()
  {
    return id;
  }

  @Override
  public int getSortOrder()
  {
    return type;
  }

  @Override
  public void setTitle(String title)
  {
    // The id set here is what getSubtitle returns and what is written as "did".
    id = title;
  }

  public int getSubType()
  {
    return subType;
  }

  @Override
  public void attachListener(JsonWriter writer)
  {
    String key;

    switch (type) {
      case 1:
        key = "f";
        break;
      case 4:
        key = "mt";
        break;
      case 12:
        key = "at";
        break;
      case 21:
        key = "fm";
        break;
      default:
        // Every unlisted type, 8 included, is written under "oi".
        key = "oi";
    }

    writeFields(writer, key);
  }

  public String getDateFormId()
  {
    return dateFormId;
  }

  void writeFields(JsonWriter writer, String key)
  {
    try {
      writer.startObject(key);
      writer.addAttribute("did", id);
      writer.addAttribute("n", name);
      writer.addAttribute("disp_n", displayName);
      writer.addAttribute("tp", String.valueOf(type));
      writer.addAttribute("stp", String.valueOf(subType));
      writer.addAttribute("acg", String.valueOf(accessLevel));
      writer.addAttribute("dvm", String.valueOf(viewMode));
      writer.addAttribute("own", owner);

      // Runs before endObject so that attributes added by a subclass land inside the same object.
      writeExtras(writer);
      writer.endObject();
    } catch (JsonWriteException ex) {
      AppLog.ignore(ex);
    }
  }

  void writeExtras(JsonWriter writer)
  {
  }
}
