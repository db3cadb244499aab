/*
 * Adapts a list of arbitrary items for a spinner, rendering the closed view and every drop-down
 * row through one shared method that inflates spinner_item and applies the current theme colours.
 * Each item's label comes from a StringProvider; the String-array constructor supplies one that
 * casts the item back to String.
 */
package diary.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import diary.R;
import diary.plus.plus.Constants;

import java.util.List;

public class CustomSpinnerAdapter<T> extends ArrayAdapter<T> {
    private final StringProvider<T> stringProvider;

    public CustomSpinnerAdapter(@NonNull Context context, int resource, @NonNull List<T> objects, StringProvider<T> stringProvider) {
        super(context, resource, objects);
        this.stringProvider = stringProvider;
    }

    @SuppressWarnings("unchecked")
    public CustomSpinnerAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
        // The array cast is unchecked, so this constructor is only meaningful when T is String,
        // which matches the casting provider assigned next.
        super(context, resource, (T[]) objects);
        this.stringProvider = item -> (String)item;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * Reuses the recycled convertView when given one and inflates otherwise; colours are set on
     * every bind so a recycled row also picks up a theme change made since it was first inflated.
     * A null item leaves the TextView's existing text unchanged.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.spinner_item, parent, false);
        }
        TextView tv = convertView.findViewById(R.id.spinnerItem);
        tv.setBackgroundColor(Constants.getThemePrimaryDarkColor());
        tv.setTextColor(Constants.getThemeTextColor());
        T item = getItem(position);
        if (item != null) {
            tv.setText(stringProvider.getString(item));
        }
        return convertView;
    }

    /**
     * Maps an item to the label shown in the spinner; called once per bind with a non-null item.
     */
    public interface StringProvider<T> {
        String getString(T item);
    }
}
