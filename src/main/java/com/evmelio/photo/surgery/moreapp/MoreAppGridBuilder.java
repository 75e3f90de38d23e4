/*
 * Builds a three-column grid of promoted-app tiles inside a vertical LinearLayout, with one
 * horizontal row per three units of span. addMoreApps measures one tile width from the screen
 * size. For each item it then stacks a cached image view and a clickable selector overlay inside a
 * weighted cell. A tap first notifies the optional listener and then opens the item's store link.
 * The listener field is read when the tap happens, so it may be set before or after the grid is
 * built.
 */
package com.evmelio.photo.surgery.moreapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvitia.base.util.DensityUtil;
import com.velvitia.base.util.ScreenUtil;
import com.evmelio.photo.surgery.R;
import com.evmelio.photo.surgery.util.ImageLoader;
import com.evmelio.photo.surgery.util.IntentUtil;

import java.io.File;
import java.util.List;

public class MoreAppGridBuilder {
	
	ImageLoader imageCache = null;
	OnMoreAppClickListener listener = null;
	
	Context context;
	Activity activity;
	
	/**
	 * Source tag handed to the listener for every grid click.
	 */
	final static String SOURCE_MORE = "moreapp_s";
	static final int PADDING_DP = 5;
	
	public MoreAppGridBuilder(Activity activity, Context context) {
		this.context = context;
		this.activity = activity;
		
		imageCache = new ImageLoader(context);
		imageCache.targetSize = 150;
	}

	/**
	 * Width in pixels of one of three columns. It is the screen width minus 3.1 times 15dp of
	 * padding, divided by 3. For example, if 15dp is 45px on a 1080px-wide screen, the padding is
	 * 139, which leaves 941, so each item is 313px wide.
	 */
	private int computeItemWidth() {
		Point windowSize = ScreenUtil.getScreenSize(activity);

		int items = 3;
		int padding = (int) (DensityUtil.dpToPx(context, 15) * (items+0.1f));
		
		int minSpace = windowSize.x - padding; 
		return (int) (minSpace / (float)items);
	}
	
	/**
	 * The tile fills the cell's width, its height is fixed to itemWidth, and it is centred in its
	 * RelativeLayout cell.
	 */
	private ImageView createImageView(int span, int itemWidth) {
		ImageView iconImageView = new ImageView(context);
		iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams ly = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemWidth);
		ly.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
		iconImageView.setLayoutParams(ly);
		return iconImageView;
	}
	
	/**
	 * Horizontal row with a bottom margin of PADDING_DP, which spaces the rows vertically.
	 */
	private LinearLayout createRowLayout() {
		LinearLayout rowLayout = new LinearLayout(context);
		ViewGroup.MarginLayoutParams ly = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ly.setMargins(0, 0, 0, DensityUtil.dpToPx(context, PADDING_DP));
		rowLayout.setLayoutParams(ly);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		return rowLayout;
	}
	
	private LinearLayout createColumnLayout(boolean right, float gravity) {
		LinearLayout columnLayout = new LinearLayout(context);
		columnLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				gravity));
		columnLayout.setOrientation(LinearLayout.VERTICAL);
		if (right)
			columnLayout.setPadding(0, 0, DensityUtil.dpToPx(context, PADDING_DP), 0);
		return columnLayout;
	}

	/**
	 * The cell's width comes only from its layout weight, since its width is set to 0. Passing the
	 * item span as the weight makes a span-2 item twice as wide as a span-1 item. The right flag
	 * adds a right-hand gutter.
	 */
	private RelativeLayout createCellLayout(boolean right, float gravity) {
		RelativeLayout columnLayout = new RelativeLayout(context);
		columnLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				gravity));
		if (right)
			columnLayout.setPadding(0, 0, DensityUtil.dpToPx(context, PADDING_DP), 0);
		return columnLayout;
	}
	
	/**
	 * Does nothing for a null or empty list.
	 */
	public void addMoreApps(LinearLayout layout, List<MoreAppItem> moreAppItems) {
		if (moreAppItems == null || moreAppItems.size() == 0)
			return;
		// Running total of spans in the current row. Once it reaches 3, the row is closed before
		// the next item is placed.
		int remainPreviousRow = 0;
		int index;
		int itemWidth = computeItemWidth();
		
		LinearLayout rowLayout = createRowLayout(); 
		
		for (index=0; index<moreAppItems.size(); ++index) {
			// Spans 1,1,1,2 give totals of 1, 2 and 3, so the fourth item starts a new row whose
			// total becomes 2.
			if(remainPreviousRow >= 3) {
				layout.addView(rowLayout);
				rowLayout = createRowLayout();
				remainPreviousRow = 0;
			}
			
			final MoreAppItem item = moreAppItems.get(index);
			remainPreviousRow += item.span;
			
			// The total is updated before the cell is made. The cell that brings the total to 3
			// therefore gets no right padding, because it is the row's last column.
			RelativeLayout itemLayout = createCellLayout(remainPreviousRow < 3, item.span);
			
			// create image view
			ImageView iconImageView = createImageView(item.span, itemWidth);
			
			// get image, dropping cached files older than a week
			final File cachedFile = imageCache.getCachedFile(item.imageUrl);
			if (cachedFile != null && cachedFile.exists()) {
				long interval = (System.currentTimeMillis() - cachedFile.lastModified()) / 1000;
				// Seven days is 604800 seconds, and the age is measured from the file's
				// last-modified time.
				if (interval > 7 * 24 * 60 * 60)
					cachedFile.delete();
			}
			imageCache.displayImage(item.imageUrl, iconImageView);
			itemLayout.addView(iconImageView);
			
			// A second view of the same size is added after the icon, so it draws on top and
			// supplies both the pressed-state selector and the click target.
			ImageView selectorImageView = createImageView(item.span, itemWidth);
			selectorImageView.setBackgroundResource(R.drawable.selector_more_app_square);
			selectorImageView.setClickable(true);
			selectorImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The field is read at click time, so a listener set after the grid was built
					// is still used.
					OnMoreAppClickListener listener = MoreAppGridBuilder.this.listener;
					if (listener != null) {
						listener.onAppClicked(SOURCE_MORE, item.appTitle, item.marketUri);
					}
					// The store opens whether or not a listener is set.
					IntentUtil.INSTANCE.openInPlayStore(activity, item.marketUri);
				}
			});
			itemLayout.addView(selectorImageView);
			
			// add view to row
			rowLayout.addView(itemLayout);
		}
		
		if (rowLayout != null) {
			// A short last row gets an empty filler cell weighted by the missing span, so its
			// tiles keep the same width as tiles in full rows. In the 1,1,1,2 example the filler
			// has weight 1.
			if (remainPreviousRow < 3) {
				int dummyGravity = 3 - remainPreviousRow;
				RelativeLayout lastLayout = createCellLayout(false, dummyGravity);
				ImageView dummyView = createImageView(dummyGravity, itemWidth);
				lastLayout.addView(dummyView);
				rowLayout.addView(lastLayout);
			}
			// The last row is attached here, because the loop attaches a row only when a following
			// item starts a new one.
			layout.addView(rowLayout);
		}
	}
	
	public void setOnMoreAppClickListener(OnMoreAppClickListener listener) {
		this.listener = listener;
	}


}
