/*
 * Declares the calls the checkout delegate makes: one string prop setter and three commands, with
 * only setSnippet taking a value.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

public interface RNKlarnaCheckoutViewManagerInterface<T extends View> {
  void setReturnUrl(T view, @Nullable String value);
  void resume(T view);
  void setSnippet(T view, @Nullable String value);
  void suspend(T view);
}
