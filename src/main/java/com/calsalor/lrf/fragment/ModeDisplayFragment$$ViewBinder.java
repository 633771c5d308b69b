/*
 * Binds the fragment's layout views to its fields, wires two click handlers, and later clears
 * those fields again. bind looks up each id in the source view through the ButterKnife Finder,
 * casts the view to the field's type and stores it on the target. Two headers also get debounced
 * click listeners that call back into fragment methods. unbind reverses the field assignments once
 * the view hierarchy is discarded, and the fragment triggers it from onDestroyView, so the fields
 * are only usable between the two calls.
 */
package com.calsalor.lrf.fragment;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calsalor.lrf.R;

/**
 * The bounded type parameter lets the binder serve ModeDisplayFragment or a subclass and write its
 * package-visible fields directly.
 */
public class ModeDisplayFragment$$ViewBinder<T extends ModeDisplayFragment>
        implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required, so an id absent from the inflated layout makes the Finder fail. The
   * description string, which names the field and any click method, is the text that ends up in
   * that failure, so keep it in step with the fragment's annotations.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loSightInHeader, "field 'mSightInView'");
    target.mSightInView = finder.<RelativeLayout>castView(view, R.id.loSightInHeader, "field 'mSightInView'");
    // This view is stored as a field and also given a listener, so its description names both the
    // field and the handler.
    view = finder.findRequiredView(source, R.id.loEditCurveHeader, "field 'mEditCurveView' and method 'editCurveButtonClicked'");
    target.mEditCurveView = finder.<RelativeLayout>castView(view, R.id.loEditCurveHeader, "field 'mEditCurveView'");
    // The anonymous listener captures the final target, not the reused view variable, so the later
    // lookups that reassign view do not change which fragment method runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clicked
      ) {
        target.editCurveButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.loSightInButton, "field 'mSightInButton' and method 'sightInButtonClicked'");
    target.mSightInButton = finder.<RelativeLayout>castView(view, R.id.loSightInButton, "field 'mSightInButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clicked
      ) {
        target.sightInButtonClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.tvSightInDistance, "field 'mSightInValue'");
    target.mSightInValue = finder.<TextView>castView(view, R.id.tvSightInDistance, "field 'mSightInValue'");
    view = finder.findRequiredView(source, R.id.tvEditCurveName, "field 'mEditCurveName'");
    target.mEditCurveName = finder.<TextView>castView(view, R.id.tvEditCurveName, "field 'mEditCurveName'");
    view = finder.findRequiredView(source, R.id.tvABModeDescription, "field 'mABModeText'");
    target.mABModeText = finder.<TextView>castView(view, R.id.tvABModeDescription, "field 'mABModeText'");
    view = finder.findRequiredView(source, R.id.tvSightInUnits, "field 'mSightInUnitsLabel'");
    target.mSightInUnitsLabel = finder.<TextView>castView(view, R.id.tvSightInUnits, "field 'mSightInUnitsLabel'");
    view = finder.findRequiredView(source, R.id.tvInfo1Label, "field 'mInfo1Label'");
    target.mInfo1Label = finder.<TextView>castView(view, R.id.tvInfo1Label, "field 'mInfo1Label'");
    view = finder.findRequiredView(source, R.id.tvInfo1Value, "field 'mInfo1Value'");
    target.mInfo1Value = finder.<TextView>castView(view, R.id.tvInfo1Value, "field 'mInfo1Value'");
    view = finder.findRequiredView(source, R.id.tvInfo1Unit, "field 'mInfo1Unit'");
    target.mInfo1Unit = finder.<TextView>castView(view, R.id.tvInfo1Unit, "field 'mInfo1Unit'");
    view = finder.findRequiredView(source, R.id.tvInfo2Label, "field 'mInfo2Label'");
    target.mInfo2Label = finder.<TextView>castView(view, R.id.tvInfo2Label, "field 'mInfo2Label'");
    view = finder.findRequiredView(source, R.id.tvInfo2Value, "field 'mInfo2Value'");
    target.mInfo2Value = finder.<TextView>castView(view, R.id.tvInfo2Value, "field 'mInfo2Value'");
    view = finder.findRequiredView(source, R.id.tvInfo2Unit, "field 'mInfo2Unit'");
    target.mInfo2Unit = finder.<TextView>castView(view, R.id.tvInfo2Unit, "field 'mInfo2Unit'");
    view = finder.findRequiredView(source, R.id.tvInfo3Label, "field 'mInfo3Label'");
    target.mInfo3Label = finder.<TextView>castView(view, R.id.tvInfo3Label, "field 'mInfo3Label'");
    view = finder.findRequiredView(source, R.id.tvInfo3Value, "field 'mInfo3Value'");
    target.mInfo3Value = finder.<TextView>castView(view, R.id.tvInfo3Value, "field 'mInfo3Value'");
    view = finder.findRequiredView(source, R.id.tvInfo3Unit, "field 'mInfo3Unit'");
    target.mInfo3Unit = finder.<TextView>castView(view, R.id.tvInfo3Unit, "field 'mInfo3Unit'");
    // The list fields look up the same nine ids again instead of reusing the single fields.
    // Looking up an id again yields the same view, so hiding the list hides the same TextViews the
    // single fields write to.
    target.allInfoViews = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.tvInfo1Label, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo1Value, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo1Unit, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo2Label, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo2Value, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo2Unit, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo3Label, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo3Value, "field 'allInfoViews'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo3Unit, "field 'allInfoViews'")
    );
    // Holds only the first row (label, value, unit), a subset of allInfoViews, which the fragment
    // shows again after hiding the full list.
    target.info1Views = ButterKnife.Finder.listOf(
        finder.<View>findRequiredView(source, R.id.tvInfo1Label, "field 'info1Views'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo1Value, "field 'info1Views'"), 
        finder.<View>findRequiredView(source, R.id.tvInfo1Unit, "field 'info1Views'")
    );
  }

  /**
   * Sets every bound field, including both lists, back to null so later callbacks can detect an
   * unbound view with a null check.
   */
  @Override public void unbind(T target) {
    target.mSightInView = null;
    target.mEditCurveView = null;
    target.mSightInButton = null;
    target.mSightInValue = null;
    target.mEditCurveName = null;
    target.mABModeText = null;
    target.mSightInUnitsLabel = null;
    target.mInfo1Label = null;
    target.mInfo1Value = null;
    target.mInfo1Unit = null;
    target.mInfo2Label = null;
    target.mInfo2Value = null;
    target.mInfo2Unit = null;
    target.mInfo3Label = null;
    target.mInfo3Value = null;
    target.mInfo3Unit = null;
    target.allInfoViews = null;
    target.info1Views = null;
  }
}
