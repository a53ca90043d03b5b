/*
 * Declares what the payment delegate calls: two prop setters and six commands, whose parameters
 * mirror the positions the delegate reads from each command's argument array.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

public interface RNKlarnaPaymentViewManagerInterface<T extends View> {
  void setCategory(T view, @Nullable String value);
  void setReturnUrl(T view, @Nullable String value);
  void authorize(T view, boolean autoFinalize, @Nullable String categories);
  void finalize(T view, @Nullable String authorizationToken);
  void initialize(T view, @Nullable String clientToken, @Nullable String eventKey);
  void load(T view, @Nullable String eventKey);
  void loadPaymentReview(T view);
  void reauthorize(T view, @Nullable String clientToken);
}
