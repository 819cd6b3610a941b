/*
 * Connects ItemTouchHelperExtension gestures to a SuppCourseAdapter. Vertical drags swap rows
 * through moveItem, and a swipe toward the start edge goes to requestDelete, which only asks the
 * adapter's listener. Both casts need the RecyclerView's adapter to be a SuppCourseAdapter.
 */
package com.galrolia.zoonplayer.component;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;

/**
 * Course rows move up and down by drag (a new order is kept by the archive), and a swipe asks to
 * delete the course.
 */
public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed up and down only; swipe is allowed only toward the start side, which is
        // left in left-to-right layouts.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        SuppCourseAdapter adapter = (SuppCourseAdapter) recyclerView.getAdapter();
        // Runs each time the dragged row passes a target row. A position of NO_POSITION (-1) makes
        // moveItem do nothing, and returning true tells the helper the move has been applied.
        adapter.moveItem(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        SuppCourseAdapter adapter = (SuppCourseAdapter) viewHolder.getBindingAdapter();
        int position = viewHolder.getBindingAdapterPosition();
        // the row comes back; it leaves the list only once the delete is confirmed
        adapter.notifyItemChanged(position);
        adapter.requestDelete(position);
    }
}
