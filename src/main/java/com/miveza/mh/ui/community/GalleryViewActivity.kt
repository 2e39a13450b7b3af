/*
 * Shows one buy button labelled with the price and loads the user's account in the background. The
 * buy click is handled by GalleryViewBuyClickListener. That listener is given this activity with
 * its public price, picId, userAccount, loadingDialog and bought fields.
 */
package com.miveza.mh.ui.community

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.androidx.lv.base.bean.UserAccount
import com.androidx.lv.base.http.BaseRes
import com.androidx.lv.base.utils.SpUtils
import com.miveza.mh.utils.apiPost
import f.k.a.u.listeners.GalleryViewBuyClickListener
import modules.base.lib.core.http.callback.ResponseCallback

/** A portrait picture for sale (extras "picId", "price"): the buy button pays its price in gold. */
class GalleryViewActivity : AppCompatActivity() {
    @JvmField var userAccount: UserAccount? = null
    @JvmField var price: Int = 0
    @JvmField var picId: Int = 0
    @JvmField var loadingDialog: Dialog? = null
    @JvmField var bought = false
    lateinit var buyButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras read as 0 when absent, so a missing price shows on the button as 0.
        picId = intent.getIntExtra("picId", 0)
        price = intent.getIntExtra("price", 0)
        loadingDialog = Dialog(this).apply { setContentView(ProgressBar(context)) }
        buyButton = TextView(this).apply {
            text = "${price}金币购买"
            setOnClickListener(GalleryViewBuyClickListener(this@GalleryViewActivity))
        }
        setContentView(LinearLayout(this).apply { addView(buyButton) })
        // userAccount stays null until this answers with code 200. Any other code, or a tap before
        // the answer, leaves it null for the buy listener.
        apiPost("/api/user/getAccount", emptyMap(), object : ResponseCallback<BaseRes<UserAccount>>("userAccount") {
            override fun onLvSuccess(response: BaseRes<UserAccount>) {
                if (response.code == 200) userAccount = response.data
            }
        })
    }

    /** Free views left to the user let them see the picture without paying. */
    fun hasFreeWatch(): Boolean = (SpUtils.getInstance().userInfo?.freeWatches ?: 0) > 0
}
