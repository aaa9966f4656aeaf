/*
 * Holds a document's sections as a list and finds one by name.
 */
package app.core;

import java.io.Serializable;
import java.util.List;

public interface SectionHolder extends Serializable {
  public List<SectionNode> getSections();
  public SectionNode getSectionByName(String name);
}
