/*
 * Abstract React Native view manager base that hands prop updates and commands to an
 * RNKlarnaCheckoutViewManagerDelegate built around this manager. Subclasses supply the view and
 * the RNKlarnaCheckoutViewManagerInterface methods, which the delegate reaches through the
 * reference it is given.
 */
package com.klarna.mobile.sdk.reactnative.spec;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.viewmanagers.RNKlarnaCheckoutViewManagerDelegate;
import com.facebook.react.viewmanagers.RNKlarnaCheckoutViewManagerInterface;

abstract public class RNKlarnaCheckoutViewSpec<T extends View> extends SimpleViewManager<T> implements RNKlarnaCheckoutViewManagerInterface<T> {
  private final ViewManagerDelegate<T> mDelegate;

  public RNKlarnaCheckoutViewSpec() {
    // Passing this lets the delegate call back into the subclass's interface methods.
    mDelegate = new RNKlarnaCheckoutViewManagerDelegate<T, RNKlarnaCheckoutViewSpec<T>>(this);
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
