/*
 * Abstract React Native view manager base that hands prop updates and commands to an
 * RNKlarnaPaymentViewManagerDelegate built around this manager. Subclasses supply the view and the
 * RNKlarnaPaymentViewManagerInterface methods, which the delegate reaches through the reference it
 * is given.
 */
package com.klarna.mobile.sdk.reactnative.spec;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.viewmanagers.RNKlarnaPaymentViewManagerDelegate;
import com.facebook.react.viewmanagers.RNKlarnaPaymentViewManagerInterface;

abstract public class RNKlarnaPaymentViewSpec<T extends View> extends SimpleViewManager<T> implements RNKlarnaPaymentViewManagerInterface<T> {
  private final ViewManagerDelegate<T> mDelegate;

  public RNKlarnaPaymentViewSpec() {
    // Passing this lets the delegate call back into the subclass's interface methods.
    mDelegate = new RNKlarnaPaymentViewManagerDelegate<T, RNKlarnaPaymentViewSpec<T>>(this);
  }

  @Nullable
  @Override
  protected ViewManagerDelegate<T> getDelegate() {
    return mDelegate;
  }

  @Override
  public void receiveCommand(@NonNull T view, String commandName, @Nullable ReadableArray args) {
    // Commands are forwarded unchanged, so subclasses need not override this.
    mDelegate.receiveCommand(view, commandName, args);
  }
}
