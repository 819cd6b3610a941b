package kr.ixtevio.lib.zoneplayer.itemtouchhelper;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Drag to reorder and swipe on the rows of a RecyclerView, as set out by its Callback.
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {

    public abstract static class Callback extends ItemTouchHelper.Callback {
    }

    public ItemTouchHelperExtension(Callback callback) {
        super(callback);
    }
}
