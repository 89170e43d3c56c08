// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): a BaseQuickAdapter whose rows can be dragged
// (a long press on the toggle view starts it through the ItemTouchHelper; the app always asks for the long press)
// and swiped away; ItemDragAndSwipeCallback calls the onItem... methods below, which move or remove the row in the
// data and tell the listeners.
package com.chad.library.adapter.base;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;

import java.util.List;

public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private ItemTouchHelper mItemTouchHelper;
    private int mToggleViewId;
    private boolean mSwipeEnabled;
    private OnItemDragListener mOnItemDragListener;
    private OnItemSwipeListener mOnItemSwipeListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    /**
     * The dragOnLongPress flag is ignored in this stub, so a long press on the toggle view always
     * starts the drag; the library starts the drag as soon as the toggle view is touched when the
     * flag is false.
     */
    public void enableDragItem(ItemTouchHelper itemTouchHelper, int toggleViewId, boolean dragOnLongPress) {
        mItemTouchHelper = itemTouchHelper;
        mToggleViewId = toggleViewId;
    }

    public void enableSwipeItem() {
        mSwipeEnabled = true;
    }

    public void setOnItemDragListener(OnItemDragListener listener) {
        mOnItemDragListener = listener;
    }

    public void setOnItemSwipeListener(OnItemSwipeListener listener) {
        mOnItemSwipeListener = listener;
    }

    public boolean isItemDraggable() {
        return mItemTouchHelper != null;
    }

    public boolean isItemSwipeEnable() {
        return mSwipeEnabled;
    }

    @Override
    public void onBindViewHolder(final K holder, int position) {
        super.onBindViewHolder(holder, position);
        View toggle = mItemTouchHelper == null ? null : holder.getView(mToggleViewId);
        if (toggle == null) {
            return;
        }
        toggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mItemTouchHelper.startDrag(holder);
                return true;
            }
        });
    }

    public void onItemDragStart(RecyclerView.ViewHolder holder) {
        if (mOnItemDragListener != null) {
            mOnItemDragListener.onItemDragStart(holder, holder.getAdapterPosition());
        }
    }

    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        mData.add(to, mData.remove(from));
        notifyItemMoved(from, to);
        if (mOnItemDragListener != null) {
            mOnItemDragListener.onItemDragMoving(source, from, target, to);
        }
    }

    public void onItemDragEnd(RecyclerView.ViewHolder holder) {
        if (mOnItemDragListener != null) {
            mOnItemDragListener.onItemDragEnd(holder, holder.getAdapterPosition());
        }
    }

    public void onItemSwipeStart(RecyclerView.ViewHolder holder) {
        if (mOnItemSwipeListener != null) {
            mOnItemSwipeListener.onItemSwipeStart(holder, holder.getAdapterPosition());
        }
    }

    public void onItemSwipeClear(RecyclerView.ViewHolder holder) {
        if (mOnItemSwipeListener != null) {
            mOnItemSwipeListener.clearView(holder, holder.getAdapterPosition());
        }
    }

    public void onItemSwiped(RecyclerView.ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        if (mOnItemSwipeListener != null) {
            mOnItemSwipeListener.onItemSwiped(holder, pos);
        }
        mData.remove(pos);
        notifyItemRemoved(pos);
    }

    public void onItemSwiping(Canvas canvas, RecyclerView.ViewHolder holder, float dX, float dY, boolean isCurrentlyActive) {
        if (mOnItemSwipeListener != null) {
            mOnItemSwipeListener.onItemSwipeMoving(canvas, holder, dX, dY, isCurrentlyActive);
        }
    }
}
