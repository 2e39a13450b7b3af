/*
 * Lists city names in the same row layout as the lettered city list, with the initial header
 * always hidden. The cities list starts empty and is filled from outside. Row views are reused
 * through a holder kept in the view's tag.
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

public class CityNameAdapter extends BaseAdapter {

    public List<CityEntity> cities;
    public Context context;

    public CityNameAdapter(Context context) {
        this.context = context;
        cities = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null guard, so cities must stay non-null whenever items are
        // requested.
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        View item = view;
        if (item == null) {
            holder = new ViewHolder();
            item = View.inflate(context, R.layout.city_list_item_layout, null);
            holder.nameView = item.findViewById(R.id.city_name_tv);
            holder.keyView = item.findViewById(R.id.city_key_tv);
            item.setTag(holder);
        } else {
            holder = (ViewHolder)item.getTag();
        }
        CityEntity cityEntity = cities.get(position);
        // The header is hidden on every bind, which also clears a visible state left in a recycled
        // row.
        holder.keyView.setVisibility(View.GONE);
        holder.nameView.setText(cityEntity.getName());
        return item;
    }

    public static class ViewHolder {
        public TextView keyView;
        public TextView nameView;
    }

}
