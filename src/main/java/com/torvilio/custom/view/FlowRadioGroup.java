/*
 * Arranges children left to right in wrapping rows and acts as one radio group over every
 * RadioButton nested anywhere inside them. Each child passed to addView is scanned once, depth
 * first. Each RadioButton found gets an id if it lacks one, is added to radioButtons and gets
 * childListener. checkedId holds the single checked id. A user tap reaches childListener and
 * check() comes from code; both uncheck the old button through setCheckedStateForView before
 * setCheckedId notifies the listener. onMeasure and onLayout walk the children with the same
 * wrapping rule.
 */
package com.torvilio.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A radio group that lays its children out in rows, wrapping to a new row when one is full, and
 * keeps one RadioButton checked among all RadioButtons it holds at any depth (a button may sit
 * inside a row with an input field).
 */
public class FlowRadioGroup extends ViewGroup {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(FlowRadioGroup group, int checkedId);
	}

	/**
	 * View.NO_ID while no button is checked; check(View.NO_ID) returns the group to that state.
	 */
	private int checkedId = View.NO_ID;
	/**
	 * Set while the group itself changes a button's checked state, so childListener ignores the
	 * change it causes.
	 */
	private boolean protectFromCheckedChange = false;
	private OnCheckedChangeListener onCheckedChangeListener;
	/**
	 * Filled only when a child is added, so RadioButtons put inside a child after it was added are
	 * not in the list.
	 */
	private final List<RadioButton> radioButtons = new ArrayList<RadioButton>();

	private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Changes made by this group itself are not handled again.
			if (protectFromCheckedChange || !isChecked) {
				return;
			}
			// A tapped RadioButton checks itself, and the group unchecks the one checked before so
			// that only one stays checked.
			if (checkedId != View.NO_ID && checkedId != buttonView.getId()) {
				setCheckedStateForView(checkedId, false);
			}
			setCheckedId(buttonView.getId());
		}
	};

	public FlowRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		collectRadioButtons(child);
	}

	// Every RadioButton below the child joins the group, depth first, in layout order.
	private void collectRadioButtons(View view) {
		if (view instanceof RadioButton) {
			RadioButton button = (RadioButton) view;
			// Lookups go by id, so a button without one is given a generated id.
			if (button.getId() == View.NO_ID) {
				button.setId(View.generateViewId());
			}
			radioButtons.add(button);
			// A checked button found later wins: the one checked before is unchecked, and the
			// listener is told the new id.
			if (button.isChecked()) {
				protectFromCheckedChange = true;
				if (checkedId != View.NO_ID) {
					setCheckedStateForView(checkedId, false);
				}
				protectFromCheckedChange = false;
				setCheckedId(button.getId());
			}
			button.setOnCheckedChangeListener(childListener);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectRadioButtons(group.getChildAt(i));
			}
		}
	}

	public void check(int id) {
		// Checking the id that is already checked does nothing, but NO_ID always passes, which
		// clears any check and notifies the listener.
		if (id != View.NO_ID && id == checkedId) {
			return;
		}
		if (checkedId != View.NO_ID) {
			setCheckedStateForView(checkedId, false);
		}
		if (id != View.NO_ID) {
			setCheckedStateForView(id, true);
		}
		setCheckedId(id);
	}

	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	/**
	 * The index counts the group's RadioButtons depth first, from 0.
	 */
	public RadioButton getRadioButton(int index) {
		return radioButtons.get(index);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		onCheckedChangeListener = listener;
	}

	private void setCheckedId(int id) {
		checkedId = id;
		if (onCheckedChangeListener != null) {
			onCheckedChangeListener.onCheckedChanged(this, checkedId);
		}
	}

	private void setCheckedStateForView(int viewId, boolean checked) {
		for (RadioButton button : radioButtons) {
			if (button.getId() == viewId) {
				protectFromCheckedChange = true;
				button.setChecked(checked);
				protectFromCheckedChange = false;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int rowWidth = 0, rowHeight = 0, usedWidth = 0, usedHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A child that does not fit on the current row starts the next one.
			if (widthMode != MeasureSpec.UNSPECIFIED && rowWidth > 0 && rowWidth + childWidth > maxWidth) {
				usedWidth = Math.max(usedWidth, rowWidth);
				usedHeight += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
		usedWidth = Math.max(usedWidth, rowWidth) + getPaddingLeft() + getPaddingRight();
		usedHeight += rowHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize takes the spec's size under EXACTLY and caps the wanted size at it under
		// AT_MOST.
		setMeasuredDimension(resolveSize(usedWidth, widthMeasureSpec), resolveSize(usedHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			// Uses the same wrapping test as onMeasure, against the width actually laid out.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
	}

	/**
	 * Children get MarginLayoutParams, which onMeasure and onLayout cast their params to.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
