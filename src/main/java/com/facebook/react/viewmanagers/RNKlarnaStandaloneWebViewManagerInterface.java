/*
 * Declares the delegate's targets: three prop setters, with bounces taking a primitive boolean,
 * and four navigation commands, where only load takes a URI.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

public interface RNKlarnaStandaloneWebViewManagerInterface<T extends View> {
  void setBounces(T view, boolean value);
  void setOverScrollMode(T view, @Nullable String value);
  void setReturnUrl(T view, @Nullable String value);
  void goBack(T view);
  void goForward(T view);
  void load(T view, @Nullable String uri);
  void reload(T view);
}
