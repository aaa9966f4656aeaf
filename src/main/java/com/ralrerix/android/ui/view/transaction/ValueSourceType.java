/*
 * Defines how a list control's options are built and how its raw value maps to a selection, with
 * each constant choosing its own rules. buildOptions produces (first, second) pairs.
 * findOptionIndex locates the raw value and returns -1 when it is absent, and resolveSelection
 * tests for that -1. CALCULATED matches the raw value against pair.first, while MANUAL and
 * DATA_SET match it against pair.second. usesSingleColumnDataSet switches the fallback and value
 * rules when the delegate's model is a one-column PairRangeField.
 */
package com.ralrerix.android.ui.view.transaction;

import android.text.TextUtils;
import android.util.Pair;

import app.editor.BaseInputControl;
import app.fields.Field;
import app.fields.PairRangeField;
import app.logging.AppLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// ListDelegate 值来源类型；枚举中定义了不同值来源的不同解析方式
public enum ValueSourceType
{
    // 根据最小值、最大值、步进计算出选项列表，如：1 2 3 4
    CALCULATED(0)
    {
        // 从 delegate 中获取 rawValue
        @Override
        public String readRawValue(ListDelegate delegate)
        {
            return delegate.getRawValue();
        }

        // 根据 rawValue 在 options 中匹配 key，找不到返回 -1
        @SuppressWarnings("unchecked") @Override
        public int findOptionIndex(ListDelegate delegate, List<Pair<String, String>> options)
        {
            int index = -1;
            String rawValue = readRawValue(delegate);

            // Null options or an empty raw value give -1 before any bounds are read.
            if(options == null || TextUtils.isEmpty(rawValue))
            {
                return index;
            }
            double _min = delegate.getMinimumValue();
            double _max = delegate.getMaximumValue();
            double _step = delegate.getStepValue();

            // In the all-integer case keys compare as strings, so "3" matches but "3.0" does not.
            if(Math.floor(_min) == _min && Math.floor(_max) == _max && Math.floor(_step) == _step)
            {
                for(int i = 0; i < options.size(); i++)
                {
                    Pair option = (Pair)options.get(i);
                    if(rawValue.equals(option.first))
                    {
                        return i;
                    }
                }
            }else
            {
                // The decimal branch compares numerically, so "1" matches the generated key "1.0".
                // A non-numeric raw value or key makes new BigDecimal throw NumberFormatException.
                BigDecimal rawValueBigDecimal = new BigDecimal(rawValue);
                for(int i = 0, S = options.size(); i < S; i++)
                {
                    Pair option = (Pair)options.get(i);
                    String optionKey = (String)option.first;
                    if(TextUtils.isEmpty(optionKey))
                    {
                        continue;
                    }

                    BigDecimal optionKeyBigDecimal = new BigDecimal(optionKey);
                    if(rawValueBigDecimal.compareTo(optionKeyBigDecimal) == 0)
                    {
                        return i;
                    }
                }

                return index;
            }

            return index;
        }

        // CALCULATED 类型直接返回传入的值；
        @Override
        public String resolveFallbackValue(ListDelegate delegate, String rawValue)
        {
            return rawValue;
        }

        // 返回 delegate 的 label
        @Override
        public String getDefaultValue(ListDelegate delegate)
        {
            return delegate.getLabel();
        }

        // 根据最小值、最大值、步进生成选项
        @SuppressWarnings("unchecked") @Override
        public List<Pair<String, String>> buildOptions(ListDelegate delegate)
        {
            // All integers: min 1, max 6, step 2 gives "1", "3", "5", each used as both pair
            // parts.
            double min = delegate.getMinimumValue();
            double max = delegate.getMaximumValue();
            double step = delegate.getStepValue();

            // 最小值、最大值、步进是否都是整数
            boolean isIntegerType = (Math.floor(min) == min && Math.floor(max) == max && Math.floor(step) == step);
            List ret = new ArrayList();
            if(isIntegerType)
            {
                int intMax = (int)max;
                int intStep = (int)step;
                for(int i = (int)min; i <= intMax; i += intStep)
                {
                    ret.add(new Pair("" + i, "" + i));
                }
            }else
            {
                // 如果最小值、最大值、步进不全是整数，则处理为小数
                BigDecimal value = BigDecimal.valueOf(min);
                BigDecimal maxValue = BigDecimal.valueOf(max);
                BigDecimal stepValue = BigDecimal.valueOf(step);
                // BigDecimal.valueOf goes through Double.toString, so min 0.5, max 1.5, step 0.5
                // gives "0.5", "1.0", "1.5". The sums stay exact, with no drift from double
                // addition.
                for(; value.compareTo(maxValue) <= 0; value = value.add(stepValue))
                {
                    ret.add(new Pair(value.toString(), value.toString()));
                }

            }
            return ret;
        }
    },
    MANUAL(1)
    {
        // 从 delegate 中获取 rawValue
        @Override
        public String readRawValue(ListDelegate delegate)
        {
            return delegate.getRawValue();
        }

        // 根据 rawValue 在 options 中匹配 key，找不到返回 -1
        // !!! 此时解析的是 pair 的第二个值 pair.second
        @SuppressWarnings("unchecked") @Override
        public int findOptionIndex(ListDelegate delegate, List<Pair<String, String>> options)
        {
            String rawValue = readRawValue(delegate);
            if(options == null || rawValue == null) return -1;
            for(int i = 0; i < options.size(); i++)
            {
                Pair option = (Pair)options.get(i);
                if(rawValue.equals(option.second)) return i;
            }

            return -1;
        }

        @SuppressWarnings("unchecked") @Override
        public String resolveSelection(ListDelegate delegate, List<Pair<String, String>> options, int selectedIndex)
        {
            String localResult;
            // Not found: a single-column data set takes the delegate's selected value. Otherwise
            // the non-blank selected value is used, or else the label. Found: the option's
            // pair.first is used.
            if(selectedIndex == -1)
            {
                if(usesSingleColumnDataSet(delegate))
                {
                    localResult = delegate.getSelectedValue();
                }else
                {
                    localResult = resolveFallbackValue(delegate, getDefaultValue(delegate));
                }
            }else
            {
                Pair option = (Pair)options.get(selectedIndex);
                localResult = (String)option.first;
            }
            return localResult;
        }

        // 优先使用非空的 SelectedValue，否则使用传入的值
        @Override
        public String resolveFallbackValue(ListDelegate delegate, String rawValue)
        {
            String localValue = delegate.getSelectedValue();
            // A whitespace-only value counts as empty, but a non-blank value is returned
            // untrimmed; " x " stays " x ".
            if(localValue != null)
            {
                String temp = localValue.trim();
                if(temp.length() != 0) return localValue;
            }
            return rawValue;
        }

        @Override
        public String getDefaultValue(ListDelegate delegate)
        {
            return delegate.getLabel();
        }

        @SuppressWarnings("unchecked") @Override
        public List<Pair<String, String>> buildOptions(ListDelegate delegate)
        {
            // The entries are used as they stand, so their pair.second values are what
            // findOptionIndex compares.
            return delegate.getEntries();
        }
    },
    // 从 JsonData 中创建 options
    DATA_SET(2)
    {
        // 从 delegate 中获取 rawValue
        @Override
        public String readRawValue(ListDelegate delegate)
        {
            return delegate.getRawValue();
        }

        // 根据 rawValue 在 options 中匹配 key，找不到返回 -1
        @SuppressWarnings("unchecked") @Override
        public int findOptionIndex(ListDelegate delegate, List<Pair<String, String>> options)
        {
            String rawValue = readRawValue(delegate);
            if(options == null || rawValue == null) return -1;
            for(int i = 0; i < options.size(); i++)
            {
                Pair option = (Pair)options.get(i);
                if(rawValue.equals(option.second)) return i;
            }
            return -1;
        }

        @SuppressWarnings("unchecked") @Override
        public String resolveSelection(ListDelegate delegate, List<Pair<String, String>> options, int index)
        {
            // Found index: a single-column data set returns the option's "v" text; any other
            // returns the label. Not found: single-column returns the selected value; any other
            // returns the label, because the fallback returns its input.
            if(index == -1)
            {
                return usesSingleColumnDataSet(delegate) ? delegate.getSelectedValue() : resolveFallbackValue(delegate, getDefaultValue(delegate));
            }else
            {
                if(usesSingleColumnDataSet(delegate)) return (String)((Pair)options.get(index)).first;
                else
                {
                    return getDefaultValue(delegate);
                }
            }
        }

        // DATA_SET 直接返回传入的值
        @Override
        public String resolveFallbackValue(ListDelegate delegate, String rawValue)
        {
            return rawValue;
        }

        @Override
        public String getDefaultValue(ListDelegate delegate)
        {
            return delegate.getLabel();
        }

        @SuppressWarnings("unchecked") @Override
        public String getOptionValue(ListDelegate delegate, List<Pair<String, String>> options, int index)
        {
            // A single-column data set yields the "v" text (first); any other yields the "k" key
            // (second).
            if(usesSingleColumnDataSet(delegate)) return (String)((Pair)options.get(index)).first;
            else
            {
                return (String)((Pair)options.get(index)).second;
            }
        }

        // 根据 JsonData 创建 options，遍历取 optString("v") 为 First， optString("k") 为 Second
        @SuppressWarnings("unchecked") @Override
        public List<Pair<String, String>> buildOptions(ListDelegate delegate)
        {
            ArrayList ret = new ArrayList();
            try
            {
                // optString gives "" for a missing key. A non-object element makes optJSONObject
                // return null, and the next call throws; the catch then ends the loop and keeps
                // the pairs built so far. A null array yields an empty list.
                JSONArray array = delegate.getJsonData();
                for(int i = 0; i < array.length(); i++)
                {
                    JSONObject temp = array.optJSONObject(i);
                    String first = temp.optString("v");
                    String second = temp.optString("k");
                    ret.add(new Pair(first, second));
                }
            }catch(Exception e)
            {
                AppLog.ignore(e);
            }
            return ret;
        }
    };

