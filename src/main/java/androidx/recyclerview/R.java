package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int fastScrollEnabled = 2130968929;
    public static final int fastScrollHorizontalThumbDrawable = 2130968930;
    public static final int fastScrollHorizontalTrackDrawable = 2130968931;
    public static final int fastScrollVerticalThumbDrawable = 2130968932;
    public static final int fastScrollVerticalTrackDrawable = 2130968933;
    public static final int layoutManager = 2130969024;
    public static final int reverseLayout = 2130969192;
    public static final int spanCount = 2130969246;
    public static final int stackFromEnd = 2130969252;
    public static final int recyclerViewStyle = 2130969188;

    private attr() {}
  }

  public static final class dimen {
    public static final int fastscroll_default_thickness = 2131165372;
    public static final int fastscroll_margin = 2131165373;
    public static final int fastscroll_minimum_range = 2131165374;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165418;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165419;
    public static final int item_touch_helper_swipe_escape_velocity = 2131165420;

    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 2131362129;

    private id() {}
  }

  public static final class styleable {
    /**
     * The IDs that the RecyclerView styleable array contains.
     */
    public static final int[] RecyclerView = {
      16842948, 16842987, 16842993, 2130968929,
      2130968930, 2130968931, 2130968932, 2130968933,
      2130969024, 2130969192, 2130969246, 2130969252
    };
    /**
     * attr: android:clipToPadding
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    /**
     * attr: android:descendantFocusability
     */
    public static final int RecyclerView_android_descendantFocusability = 2;
    /**
     * attr: android:orientation
     */
    public static final int RecyclerView_android_orientation = 0;
    /**
     * attr: fastScrollEnabled
     */
    public static final int RecyclerView_fastScrollEnabled = 3;
    /**
     * attr: fastScrollHorizontalThumbDrawable
     */
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    /**
     * attr: fastScrollHorizontalTrackDrawable
     */
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    /**
     * attr: fastScrollVerticalThumbDrawable
     */
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    /**
     * attr: fastScrollVerticalTrackDrawable
     */
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    /**
     * attr: layoutManager
     */
    public static final int RecyclerView_layoutManager = 8;
    /**
     * attr: reverseLayout
     */
    public static final int RecyclerView_reverseLayout = 9;
    /**
     * attr: spanCount
     */
    public static final int RecyclerView_spanCount = 10;
    /**
     * attr: stackFromEnd
     */
    public static final int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
