package app.report;

import java.io.Serializable;

/**
 * Serializable, so implementations must keep their fields serializable.
 */
public interface CellData extends Serializable
{
  String getName();

  String getImageUrl();

  String getValue();

  int getPrecision();

  int getLength();

  int getScale();
  
  int getDataType();
  
  String getUnit();
  
  String getRawValue();

  // The grid reads these for its header elements; no JSON key for them is known yet, so an
  // element has no empty text and no color (null) until one is.
  String getEmptyText();

  Integer getColor();
}