    /**
     * Linear search over values(); an unknown code such as 3 returns null.
     */
    public static ValueSourceType fromCode(int code)
    {
        ValueSourceType values[] = values();
        for(int i = 0, len = values.length; i < len; i++)
        {
            ValueSourceType type = values[i];
            if(type.getCode() == code)
                return type;
        }

        return null;
    }

    // 读取 delegate 中的 rawValue
    public abstract String readRawValue(ListDelegate delegate);

    // 根据 rawValue 返回选项在 options 中的 Index，找不到返回 -1
    @SuppressWarnings("unchecked")
    public abstract int findOptionIndex(ListDelegate delegate, List<Pair<String, String>> options);

    // 未找到选项时使用 SelectedValue 或 DefaultValue，否则返回 DefaultValue
    @SuppressWarnings("unchecked")
    public String resolveSelection(ListDelegate delegate, List<Pair<String, String>> options, int index)
    {
        // CALCULATED uses this version. A found index returns the label rather than the option.
        // When not found, a single-column data set returns the selected value, and any other
        // returns the fallback of the label.
        String localResult;
        if(index == -1)
        {
            localResult = usesSingleColumnDataSet(delegate) ? delegate.getSelectedValue() : resolveFallbackValue(delegate, getDefaultValue(delegate));
        }else
        {
            localResult = getDefaultValue(delegate);
        }
        return localResult;
    }

