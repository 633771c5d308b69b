/*
 * Binds ModesAdapter.ViewHolder's Name and Icon fields to the mode label and icon views through
 * ButterKnife's Finder, failing if a required view is missing, and clears both fields again on
 * unbind.
 */
package com.calsalor.lrf.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calsalor.lrf.R;

public class ModesAdapter$ViewHolder$$ViewBinder<T extends ModesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvModeLabel, "field 'Name'");
    target.Name = (TextView) finder.castView(view, R.id.tvModeLabel, "field 'Name'");
    view = finder.findRequiredView(source, R.id.ivModeIcon, "field 'Icon'");
    target.Icon = (ImageView) finder.castView(view, R.id.ivModeIcon, "field 'Icon'");
  }

  @Override public void unbind(T target) {
    target.Name = null;
    target.Icon = null;
  }
}
