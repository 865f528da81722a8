package com.braririx.droidviewer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.braririx.droidviewer.core.ControlMessage;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.Events.EventType;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.element.PageState;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.element.Subpage;
import com.braririx.droidviewer.event.Event;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.resources.ListViewStyleable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/** Scrollable list view for a data list element.
 * @see ListElement */
public final class DataListView extends ElementView {	
	/* ===== Constants, static members and internal classes ===== */
	/** Executes scroll commands, when attached to a data list object */
	private static final EventTask commandTask = new EventTask() {
		@Override
		public final void run() {
			final Event event = this.event;
			// The source is the view passed to EventBus.register in setElement.
			final DataListView view = (DataListView) event.getSource();
			
			// Start command
			view.post(view.new ScrollCommand((PropertyMap) event.getExtras()));
		}		
	};
	
	// Layout state
	/** Submitted data list object scroll command */
	final class ScrollCommand implements Runnable {
		private DataListView owner = DataListView.this;
		private final PropertyMap command;	
		
		/** Creates new scrolling command object
		 * @param command Submitted scroll command */
		ScrollCommand(final PropertyMap command) {
			this.command = command;
		}
		
		@Override
		public final void run() {
			// Update element or scroll list
			if (this.command.get("changes") != null) {
				// Recreate list
				this.owner.needsReset = true;
				// This only flags a rebuild. The list is recreated on the next layout pass.
				this.owner.requestLayout();
			} else  if (this.command.getBoolean("scrollToTop")) {
				// Scroll to top
				this.owner.needsReset = true;
				this.owner.targetScroll = 0;
				// The rebuild returns to the element's stored position, so that goes to the top too.
				if (this.owner.element != null) ((ListElement) this.owner.element).setPosition(0, 0, 0);
				this.owner.requestLayout();
			} else if (this.command.get("scroll") != null) {
				// Scroll to position
				final Map<?, ?> scroll = (Map<?, ?>) this.command.get("scroll");
				// These values are unboxed directly, so a missing key throws.
				final int position = (Integer) scroll.get("position");
				final int type = (Integer) scroll.get("type");
				final boolean animated = (Integer) scroll.get("animated") != 0;					

				// Fetch element
				final ListElement element = (ListElement) this.owner.element;
				if (element == null) return;
				final GuiEngine engine = element.getPage();
				// A zero range means the content has no size, so there is nothing to scroll to.
				if (engine == null || this.owner.scrollRange == 0) return;
				
				// Do absolute scroll
				this.owner.stopScrolling();
				// This is the viewport length along the scrolling axis.
				final int width = (this.owner.horizontal ? this.owner.getWidth() : this.owner.getHeight());
				int actualScroll = this.owner.scrollPosition;
				int count, index;
				
				// Update scroll position
				switch (type) {
				case 0: // top
				case 1: // middle
				case 2: // bottom
				{
					// Get index of list item to scroll to
					final List<PageState> items = element.getItems();
					count = items.size() + (element.hasHeader() ? 1 : 0);
					count += (element.hasFooter() ? 1 : 0);
					// -1 means the last linear item. Example: a header and 5 items give count 6
					// and index 5.
					index = (position == -1 ? count - 1 : position);							
					index = Math.max(0, Math.min(count - 1, index));
					
					// Get scroll position for top/center/bottom alignments
					if (index == 0) actualScroll = 0;
					else actualScroll = this.owner.sumSizes(0, index - 1);
					if (type == 1) {
						// Align middle
						actualScroll -= (width - this.owner.sumSizes(index, index)) / 2;
						this.owner.headOffset = 0;
					} else if (type == 2) {
						// Align bottom
						actualScroll -= width - this.owner.sumSizes(index, index);
						this.owner.headOffset = 0;
					}
					break;
				}
				
				case 3: // child
					if (position != 0) {							
						// Get child index
						final List<PageState> items = element.getItems();
						count = items.size() + (element.hasHeader() ? 1 : 0);
						count += (element.hasFooter() ? 1 : 0);
						// For the child type, position is relative to the current first visible
						// item, clamped to the linear range.
						index = Math.max(0, Math.min(this.owner.firstIndex + position, count - 1));
						
						// Get scroll position
						if (index < this.owner.firstIndex) actualScroll = this.owner.scrollPosition
								- this.owner.sumSizes(index, this.owner.firstIndex - 1);
						else if (index > this.owner.firstIndex) actualScroll = this.owner.scrollPosition
								+ this.owner.sumSizes(this.owner.firstIndex, index - 1);
					}
					break;
					
				case 4: // offset
					// Scale offset according to platform
					actualScroll = engine.scalePixels(position);
					break;
					
				default:
					break;
				}
				
				// Trigger scroller only if offset changed
				if (actualScroll != this.owner.scrollPosition) {
					// Start scroller
					if (animated) {
						if (this.owner.horizontal) this.owner.scroller.startScroll(this.owner.scrollPosition, 0,
								actualScroll - this.owner.scrollPosition, 0);
						else this.owner.scroller.startScroll(0, this.owner.scrollPosition, 0,
								actualScroll - this.owner.scrollPosition);
					} else {
						// Shortcut to instantly jump to target position, no scroller updates required
						this.owner.targetScroll = actualScroll;
						// This makes the next layout treat the jump as a scroll start, so
						// scrolling events and the scroll check still run without an animation.
						this.owner.scrollRequested = true;
					}						
					this.owner.requestLayout();
				}
			} else {
				// Recreate list
				this.owner.needsReset = true;
				this.owner.requestLayout();
			}
		}
	}
	
