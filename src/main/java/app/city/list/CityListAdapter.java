/*
 * Shows an alphabetical city list in which each row has an uppercase initial header and a name.
 * The header appears only on the first row of each run of equal initials. The list starts empty
 * and is filled or replaced from outside. getView compares each row with the one before it to
 * decide whether the header is visible.
 */
package app.city.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidx.lv.base.bean.CityEntity;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
    public List<CityEntity> cities;
    public Context context;

    public CityListAdapter(Context context) {
        this.context = context;
        cities = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities == null ? null : cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return cities == null ? 0 : position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        View item = view;
        if (item == null) {
            holder = new ViewHolder();
            item = View.inflate(context, R.layout.city_list_item_layout, null);
            holder.keyView = item.findViewById(R.id.city_key_tv);
            holder.nameView = item.findViewById(R.id.city_name_tv);
            item.setTag(holder);
        } else {
            holder = (ViewHolder)item.getTag();
        }
        CityEntity cityEntity = cities.get(position);
        // Visibility is reset to visible first because a recycled row may still be GONE from its
        // last position. Row 0 keeps the header visible because no row comes before it.
        holder.keyView.setVisibility(View.VISIBLE);
        holder.keyView.setText(cityEntity.getInitial().toUpperCase());
        holder.nameView.setText(cityEntity.getName());
        // Example: the initials "a", "A", "b" give headers on rows 0 and 2 only, because both
        // sides are uppercased before they are compared.
        if (position >= 1) {
            CityEntity prev = cities.get(position - 1);
            if (prev.getInitial().toUpperCase().equals(cityEntity.getInitial().toUpperCase())) {
                holder.keyView.setVisibility(View.GONE);
            } else {
                holder.keyView.setVisibility(View.VISIBLE);
            }
        }
        return item;
    }

    public static class ViewHolder {
        public TextView keyView;
        public TextView nameView;
    }
}
