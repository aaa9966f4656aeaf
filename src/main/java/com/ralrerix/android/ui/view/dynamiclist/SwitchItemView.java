/*
 * A two-state toggle that maps the switch's checked state to on and off strings taken from the
 * data item, "1" and "0" when the item gives none. setDataItem reads those strings, bind sets the
 * title and shows the controller's value on the switch, and each change of checked state commits
 * the matching string through commitValue.
 */
package com.ralrerix.android.ui.view.dynamiclist;

import com.ralrerix.android.R;

import app.prompt.AttributeDataItem;

import elements.DataElement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrerix.android.ui.controller.TextInputController;

public class SwitchItemView extends TextInputItemView implements CompoundButton.OnCheckedChangeListener {
  private Switch switchView;
  private String value;
  private String checkedValue;
  private String uncheckedValue;
  private View inflatedView;

  public SwitchItemView(Context context) {
    super(context);
  }

  private void setUiValue(String value) {
    this.value = value;
    if (switchView != null) {
      // The switch is made unfocusable and its focus cleared whenever the value is applied.
      switchView.setFocusable(false);
      switchView.clearFocus();

      // Any value other than the on string shows unchecked, e.g. "yes" when the on string is "1".
      if (this.value.equals(checkedValue)) {
        switchView.setChecked(true);
      } else {
        switchView.setChecked(false);
      }
    }
  }

  @Override
  protected View inflateHeader() {
    if (inflatedView == null) {
      inflatedView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.switchHeader, this, false);
    }

    return inflatedView;
  }

  @Override
  protected void bindHeaderViews() {
    //Intentionally empty
  }

  @Override
  public void bind() {
    super.bind();

    TextView tv = (TextView) findViewById(R.id.switchTitle);
    if (tv != null) {
      tv.setText(getDataItem().getTitle());
    }

    switchView = (Switch) findViewById(R.id.switchToggle);
    if (switchView != null) {
      // The listener is attached before setUiValue, so a checked-state change caused by setUiValue
      // also reaches onCheckedChanged and is committed.
      switchView.setOnCheckedChangeListener(this);
    }

    setUiValue(((TextInputController) getDataItem().getController()).getValue());
  }

  @Override
  protected void onValueRestored(String value) {
    setUiValue(value);
  }

  public void toggleSwitch() {
    if (switchView != null) {
      // Toggling fires onCheckedChanged, which commits the new value.
      switchView.toggle();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if (isChecked) {
      value = checkedValue;
    } else {
      value = uncheckedValue;
    }
    commitValue(value);
  }

  @Override
  public void setDataItem(DataElement dataItem) {
    super.setDataItem(dataItem);

    // For other element types the on and off strings are left as they were and may fall back to
    // the defaults below.
    if (dataItem instanceof AttributeDataItem) {
      AttributeDataItem attributeDataItem = (AttributeDataItem)dataItem;
      checkedValue = attributeDataItem.getOnValue();
      uncheckedValue = attributeDataItem.getOffValue();
    }

    // Defaults when the item provides no on/off values
    if (checkedValue == null) {
      checkedValue = "1";
    }

    if (uncheckedValue == null) {
      uncheckedValue = "0";
    }
  }
}
