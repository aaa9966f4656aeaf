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
}
