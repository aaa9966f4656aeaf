/*
 * Edits one geographic point held in two data elements, one for latitude and one for longitude,
 * and shows the resolved address of that point. setDataItem routes each element by its
 * "GeographicCoordinate" property. bindHeaderViews looks up and caches the header views, wires the
 * SimpleGeoView, and asks it for the address of the coordinates already held in the two
 * controllers. Each address the geo view reports goes through setLocation, which keeps the point
 * as pending, shows the address or the formatted coordinates, and writes "lat lon" back into both
 * controllers through commitValue. The view registers for network changes at construction, and
 * when the network returns it asks the geo view again for the pending point's address.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import app.data.GeoPoint;
import app.data.LocationCallbacks;
import com.ralrerix.android.R;

import app.prompt.AttributeDataItem;
import app.prompt.CalendarItem;

import elements.DataElement;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.TextInputController;

import java.text.ParsePosition;

public class GeoLocationItemView extends TextInputItemView implements LocationCallbacks.LocationUpdateListener, SimpleGeoView.LocatingStopListener {
  private DataElement latitudeDataItem;
  private DataElement longitudeDataItem;
  private TextView headerText;
  private TextView locationText;
  private TextView connectionHintText;
  private TextView errorText;
  private SimpleGeoView geoView;
  /**
   * Starts at MIN, so anything shown before the first geo callback is drawn skewed by showAddress,
   * which keeps upright text for HIGH only.
   */
  private SimpleGeoView.LocationPriority priority = SimpleGeoView.LocationPriority.LOCATION_PRIORITY_MIN;
  /**
   * Kept apart from the view so bindHeaderViews can apply the last requested visibility after it
   * looks the hint view up.
   */
  private boolean connectionHintVisible = false;

  /**
   * Replaced by every setLocation call and read by applyPendingLocation, so a network change can
   * re-request the address of the latest point.
   */
  private GeoPoint pendingLocation;
  private String currentAddress;
  private Activity activity;

  public GeoLocationItemView(Activity context) {
    super(context);
    this.activity = context;
    // Registers this view so that onNetworkConnectivityChanged is called when connectivity
    // changes.
    MstrApplication.getInstance().addNetworkListener(this);
  }

  private boolean isEmptyString(String string) {
    return string == null || string.isEmpty();
  }

  private Double parseLatitude(String value) {
    Double newValue = null;
    if (longitudeDataItem != null && !isEmptyString(value)) {
      ParsePosition pos = new ParsePosition(0);
      Number num = ((AttributeDataItem)longitudeDataItem).parseNumber(value, pos, false);
      // Returns null when the item is missing or the text is empty, and NaN when parsing fails or
      // the parse position stops before the end of the text, so text with unparsed trailing
      // characters counts as invalid.
      newValue = (num == null || pos.getIndex() != value.length()) ? Double.NaN : num.doubleValue();
    }

    return newValue;
  }

  private String formatCoordinates(double latitude, double longitude) {
    // Formatting uses whichever item is set, preferring the longitude one, and yields an empty
    // string when neither is set.
    AttributeDataItem attrItem = (AttributeDataItem) (longitudeDataItem != null ? longitudeDataItem : latitudeDataItem);
    if (attrItem == null) {
      return "";
    } else {
      String latString = attrItem.formatDisplay(latitude);
      String lonString = attrItem.formatDisplay(longitude);
      return latString + ", " + lonString;
    }
  }

  private Double parseLongitude(String value) {
    Double newValue = null;
    if (latitudeDataItem != null && !isEmptyString(value)) {
      ParsePosition pos = new ParsePosition(0);
      Number num = ((AttributeDataItem)latitudeDataItem).parseNumber(value, pos, false);
      newValue = (num == null || pos.getIndex() != value.length()) ? Double.NaN
          : num.doubleValue();
    }

    return newValue;
  }

  private void setLocation(double latitude, double longitude, String address, SimpleGeoView.LocationPriority pri) {
    priority = pri;
    pendingLocation = new GeoPoint();
    pendingLocation.setLatitude(latitude);
    pendingLocation.setLongitude(longitude);
    // With no address from the geo view, the coordinates are shown instead, and the connection
    // hint below is shown exactly in that case.
    currentAddress = address != null ? address : formatCoordinates(latitude, longitude);
    showAddress(currentAddress, priority);
    setConnectionHintViewVisiblity(address == null);

    AttributeDataItem attrItem = (AttributeDataItem) (longitudeDataItem != null ? longitudeDataItem : latitudeDataItem);
    // The committed value is latitude and longitude joined by one space, the format commitValue
    // and onValueRestored split on; it is empty when neither item is set.
    String committedValue = (attrItem == null) ? "" : attrItem.formatInput(latitude) + " " + attrItem.formatInput(longitude);

    this.commitValue(committedValue);
  }

  private void applyPendingLocation() {
    if (pendingLocation != null) {
      // Uses the priority stored by the last setLocation call, so the address comes back with the
      // same styling.
      geoView.requestAddress(pendingLocation.getLatitude(), pendingLocation.getLongitude(), priority);
    }
  }

  private void setConnectionHintViewVisiblity(boolean visible) {
    final View connectionHintTextView = connectionHintText;
    // Before bindHeaderViews finds the hint view this is a no-op, and connectionHintVisible is
    // left unchanged.
    if (connectionHintTextView == null) {
      return;
    }

    connectionHintVisible = visible;
    if (visible) {
      connectionHintTextView.setVisibility(View.VISIBLE);
    } else {
      connectionHintTextView.setVisibility(View.GONE);
    }
  }

  private void setCoordinatesFromText(String latText, String lonText) {
    if (geoView != null) {
      Double latitude = parseLatitude(latText);
      Double longitude = parseLongitude(lonText);
      // Both coordinates must be present; NaN from unparseable text still passes this check.
      if (longitude != null && latitude != null) {
        // LOW priority means the address that comes back through setLocation is shown skewed.
        geoView.requestAddress(latitude, longitude, SimpleGeoView.LocationPriority.LOCATION_PRIORITY_LOW);
      }
    }
  }

  private void showAddress(String text, SimpleGeoView.LocationPriority pri) {
    if (locationText != null && text != null) {
      locationText.setVisibility(View.VISIBLE);
      // Skew the text unless the priority is high
      if (pri == null || !pri.equals(SimpleGeoView.LocationPriority.LOCATION_PRIORITY_HIGH)) {
        // A negative skew slants the glyphs to the right, giving an italic look for addresses that
        // are not high priority.
        locationText.getPaint().setTextSkewX(-0.25f);
      } else {
        locationText.getPaint().setTextSkewX(0);
      }
      locationText.setText(text);
    }
  }

  @Override
  public void onLocatingStopped(SimpleGeoView.GeoIcon paramGeoIcon) {
    // Replace the "locating" text with the "no location" text
    String noLocationText = getResources().getString(R.string.noLocation);
    String currentText = getResources().getString(R.string.locating);
    // Only replaces the text while it still reads "locating", so an address that has already
    // arrived is kept.
    if ( locationText.getText() != null && currentText.equals(String.valueOf(locationText.getText())) ) {
      locationText.setText(noLocationText );
    }
  }

  @Override
  protected void bindHeaderViews() {
    // -- Label
    if (headerText == null) {
      headerText = (TextView) findViewById(R.id.headerLabel);
    }
    if (headerText != null) {
      headerText.setText(getResources().getString(R.string.locationLabel));
    }

    // -- Location
    final String address = currentAddress;
    if (locationText == null) {
      locationText = (TextView) findViewById(R.id.valueLabel);
    }
    if (locationText != null) {
      // An empty or null stored address shows the "no location" text instead.
      if (isEmptyString(address)) {
        locationText.setText(getResources().getString(R.string.noLocation));
      } else {
        showAddress(currentAddress, priority);
      }
    }

    // -- Show Connect To Internet
    if (connectionHintText == null) {
      connectionHintText = (TextView) findViewById(R.id.connectionHint);
    }
    if (connectionHintText != null) {
      String hint = getResources().getString(R.string.connectionHint);
      // Double quotes in the hint resource are turned into spaces before it is shown.
      hint = hint.replace('\"', ' ');
      connectionHintText.setText(hint);
      // LinkMovementMethod makes links in the hint text clickable.
      connectionHintText.setMovementMethod(LinkMovementMethod.getInstance());
      connectionHintText.setFocusable(false);
      setConnectionHintViewVisiblity(connectionHintVisible);
    }

    // -- Error Message
    String error = getErrorMessageString();
    if (errorText == null) {
      errorText = (TextView) findViewById(R.id.errorLabel);
    }
    if (errorText != null) {
      if (isEmptyString(error)) {
        errorText.setVisibility(View.GONE);
      } else {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(error);
      }
    }

    // -- GeoView
    if (geoView == null) {
      geoView = (SimpleGeoView) findViewById(R.id.geoView);
    }
    if (geoView != null) {
      // Every address the geo view resolves flows into setLocation, which displays it and commits
      // it.
      geoView.setOnAddressChangedCallback(new SimpleGeoView.AddressChangedCallback() {
        @Override
        public void onAddressChanged(double latitude, double longitude, String address, SimpleGeoView.LocationPriority pri) {
          setLocation(latitude, longitude, address, pri);
        }
      });

      if (longitudeDataItem != null && latitudeDataItem != null) {
        final CalendarItem longItem = (CalendarItem)longitudeDataItem;
        final CalendarItem latItem = (CalendarItem)latitudeDataItem;
        // Both items are cast to CalendarItem, and an address is requested only when both are set.
        setCoordinatesFromText(latItem.getController().getValue(),
            longItem.getController().getValue());
      }

      geoView.setOnLocatingStopListener(this);
    }
  }

  @Override
  protected String getErrorMessageString() {
    // The longitude item is checked first and the latitude item only when longitude has no error,
    // so when both are invalid the longitude message is returned.
    String errorMessageForLongtitude = null;
    String errorMessageForLatitude = null;
    if (longitudeDataItem != null && !longitudeDataItem.isValid()) {
      errorMessageForLongtitude = longitudeDataItem.getErrorMessage(getContext());
    }

    if (errorMessageForLongtitude == null) {
      if (latitudeDataItem != null && !latitudeDataItem.isValid()) {
        errorMessageForLatitude = latitudeDataItem.getErrorMessage(getContext());
      }
    }
    return errorMessageForLatitude != null ? errorMessageForLatitude : errorMessageForLongtitude;
  }

  @Override
  protected int getHeaderLayoutResource() {
    return R.layout.geoLocationHeader;
  }

  @Override
  protected void commitValue(String value) {
    if (value == null) {
      return;
    }

    // Piece 0 goes to the latitude item and piece 1 to the longitude item. A value without a space
    // has no piece 1, and indexing it throws.
    String[] pieces = value.split(" ");
    if (longitudeDataItem != null) {
      final TextInputController longitudeDataItemController = (TextInputController)longitudeDataItem.getController();
      // Commit order does not matter: each controller receives its own piece of the split value.
      longitudeDataItemController.setValue(pieces[1]);
    }
    if (latitudeDataItem != null) {
      final TextInputController latitudeDataItemController = (TextInputController)latitudeDataItem.getController();
      latitudeDataItemController.setValue(pieces[0]);
    }

    TextInputController.ValueCallback callback = valueChangedListener;
    if (callback != null) {
      // The listener is told with null only after both controllers have been updated.
      callback.accept(null);
    }
  }

  @Override
  protected void onValueRestored(String value) {
    String[] pieces = value.split(" ");
    if (pieces.length >= 2) {
      // A restored value with fewer than two space-separated pieces is ignored.
      setCoordinatesFromText(pieces[0], pieces[1]);
    }
  }

  @Override
  public void onNetworkConnectivityChanged(boolean isConnected) {
    if (isConnected) {
      // The hint is hidden only if there is a pending point whose address is being requested.
      if (pendingLocation != null) {
        //when network is connected, request the address for the pending location
        applyPendingLocation();
        setConnectionHintViewVisiblity(false);
      }
    }
  }

  /**
   * Starts locating and shows the locating text.
   */
  public void startLocating() {
    // Needs bindHeaderViews to have found geoView and locationText first, since both are
    // dereferenced here.
    geoView.toggleLocating();
    String noLocationText = getResources().getString(R.string.noLocation);
    String currentText = getResources().getString(R.string.locating);
    // Replaces only empty or "no location" text, so a displayed address is not overwritten.
    if ( locationText.getText() == null ||  noLocationText.equals(String.valueOf(locationText.getText())) ) {
      locationText.setText(currentText );
    }
  }

  @Override
  public void setDataItem(DataElement dataElement) {
    // Only the first data item is passed to the superclass.
    if (getDataItem() == null) {
      super.setDataItem(dataElement);
    }

    // A property value of 1 marks the latitude element; a missing or other numeric value marks the
    // longitude element, and a non-numeric value makes parseInt throw.
    final String geos = dataElement.getProperty("GeographicCoordinate");
    if (geos != null && Integer.parseInt(geos) == 1) {
      latitudeDataItem = dataElement;
    } else {
      longitudeDataItem = dataElement;
    }
  }

  public void stopLocating() {
    // Releases the geo view; geoView must already be bound.
    geoView.release();
  }
}
