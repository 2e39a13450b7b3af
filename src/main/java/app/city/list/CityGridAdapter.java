/*
 * Shows city names in a grid, one cell per entry of the public cities list, and reuses recycled
 * cells through a holder kept in the view's tag. The list and the click listener are set from
 * outside after construction. Tapping a name passes the tapped view and its position to the
 * listener, if one is set.
 */
package app.city.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidx.lv.base.bean.CityEntity;

import j0kx.s3hll.bejj.kt49g.d1782290508550164148.R;

import java.util.List;

import app.base.listener.OnItemClickListener;

public class CityGridAdapter extends BaseAdapter {

    public Context context;
    public List<CityEntity> cities;
    public OnItemClickListener listener;

    public CityGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid stays blank until cities is assigned.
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        View item = view;
        if (item == null) {
            holder = new ViewHolder();
            item = View.inflate(context, R.layout.city_list_grid_item_layout, null);
            holder.nameView = item.findViewById(R.id.city_list_grid_item_name_tv);
            item.setTag(holder);
        } else {
            holder = (ViewHolder)item.getTag();
        }

        // A new listener is set on every bind so that a recycled cell reports its current
        // position, not the one it was built for.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, position);
                }
            }
        });
        CityEntity cityEntity = cities.get(position);
        holder.nameView.setText(cityEntity.getName());
        return item;
    }

    public static class ViewHolder {
        public TextView nameView;
    }

}
