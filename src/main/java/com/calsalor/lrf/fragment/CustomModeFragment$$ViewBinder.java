/*
 * Connects CustomModeFragment to its inflated layout. bind looks up each of the twelve EditTexts
 * by id and stores it in the matching fragment field, hooks the Reload, Cancel and Save buttons to
 * the fragment's click handlers, and then gathers the same twelve EditTexts into mTextFields for
 * bulk actions. unbind clears the view fields so the fragment stops referring to the old view
 * hierarchy; it is meant to follow a bind for the same target.
 */
package com.calsalor.lrf.fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calsalor.lrf.R;

/**
 * Typed on T so one binder serves CustomModeFragment and any subclass; it writes package-private
 * fields directly, which is possible only because it sits in the fragment's package.
 */
public class CustomModeFragment$$ViewBinder<T extends CustomModeFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the layout lacks the id,
    // so a removed or renamed view shows up at bind time instead of as a later null; castView then
    // gives the field's EditText type.
    view = finder.findRequiredView(source, R.id.etModeName, "field 'mModeNameText'");
    target.mModeNameText = finder.castView(view, R.id.etModeName, "field 'mModeNameText'");
    view = finder.findRequiredView(source, R.id.etSightInDistance, "field 'mSightInDistanceText'");
    target.mSightInDistanceText = finder.castView(view, R.id.etSightInDistance, "field 'mSightInDistanceText'");
    view = finder.findRequiredView(source, R.id.etPoint1Distance, "field 'mPoint1DistanceText'");
    target.mPoint1DistanceText = finder.castView(view, R.id.etPoint1Distance, "field 'mPoint1DistanceText'");
    view = finder.findRequiredView(source, R.id.etPoint1Hold, "field 'mPoint1HoldText'");
    target.mPoint1HoldText = finder.castView(view, R.id.etPoint1Hold, "field 'mPoint1HoldText'");
    view = finder.findRequiredView(source, R.id.etPoint2Distance, "field 'mPoint2DistanceText'");
    target.mPoint2DistanceText = finder.castView(view, R.id.etPoint2Distance, "field 'mPoint2DistanceText'");
    view = finder.findRequiredView(source, R.id.etPoint2Hold, "field 'mPoint2HoldText'");
    target.mPoint2HoldText = finder.castView(view, R.id.etPoint2Hold, "field 'mPoint2HoldText'");
    view = finder.findRequiredView(source, R.id.etPoint3Distance, "field 'mPoint3DistanceText'");
    target.mPoint3DistanceText = finder.castView(view, R.id.etPoint3Distance, "field 'mPoint3DistanceText'");
    view = finder.findRequiredView(source, R.id.etPoint3Hold, "field 'mPoint3HoldText'");
    target.mPoint3HoldText = finder.castView(view, R.id.etPoint3Hold, "field 'mPoint3HoldText'");
    view = finder.findRequiredView(source, R.id.etPoint4Distance, "field 'mPoint4DistanceText'");
    target.mPoint4DistanceText = finder.castView(view, R.id.etPoint4Distance, "field 'mPoint4DistanceText'");
    view = finder.findRequiredView(source, R.id.etPoint4Hold, "field 'mPoint4HoldText'");
    target.mPoint4HoldText = finder.castView(view, R.id.etPoint4Hold, "field 'mPoint4HoldText'");
    view = finder.findRequiredView(source, R.id.etPoint5Distance, "field 'mPoint5DistanceText'");
    target.mPoint5DistanceText = finder.castView(view, R.id.etPoint5Distance, "field 'mPoint5DistanceText'");
    view = finder.findRequiredView(source, R.id.etPoint5Hold, "field 'mPoint5HoldText'");
    target.mPoint5HoldText = finder.castView(view, R.id.etPoint5Hold, "field 'mPoint5HoldText'");
    view = finder.findRequiredView(source, R.id.btnReload, "method 'onReloadButtonClicked'");
    // The debouncing listener drops a second click that arrives before it re-enables itself on the
    // next main-thread post, so a fast double tap runs the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onReloadButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btnCancel, "method 'onCancelButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onCancelButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btnSave, "method 'onSaveButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSaveButtonClicked();
        }
      });
    // The list repeats the lookups above in a fixed order: name, sight-in distance, then distance
    // and hold for points 1 to 5. The fragment's clear, focus and text-watcher actions run over
    // this list, so a view left out here would not be cleared or get those listeners.
    view = finder.findRequiredView(source, R.id.etModeName, "field 'mTextFields'");
    target.mTextFields = ButterKnife.Finder.<android.widget.EditText>listOf(
        (EditText) view,
        finder.<android.widget.EditText>findRequiredView(source, R.id.etSightInDistance, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint1Distance, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint1Hold, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint2Distance, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint2Hold, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint3Distance, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint3Hold, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint4Distance, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint4Hold, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint5Distance, "field 'mTextFields'"),
        finder.<android.widget.EditText>findRequiredView(source, R.id.etPoint5Hold, "field 'mTextFields'")
          );
  }

  /**
   * Only the fields are nulled; the listeners set in bind stay on their views. After this,
   * fragment code that runs late, such as a device reply, finds these fields null.
   */
  @Override public void unbind(T target) {
    target.mModeNameText = null;
    target.mSightInDistanceText = null;
    target.mPoint1DistanceText = null;
    target.mPoint1HoldText = null;
    target.mPoint2DistanceText = null;
    target.mPoint2HoldText = null;
    target.mPoint3DistanceText = null;
    target.mPoint3HoldText = null;
    target.mPoint4DistanceText = null;
    target.mPoint4HoldText = null;
    target.mPoint5DistanceText = null;
    target.mPoint5HoldText = null;
    target.mTextFields = null;
  }
}