    // 当没有找到选项的 index 时，使用 DefaultValue 解析
    public abstract String resolveFallbackValue(ListDelegate delegate, String rawValue);

    // 通过 ListDelegate 配置的信息获取 DefaultValue
    public abstract String getDefaultValue(ListDelegate delegate);

    // MANUAL：从 ListDelegate 的 entries 获取；
    // DATA_SET：从 JsonData 中创建 option
    // CALCULATED : 自行计算创建
    @SuppressWarnings("unchecked")
    public abstract List<Pair<String, String>> buildOptions(ListDelegate delegate);

    // 获取选项对应的值
    @SuppressWarnings("unchecked")
    public String getOptionValue(ListDelegate delegate, List<Pair<String, String>> options, int index)
    {
        // Returns pair.first. The index must be inside the list, because List.get throws
        // otherwise.
        return (String)((Pair)options.get(index)).first;
    }

    /**
     * True only for a BaseInputControl delegate whose model is a PairRangeField with exactly one
     * column.
     */
    protected static boolean usesSingleColumnDataSet(ListDelegate delegate)
    {
        if(!(delegate instanceof BaseInputControl)) return false;
        Field model = ((BaseInputControl)delegate).getModel();
        return ((model instanceof PairRangeField)) && (((PairRangeField)model).getDefinition()).getColumnCount() == 1;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Integer code matched by fromCode and set once by the constructor.
     */
    int code;

    private ValueSourceType(int type)
    {
        code = type;
    }

}