	/** Used as tag container for all item view objects */
	public final class ItemTag {	
		/**
		 * The group index is used as the recycler key.
		 */
		public final int viewType; /**< Item view object type identifier */
		
		/** Initializes item view tag data
		 * @param item List item page data (<b>optional!</b>)
		 * @param type Item view object type identifier
		 * @param isHeader Identifies the view as list header object */
		public ItemTag(final PageState item, final int type, final boolean isHeader) {
			this.viewType = type;
		}
	} 
	
	/** Handles the touch gestures reported by the touch tracker. */
	public class GestureListener {
		final DataListView owner = DataListView.this;
		
		/**
		 * A touch down halts any fling in progress.
		 */
		public boolean onDown(final MotionEvent e) {
			return owner.stopOnTouch();
		}

		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
			return owner.fling(velocityX, velocityY);
		}

		public boolean onScroll(final float distanceX, final float distanceY) {
			// The target is clamped to the scroll range in onLayout.
			this.owner.targetScroll += (int) (this.owner.horizontal ? distanceX : distanceY);
			this.owner.requestLayout();
			return true;
		}
		
		public void onIdle() {
			// Idle ends scrolling only once any fling animation has finished.
			if (this.owner.scrolling && this.owner.scroller.isFinished()) this.owner.endScrolling();
		}
	}
	
	/* ===== Instance data ===== */
	// General
	private final Scroller scroller;
	private final GestureListener gestures; /**< List scrolling touch event handler */
	private TouchGestureDetector touchTracker;
	private final boolean horizontal; /**< List is horizontal and scrolls to side */
	
	// View children handling
	private int scrollPosition; /**< List element view scroll position, to correct child views */
	/**
	 * This is the leading-edge position of the first child, and is zero or negative.
	 */
	private int headOffset;
	/**
	 * This is the pixel extent from the head of the first child to the tail of the last one.
	 */
	private int laidOutSize;
	/**
	 * This is the highest bottom index for which list end commands already ran.
	 */
	private int maxReportedIndex;
	/**
	 * This is the first index at the last ListDidScroll event.
	 */
	private int lastReportedIndex;
	private int scrollRange;
	/**
	 * reset() sets firstIndex to 0.
	 */
	private int firstIndex = -1, lastIndex;
	private final Map<Integer, Queue<View>> recycledViews;
	private final ViewGroup.LayoutParams defaultLayoutParams
			= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	
	// Scrolling
	private int targetScroll;
	/**
	 * needsReset forces a rebuild on the next layout. scrollRequested lasts for one layout pass
	 * only.
	 */
	private boolean needsReset, scrollRequested;
	private boolean scrolling; /**< List is currently scrolling */
	private Runnable scrollCheckTask; /**< Repeats the list scroll commands while scrolling */
	private Runnable requestLayoutTask;
	
	/** Initializes new data list element view instance
	 * @param context Current application context
	 * @param element Target data list element
	 * @see #setElement(Element) */
	public DataListView(final Context context, final Element element) {
		super(context, element);
		this.recycledViews = new HashMap<Integer, Queue<View>>(2);
		this.gestures = new GestureListener();
		this.scroller = new Scroller(this.getContext());
		
		// Initialize scrolling orientation
		this.horizontal = ((ListElement) element).isHorizontal();
		this.setVerticalScrollBarEnabled(!this.horizontal);
		this.setHorizontalScrollBarEnabled(this.horizontal);
		
		// Apply style rules
		final TypedArray style = context.obtainStyledAttributes(ListViewStyleable.listview);
		this.initializeScrollbars(style);
		style.recycle();
		
		// Setup layout request runnable
		// This is posted from onLayout to keep stepping a running scroller animation.
		this.requestLayoutTask = new Runnable() {
			@Override
			public final void run() {
				requestLayout();
			}
		};
				
		// Initialize scroller
		this.reset();
	}
	
	@Override
	public final void release() {
		// Clean references and dispose data
		this.recycleAllViews();
		this.requestLayoutTask = null;
		this.scrollCheckTask = null;
		this.touchTracker = null;
		// This is cleared after recycleAllViews because that call refills the map.
		this.recycledViews.clear();
		super.release();
	}
	/* ===== Implementation ===== */
	private void reset() {
		// Setup touch tracker
		if (this.touchTracker == null) this.touchTracker = new TouchGestureDetector(this, this.gestures, this.horizontal);
		
		// Reset scroller
		this.firstIndex = this.lastIndex = this.headOffset = this.scrollPosition = this.targetScroll = 0;
		// Integer.MAX_VALUE is clamped by sumSizes to the last linear index, so this is the full
		// content length.
		this.scrollRange = (this.element != null ? this.sumSizes(0, Integer.MAX_VALUE) : 0);
		this.needsReset = true;
	}
	
	/** @return Whether the list is currently scrolling */
	protected final boolean isScrolling() {
		return this.scrolling;
	}
		
	/** Updates target data list element and relative data
	 * @param element Target data list element (<b>optional!</b>) */
	@Override
	public final void setElement(final Element element) {
		// Release current element
		if (this.element != null) {
			// The old element is stopped and unregistered so its list updates no longer reach this
			// view.
			this.stopScrolling();
			EventBus.unregister("listUpdate", this.element);
		}
		
		// Initialize target element and start scroller
		super.setElement(element);
		if (element != null) EventBus.register("listUpdate", element, this, DataListView.commandTask);
		// scroller is assigned only after the super constructor returns, so this skips the refresh
		// for any call made before then.
		if (this.scroller != null) {
			this.stopScrolling();
			this.recycleAllViews();
			this.reset();
			this.requestLayout();
		}
	}
	
	@Override
	protected final boolean hasContent() {
		return true;
	}	

	/** Handles view resizing, animations and layouting */
	@Override
	protected final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		// Retrieve target element and cancel if empty
		final ListElement element = (ListElement) this.element;
		// The items list is the lock. findPositionAtOffset takes the same lock, which works
		// re-entrantly here.
		if (element != null) synchronized (element.getItems()) {
		try {						
			// Initialize list
			if (this.needsReset) {
				// The element's stored offset is read before reset(), which zeroes targetScroll,
				// so a rebuilt list returns to that offset. List end commands count as run up to
				// the stored bottom index.
				final int scroll = element.getScrollOffset();
				this.maxReportedIndex = Math.max(0, element.getTopIndex() + element.getVisibleCount() - 1);
				this.recycleAllViews();
				this.reset();
				this.invalidate();
				this.targetScroll = scroll;
				this.needsReset = false;
			}
			
			// Check if animation is running and extract current scroll position
			if (this.scroller.computeScrollOffset()) this.targetScroll = (this.horizontal ? this.scroller.getCurrX()
					: this.scroller.getCurrY());
			
			// Setup layout size factors
			final int scrollPos = this.scrollPosition;
			final int scrollTarget = this.targetScroll;
			// This is the viewport length along the scrolling axis.
			final int size = (this.horizontal ? this.getWidth() : this.getHeight());
			int offset;
			View view;
			
			// Fetch element
			if (element != null) {
				// Get last linear item index
				// The last linear index counts the header and footer, and is -1 for an empty list.
				final int lastLinearIndex = linearCount(element) - 1;
				
				// Cap target scroll to boundaries
				int actualScroll = scrollTarget;
				// The upper bound is applied before the lower one, so content shorter than the
				// view pins to 0. Example: a range of 300 in a 500px view gives -200, which
				// becomes 0.
				if (actualScroll > this.scrollRange - size) actualScroll = this.scrollRange - size;
				if (actualScroll < 0) actualScroll = 0;
				// The target keeps the capped value, so a drag past either end turns back at once.
				this.targetScroll = actualScroll;
				
				// Calculate position difference and check whether scrollable is placed too far off
				int scrollDiff = scrollPos - actualScroll;
				// Views are moved in place only when the move is smaller than both the viewport
				// and the laid-out extent and children exist. Otherwise the visible range is
				// rebuilt from scratch at the new offset.
				if (Math.abs(scrollDiff) < Math.min(size, this.laidOutSize) && this.getChildCount() != 0) {
					// Move elements and modify head and count correspondingly
					int newHead = Integer.MAX_VALUE;
					int newTail = Integer.MIN_VALUE;
					// Children are walked from the current head shifted by the scroll delta.
					// Example: headOffset -20 and a move of 30px further in gives scrollDiff -30,
					// so the first child is placed at -50.
					offset = this.headOffset + scrollDiff;
					int viewCount = this.getChildCount();
					viewSelect: for (int i = 0; i < viewCount; i++) {
						view = this.getChildAt(i);
						if (this.horizontal) {
							final int sizeRef = view.getMeasuredWidth();
							
							// Determine whether we are out of bounds
							if (offset >= size) {
								// A view past the far edge shortens the range from the tail, and a
								// view wholly before the leading edge advances firstIndex. This
								// relies on children being ordered by linear index.
								--this.lastIndex;
							} else if (offset <= -sizeRef) {
								++this.firstIndex;
							} else {
								// View in bounds, so update edges
								if (offset < newHead) newHead = offset;
								view.layout(offset, 0, offset + sizeRef, view.getMeasuredHeight());
								offset += sizeRef;
								if (offset > newTail) newTail = offset;
								continue viewSelect;
							}
						} else {
							final int sizeRef = view.getMeasuredHeight();
							
							// Determine whether we are out of bounds
							if (offset >= size) {
								--this.lastIndex;
							} else if (offset <= -sizeRef) {
								++this.firstIndex;
							} else {
								// View in bounds, so update edges
								if (offset < newHead) newHead = offset;
								view.layout(0, offset, view.getMeasuredWidth(), offset + sizeRef);
								offset += sizeRef;
								if (offset > newTail) newTail = offset;
								continue viewSelect;
							}
						}
						
						// Recycle out of bounds objects
						this.recycleView(view);
						// Removing a child shifts later children down by one, so i and viewCount
						// are decremented. offset still advances by the removed view's size so the
						// remaining views keep their positions.
						this.removeViewInLayout(view);
						--i;
						--viewCount;
						offset += (this.horizontal ? view.getMeasuredWidth() : view.getMeasuredHeight());
					}					
					
					// Update head
					this.headOffset = newHead;
					
					// Fill head
					while (this.headOffset > 0) {
						// firstIndex is decremented first, so the new view is the item just before
						// the current first one.
						view = obtainView(element, --this.firstIndex);
						
						// Check whether we got a view object
						if (view != null) {
							// Insert view as header
							this.attachView(view, 0);
							if (this.horizontal) {
								offset = view.getMeasuredWidth();
								// headOffset moves back by the new view's size before layout, so
								// the inserted view ends exactly where the old head began.
								this.headOffset -= offset;
								view.layout(this.headOffset, 0, offset + this.headOffset, view.getMeasuredHeight());
							} else {
								offset = view.getMeasuredHeight();
								this.headOffset -= offset;
								view.layout(0, this.headOffset, view.getMeasuredWidth(), offset + this.headOffset);
							}
						}
					}
								
					// Fill tail
					while (newTail < size && this.lastIndex < lastLinearIndex) {
						view = obtainView(element, ++this.lastIndex);
						
						// Check whether we got a view object
						if (view != null) {
							// Insert view as footer
							this.attachView(view, -1);
							if (this.horizontal) {
								offset = view.getMeasuredWidth();
								view.layout(newTail, 0, newTail + offset, view.getMeasuredHeight());
							} else {
								offset = view.getMeasuredHeight();
								view.layout(0, newTail, view.getMeasuredWidth(), newTail + offset);
							}
							newTail += offset;
						}
					}
					
					// Update layouted size
					this.laidOutSize = newTail - this.headOffset;
				}
				else {
					// Out of range, recreate layout
					this.recycleAllViews();
					
					// Set offset and calculate item index
					this.laidOutSize = 0;
					// findPositionAtOffset also sets headOffset as a side effect, so it must run
					// before tail is read from headOffset below.
					int index = findPositionAtOffset(actualScroll, true);
					this.firstIndex = this.lastIndex = index;
					int tail = this.headOffset;
					
					// Fill visible area
					while (tail < size && index <= lastLinearIndex) {
						view = obtainView(element, index);
						// Items without a group are skipped. lastIndex advances only for views
						// that were attached.
						if (view == null) {
							index++;
							continue;
						}
						this.lastIndex = index++;
						this.attachView(view, -1);
						if (this.horizontal) {
							offset = view.getMeasuredWidth();
							view.layout(tail, 0, tail + offset, view.getMeasuredHeight());
						} else {
							offset = view.getMeasuredHeight();
							view.layout(0, tail, view.getMeasuredWidth(), tail + offset);
						}
						tail += offset;
					}
					
					// Update layouted size
					this.laidOutSize = tail - this.headOffset;
				}
				
				// Update scroll position
				this.scrollPosition = actualScroll;
			}

			// Update entire list
			if (element != null) {
				// Update item range
				// The first index, child count and scroll position are pushed to the element after
				// every layout.
				element.setPosition(this.firstIndex, this.getChildCount(), this.scrollPosition);
			
				// Dispatch list start scrolling event if scrolling
		        final boolean scrolled = this.scrollPosition != scrollPos;
		        // The start event fires only when the position changed because of a scroll
		        // request, a running scroller or an active touch, and not when a layout pass
		        // merely shifts the content.
		        if (scrolled && !this.scrolling && (this.scrollRequested || !this.scroller.isFinished()
		        		|| this.touchTracker.isTracking())) {
		        	if (!this.scrolling) {
		        		// Start scrolling
		        		this.scrolling = true;
		        		this.scheduleScrollCheck();        		
		        	}
		 
		        	// Dispatch start scroll event
		        	this.awakenScrollBars();
		    		// This sets the baseline for the ListDidScroll index comparison.
		    		this.lastReportedIndex = this.firstIndex;
		        	// The do/while(false) serves as a block that can be exited with break.
		        	do
		    		{
		    			final GuiEngine guiEngine;
		    			if (element == null || (guiEngine = element.getPage()) == null) break;
		    			
		    			// Dispatch start scroll event to owner joins that have events registered
		    			final ScriptBridge scriptBridge = guiEngine.getEventDispatcher();
		    			if (scriptBridge == null) break;
		    			final String joinId = element.getJoinName();
				        if (scriptBridge.hasListeners(EventType.ListWillStartScrolling, joinId))
				            scriptBridge.fireEvent(EventType.ListWillStartScrolling, joinId, joinId, element.getItems().size(),
				            	element.getTopIndex(), element.getVisibleCount(), guiEngine.unscalePixels(element.getScrollOffset()));	
		    		} while (false);
		        }
		        
		        // Dispatch scroll updates while scrolling
		        if (this.scrolling) {
		        	if (scrolled) {
		        		// Trigger list end commands and scroll event
		        		dispatchScrollUpdates: do {
		        			if (!this.scrolling) break dispatchScrollUpdates;
		        			
		        			// Fetch scroll elements
		        			final GuiEngine guiEngine;
		        			if (element == null || (guiEngine = element.getPage()) == null) break dispatchScrollUpdates;    			
		        			this.awakenScrollBars();
		        			
		        			do {
		        				// Cancel if no list end offset is set or no command exists
		        				if (element.getListEndOffset() == 0) break;
		        				final String endCmd = element.getListEndCmd();
		        				final String endFile = element.getListEndMacro();
		        				if (endCmd.isEmpty() && endFile.isEmpty()) break;
		        				
		        				// Cancel if list end not reached
		        				final int count = linearCount(element);
		        				final int bottomIndex = element.getTopIndex() + element.getVisibleCount() - 1;
		        				if (count <= 0 || bottomIndex <= this.maxReportedIndex || bottomIndex
		        						< count - element.getListEndOffset()) break;
		        				this.maxReportedIndex = bottomIndex;
		        			
		        				// Run list end commands
		        				final Map<String, String> join = element.getJoinProps();
		        				if (!endCmd.isEmpty()) guiEngine.runCommand(endCmd, join);
		        				if (!endFile.isEmpty()) guiEngine.startMacro(endFile);
		        			} while (false);
		        			
		        			// Dispatch scroll event to owner joins that have events registered
			        		final ScriptBridge scriptBridge = guiEngine.getEventDispatcher();
			        		if (scriptBridge == null) break dispatchScrollUpdates;
			        		// ListDidScroll fires only when the first visible index changes, not
			        		// on every pixel of movement.
			        		if (this.lastReportedIndex != this.firstIndex) {
			        			this.lastReportedIndex = this.firstIndex;
			        			final String joinId = element.getJoinName();
			        			if (scriptBridge.hasListeners(EventType.ListDidScroll, joinId))
			        				scriptBridge.fireEvent(EventType.ListDidScroll, joinId,
			        					joinId, element.getItems().size(), element.getTopIndex(), element.getVisibleCount(),
			        					guiEngine.unscalePixels(element.getScrollOffset()));	
			        		}
		        		} while (false);
		        	}
		        			
		        	// Check scrolling status
		        	if (!this.scroller.isFinished()) this.post(this.requestLayoutTask);
		        	else if (!this.touchTracker.isTracking()) this.endScrolling();
		        }
		        
		        // Reset scroll requested flag
		        this.scrollRequested = false;
			}
		} catch (final Exception e) {}}
	}
	
	/** Attaches a child view and measures it */
	private void attachView(final View child, final int index) {
		// Attach view
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// Views without their own params fill the parent.
		if (params == null) params = this.defaultLayoutParams;
		// addViewInLayout with preventRequestLayout true avoids triggering another layout pass
		// from inside onLayout. Children are measured AT_MOST the list size.
		this.addViewInLayout(child, index, params, true);
		
		// Force view measurement before layout
		child.measure(View.MeasureSpec.makeMeasureSpec(this.getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(this.getHeight(), View.MeasureSpec.AT_MOST));	
	}
	
	/** Determines the item position of a scroll offset and sets the head offset of that item
	 * @param offset Target list offset, relative to topmost list item
	 * @param fetchStart Not evaluated
	 * @return Target item position on success, <b>0</b> otherwise */
	private int findPositionAtOffset(int offset, boolean fetchStart) {
		// Fetch element
		final ListElement element = (ListElement) this.element;
		if (element == null) return 0;
		final GuiEngine guiEngine = element.getPage();
		if (guiEngine == null) return 0;
		int topIndex = 0;
		int size = 0;

		// Check header first
		Subpage page;
		final boolean header = element.hasHeader();
		synchronized (element.getItems()) {
			final List<PageState> items = element.getItems();
			scanGroups: do {
				if (header) {
					// Fetch header view to compare top edge
					page = guiEngine.getGroup(element.getHeader());
					if (page != null)
					{
						// Get item start and size for alignment
						size = guiEngine.scalePixels(this.horizontal ? page.getFrame().width() : page.getFrame().height());
						// An offset inside the header maps to index 0 with the header partly
						// scrolled off.
						if (offset < size) {
							// Update child view offset
							this.headOffset = -offset;
							return 0;
						}
					}
				}
				
				// Scan for nearest item
				topIndex = -1;
				for (int count = items.size(), itemSize; ++topIndex < count; ) {
					// Add item to offset
					page = items.get(topIndex).getPage();
					itemSize = (page != null ? guiEngine.scalePixels(this.horizontal ? page.getFrame().width()
							: page.getFrame().height()) : 0);
					size += itemSize;
					if (size <= offset) continue;
					
					// Set child offset otherwise
					this.headOffset = size - itemSize - offset;
					break scanGroups;
				}
			} while (false);
			
			// Apply header page offset
			if (header) ++topIndex;
		}

		return topIndex;
	}
	
	/** Returns total size of a range of list items
	 * @param first First item position (inclusive, relative to list range)
	 * @param count Last item position (inclusive, relative to list range)
	 * @return List items size, <b>0</b> when the target element is empty or not present, or the gui engine is not
	 * 		present. */
	private int sumSizes(int first, int last) {
		// Fetch element
        final ListElement element = (ListElement) this.element;
		if (element == null) return 0;        
        final GuiEngine guiEngine = element.getPage();
        if (guiEngine == null) return 0;
        int total = 0;
            
        // Fetch subpage sizes from group
        Subpage page;
        final List<PageState> items = element.getItems();
        final int itemCount = linearCount(element);
        if (itemCount == 0) return 0;
        // Both ends are clamped to the linear range, so Integer.MAX_VALUE means the last item. A
        // reversed range collapses to the single item at first.
        last = Math.max(0, Math.min(last, itemCount - 1));
        first = Math.max(0, Math.min(first, itemCount - 1));
        if (last < first) last = first;
        
        // Check whether footer is included
        if (element.hasFooter() && last == items.size() + (element.hasHeader() ? 1 : 0)) {
        	// Add footer size
        	page = guiEngine.getGroup(element.getFooter());
        	if (page != null) total += guiEngine.scalePixels(this.horizontal ? page.getFrame().width() : page.getFrame().height());
        	// The footer is excluded from the item loop below.
        	--last;
        }
        
        // Check whether header is included
    	if (element.hasHeader()) {
    		// Linear index 0 is the header. Other positions shift down by one to become item
    		// indices.
    		if (first == 0) {
    			// Add header size
    			page = guiEngine.getGroup(element.getHeader());
    			if (page != null) total += guiEngine.scalePixels(this.horizontal ? page.getFrame().width()
    					: page.getFrame().height());
    		} else --first;
			--last;
        }
        
        // Collect item sizes
        while (first <= last) {
        	// Fetch item size
			page = items.get(first++).getPage();
			if (page != null) total += guiEngine.scalePixels(this.horizontal ? page.getFrame().width()
					: page.getFrame().height());
        }
        
        return total;
	}
	
	/** The items with the header and the footer: the linear indexes of the list. */
	private static int linearCount(ListElement element) {
		return (element.hasHeader() ? 1 : 0) + element.getItems().size() + (element.hasFooter() ? 1 : 0);
	}

	/** Creates, initializes and returns an item view.
	 * <br>A recycled view object of the same type is reused if available, otherwise a new instance is created.
	 * @param element Current data list element (<b>may not be <i>null</i>!</b>)
	 * @param index Absolute item position (<b>0-based,</b> <i>includes</i> header and footer item)
	 * @return View object instance. <i>null</i>, if no group data was bound.
	 * @see ListElement#getItems() */
	private View obtainView(final ListElement element, final int index) {
		// Extract list item data
		final GuiEngine guiEngine = element.getPage();
		final List<PageState> items = element.getItems();
		// The header is always linear 0, and the footer follows the last item.
		final boolean isHeader = element.hasHeader() && index == 0;
		final boolean isFooter = !isHeader && element.hasFooter() && index == items.size() + (element.hasHeader() ? 1 : 0);
		Subpage group = null;
		PageState data = null;
		if (isHeader) group = guiEngine.getGroup(element.getHeader());
		else if (isFooter) group = guiEngine.getGroup(element.getFooter());
		else {
			// Fetch data from item
			data = items.get(index - (element.hasHeader() ? 1 : 0));
			group = data.getPage();
		}

		// A missing group yields no view. The warning is logged only during preload.
		if (group == null) {
			// Only warn during preload
			if (!guiEngine.isPreload()) return null;
			
			// Dispatch "subpage missing" warning to log
			final ScriptBridge bridge = guiEngine.getEventDispatcher();
			if (bridge == null) return null;
			final String subpage = (isHeader ? String.format("subpage '%s'", element.getHeader()) : (isFooter
					? String.format("subpage '%s'", element.getFooter()) : "subpage '" + element.getContent() + "'"));
	        bridge.enqueueScript(String.format("CF.log(\"Warning: %s of list %s does not exist\")", subpage,
	        		element.getJoinName()));
	        return null;
		}
				
		// Fetch view from recycler
        final int viewType = group.getIndex();
		// Recycled views are keyed by group index, so a view is reused only for the same group.
		// The tag from creation is kept.
		Queue<View> viewList = this.recycledViews.get(viewType);
        GroupView view = (GroupView) (viewList == null ? null : viewList.poll());
		if (view == null) {
			// Create new item view and bind view tag
			view = new GroupView(this.getContext(), group);		
			view.setTag(new ItemTag(data, viewType, isHeader));
		} else {
			// Reuse recycled view object
			view.getTag();
		}
				
		// Bind page to view or clear page contents
		if (isHeader || isFooter) view.clearSelection();
		else view.selectItem(element, index - (element.hasHeader() ? 1 : 0));
        return view;
	}

	/** Runs the list scroll commands and reschedules itself at the scroll interval while {@link #scrolling} is
	 * <i>true</i> */
	private void scheduleScrollCheck() {
		// Check if scrolling is active and the element is present
		int scrollUpdates = 0;
		ListElement element;
		if (this.scrolling && this.element != null) {
			// Query scroll updates
			element = (ListElement) this.element;
			scrollUpdates = 0;
			final String scrollCmd = element.getScrollCmd();
			final String scrollFile = element.getScrollMacro();
			Map<String, String> join = null;
			if (!scrollCmd.isEmpty()) {
				// Run scroll macro of parent join
				scrollUpdates = 1;
				join = element.getJoinProps();
				element.getPage().runCommand(scrollCmd, join);
			}
			if (!scrollFile.isEmpty()) {
				// Start list scroll file
				++scrollUpdates;
				if (join == null) join = element.getJoinProps();
				element.getPage().startMacro(scrollFile);
			}
			
			// Cancel if no updates are present
			if (scrollUpdates != 0) {
				// Start update task
				if (element.getScrollInterval() == 0) return;
				// The rescheduling task is created once and reused. It repeats only while at least
				// one command exists and the interval is nonzero.
				if (this.scrollCheckTask == null) {
					this.scrollCheckTask = new Runnable() {
						@Override
						public final void run() {
							scheduleScrollCheck();
						}
					};
				}
				this.postDelayed(this.scrollCheckTask, element.getScrollInterval());
			}
		}
	}
	
	/** Adds target item view to recycler for further reuse
	 * @param view Target item view object instance */
	private void recycleView(final View view) {
		// Fetch view parameters from tag
		final ItemTag tag = (ItemTag) view.getTag();
		// Every child must carry an ItemTag, which obtainView assigns.
		final int viewType = tag.viewType;
		Queue<View> viewList = this.recycledViews.get(viewType);
		if (viewList == null) {
			// Create new list object
			viewList = new LinkedList<View>();
			this.recycledViews.put(viewType, viewList);
		}
			
		// Add view to recycler
		final GroupView groupView = (GroupView) view;
		// The bound item is cleared before the view is queued.
		groupView.selectItem(null, -1);
		viewList.offer(view);
	}
	
	/** Adds all child views to recycler for further reuse */
	private void recycleAllViews() {
		final int count = this.getChildCount();
		// All children are queued first, then removed in one call.
		for (int i = 0; i < count; i++) this.recycleView(this.getChildAt(i));
		this.removeAllViewsInLayout();
	}
	
	/** Ends list scrolling, reports the scroll status to clients and dispatches the end scroll event */
	public final void endScrolling() {
		// Stop list scroll effect
		if (this.scrolling) {
			// Halt scrolling status
			this.scroller.forceFinished(true);
			// The flag is cleared before events are sent, so this method's work runs once per
			// scroll.
			this.scrolling = false;
			// This stops the repeating scroll check started by scheduleScrollCheck.
			if (this.scrollCheckTask != null) this.removeCallbacks(this.scrollCheckTask);
			
			// Retrieve element or cancel
			final ListElement element = (ListElement) this.element;
			if (element == null) return;
			do
			{
    			final GuiEngine guiEngine;
    			if ((guiEngine = element.getPage()) == null) break;
    			
    			// Send current list state
    			List<ControlMessage> messages;
    			// The status line is join:top:visible:offset. A null Locale means no localized
    			// digit formatting.
    			if (!(messages = guiEngine.getDataChannels(ControlRequest.TYPE_NAME)).isEmpty()) {
    				// Send scroll status to clients
    				final String status = String.format((Locale) null, "%s:%d:%d:%d", element.getJoinName(),
    						element.getTopIndex(), element.getVisibleCount(),
    						guiEngine.unscalePixels(element.getScrollOffset()));
    				for (final ControlMessage client : messages) client.sendRaw(status);
    			}
    			
    			// Dispatch end scroll event to owner joins that have events registered
        		final ScriptBridge scriptBridge = guiEngine.getEventDispatcher();
        		if (scriptBridge == null) break;
        		final String joinId = this.element.getJoinName();
        		if (!scriptBridge.hasListeners(EventType.ListDidEndScrolling, joinId)) break;
        		scriptBridge.fireEvent(EventType.ListDidEndScrolling, joinId,
        			joinId, element.getItems().size(), element.getTopIndex(), element.getVisibleCount(),
    				guiEngine.unscalePixels(element.getScrollOffset()));
    		} while (false);
		}
	}
	
	/** Halts list scrolling animation */
	private void stopScrolling() {
		// Stop if scrolling is active
		if (this.scrolling || !this.scroller.isFinished()) {
			// Halt scrolling
			this.scroller.forceFinished(true);
			// This does its work only while the scrolling flag is set.
			this.endScrolling();
		}
	}
	
	/**
	 * Touches are refused with no element or at near-zero opacity. While the tracker is not
	 * dispatching, it consumes events, otherwise they go to the children.
	 */
	@Override
	public final boolean dispatchTouchEvent(final MotionEvent event) {
		// Handle child events when target list object is present
		return this.element == null || this.state != null && this.state.opacity <= 0.01f ? false
				: (!this.touchTracker.isDispatching() ? this.touchTracker.onTouchEvent(event)
				: super.dispatchTouchEvent(event));
	}

	/** Trigger list scrolling after a fling gesture. On call, {@link #horizontal} determines velocity direction.
	 * @param velocityX Horizontal fling (swipe) velocity
	 * @param velocityY Vertical fling (swipe) velocity
	 * @return Tracker acceptance of list fling
	 * @see GestureListener#onFling(MotionEvent, MotionEvent, float, float) */
	protected final boolean fling(final float velocityX, final float velocityY) {
		// Fling list at velocity
		if (this.horizontal) this.scroller.fling(this.scrollPosition, 0, (int) -velocityX, 0, 0, this.scrollRange
				- this.getWidth(), 0, 0);
		else this.scroller.fling(0, this.scrollPosition, 0, (int) -velocityY, 0, 0, 0, this.scrollRange
				- this.getHeight());
		// Velocity is negated because content moves opposite to the finger. The scroll range is
		// capped at scrollRange minus the viewport length.
		this.requestLayout();
		return true;
	}
	
	/** Halt list scrolling motion from touch event.
	 * @return Tracker acceptance of scrolling stop
	 * @see #stopScrolling() */
	protected final boolean stopOnTouch() {
		this.stopScrolling();
		return true;
	}

	@Override
	protected final int computeVerticalScrollExtent() {
		return Math.min(this.laidOutSize, this.getHeight());
	}

	@Override
	protected final int computeVerticalScrollOffset() {
		return this.scrollPosition;
	}

	@Override
	protected final int computeVerticalScrollRange() {
		return this.scrollRange;
	}
	
	@Override
	protected final int computeHorizontalScrollExtent() {
		return Math.min(this.laidOutSize, this.getWidth());
	}

	@Override
	protected final int computeHorizontalScrollOffset() {
		return this.scrollPosition;
	}

	@Override
	protected final int computeHorizontalScrollRange() {
		return this.scrollRange;
	}
}
