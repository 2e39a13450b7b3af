/*
 * Expands or collapses a post's text area in CommunityPostsAdapter. The toggle view's current text
 * picks the direction. "展开" switches to wrap-content height with the "收起" text and the shrink
 * icon. Any other text restores collapsedHeight with the "展开" text and the expand icon. Either
 * way, the adapter's expanded flag is set and the row is rebound.
 */
package f.k.a.u.listeners.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.miveza.mh.ui.community.adapter.CommunityPostsAdapter;

import app.resources.generated.ids.main.R;

import org.dsq.library.expand.KtExpandKt;
import org.dsq.library.widget.ShapeTextView;

public final class PostsExpandClickListener implements View.OnClickListener {

    public final CommunityPostsAdapter postsAdapter;
    public final ShapeTextView extendView;
    public final ConstraintLayout.LayoutParams params;
    public final int collapsedHeight;
    public final BaseViewHolder holder;

    public PostsExpandClickListener(CommunityPostsAdapter postsAdapter,
                                    ShapeTextView extendView,
                                    ConstraintLayout.LayoutParams params,
                                    int collapsedHeight,
                                    BaseViewHolder holder) {
        this.postsAdapter = postsAdapter;
        this.extendView = extendView;
        this.params = params;
        this.collapsedHeight = collapsedHeight;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        CommunityPostsAdapter postsAdapter = this.postsAdapter;
        ShapeTextView extendView = this.extendView;
        ConstraintLayout.LayoutParams params = this.params;
        int collapsedHeight = this.collapsedHeight;
        BaseViewHolder holder = this.holder;
        // This is set on every tap, collapsing included, so it records only that a toggle
        // happened.
        postsAdapter.expanded = true;
        if (extendView.getText().equals("展开")) {
            //未展开
            params.height = -2;
            extendView.setText("收起");
            Drawable drawable = KtExpandKt.getDrawable(R.drawable.ic_shrink);
            // The icon's own minimum width and height are used as its size.
            extendView.setDrawable(2, drawable, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        } else {
            // The creator of this listener supplies collapsedHeight, so the collapsed size matches
            // the value given there.
            params.height = collapsedHeight;
            extendView.setText("展开");
            Drawable drawable = KtExpandKt.getDrawable(R.drawable.ic_expand);
            extendView.setDrawable(2, drawable, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        // Rebinding at the holder's current layout position refreshes the row even if it has moved
        // since it was bound.
        postsAdapter.notifyItemChanged(holder.getLayoutPosition());
    }
}
