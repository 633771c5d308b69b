/*
 * Binds DebugFragment's six views by layout id into its package-private fields and links the
 * Start, Stop and Quit buttons to its handler methods. bind must run before the fragment touches
 * those fields. unbind sets them back to null, and DebugFragment's timer checks for that null to
 * stop rescheduling.
 */
package com.calsalor.lrf.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.calsalor.lrf.R;

public class DebugFragment$$ViewBinder<T extends com.calsalor.lrf.fragment.DebugFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description if the id is missing from the layout, so a
    // layout change must keep all six ids.
    view = finder.findRequiredView(source, R.id.btnStart, "field 'mStartButton' and method 'onStartClicked'");
    target.mStartButton = finder.castView(view, R.id.btnStart, "field 'mStartButton'");
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap on Start does not call
    // onStartClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStartClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btnStop, "field 'mStopButton' and method 'onStopClicked'");
    target.mStopButton = finder.castView(view, R.id.btnStop, "field 'mStopButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onStopClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.btnQuit, "field 'mQuitButton' and method 'onQuitClicked'");
    target.mQuitButton = finder.castView(view, R.id.btnQuit, "field 'mQuitButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onQuitClicked();
      }
    });
    // These three views are bound without click handlers.
    target.mMessageTypeSpinner = finder.castView(finder.findRequiredView(source, R.id.spnMessageType, "field 'mMessageTypeSpinner'"), R.id.spnMessageType, "field 'mMessageTypeSpinner'");
    target.mDebugText = finder.castView(finder.findRequiredView(source, R.id.tvDebug, "field 'mDebugText'"), R.id.tvDebug, "field 'mDebugText'");
    target.mScrollView = finder.castView(finder.findRequiredView(source, R.id.svDebugArea, "field 'mScrollView'"), R.id.svDebugArea, "field 'mScrollView'");
  }

  /**
   * Only the fields are nulled; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.mStartButton = null;
    target.mStopButton = null;
    target.mQuitButton = null;
    target.mMessageTypeSpinner = null;
    target.mDebugText = null;
    target.mScrollView = null;
  }
}
