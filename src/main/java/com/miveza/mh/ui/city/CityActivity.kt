/*
 * Builds the picker in code: a search box, a four-column grid of hot cities, and a list of all
 * cities. Both are filled once the cityList request answers. Typing swaps the list between the
 * full sorted list and a name-filtered one. A tap in either stores the name and closes the screen.
 */
package com.miveza.mh.ui.city

import android.os.Bundle
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import app.city.list.CityGridAdapter
import app.city.list.CityListAdapter
import app.city.list.CityNameAdapter
import com.androidx.lv.base.bean.CityEntity
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.utils.SpUtils
import com.miveza.mh.utils.apiPost
import modules.base.lib.core.http.callback.ResponseCallback

/** The city picker: hot cities as a grid, all cities grouped by initial, and a name search; the picked city is kept as "city". */
class CityActivity : AppCompatActivity() {
    /**
     * The shape of the cityList response body. Either list may be null, and a null list is used as
     * empty.
     */
    class CityList(val hot: List<CityEntity>?, val all: List<CityEntity>?)

    lateinit var gridAdapter: CityGridAdapter
    lateinit var listAdapter: CityListAdapter
    lateinit var nameAdapter: CityNameAdapter
    lateinit var search: EditText
    lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A grid tap is resolved by its position in the grid adapter's own cities list.
        gridAdapter = CityGridAdapter(this).apply { listener = app.base.listener.OnItemClickListener { _, position -> pick(cities[position]) } }
        listAdapter = CityListAdapter(this)
        nameAdapter = CityNameAdapter(this)
        search = EditText(this).apply { hint = "搜索城市" }
        val grid = GridView(this).apply { numColumns = 4; adapter = gridAdapter }
        list = ListView(this).apply {
            adapter = listAdapter
            // The item comes from whichever adapter the list shows at the moment, so one listener
            // serves both the full list and the search results.
            setOnItemClickListener { parent, _, position, _ -> pick(parent.adapter.getItem(position) as CityEntity) }
        }
        search.doAfterTextChanged { text ->
            val key = text.toString().trim()
            // Matches are case-sensitive substrings of the name, kept in the sorted order. An
            // empty key gives no matches. Before the list has loaded, every search finds nothing.
            nameAdapter.cities = listAdapter.cities.orEmpty().filter { key.isNotEmpty() && it.name.contains(key) }
            // Swapping adapters leaves the full list untouched, so clearing the key brings it back
            // at once.
            list.adapter = if (key.isEmpty()) listAdapter else nameAdapter
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(grid)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        apiPost("/api/sys/cityList", emptyMap(), object : ResponseCallback<BaseRes<CityList>>("cityList") {
            override fun onLvSuccess(response: BaseRes<CityList>) {
                // Any code but 200 leaves both adapters as they were.
                if (response.code != 200) return
                gridAdapter.cities = response.data?.hot.orEmpty()
                // Sorting by the upper-cased initial puts "b" and "B" together. sortedBy is
                // stable, so cities keep the server's order within a letter.
                listAdapter.cities = response.data?.all.orEmpty().sortedBy { it.initial.uppercase() }
                // Both lists are set before either adapter is told to redraw.
                gridAdapter.notifyDataSetChanged()
                listAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun pick(city: CityEntity) {
        // Only the name is stored, and each pick overwrites the previous one.
        SpUtils.getInstance().put("city", city.name)
        finish()
    }
}
