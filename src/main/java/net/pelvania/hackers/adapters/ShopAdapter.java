package net.pelvania.hackers.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop's items of the current category (0 to 4), a row each with its title and price.
 */
public class ShopAdapter extends BaseAdapter {
    private JSONArray items = new JSONArray();
    private int category = 0;
    private final List<JSONObject> shown = new ArrayList<>();

    public void setCategory(int category) {
        this.category = category;
        filter();
    }

    public void setItems(JSONArray items) {
        this.items = items;
        filter();
    }

    private void filter() {
        shown.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optInt("category") == category) {
                shown.add(item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(shown.get(position).optString("title"));
        ((TextView) row.findViewById(android.R.id.text2)).setText(shown.get(position).optString("price"));
        return row;
    }
}
